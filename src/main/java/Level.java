import javax.microedition.lcdui.Graphics;

/**
 * Level data and the level's HUD: what each level spawns and lays out, the drop path, progress,
 * the hint mask, a fixed-point sine and the result figures. Mode 0 and 1 levels grow by level:
 * three colours at level 1 and one more every two levels up to eight, rare forms from level 3,
 * specials 2, 3, 4 and 6 from level 4, locked forms from level 6, the bomb as bonus from level 2.
 * Modes 2 and 3 play five colours with the kinds of level 6.
 */
public final class Level {
    /** Progress slots, bottom first: out of 100 in mode 0, slot n out of 6n + 6 in modes 1 and 3. */
    public static int[] progress = new int[5];
    /** Progress points the bar fills to; GameState resets it to 0 once Board.progressCount passes it. */
    public static int progressTarget = 0;
    /**
     * The drop path: pieces spawn at point 4 at the bottom left, go up the left edge between the
     * progress bar and the board and across the top, and fall in from point 0 above the board.
     */
    public static short[][] pathPoints = new short[5][2];
    /** x of the progress bar; GameState puts a hint bubble beside it. */
    public static int barX = 2;
    /**
     * Hints not yet shown, per GameState mode, kept across levels: bits 0-5 for kinds 1-6 (there
     * is no kind 5), bit 6 for locked kinds 7-14, 7 for rare kinds 15-22, 8 for colours 23-30.
     */
    public static int[] hintMask = {0x1EF, 0x1EF};
    /** Mode-1 levels cleared; saved as record 6. */
    public static int levelsCleared = 0;
    /** Figures of a finished game that are compared with the stored records. */
    public static long resultPrimary;
    public static long resultSecondary;
    /** Mode 2 score: 1000 for every colour piece taken off. */
    public static long attackScore;

    /** sin of 0..90 degrees in 16.16 fixed point. */
    private static final int[] SINE = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742,
        15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729,
        29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
        42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643,
        52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396,
        59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104,
        64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536};
    /**
     * The scripted start of mode 0 level 1, in spawn order: three of one colour, the tutorial
     * kinds, a bomb and a rare piece, then four plain pieces that push the scripted ones onto the
     * board.
     */
    private static final byte[] SCRIPT = {23, 23, 23, 31, 32, 1, 15, 24, 25, 24, 25};

    /**
     * Sets up the level in MainCanvas.level for MainCanvas.mode: empty progress, the kinds
     * GameState spawns, its drop speed, the path, and in mode 1 the first two rings filled with
     * colours. Runs after Board.reset.
     */
    public static void reset() {
        int mode = MainCanvas.mode;
        int level = Math.max(MainCanvas.level, 1);
        int rules = mode == 2 || mode == 3 ? 6 : level;
        int colours = mode == 2 || mode == 3 ? 5 : Math.min(8, 3 + (level - 1) / 2);
        short x0 = (short)(MainCanvas.laneEndX + 1);
        pathPoints = new short[][]{{x0, 15}, {(short)((x0 + 14) / 2), 15}, {14, 15},
            {14, (short)(MainCanvas.screenHeight / 2)}, {14, (short)(MainCanvas.screenHeight - 18)}};
        for (int i = 0; i < progress.length; i++) {
            progress[i] = 0;
        }
        progressTarget = 0;
        GameState.pieceKinds.removeAllElements();
        GameState.rareKinds.removeAllElements();
        GameState.bonusKinds.removeAllElements();
        GameState.queuedPieces.removeAllElements();
        GameState.effects.removeAllElements();
        GameState.droppingPieces.removeAllElements();
        GameState.fallingPieces.removeAllElements();
        for (int k = 0; k < colours; k++) {
            GameState.pieceKinds.addElement(new Byte((byte)(23 + k)));
            if (rules >= 3) {
                GameState.rareKinds.addElement(new Byte((byte)(15 + k)));
            }
        }
        for (int k = 2; k <= 6 && rules >= 4; k++) {
            if (k != 5) {
                GameState.rareKinds.addElement(new Byte((byte)k));
            }
        }
        for (int k = 0; k < colours && rules >= 6; k++) {
            GameState.rareKinds.addElement(new Byte((byte)(7 + k)));
        }
        GameState.weightTotal = 0;
        for (int i = 0; i < GameState.rareKinds.size(); i++) {
            GameState.weightTotal += GameState.kindWeights[((Byte)GameState.rareKinds.elementAt(i)).byteValue() - 1];
        }
        if (rules >= 2) {
            GameState.bonusKinds.addElement(new Byte((byte)1));
        }
        GameState.lastKind = -1;
        GameState.repeatCount = 0;
        GameState.animating = false;
        // 60 frames between spawns at level 1, 3 fewer each level, never below 20; levels 2, 3,
        // 6, 7, 10 and 11 speed up once more during play.
        GameState.dropSpeed = Math.max(20, 63 - 3 * rules);
        GameState.pendingSpeed = -1;
        if (mode == 0 && level < 12 && (level % 4 == 2 || level % 4 == 3)) {
            GameState.pendingSpeed = GameState.dropSpeed - 15;
        }
        if (mode == 0 && level == 1) {
            for (int i = SCRIPT.length - 1; i >= 0; i--) {
                GameState.queuedPieces.push(new Byte(SCRIPT[i]));
            }
            MainCanvas.playing = true;
        }
        for (int r = 1; r <= 2 && mode == 1; r++) {
            for (int c = 0; c < Board.cells[r].length; c++) {
                Actor piece = new Actor(((Byte)GameState.pieceKinds.elementAt(MainCanvas.randomRange(0, colours - 1))).byteValue());
                short[] p = Board.computeScreenPoint(Board.positionX[r][c], Board.positionY[r][c], Board.centerX, Board.centerY, Board.angle);
                piece.setPosition(p[0] - 7, p[1] - 7);
                Board.cells[r][c] = piece;
                GameState.onPieceAdded(piece);
            }
        }
        GameState.countPieceKinds();
    }

    /** In mode 0 the filling stops; the bar is drawn full while the board clears. */
    public static void startClear() {
        if (MainCanvas.mode == 0) {
            progressTarget = 0;
        }
    }

    /** Sine of any whole number of degrees in 16.16 fixed point. */
    public static int sine(int degrees) {
        int d = (degrees % 360 + 360) % 360;
        if (d <= 90) {
            return SINE[d];
        }
        if (d <= 180) {
            return SINE[180 - d];
        }
        return d <= 270 ? -SINE[d - 180] : -SINE[360 - d];
    }

    /**
     * Ends the scripted phase once no queued kind is left and nothing moves on the path or falls,
     * so that spawning goes on at random; pieces parked on the path wait for a spawn.
     */
    public static void updateFrame() {
        if (!MainCanvas.playing || !GameState.queuedPieces.empty() || !GameState.fallingPieces.isEmpty()) {
            return;
        }
        for (int i = 0; i < GameState.droppingPieces.size(); i++) {
            if (((Actor)GameState.droppingPieces.elementAt(i)).travelling) {
                return;
            }
        }
        MainCanvas.playing = false;
    }

    /** Draws the five progress slots as a bar at barX, or the mode 2 score at the top left. */
    public static void paintHud(Graphics g) {
        if (MainCanvas.mode == 2) {
            MainCanvas.drawText(g, String.valueOf(attackScore), 1, 1, false, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int slot = (MainCanvas.screenHeight - 60) / 5;
        for (int i = 0; i < 5; i++) {
            int full = MainCanvas.mode == 0 ? 100 : 6 * i + 6;
            int value = MainCanvas.mode == 0 && MainCanvas.clearing ? full : Math.min(progress[i], full);
            int y = 30 + (4 - i) * slot;
            int h = (slot - 3) * value / full;
            g.setColor(0x808080);
            g.drawRect(barX, y, 4, slot - 2);
            g.setColor(0xFFD000);
            g.fillRect(barX + 1, y + slot - 2 - h, 3, h);
        }
    }

    /** Draws the level number at the top right in modes 0 and 1. */
    public static void paintOverlay(Graphics g) {
        if (MainCanvas.mode == 0 || MainCanvas.mode == 1) {
            MainCanvas.drawText(g, String.valueOf(MainCanvas.level), MainCanvas.screenWidth - 2, 1, false, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** True while the hint of this kind's group is unshown in mask. */
    public static boolean isHintPending(int kind, int mask) {
        int bit = hintBit(kind);
        return bit >= 0 && (mask & 1 << bit) != 0;
    }

    /** The mask with the hint of this kind's group marked as shown. */
    public static int markHintShown(int kind, int mask) {
        int bit = hintBit(kind);
        return bit >= 0 ? mask & ~(1 << bit) : mask;
    }

    /** A mode-1 level at random from 1 to one past the levels cleared, at most 14. */
    public static int pickLevel() {
        return MainCanvas.randomRange(1, Math.min(14, levelsCleared + 1));
    }

    /** The hint bit of a kind, -1 for kinds without a hint (the hub, 31 and 32). */
    private static int hintBit(int kind) {
        if (kind >= 1 && kind <= 6) {
            return kind - 1;
        }
        return kind >= 7 && kind <= 30 ? 6 + (kind - 7) / 8 : -1;
    }
}
