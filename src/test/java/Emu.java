import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone in-process for tests: the MicroEmulator default device set up as
 * org.microemu.app.Headless does it (Font, mutable images, Graphics, memory RMS), the image cache
 * filled with blank sheets of each key's size and MainCanvas.strings read from en.bin.
 */
final class Emu {
    /** Image key, sheet width and height of every sprite sheet the game loads. */
    private static final Object[][] SHEETS = {{"font", 469, 8}, {"pieces", 165, 60}, {"flash", 20, 5},
        {"arrows", 21, 7}, {"bubble", 128, 16}, {"cursor", 14, 5}, {"arrow", 9, 9}, {"deco", 24, 12},
        {"logo", 120, 40}};
    private static boolean ready;

    static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        ready = true;
        emulator(new String[0]);
        MainCanvas.screenWidth = 176;
        MainCanvas.screenHeight = 208;
        for (int i = 0; i < SHEETS.length; i++) {
            Object[] s = SHEETS[i];
            CachedImage.cache.addElement(sheet((String) s[0],
                    Image.createImage(((Integer) s[1]).intValue(), ((Integer) s[2]).intValue())));
        }
        DataInputStream in = new DataInputStream(Emu.class.getResourceAsStream("/en.bin"));
        MainCanvas.strings = new String[in.readInt()];
        for (int i = 0; i < MainCanvas.strings.length; i++) {
            MainCanvas.strings[i] = in.readUTF();
        }
        in.close();
    }

    /** The emulator set up as org.microemu.app.Headless does it, with memory RMS and the given arguments. */
    static Common emulator(String[] args) {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        ArrayList list = new ArrayList(Arrays.asList(new String[] {"--rms", "memory"}));
        list.addAll(Arrays.asList(args));
        common.initParams(list, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                false), J2SEDevice.class);
        return common;
    }

    /** A CachedImage of the image under key, made through its private constructor; not cached. */
    static CachedImage sheet(String key, Image image) throws Exception {
        Constructor c = CachedImage.class.getDeclaredConstructor(
                new Class[] {String.class, int.class, int.class, Image.class});
        c.setAccessible(true);
        return (CachedImage) c.newInstance(new Object[] {key, new Integer(image.getWidth()),
                new Integer(image.getHeight()), image});
    }

    /** The {ring, index} of the cell holding the piece, or null. */
    static int[] cellOf(Actor piece) {
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < Board.cells[r].length; c++) {
                if (Board.cells[r][c] == piece) {
                    return new int[] {r, c};
                }
            }
        }
        return null;
    }

    /** The value of a private field: of target, or static of the class target. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
