import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The round board: a hub and four rings of cells around (centerX, centerY), turned by angle. Ring
 * r (row r) holds 6r cells, the hub one. A falling piece that hits a cell settles in the free cell
 * next to it in the ring outside, or in its own ring; three or more touching pieces of one colour
 * burst. Two cells touch when their centres are less than 19 pixels apart (pieces are 15 wide).
 * A piece that hits the outer ring, or finds no free cell next to the cell it hit, ends the game.
 */
public final class Board {
    /** Cell actors by [ring][index]; null marks an empty cell, and cells[0][0] holds the hub. */
    public static Actor[][] cells = new Actor[5][];
    /** The lane of each cell for GameState's lane test: ring + 1, so lane 5 is the outer ring. */
    public static byte[][] cellKinds = new byte[5][];
    /** Unrotated cell centres; computeScreenPoint turns them by angle about the centre. */
    public static short[][] positionX = new short[5][];
    public static short[][] positionY = new short[5][];
    public static int centerX;
    public static int centerY;
    /** Distance between two rings in pixels. */
    public static int radius = 15;
    /** Turn of the board in degrees, 0..359, counter-clockwise on screen. */
    public static int angle = 0;
    /** Result box painted on the result screens. */
    public static Hud hud;
    /** Counted up on every spawn and overwritten by GameState.countPieceKinds. */
    public static int pieceCounter;
    /** Points of the last burst, shown while GameState.messageTicks runs. */
    public static int burstPoints;
    /** The score: a point per burst colour piece, two per rare one, doubled while the bonus runs. */
    public static short pieceTotal;
    /** Progress points filled so far in mode 0; each burst raises Level.progressTarget past it. */
    public static int progressCount;
    /** Rotation step count: turn speed and lane width in GameState; 2, then 3 after 288 frames. */
    public int turnSteps = 2;
    /** Steps per drop path segment and divisor of the fall step, so never 0. */
    public int segmentSteps = 3;
    /**
     * Direction of the cell where the last piece settled, in degrees as computeScreenPoint turns:
     * 0 at the top, 90 left, 180 bottom, 270 right.
     */
    public int hintAngle = 0;

    /** Progress points a burst adds per point scored in mode 0; the bar holds 500. */
    private static final int POINT_GAIN = 15;
    /** Shake offset of each cell, added to its x by updateGrid. */
    private static int[][] shake = new int[5][];
    /** True from startClear until the board holds only the hub. */
    private static boolean clearRunning = false;
    private GameState game;
    /** GameState's bonus flag as last passed to shakeCells. */
    private boolean bonus;

    static {
        for (int r = 0; r < 5; r++) {
            int n = r == 0 ? 1 : 6 * r;
            cells[r] = new Actor[n];
            cellKinds[r] = new byte[n];
            positionX[r] = new short[n];
            positionY[r] = new short[n];
            shake[r] = new int[n];
            for (int c = 0; c < n; c++) {
                cellKinds[r][c] = (byte)(r + 1);
            }
        }
    }

    /**
     * Places the cell centres around the screen centre and creates the HUD once.
     */
    public Board(GameState game) {
        this.game = game;
        centerX = MainCanvas.screenWidth / 2 + 1;
        centerY = MainCanvas.screenHeight / 2 + 1;
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                int a = cellAngle(r, c);
                positionX[r][c] = (short)(centerX + (r * radius * Level.sine(a + 90) + 32768 >> 16));
                positionY[r][c] = (short)(centerY - (r * radius * Level.sine(a) + 32768 >> 16));
            }
        }
        if (hud == null) {
            hud = new Hud();
        }
    }

    /**
     * Empties the board, puts the hub in the centre and starts unturned; Level.reset lays out the
     * level's pieces after this.
     */
    public final void reset() {
        GameState.clearBoard();
        cells[0][0] = new Actor(0);
        angle = 0;
        progressCount = 0;
        this.turnSteps = 2;
        this.segmentSteps = 3;
        this.hintAngle = 0;
        clearRunning = false;
        this.updateGrid();
    }

    /** Turns the board by step degrees, counter-clockwise or else clockwise. */
    public static void turn(int step, boolean counterClockwise) {
        angle = ((counterClockwise ? angle + step : angle - step) % 360 + 360) % 360;
    }

    /** Turns (x, y) about (cx, cy) by angle degrees counter-clockwise on screen. */
    public static short[] computeScreenPoint(int x, int y, int cx, int cy, int angle) {
        int cos = Level.sine(angle + 90);
        int sin = Level.sine(angle);
        int dx = x - cx;
        int dy = y - cy;
        return new short[]{(short)(cx + (dx * cos + dy * sin + 32768 >> 16)), (short)(cy + (dy * cos - dx * sin + 32768 >> 16))};
    }

    /**
     * A falling piece hit the occupied cell (row, col): it goes into the free cell next to that
     * cell, in the ring outside first, else in the same ring, whichever is nearest to the piece.
     * With none, or when the hit cell is in the outer ring, the board is overfull and the game
     * ends; the piece is dropped.
     */
    public final void settle(int row, int col, Actor piece) {
        if (clearRunning) {
            return;
        }
        int best = -1;
        int bestRow = 0;
        int bestCol = 0;
        for (int r = Math.min(row + 1, 4); row < 4 && r >= row && best < 0; r--) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] == null && near(row, col, r, c)) {
                    short[] p = point(r, c);
                    int dx = p[0] - piece.x - 7;
                    int dy = p[1] - piece.y - 7;
                    if (best < 0 || dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        bestRow = r;
                        bestCol = c;
                    }
                }
            }
        }
        if (best < 0) {
            MainCanvas.gameOver = true;
            return;
        }
        cells[bestRow][bestCol] = piece;
        short[] p = point(bestRow, bestCol);
        piece.setPosition(p[0] - 7, p[1] - 7);
        GameState.onPieceAdded(piece);
        this.hintAngle = ((cellAngle(bestRow, bestCol) + angle - 90) % 360 + 360) % 360;
        this.game.showHitEffect(bestRow, bestCol, piece.timerRunning ? 1 : 0, piece.kind);
        this.land(bestRow, bestCol, piece);
    }

    /**
     * The rules of a piece that has just settled. Colours (23..30, rare 15..22) burst in groups of
     * three or more. 1, the bomb, goes off two frames later with its neighbours (updateCells); 2
     * bursts with the colour group it touches; 3 starts the bonus; 4 turns the board half way; 3,
     * 4, 5, 6 and the tutorial kinds 31 and 32 burst alone; locked kinds 7..14 stay.
     */
    private void land(int r, int c, Actor piece) {
        Vector group = new Vector();
        switch (piece.kind) {
            case 1:
                piece.triggerEffect();
                return;
            case 2:
                Vector next = around(r, c);
                for (int i = 0; i < next.size() && group.isEmpty(); i++) {
                    int[] n = (int[])next.elementAt(i);
                    if (cells[n[0]][n[1]] != null) {
                        collect(n[0], n[1], colourOf(cells[n[0]][n[1]].kind), group);
                    }
                }
                break;
            case 3:
                GameState.bonusActive = true;
                break;
            case 4:
                turn(180, true);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return;
            default:
                if (colourOf(piece.kind) > 0) {
                    this.burstGroup(r, c);
                    return;
                }
        }
        group.insertElementAt(piece, 0);
        this.burst(group);
    }

    /** Bursts the colour group of cell (r, c) when it holds three pieces or more. */
    private void burstGroup(int r, int c) {
        Vector group = new Vector();
        collect(r, c, colourOf(cells[r][c].kind), group);
        if (group.size() >= 3) {
            this.burst(group);
        }
    }

    /** Adds cell (r, c) and every touching piece of the colour, not yet bursting, to group. */
    private static void collect(int r, int c, int colour, Vector group) {
        Actor a = cells[r][c];
        if (colour == 0 || a == null || a.timerRunning || colourOf(a.kind) != colour || group.contains(a)) {
            return;
        }
        group.addElement(a);
        Vector next = around(r, c);
        for (int i = 0; i < next.size(); i++) {
            int[] n = (int[])next.elementAt(i);
            collect(n[0], n[1], colour, group);
        }
    }

    /**
     * Starts the burst of every piece in group but the hub, one every two frames, and scores the
     * colour pieces among them: the points show as a message, add to the score, and in mode 0
     * raise the progress bar.
     */
    private void burst(Vector group) {
        int points = 0;
        for (int i = 0; i < group.size(); i++) {
            Actor a = (Actor)group.elementAt(i);
            if (a.kind != 0 && !a.timerRunning) {
                a.setTimer(2 * i);
                if (colourOf(a.kind) > 0) {
                    points += a.kind < 23 ? 2 : 1;
                }
            }
        }
        if (points > 0) {
            if (this.bonus) {
                points *= 2;
            }
            pieceTotal += points;
            burstPoints = points;
            GameState.messageTicks = 0;
            if (MainCanvas.mode == 0) {
                Level.progressTarget = Math.max(Level.progressTarget, progressCount) + POINT_GAIN * points;
            }
        }
    }

    /**
     * Runs in update: while flag is set, every cell that was hit takes its next shake offset. The
     * bonus flag is kept for scoring; step (GameState's turn step) is not needed here.
     */
    public final void shakeCells(int step, boolean flag, boolean bonus) {
        this.bonus = bonus;
        for (int r = 0; r < 5 && flag; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null && cells[r][c].active) {
                    shake[r][c] = cells[r][c].nextShake();
                }
            }
        }
    }

    /** Moves every cell actor to its turned cell point, shifted by its shake. */
    public final void updateGrid() {
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] == null) {
                    shake[r][c] = 0;
                } else {
                    short[] p = point(r, c);
                    cells[r][c].setPosition(p[0] - 7 + shake[r][c], p[1] - 7);
                }
            }
        }
    }

    /**
     * Sets off bombs whose effect is due, and takes off pieces whose burst has run out; a locked
     * neighbour of a piece taken off turns into its colour, which may burst in turn.
     */
    public final void updateCells() {
        boolean removed = false;
        for (int r = 1; r < 5; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                Actor a = cells[r][c];
                if (a == null) {
                    continue;
                }
                if (a.checkEffectDone()) {
                    Vector group = new Vector();
                    group.addElement(a);
                    Vector next = around(r, c);
                    for (int i = 0; i < next.size(); i++) {
                        int[] n = (int[])next.elementAt(i);
                        if (cells[n[0]][n[1]] != null) {
                            group.addElement(cells[n[0]][n[1]]);
                        }
                    }
                    this.burst(group);
                }
                if (a.tickTimer()) {
                    cells[r][c] = null;
                    GameState.onPieceRemoved(a);
                    removed = true;
                    Vector next = around(r, c);
                    for (int i = 0; i < next.size(); i++) {
                        int[] n = (int[])next.elementAt(i);
                        Actor b = cells[n[0]][n[1]];
                        if (b != null && b.kind >= 7 && b.kind <= 14) {
                            b.setKind(b.kind + 16);
                            this.burstGroup(n[0], n[1]);
                        }
                    }
                }
            }
        }
        if (removed) {
            GameState.countPieceKinds();
        }
    }

    /**
     * Drops falling pieces that left the screen, ends GameState's removal animation once its
     * bursts have faded, and runs the clear: one asked for through MainCanvas.levelEnding starts
     * here, and once only the hub is left levelEnding is cleared.
     */
    public final void updatePieces() {
        for (int i = GameState.fallingPieces.size() - 1; i >= 0; i--) {
            if (((Actor)GameState.fallingPieces.elementAt(i)).y > MainCanvas.screenHeight) {
                GameState.fallingPieces.removeElementAt(i);
            }
        }
        if (GameState.animating && GameState.effects.isEmpty()) {
            GameState.animating = false;
        }
        if (MainCanvas.levelEnding && !clearRunning) {
            startClear();
        }
        if (clearRunning) {
            GameState.fallingPieces.removeAllElements();
            GameState.droppingPieces.removeAllElements();
            int left = 0;
            for (int r = 1; r < 5; r++) {
                for (int c = 0; c < cells[r].length; c++) {
                    if (cells[r][c] != null) {
                        left++;
                    }
                }
            }
            if (left == 0) {
                clearRunning = false;
                MainCanvas.levelEnding = false;
            }
        }
    }

    /**
     * Starts the clear at the end of a level: every piece but the hub bursts, outer rings first,
     * and pieces on the path or falling are taken away.
     */
    public static void startClear() {
        clearRunning = true;
        for (int r = 1; r < 5; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null && !cells[r][c].timerRunning) {
                    cells[r][c].setTimer(4 * (4 - r));
                }
            }
        }
        GameState.fallingPieces.removeAllElements();
        GameState.droppingPieces.removeAllElements();
    }

    /** Draws the ring outlines and the pieces on the board. */
    public final void paint(Graphics g) {
        for (int r = 0; r < 5; r++) {
            int d = r * radius + 8;
            g.setColor(r % 2 == 0 ? 0x5070A0 : 0x304870);
            g.drawArc(centerX - d, centerY - d, 2 * d, 2 * d, 0, 360);
        }
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    cells[r][c].drawActor(g);
                }
            }
        }
    }

    /** Draws a small arrow above the ring where pieces fall in. */
    public final void drawOverlay(Graphics g) {
        int x = MainCanvas.laneEndX + 1;
        int y = centerY - 4 * radius - 13;
        g.setColor(0xFFFFFF);
        g.drawLine(x - 3, y - 3, x, y);
        g.drawLine(x, y, x + 3, y - 3);
    }

    /** Unturned angle of a cell in degrees, counter-clockwise from the right. */
    private static int cellAngle(int r, int c) {
        return r == 0 ? 0 : 60 * c / r;
    }

    /** The cell's centre on screen at the current angle. */
    private static short[] point(int r, int c) {
        return computeScreenPoint(positionX[r][c], positionY[r][c], centerX, centerY, angle);
    }

    /** The {ring, index} of every cell that touches cell (r, c), empty ones included. */
    private static Vector around(int r, int c) {
        Vector next = new Vector();
        for (int r2 = Math.max(r - 1, 0); r2 <= Math.min(r + 1, 4); r2++) {
            for (int c2 = 0; c2 < cells[r2].length; c2++) {
                if ((r2 != r || c2 != c) && near(r, c, r2, c2)) {
                    next.addElement(new int[]{r2, c2});
                }
            }
        }
        return next;
    }

    /** True when the unturned centres lie less than 19 pixels apart (reckoned in 1/64 pixel). */
    private static boolean near(int r1, int c1, int r2, int c2) {
        int a1 = cellAngle(r1, c1);
        int a2 = cellAngle(r2, c2);
        int dx = (r1 * Level.sine(a1 + 90) - r2 * Level.sine(a2 + 90)) * 15 >> 10;
        int dy = (r1 * Level.sine(a1) - r2 * Level.sine(a2)) * 15 >> 10;
        return dx * dx + dy * dy < 19 * 19 * 64 * 64;
    }

    /** The colour of a piece: 23..30 for colour pieces and their rare forms, else 0. */
    private static int colourOf(byte kind) {
        return kind >= 23 && kind <= 30 ? kind : kind >= 15 && kind <= 22 ? kind + 8 : 0;
    }
}
