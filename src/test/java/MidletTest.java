/*
 * Drives the real game inside the emulator and checks it only through reflection on the MIDlet's
 * class loader, because the game's classes there are separate from the ones the test links
 * against. Keys go in through the display access. Each step then polls with await until the game
 * loop shows the result, and a fixed sleep is used only to show that nothing moves while paused.
 * Method names fix the run order, so each test begins on the screen the previous one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/**
 * The running MIDlet, started by the emulator from target/classes with a JAD in target/, in steps
 * that follow one another: the start, the language choice, the title, pause and resume in a game,
 * leaving, and a second start. The game's classes are read through the MIDlet's class loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
    /**
     * Shared across the ordered tests: the emulator is kept for the restart in the last test, the
     * MIDlet is replaced there, and canvas is the instance read from Main.mc.
     */
    private static Common emulator;
    private static MIDlet midlet;
    private static Object canvas;

    /**
     * A boolean check that may throw, so a lambda can read fields reflectively inside await.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Vibration "oN" and volume 95 exercise the parsing: the first test expects vibration on
        // and the volume capped at 90.
        File jad = new File("target/midlet-test.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Test\nMIDlet-Version: 1.0\nMIDlet-Vendor: Test\nMIDlet-1: Test, , Main\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Vibration: oN\nSound-Volume-Percentage: 95\n");
        out.close();
        // With --appclasspath, Main and the game's classes are loaded from target/classes for the
        // running MIDlet.
        emulator = Emu.emulator(new String[] {"--propertiesjad", jad.getAbsolutePath(), "--appclasspath",
            new File("target/classes").getAbsolutePath(), "Main"});
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get("Main", "mc");
    }

    /** A static field of the running MIDlet's class. */
    private static Object get(String type, String field) throws Exception {
        // Loading by name through the MIDlet's loader reaches the statics the running game uses;
        // the same name through the test's own loader would give another class with its own
        // statics.
        return Emu.get(midlet.getClass().getClassLoader().loadClass(type), field);
    }

    private static int state() throws Exception {
        return ((Integer) get("MainCanvas", "state")).intValue();
    }

    /** Waits up to 20 s for the check to hold. */
    private static void await(String what, Check check) throws Exception {
        // Polls every 10 ms, and fails with the given message once 20 s pass without the check
        // holding.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the loop has set up the screen of the given state. */
    private static void await(final int state) throws Exception {
        // The state alone may change before the loop has built the new screen, so screenReady must
        // hold as well.
        await("state " + state, () -> state() == state && ((Boolean) get("GameUtil", "screenReady")).booleanValue());
    }

    /** Presses a key of the phone and waits until the game has handled it. */
    private static void press(int code) throws Exception {
        Class type = midlet.getClass().getClassLoader().loadClass("MainCanvas");
        // lastKey is set to -1 first, and the press counts as handled once the game has stored any
        // other value.
        Emu.set(type, "lastKey", new Integer(-1));
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        await("key " + code, () -> ((Integer) get("MainCanvas", "lastKey")).intValue() != -1);
    }

    private static void call(String name) throws Exception {
        // The method is invoked reflectively because the canvas's class comes from the MIDlet's
        // loader, and getMethod finds only public methods.
        canvas.getClass().getMethod(name, new Class[0]).invoke(canvas, new Object[0]);
    }

    @Test
    public void a_startReadsTheJadPropertiesAndShowsTheLanguageChoice() throws Exception {
        assertEquals(Boolean.TRUE, get("GameUtil", "vibrationSetting"));
        // vibrationEnabled stays false even with the setting on, and the loop below expects the
        // same after every startApp.
        assertEquals(Boolean.FALSE, get("GameUtil", "vibrationEnabled"));
        assertEquals(90, get("GameUtil", "soundVolumePercent"));
        assertEquals(5, state());
        // startApp reads the properties again on every call; an absent one keeps its setting.
        Attributes jad = ((JadProperties) Emu.get(emulator, "jad")).getMainAttributes();
        // Each row holds Vibration, Sound-Volume-Percentage, the expected setting and the expected
        // volume. "on" in any case turns the setting on and "x" turns it off. The volume is kept
        // within 10 to 90 ("9" gives 10, "91" gives 90), and "5 0" is read as 50. The last row
        // removes both keys, so the previous true and 90 are kept.
        String[][] cases = {{"off", "9", "false", "10"}, {"ON", "11", "true", "11"}, {"x", "5 0", "false", "50"},
            {"on", "91", "true", "90"}, {null, null, "true", "90"}};
        for (int i = 0; i < cases.length; i++) {
            jad.remove(new Attributes.Name("Vibration"));
            jad.remove(new Attributes.Name("Sound-Volume-Percentage"));
            if (cases[i][0] != null) {
                jad.putValue("Vibration", cases[i][0]);
                jad.putValue("Sound-Volume-Percentage", cases[i][1]);
            }
            // startApp is called directly, and the state must still be 5 afterwards.
            midlet.getClass().getMethod("startApp", new Class[0]).invoke(midlet, new Object[0]);
            assertEquals(cases[i][2], String.valueOf(get("GameUtil", "vibrationSetting")));
            assertEquals(Boolean.FALSE, get("GameUtil", "vibrationEnabled"));
            assertEquals(cases[i][3], String.valueOf(get("GameUtil", "soundVolumePercent")));
        }
        assertEquals(5, state());
    }

    @Test
    public void b_confirmingTheLanguageStoresItAndLoadsItsStringTable() throws Exception {
        await(5);
        // -5 folds to 21, the confirm code, as MainCanvasTest shows.
        press(-5);
        await(0);
        assertEquals(1, get("GameUtil", "language"));
        Method load = midlet.getClass().getClassLoader().loadClass("MainCanvas").getDeclaredMethod("loadRecord",
                new Class[] {int.class});
        load.setAccessible(true);
        // Record 1 holds the chosen language as the text "1", which the last test relies on after
        // a restart.
        assertEquals("1", load.invoke(null, new Object[] {new Integer(1)}));
        List lines = Files.readAllLines(new File("src/main/strings/en.txt").toPath(), StandardCharsets.UTF_8);
        String[] expected = (String[]) lines.toArray(new String[lines.size()]);
        // The loaded table must equal en.txt except entries 13 and 74, where each '4' becomes '2'
        // and each '6' becomes '9'; the assert first checks that those digits are present.
        assertTrue(expected[13].contains("4") && expected[74].contains("6"));
        expected[13] = expected[13].replace('4', '2').replace('6', '9');
        expected[74] = expected[74].replace('4', '2').replace('6', '9');
        assertTrue(expected.length >= 106);
        assertArrayEquals(expected, (String[]) get("MainCanvas", "strings"));
    }

    @Test
    public void c_theTitleScrollsTheIntroAndAKeyOnTheTitleOpensTheMainMenu() throws Exception {
        // Passing through state 7 before 1 means the intro ran before the title.
        await(7);
        await(1);
        // Five pixels on idle ticks 21-39 and 61-80 of state 7.
        assertEquals(195, Emu.get(Emu.get(canvas, "game"), "scrollOffset"));
        press(-5);
        await(2);
    }

    @Test
    public void d_hidingThePhoneScreenPausesTheGameAndShowingItResumes() throws Exception {
        // Four presses of -2, folded to 17, move the selection on, and the confirm starts a game
        // in state 3.
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-5);
        await(3);
        // The start message sets menuOpen, and the next confirm dismisses it so play begins, which
        // a spawn shows.
        await("start message", () -> ((Boolean) get("GameState", "menuOpen")).booleanValue());
        press(-5);
        await("a spawn", () -> ((Integer) get("GameState", "spawnCount")).intValue() > 0);
        call("hideNotify");
        await("paused", () -> ((Boolean) get("GameState", "paused")).booleanValue());
        Object timer = get("GameState", "dropTimer");
        Object spawns = get("GameState", "spawnCount");
        // Half a second with dropTimer and spawnCount unchanged shows that the paused loop does
        // not advance the game.
        Thread.sleep(500);
        assertEquals(timer, get("GameState", "dropTimer"));
        assertEquals(spawns, get("GameState", "spawnCount"));
        call("showNotify");
        // Resuming counts only once dropTimer has moved again, not just once paused clears.
        await("resumed", () -> !((Boolean) get("GameState", "paused")).booleanValue()
                && !timer.equals(get("GameState", "dropTimer")));
    }

    @Test
    public void e_exitOnTheMainMenuEndsTheLoopAndTheMidlet() throws Exception {
        // -6 (folded to 19), four downs and a confirm return to the main menu in state 2; seven
        // downs then select the entry whose confirm exits.
        press(-6);
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-5);
        await(2);
        for (int i = 0; i < 7; i++) {
            press(-2);
        }
        press(-5);
        Thread loop = (Thread) Emu.get(canvas, "thread");
        // The loop thread must end within 5 s, stopRequested stays set, and the emulator must no
        // longer hold this MIDlet.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(Boolean.TRUE, get("MainCanvas", "stopRequested"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void f_aSecondStartWithTheSameRecordsSkipsTheLanguageChoice() throws Exception {
        // A new start loads the classes again, so every static starts fresh and the language can
        // come only from the record written in the second test.
        emulator.initMIDlet(true);
        assertNotSame(midlet.getClass(), MIDletBridge.getCurrentMIDlet().getClass());
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals(1, get("GameUtil", "language"));
        // State 0 at once, not 5, shows that the language screen is skipped.
        assertEquals(0, state());
    }
}
