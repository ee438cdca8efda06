import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Owns the game loop thread, which targets about 62 ms per frame, and buffers key events until the
 * loop handles them.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    public static boolean stopRequested = false;
    public GameUtil game;
    public Thread thread;
    public static int idleTicks = 0;
    public static int frameTime;
    public static boolean pendingShow = false;
    public static boolean pendingHide = false;
    // -123123999 marks "no key pending".
    public int pendingKeyCode;
    public int pendingReleaseKey;

    public MainCanvas() {
        this.pendingKeyCode = -123123999;
        this.pendingReleaseKey = -123123999;
        screenWidth = this.getWidth();
        // Height is fixed at 208, and renderFrame clips to 176 by 208.
        screenHeight = 208;
        Hud.bottomY = screenHeight - 30;
        GameUtil.centerX = screenWidth / 2;
        GameUtil.centerY = screenHeight / 2;
        this.game = new GameUtil();
        this.thread = new Thread(this);
        this.thread.start();
        if (GameUtil.language == 0) {
            showScreen(5);
        } else {
            GameUtil.initialize();
            showScreen(0);
        }

    }

    public final void run() {
        long frameStart;
        int elapsed;
        // The loop runs while stopRequested is false; setting it true ends the loop and exits the
        // MIDlet.
        while(!stopRequested) {
            frameStart = System.currentTimeMillis();

            try {
                this.game.update();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Show and hide notifications are only flagged in the callbacks and handled here, so
            // resume and pause run on the loop thread.
            if (pendingShow) {
                pendingShow = false;
                GameUtil.resume();
            }

            if (pendingHide) {
                pendingHide = false;
                GameUtil.pause();
            }

            frameCounter += 1L;
            if (state == 7) {
                ++idleTicks;
                // In state 7 the scroll advances on idle ticks 21-39 and from 61 on, then state 1
                // starts at tick 80.
                if (idleTicks > 20 && idleTicks < 40 || idleTicks > 60) {
                    this.game.scrollOffset += 5;
                }

                if (idleTicks == 80) {
                    showScreen(1);
                }
            }

            this.repaint();
            this.serviceRepaints();
            elapsed = (int)(System.currentTimeMillis() - frameStart);
            // A frame over 500 ms counts as one normal frame, so a long stall does not feed a huge
            // step into the timing.
            if (elapsed > 500) {
                frameTime = 62;
            } else {
                frameTime = elapsed;
            }

            long sleepTime;
            if ((sleepTime = 62L - frameTime) > 0L) {
                // frameTime is reset to the full 62 ms after a short frame, so the game always
                // sees at least one nominal frame.
                frameTime = 62;

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }

            // In state 3 without buffering, keys were already dispatched by the key callbacks.
            if (state != 3 || GameState.bufferInput) {
                if (this.pendingKeyCode != -123123999) {
                    this.dispatchKey(this.pendingKeyCode, true);
                    this.pendingKeyCode = -123123999;
                }

                if (this.pendingReleaseKey != -123123999) {
                    this.dispatchKey(this.pendingReleaseKey, false);
                    this.pendingReleaseKey = -123123999;
                }
            }
        }

        GameUtil.shutdown(true);
        Main.main.exitMidlet();
    }

    public final void paint(Graphics graphics) {
        this.renderFrame(graphics);
    }

    private void renderFrame(Graphics graphics) {
        graphics.setClip(0, 0 - graphics.getTranslateY(), 176, 208);
        CachedImage.totalDrawMillis = 0L;
        CachedImage.visibleDrawMillis = 0L;
        CachedImage.drawCount = 0;

        try {
            this.game.render(graphics);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // In state 3 without buffering, keys go straight to the game from this callback; otherwise
        // only the latest press is kept until the next loop pass.
        this.pendingKeyCode = keyCode;
        if (state == 3 && !GameState.bufferInput && this.pendingKeyCode != -123123999) {
            this.dispatchKey(this.pendingKeyCode, true);
            this.pendingKeyCode = -123123999;
        }

    }

    public final void keyReleased(int keyCode) {
        this.pendingReleaseKey = keyCode;
        if (state == 3 && !GameState.bufferInput && this.pendingReleaseKey != -123123999) {
            this.dispatchKey(this.pendingReleaseKey, false);
            this.pendingReleaseKey = -123123999;
        }

        // Releasing left or right stops movement only when the other direction is not still held.
        switch(keyCode) {
            case 16:
            case 54:
                GameState.rightHeld = false;
                if (!GameState.leftHeld && !GameState.rightHeld) {
                    GameState.turning = false;
                }
                return;
            case 18:
            case 52:
                GameState.leftHeld = false;
                if (!GameState.leftHeld && !GameState.rightHeld) {
                    GameState.turning = false;
                }
            default:
        }
    }

    public final void showNotify() {
        pendingShow = true;
    }

    public final void hideNotify() {
        pendingHide = true;
    }

    /**
     * Negative device codes and digit keys are folded onto the game's internal key codes before
     * dispatch.
     */
    private void dispatchKey(int code, boolean pressed) {
        int mapped = code;
        switch (Math.abs(code)) {
            case -123456789:
            case 5:
                mapped = 21;
                break;
            case 1:
                mapped = 15;
                break;
            case 2:
                mapped = 17;
                break;
            case 3:
                mapped = 18;
                break;
            case 4:
                mapped = 16;
                break;
            case 6:
                mapped = 19;
                break;
            case 7:
                mapped = 20;
                break;
        }

        // Runs after the first mapping, so these digit keys override whatever that produced.
        switch (Math.abs(code)) {
            case 48:
                mapped = 53;
                break;
            case 50:
                mapped = 52;
                break;
            case 57:
                mapped = 54;
        }

        if (pressed) {
            this.game.handleKeyPress(Math.abs(mapped));
        } else {
            this.game.handleKeyRelease(Math.abs(mapped));
        }

    }

    public static int screenWidth;
    public static int screenHeight;
    /** The string table of the chosen language, filled by Main.initStrings. */
    public static String[] strings;
    /** Loop passes since the start; the blinking of bubbles, prompts and cursors follows it. */
    public static long frameCounter = 0L;
    /** The screen state GameUtil runs (5, 0, 7, 1, 2, 3, 21), set only through showScreen. */
    public static int state = -1;
    /** Images requested from CachedImage, failed loads included. */
    public static int loadedImageCount = 0;
    /** -1 while no dialog is open; the result text of a finished game is one. */
    public static int currentDialog = -1;
    /** Game mode 0..3, -1 outside a game, and the level played. */
    public static int mode = -1;
    public static int level = 0;
    /** Scripted phase of a level: only queued kinds spawn and kinds show their hints. */
    public static boolean playing = false;
    public static boolean clearing = false;
    public static boolean levelEnding = false;
    /** Set by Board when a piece can no longer settle, so the game is over. */
    public static boolean gameOver = false;
    /** Tutorial step asked for by GameState (36 or 10); GameUtil takes it up. */
    public static int pendingState = 0;
    /** Last key GameUtil handled, -1 for none. */
    public static int lastKey = -1;
    /** 2 draws drawText with the image font, anything else with mainFont. */
    public static int drawMode = 2;
    /** Music setting: 0 off, 1..4 a track; tracks above maxMusicSetting are locked. */
    public static int musicSetting = 1;
    public static int maxMusicSetting = 1;
    public static boolean musicOn = true;
    public static boolean soundEnabled = true;
    /** Main menu labels shown in GameState.startMenu; entry 1 is the music item. */
    public static String[] startMenuItems;
    public static Object selectedKinds;
    /** Stored records: mode 2 primary and secondary, and the best totals of modes 3, 1 and 0. */
    public static long bestAttackPrimary;
    public static long bestAttackSecondary;
    public static long bestEndless;
    public static long bestPuzzle;
    public static long bestCampaign;
    /** Where falling pieces enter: x of the drop line and the y limit of the lane test. */
    public static int laneEndX;
    public static int laneEndY;
    public static ImageFont fontTop;
    public static Font mainFont;
    private static Random random = new Random();
    private static Player player;

    /** Sets the screen state; GameUtil sets the new screen up at the start of its next frame. */
    public static void showScreen(int newState) {
        state = newState;
        idleTicks = 0;
        GameUtil.screenReady = false;
    }

    /** A new layer on the sheet of the given sprite id, cut into that sprite's frame size. */
    public static ImageFont loadSprite(int id) {
        switch (id) {
            case 2:
                return new ImageFont(CachedImage.getImage("font"), 7, 8);
            case 3:
                return new ImageFont(CachedImage.getImage(GameUtil.imageKeys[3]), 15, 15);
            case 29:
                return new ImageFont(CachedImage.getImage("flash"), 5, 5);
            case 84:
                return new ImageFont(CachedImage.getImage("arrows"), 7, 7);
            case 10:
                return new ImageFont(CachedImage.getImage("bubble"), 16, 16);
            case 11:
                return new ImageFont(CachedImage.getImage("cursor"), 7, 5);
            case 12:
                return new ImageFont(CachedImage.getImage("arrow"), 9, 9);
            case 13:
                return new ImageFont(CachedImage.getImage("deco"), 12, 12);
            default:
                return new ImageFont(CachedImage.getImage("logo"), 120, 40);
        }
    }

    public static String resourcePath(String key) {
        return "/" + key;
    }

    /** Random number from lo to hi, both included. */
    public static byte randomRange(int lo, int hi) {
        return (byte)(lo + random.nextInt(hi - lo + 1));
    }

    /** Random number from 0 to n, both included. */
    public static int rollDie(int n) {
        return random.nextInt(n + 1);
    }

    public static void drawText(Graphics graphics, String text, int x, int y, boolean digitsOnly, int anchor) {
        ScrollableTextList.drawText(graphics, text, x, y, digitsOnly, anchor, drawMode, mainFont);
    }

    /** The panel behind menus and bars: a plain filled box, framed when border is set. */
    public static void drawBox(Graphics graphics, int x, int y, int width, int height, int tileX, int tileY, int tileWidth, int tileHeight, boolean border) {
        graphics.setColor(0x203060);
        graphics.fillRect(x, y, width, height);
        if (border) {
            graphics.setColor(0xC0C0FF);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    /** Puts the label at index, growing the array when it is too short. */
    public static String[] addMenuEntry(String[] items, String label, int index) {
        if (items.length <= index) {
            String[] grown = new String[index + 1];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        items[index] = label;
        return items;
    }

    /** Fills the slot left for the sound item with its label. */
    public static String[] addSoundEntry(String[] items, int index) {
        return addMenuEntry(items, strings[6] + " " + strings[soundEnabled ? 8 : 9], index);
    }

    /** Stops the music that plays; release also frees its player. */
    public static void stopMusic(boolean release) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (release) {
                player.close();
                player = null;
            }
        }
    }

    /** Plays music track n in a loop at GameUtil.soundVolumePercent. */
    public static void playMusic(int track) {
        stopMusic(true);
        try {
            InputStream in = "".getClass().getResourceAsStream("/music" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(GameUtil.soundVolumePercent);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores value as record id of the game's record store, adding empty records up to it. */
    public static void saveRecord(String value, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            byte[] data = value.getBytes("UTF-8");
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The value stored as record id, or null when there is none. */
    static String loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            String value = null;
            if (id < store.getNextRecordID()) {
                byte[] data = store.getRecord(id);
                if (data != null && data.length > 0) {
                    value = new String(data, "UTF-8");
                }
            }
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isOver() {
        return gameOver;
    }
}
