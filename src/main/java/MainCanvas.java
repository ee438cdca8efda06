import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Owns the game loop thread, which targets about 62 ms per frame, and buffers key events until the
 * loop handles them.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    public static boolean running = false;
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
        new StringBuffer(16);
        new StringBuffer();
        this.pendingKeyCode = -123123999;
        this.pendingReleaseKey = -123123999;
        GameUtil.screenWidth = this.getWidth();
        // Height is fixed at 208, and renderFrame clips to 176 by 208.
        GameUtil.screenHeight = 208;
        Hud.bottomY = GameUtil.screenHeight - 30;
        GameUtil.centerX = GameUtil.screenWidth / 2;
        GameUtil.centerY = GameUtil.screenHeight / 2;
        this.game = new GameUtil();
        this.thread = new Thread(this);
        this.thread.start();
        if (GameUtil.startupFlag == 0) {
            GameUtil.setState(5);
        } else {
            GameUtil.initialize();
            GameUtil.setState(0);
        }

    }

    public final void run() {
        long frameStart;
        int elapsed;
        // The loop runs while running is false; setting it true ends the loop and exits the
        // MIDlet.
        while(!running) {
            frameStart = System.currentTimeMillis();
            System.currentTimeMillis();

            try {
                this.game.update();
            } catch (Exception exception) {
                Exception error = exception;
                exception.toString();
                error.printStackTrace();
            }

            System.currentTimeMillis();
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

            GameUtil.frameCount += 1L;
            if (GameUtil.state == 7) {
                ++idleTicks;
                // In state 7 the scroll advances on idle ticks 21-39 and from 61 on, then state 1
                // starts at tick 80.
                if (idleTicks > 20 && idleTicks < 40 || idleTicks > 60) {
                    this.game.scrollOffset += 5;
                }

                if (idleTicks == 80) {
                    GameUtil.setState(1);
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
            if ((sleepTime = 62L - (long)frameTime) > 0L) {
                // frameTime is reset to the full 62 ms after a short frame, so the game always
                // sees at least one nominal frame.
                frameTime = 62;

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException exception) {
                    InterruptedException error = exception;
                    exception.toString();
                    error.printStackTrace();
                }
            }

            // In state 3 without buffering, keys were already dispatched by the key callbacks.
            if (GameUtil.state != 3 || GameState.bufferInput) {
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
            System.currentTimeMillis();
            this.game.render(graphics);
        } catch (Exception exception) {
            Exception error = exception;
            exception.toString();
            error.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // In state 3 without buffering, keys go straight to the game from this callback; otherwise
        // only the latest press is kept until the next loop pass.
        this.pendingKeyCode = keyCode;
        if (GameUtil.state == 3 && !GameState.bufferInput && this.pendingKeyCode != -123123999) {
            this.dispatchKey(this.pendingKeyCode, true);
            this.pendingKeyCode = -123123999;
        }

    }

    public final void keyReleased(int keyCode) {
        this.pendingReleaseKey = keyCode;
        if (GameUtil.state == 3 && !GameState.bufferInput && this.pendingReleaseKey != -123123999) {
            this.dispatchKey(this.pendingReleaseKey, false);
            this.pendingReleaseKey = -123123999;
        }

        // Releasing left or right stops movement only when the other direction is not still held.
        switch(keyCode) {
            case 16:
            case 54:
                GameState.rightHeld = false;
                if (!GameState.leftHeld && !GameState.rightHeld) {
                    GameState.moving = false;
                }
                return;
            case 18:
            case 52:
                GameState.leftHeld = false;
                if (!GameState.leftHeld && !GameState.rightHeld) {
                    GameState.moving = false;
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
}
