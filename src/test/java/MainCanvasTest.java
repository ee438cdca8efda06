import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** How the canvas folds device key codes onto the game's keys. */
public class MainCanvasTest {
    private static MainCanvas canvas;
    private static Method dispatchKey;

    /**
     * A canvas whose loop ends at once (stopRequested is set), so only its key path is used; the
     * loop's exit into the absent MIDlet (Main.main) is kept quiet.
     */
    @BeforeClass
    public static void canvas() throws Exception {
        Emu.init();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        MainCanvas.stopRequested = true;
        canvas = new MainCanvas();
        canvas.thread.join();
        MainCanvas.stopRequested = false;
        Thread.setDefaultUncaughtExceptionHandler(handler);
        dispatchKey = MainCanvas.class.getDeclaredMethod("dispatchKey", new Class[] {int.class, boolean.class});
        dispatchKey.setAccessible(true);
    }

    private static void dispatch(int code, boolean pressed) throws Exception {
        dispatchKey.invoke(canvas, new Object[] {new Integer(code), Boolean.valueOf(pressed)});
    }

    @Test
    public void deviceKeysFoldOntoGameKeysAndDigits0_2_9AreRemapped() throws Exception {
        int[][] keys = {{-1, 15}, {-2, 17}, {-3, 18}, {-4, 16}, {-5, 21}, {-6, 19}, {-7, 20},
            {48, 53}, {50, 52}, {57, 54}, {53, 53}};
        for (int i = 0; i < keys.length; i++) {
            dispatch(keys[i][0], true);
            assertEquals("key " + keys[i][0], keys[i][1], MainCanvas.lastKey);
        }
    }

    @Test
    public void releasedKeysAreFoldedTheSameWay() throws Exception {
        MainCanvas.showScreen(3);
        GameState.rightHeld = true;
        dispatch(-4, false);
        assertFalse(GameState.rightHeld);
    }
}
