/*
 * Sets up the game when the platform starts or resumes it. It reads two application properties
 * into GameUtil settings, builds the display and the single MainCanvas only on the first call,
 * then shows that canvas. The static helpers load string tables from resources, each made of an
 * int count followed by that many UTF strings.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    private boolean started = false;
    public static Display display;
    public static Main main;
    public static MainCanvas mc;
    public static final String VERSION = "1.0.23";

    public void startApp()
    {
        String s;
        if((s = getAppProperty("Vibration")) != null)
        {
            // vibrationSetting keeps what the property asked for, true only for "on" in any letter
            // case, even though the enabled flag is then forced off.
            GameUtil.vibrationSetting = s.toLowerCase().compareTo("on") == 0;
            GameUtil.vibrationEnabled = GameUtil.vibrationSetting;
            // vibration stays disabled regardless of the property
            GameUtil.vibrationEnabled = false;
        }
        if((s = getAppProperty("Sound-Volume-Percentage")) != null)
        {
            int i;
            try
            {
                i = Integer.parseInt(s.toLowerCase());
                // Clamps the volume to 10..90: "5" becomes 10, "95" becomes 90, "40" stays 40.
                // Text that fails to parse falls back to 50; if the property is absent, the volume
                // is left unchanged.
                if(i <= 10)
                    i = 10;
                else
                if(i >= 90)
                    i = 90;
                GameUtil.soundVolumePercent = i;
            }
            catch(Exception exception)
            {
                GameUtil.soundVolumePercent = 50;
                exception.printStackTrace();
            }
        }
        // startApp is called again after each pause, so the property reads above repeat, while
        // this block builds the canvas only once.
        if(!started)
        {
            main = this;

            if(GameUtil.isKnownDevice())
                GameUtil.platformId = 0;
            else
                GameUtil.platformId = GameUtil.loadPlatformCode(7);

            display = Display.getDisplay(this);
            mc = new MainCanvas();
            started = true;
        }
        display.setCurrent(mc);
    }

    public void pauseApp()
    {
    }

    public static int initStrings(String fileName) throws Exception
    {
        InputStream inputstream = fileName.getClass().getResourceAsStream(fileName);

        DataInputStream datainputstream = new DataInputStream(inputstream);
        MainCanvas.strings = new String[datainputstream.readInt()];
        for(int i = 0; i < MainCanvas.strings.length; i++)
        {
            MainCanvas.strings[i] = datainputstream.readUTF();
            // Entries 13 and 74 are passed through GameUtil.replace with the pairs "4"→"2" and
            // "6"→"9" before being stored.
            if(i == 74 || i == 13)
            {
                MainCanvas.strings[i] = GameUtil.replace(MainCanvas.strings[i], "4", "2");
                MainCanvas.strings[i] = GameUtil.replace(MainCanvas.strings[i], "6", "9");
            }
        }

        datainputstream.close();

        // Replaces any earlier MainCanvas.strings table and returns its size.
        return MainCanvas.strings.length;
    }

    public static String[] readLanguage(String fileName) throws Exception
    {
        InputStream inputstream = fileName.getClass().getResourceAsStream(fileName);

        DataInputStream datainputstream = new DataInputStream(inputstream);
        // Reads the same format as initStrings, but rewrites no entries and leaves
        // MainCanvas.strings untouched.
        String[] strings = new String[datainputstream.readInt()];
        for(int i = 0; i < strings.length; i++)
        {
            strings[i] = datainputstream.readUTF();
        }

        datainputstream.close();

        return strings;
    }

    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    public void exitMidlet()
    {
        destroyApp(true);
    }

}
