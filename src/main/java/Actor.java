/*
 * Represents a 15x15 piece on the shared piece sheet whose kind selects its animation frames; it
 * holds state that callers step frame by frame. setKind keeps GameState's count of special pieces
 * in step when a resting piece changes kind. nextShake yields a short offset sequence and clears
 * active when it ends. After setTimer, tickTimer counts down, may spawn a Streaks burst once, then
 * waits waitFrames before returning true. triggerEffect followed by checkEffectDone reports
 * completion one call later.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor extends ImageFont {
    /**
     * Chooses the frame sequence in setupShape; kinds 7 to 14 also get an overlay in drawActor,
     * and GameState.isSpecialKind decides which kinds it tracks separately.
     */
    public byte kind;
    /**
     * On the drop path: whether the piece still moves along its segment, the Level.pathPoints
     * indexes the segment runs from and to (kept apart for x and y), and the steps taken on it.
     */
    public boolean travelling = false;
    public byte fromPointX;
    public byte fromPointY;
    public byte toPointX;
    public byte toPointY;
    public byte segmentStep = 0;
    public boolean active = false;
    /**
     * Position in nextShake's sequence, 0 to 4, and back to 0 when the sequence ends.
     */
    private byte shakeStep = 0;
    public boolean timerRunning = false;
    /**
     * Counted down by tickTimer; being a byte, a setTimer value above 127 becomes negative and
     * skips the countdown.
     */
    public byte timer = 0;
    public byte effectFrames = 0;
    public boolean effectReady = false;
    public boolean effectPending = false;
    private boolean effectSpawned = false;
    /**
     * Calls tickTimer spends after the burst before it returns true; setKind puts it back to 10.
     */
    public int waitFrames = 10;
    /**
     * One overlay layer shared by every Actor, loaded once when the class is initialised and
     * repositioned for each draw.
     */
    public static ImageFont shotSprite = MainCanvas.loadSprite(3);
    /**
     * Shared by all actors: it cycles 1, 2, ..., World.effectCount over timer expiries, and a
     * burst spawns only when it is 1, so one expiry in effectCount shows streaks.
     */
    public static int frameIndex = 1;

    public Actor(int kind) {
        super(CachedImage.getImage(GameUtil.imageKeys[3]), 15, 15);
        this.kind = (byte)kind;
        this.setupShape(kind);
    }

    /**
     * A piece in neither droppingPieces nor fallingPieces is reported to GameState as removed
     * under its old kind before the change and as added under its new kind after it, and only when
     * that kind is special. Moving pieces are never reported, so the order of these two checks
     * around the kind change matters.
     */
    public final void setKind(int newKind) {
        boolean untracked = false;
        if (!GameState.droppingPieces.contains(this) && !GameState.fallingPieces.contains(this)) {
            untracked = true;
        }

        if (untracked && GameState.isSpecialKind(this.kind)) {
            GameState.onPieceRemoved(this);
        }

        this.waitFrames = 10;
        this.kind = (byte)newKind;
        this.setupShape(newKind);
        if (untracked && GameState.isSpecialKind(this.kind)) {
            GameState.onPieceAdded(this);
        }

    }

    /**
     * Kinds map to fixed frames, for example 7 to frame 35, 15 to 27 and 23 to 35; kind 6 and kind
     * 32 both start at frame 21. Kind 5 and unknown kinds fall to default and keep whatever
     * sequence was set before.
     */
    private void setupShape(int kind) {
        switch(kind) {
            case 0:
                this.setFrameSequence(new int[]{0});
                return;
            case 1:
                this.setFrameSequence(new int[]{1, 2, 3, 4, 5, 6});
                return;
            case 2:
                this.setFrameSequence(new int[]{7, 8});
                return;
            case 3:
                this.setFrameSequence(new int[]{9, 10, 11, 12});
                return;
            case 4:
                this.setFrameSequence(new int[]{13, 14, 15, 16});
                return;
            default:
                break;
            case 6:
                this.setFrameSequence(new int[]{21, 22, 23, 24, 25});
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                this.setFrameSequence(new int[]{28 + kind});
                return;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                this.setFrameSequence(new int[]{27 + kind - 15});
                return;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                this.setFrameSequence(new int[]{35 + kind - 23});
                return;
            case 32:
                this.setFrameSequence(new int[]{21});
        }

    }

    /**
     * Kinds 7 to 14 get frame 26 of the shared overlay drawn on top at the same position.
     */
    public final void drawActor(Graphics graphics) {
        this.paint(graphics);
        if (this.kind >= 7 && this.kind <= 14) {
            shotSprite.setFrame(26);
            shotSprite.setPosition(this.x, this.y);
            shotSprite.paint(graphics);
        }

    }

    // Returns the next shake offset; 0 once the sequence has finished.
    public final int nextShake() {
        // Successive calls give -4, 4, -2, 2 and then 0. The fifth call also clears active and,
        // during tutorial steps 3, 8 or 15, sets the tutorial timer to 10.
        switch(this.shakeStep) {
            case 0:
                ++this.shakeStep;
                return -4;
            case 1:
                ++this.shakeStep;
                return 4;
            case 2:
                ++this.shakeStep;
                return -2;
            case 3:
                ++this.shakeStep;
                return 2;
            case 4:
                this.shakeStep = 0;
                this.active = false;
                if (GameUtil.tutorialRunning) {
                    switch(GameUtil.tutorialStep) {
                        case 3:
                        case 8:
                        case 15:
                            GameUtil.tutorialTimer = 10;
                    }
                }

                return 0;
            default:
                return 0;
        }
    }

    /**
     * With effectFrames at 1, checkEffectDone returns false on its first call (1 becomes 0) and
     * true on its second, clearing effectPending.
     */
    public final void triggerEffect() {
        this.effectPending = true;
        this.effectFrames = 1;
    }

    public final void setTimer(int frames) {
        this.timer = (byte)frames;
        this.timerRunning = true;
    }

    /**
     * Example with setTimer(2): calls 1 and 2 lower timer to 0, call 3 spawns or skips the burst
     * and returns false, calls 4 to 13 count waitFrames down from 10, and call 14 and every later
     * call return true. effectSpawned stays set, so the burst step happens once per Actor.
     */
    public final boolean tickTimer() {
        if (this.timerRunning) {
            if (this.timer > 0) {
                --this.timer;
            } else {
                if (!this.effectSpawned) {
                    this.effectSpawned = true;
                    if (frameIndex == 1) {
                        // The burst starts at the piece's centre, 7 pixels into the 15-pixel
                        // frame, shifted left 5 and up 2.
                        GameState.effects.addElement(new Streaks(this.x + 7 - 5, this.y + 7 - 2));
                        if (frameIndex != World.effectCount) {
                            ++frameIndex;
                        }
                    } else if (frameIndex == World.effectCount) {
                        frameIndex = 1;
                    } else {
                        ++frameIndex;
                    }

                    return false;
                }

                if (this.waitFrames > 0) {
                    --this.waitFrames;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean checkEffectDone() {
        if (this.effectPending) {
            if (this.effectFrames > 0) {
                --this.effectFrames;
            } else {
                this.effectPending = false;
                return true;
            }
        }

        return false;
    }
}
