/*
 * Runs one play session of a falling-piece board game. update advances timers, spawns pieces along
 * a fixed path, drops them onto the rotating board and settles them. paint draws the pieces, the
 * HUD, effects, the panel for the current screenState and the animated messages. Most state is
 * static and shared with MainCanvas, Board and Level, so menuOpen, screenState and the piece
 * vectors act as a common switchboard. A piece goes from pickNextKind into droppingPieces, moves
 * along Level.pathPoints in moveDroppingPieces, passes through settlePiece into fallingPieces and
 * ends in Board via settle. Key handlers only set flags and states; paint turns a pending request
 * flag into an open menu, one per frame.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState {
    // Messaging fields
    public static int messageTicks = -1;
    public Board board;
    // Static vectors
    public static Vector fallingPieces = new Vector();
    /**
     * Streaks effects drawn by paint and removed there when their lifetime reaches 0; rebuildQueue
     * adds one for every piece it takes off the path.
     */
    public static Vector effects = new Vector();
    /**
     * Direction flag set by the key handlers. It picks which side isLaneOpen tests and the
     * direction passed to Board.turn.
     */
    public static boolean leftHeld;
    // Timer fields
    public int turnTicks = 0;
    /**
     * While true, update counts bonusTicks up to 192 and then clears this flag; the flag is also
     * passed to board.shakeCells.
     */
    public static boolean bonusActive = false;
    public int bonusTicks = 0;
    /**
     * Added to board.segmentSteps to set dropTimer after each spawn beyond the first few, so a
     * larger value leaves more frames between spawns.
     */
    public static int dropSpeed = 100;

    // Static flags
    public static boolean menuOpen = false;
    /**
     * When set, MainCanvas keeps key events for the loop thread in state 3 too.
     */
    public static boolean bufferInput = false;

    // Menus
    public static ScrollableTextList mainMenu;
    public static ScrollableTextList optionsMenu;
    public static ScrollableTextList helpMenu;
    public static ScrollableTextList recordsMenu;
    public static ScrollableTextList confirmMenu;
    public static ScrollableTextList startMenu;
    public static ScrollableTextList endMenu;
    
    // Static state
    public static boolean paused = false;
    /**
     * When set, update stops and keys 15, 17, 50 and 56 go to recordsMenu, not to the game menus.
     */
    public static boolean exiting = false;
    /**
     * Hint bubble sprite shared by all screens; paint sets its frame and position per screenState,
     * and showHitEffect places it next to a board cell.
     */
    public static ImageFont speechBubble;
    /**
     * Selects which panel paint draws while menuOpen and how keys 21 and 53 are handled; the
     * starting value -1 matches no case.
     */
    public static int screenState = -1;
    /**
     * Session mode given to the constructor. Request flags are processed in paint only when it is
     * 0, and it indexes Level.hintMask.
     */
    private int mode = 0;
    /**
     * Number printed in front of message 74; set to 2 or 1 when message 77 chains into message 74.
     */
    public int variant = 0;

    // Pointer / input
    public static boolean turning = false;
    /**
     * Set only by keys 16 and 54. On release, turning is cleared only when neither
     * rightHeld nor leftHeld is still set, so turning stays on while the other direction
     * key is down.
     */
    public static boolean rightHeld = false;
    /**
     * Frames until the next spawn. update decrements it once per frame and spawns when it is below
     * 0.
     */
    public static int dropTimer = 0;

    /**
     * Row counter that carries over between frames and pieces. Each time it exceeds
     * board.segmentSteps, the current piece's fall step grows by one pixel.
     */
    private int rowCounter = 0;
    /**
     * Frames elapsed toward applying pendingSpeed; the swap happens at 288.
     */
    public int speedTimer = 0;
    /**
     * Number of spawns since resetGame. The first spawns get a short timer, level 2 in mode 0
     * starts play at 15, and every 13th spawn may draw from bonusKinds.
     */
    public static int spawnCount = 0;

    // Game lifecycle
    public boolean running = true;
    /**
     * These request flags are set elsewhere and consumed by paint. paint checks them in the order
     * below, acts on only the first one that is set, clears it, and leaves the rest for later
     * frames.
     */
    public boolean startRequested = false;
    public boolean hintRequested = false;
    public boolean quitRequested = false;
    public boolean aboutRequested = false;
    public boolean helpRequested = false;
    public boolean scoreRequested = false;
    public boolean settingsRequested = false;
    public boolean retryRequested = false;
    public boolean exitRequested = false;
    public boolean levelRequested = false;
    public boolean soundRequested = false;
    public boolean loadRequested = false;
    public boolean saveRequested = false;
    public boolean pauseRequested = false;
    public boolean resumeRequested = false;
    public boolean undoRequested = false;
    public boolean restartRequested = false;
    public boolean tutorialShown = false;
    public boolean tutorialSkipped = false;
    
    // Menu/input
    public static ScrollableTextList activeMenu;
    /**
     * Options menu labels. The key handlers pass index 2 for music labels and index 3 for
     * sound labels to MainCanvas.addMenuEntry and then push the array into activeMenu.
     */
    public static String[] menuItems;
    /**
     * One true entry per menu item, handed to activeMenu as itemHighlighted.
     */
    public boolean[] menuChecked;
    public NameEntry nameEntry;

    // Speed control
    public static int pendingSpeed = -1;
    /**
     * Horizontal lane limits filled by computeLanes and read at index 5 - lane; -1 marks a closed
     * lane.
     */
    private int[] leftBounds = new int[5];
    private int[] rightBounds = new int[5];

    /**
     * Scratch stack of {row, col} pairs for cells the current falling piece would hit during the
     * rotation preview; it is emptied for every piece.
     */
    private Stack previewHits = new Stack();
    /**
     * Number of pixels the current falling piece moves down this frame; it is reset to 0 for each
     * piece.
     */
    private int fallStep = 0;
    /**
     * String index of the animated message. messageCountdown is its frame counter and is -1 when
     * no message is running.
     */
    public static int messageIndex;
    public static int messageCountdown = -1;
    public static byte[] bonusSequence = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17};
    /**
     * Pieces travelling along Level.pathPoints toward the board; each spawn moves all of them on
     * to their next path segment.
     */
    public static Vector droppingPieces = new Vector();
    /**
     * Scratch endpoints of the segment being interpolated, recomputed for every moving piece in
     * moveDroppingPieces.
     */
    private int pathStartX;
    private int pathStartY;
    private int pathEndX;
    private int pathEndY;
    /**
     * Kinds pushed here are returned by pickNextKind before any random pick, the last one pushed
     * first. While MainCanvas.playing is set, update spawns only while this stack holds kinds.
     */
    public static Stack queuedPieces = new Stack();
    /**
     * Byte kinds for the uniform random pick. rareKinds feeds the weighted pick and bonusKinds the
     * pick on every 13th spawn.
     */
    public static Vector pieceKinds = new Vector();
    public static Vector rareKinds = new Vector();
    public static Vector bonusKinds = new Vector(2);
    /**
     * Weights indexed by kind - 1 and summed in rareKinds order by pickNextKind.
     */
    public static final int[] kindWeights = new int[]{16,10,10,12,0,8,2,2,2,2,2,2,2,2,4,4,4,4,4,4,4,4};
    /**
     * Upper bound of the weighted roll. If the running sum over rareKinds never exceeds the roll,
     * pickNextKind falls back to the uniform pick.
     */
    public static int weightTotal = 0;
    
    /**
     * Last kind returned and how often it has repeated; pickNextKind allows one repeat in a row.
     */
    public static byte lastKind = -1;
    public static int repeatCount = 0;
    /**
     * Screen point of the board cell a hint bubble is attached to.
     */
    private short[] bubblePoint;
    /**
     * Single-entry array reused for every one-line mainMenu message; callers overwrite index 0 and
     * then call setItems.
     */
    public static String[] menuLabels = new String[1];
    /**
     * drawPanel checks bottomPanelOpen first, so the bottom bar is drawn when both flags are true.
     */
    public static boolean topPanelOpen = false;
    public static boolean bottomPanelOpen = true;
    public static int tileOffsetX = 0;
    public static int tileOffsetY = 0;
    /**
     * Evaluated when the class is initialised, so MainCanvas.screenHeight must already be set by
     * then; a 320-pixel-high screen gives 32.
     */
    public static final int bottomMargin = MainCanvas.screenHeight * 10 / 100;
    public static ScrollableTextList infoMenu;
    /**
     * -1 hides infoMenu. From 0 the menu slides down to y = 30 over ten frames and then stays
     * there until the timer is reset elsewhere.
     */
    public static int infoTimer = -1;


    // Special piece counters
    public static int[] pieceCounts = new int[10];
    /**
     * Number of nonzero entries in pieceCounts, recomputed by countPieceKinds.
     */
    public static int distinctKinds;

    // Animation
    public static boolean animating = false;
    /**
     * Scratch list of kinds used by rebuildQueue.
     */
    private static Vector laneKinds = new Vector();
    /**
     * The board must exist before computeLanes runs, because computeLanes reads board.turnSteps.
     * mainMenu is the shared one-line panel for hints and prompts, and it is replaced each time a
     * GameState is built.
     */
    public GameState(int mode) {
        this.mode = mode;
        board = new Board(this);
        mainMenu = new ScrollableTextList(MainCanvas.screenWidth - 10, MainCanvas.screenHeight / 4, 1, 2, null, false, 1, 0);
        mainMenu.scrollTicks = 0;
        computeLanes();
    }
    /**
     * Resets the board, the level data and the spawn count, closes the menu, then rebuilds the
     * options menu for the current music setting.
     */
    public final void resetGame() {
        board.reset();
        menuOpen = false;
        Level.reset();
        spawnCount = 0;
        buildMenus();
    }
    /**
     * Empties every cell of Board.cells; Board.cellKinds is not changed.
     */
    public static void clearBoard() {
        for (int idx = 0; idx < Board.cells.length; ++idx) {
            for (int col = 0; col < Board.cells[idx].length; ++col) {
                Board.cells[idx][col] = null;
            }
        }
    }
    /**
     * One simulation step. It fills or finishes level progress, ticks the mode, bonus and speed
     * timers, spawns or moves pieces on the drop path, lets each falling piece settle on a board
     * cell or fall further, and then updates the board. Piece movement depends on
     * board.segmentSteps, which sets both the drop path speed and the fall step.
     */
    public final void update() {
        // A full last progress slot starts the clear sequence. On screen 34 at level 1 the game
        // keeps running instead. Zeroing the slot and setting clearing keep the clear from
        // starting twice.
        if (Level.progress[4] >= 100 && !MainCanvas.clearing && !menuOpen && MainCanvas.mode == 0) {
            if(screenState == 34 && MainCanvas.level == 1) {
                this.running = true;
                MainCanvas.playing = true;
            } else {
                Level.progress[4] = 0;
                MainCanvas.clearing = true;
                MainCanvas.levelEnding = true;
                Board.startClear();
                Level.startClear();
            }
        }
        // Progress fills 3 points per frame until Board.progressCount passes Level.progressTarget,
        // and then the target is reset to 0. Example: target 6 from count 0 takes three frames
        // (count 3, 6, 9) and adds 9 points.
        if (MainCanvas.mode == 0 && !menuOpen) {
            int moved;
            if (Board.progressCount < Level.progressTarget + 1) {
                // This loop has no body. It stops at the first slot below 100, or at the last slot
                // when all earlier ones are full.
                for (moved = 0;
                        moved < Level.progress.length - 1 && Level.progress[moved] >= 100;
                        moved++) {
                }
                // Example: with progress {100, 100, 40, 0, 0}, slot 2 becomes 43. Math.min keeps
                // every slot at 100 or less.
                Level.progress[moved] = Math.min(Level.progress[moved] + 3, 100);
                Board.progressCount += 3;
            } else {
                Level.progressTarget = 0;
            }
        }
        // The simulation runs only when the game is neither paused nor exiting, and either no menu
        // is open, screen 5 or 17 is showing, or a clear is running.
        if (!paused && !exiting && ( !menuOpen || screenState == 5 || screenState == 17 || MainCanvas.clearing)) {
            int col;
            Actor piece;
            if (this.board.turnSteps != 3) {
                if (this.turnTicks < 288) {
                    ++this.turnTicks;
                } else {
                    this.board.turnSteps = 3;
                    this.turnTicks = 0;
                    this.computeLanes();
                }
            }
            if (bonusActive) {
                if (this.bonusTicks < 192) {
                    ++this.bonusTicks;
                } else {
                    bonusActive = false;
                    this.bonusTicks = 0;
                }
            }
            // A pending speed takes effect 288 frames after it was set, and then the timer and
            // pendingSpeed are reset.
            if (pendingSpeed != -1) {
                if (this.speedTimer < 288) {
                    ++this.speedTimer;
                } else {
                    this.speedTimer = 0;
                    dropSpeed = pendingSpeed;
                    pendingSpeed = -1;
                }
            }
            // A spawn needs an expired timer, no level ending and no removal animation, plus
            // either play not yet started or queued kinds waiting.
            if (!MainCanvas.levelEnding && !animating && dropTimer < 0 && (!MainCanvas.playing || queuedPieces.size() > 0)){
                // For the first spawns (spawnCount up to 3 before the increment) the gap is fixed
                // at 5 frames and each path segment takes 3 steps.
                if (spawnCount <= 3) {
                    dropTimer = 5;
                    this.board.segmentSteps = 3;
                }
                ++spawnCount;
                // In mode 0, level 2 switches to play mode at the 15th spawn, after which spawning
                // depends on queuedPieces.
                if (MainCanvas.mode == 0 && MainCanvas.level == 2 && spawnCount == 15) {
                    MainCanvas.playing = true;
                }
                Board.pieceCounter++;
                byte choice = pickNextKind();
                (piece = new Actor(choice)).fromPointX = 4;
                piece.toPointX = 3;
                piece.fromPointY = 4;
                piece.toPointY = 3;
                piece.setPosition(Level.pathPoints[4][0], Level.pathPoints[4][1]);
                int i = droppingPieces.size();
                // Every piece already on the path moves on one segment: its old end becomes its
                // start and its end index drops by one. When the end index reaches 0, the piece
                // settles as it arrives there.
                for (col = 0; col < i; col++) {
                    Actor dropper;
                    (dropper = (Actor)droppingPieces.elementAt(col)).fromPointX = dropper.toPointX;
                    dropper.fromPointY = dropper.toPointY;
                    dropper.toPointX--;
                    dropper.toPointY--;
                    dropper.travelling = true;
                }
                piece.travelling = true;
                droppingPieces.addElement(piece);
                // After the first spawns the gap is the segment length plus dropSpeed. Pieces only
                // move on frames without a spawn, so with a dropSpeed of 0 or more each piece
                // finishes its segment before the next spawn moves it on.
                if (spawnCount > 4) {
                    dropTimer = this.board.segmentSteps + dropSpeed;
                }
            } else {
                // Path movement happens only on frames without a spawn.
                this.moveDroppingPieces();
            }
            // dropTimer is decremented on every frame, including the spawn frame, so it turns
            // negative one frame after it reaches 0.
            --dropTimer;
            int rows = Board.cells.length;
            int fallingCount = fallingPieces.size();
            // Board.angle is saved because the rotation preview below changes it and must restore
            // it after every cell.
            int frozenAngle = Board.angle;
            // For each falling piece every occupied cell is tested. When a piece settles it is
            // removed from the vector, and decrementing pi and fallingCount keeps the loop on the
            // element that moved into its place.
            for (int pi = 0; pi < fallingCount; pi++) {
                this.previewHits.removeAllElements();
                this.fallStep = 0;
                Actor currentPiece;
                currentPiece = (Actor)fallingPieces.elementAt(pi);
                for (int row = 0; row < rows; row++) {
                    int cols = Board.cells[row].length;
                    for (int c = 0; c < cols; c++) {
                        Actor cell;
                        byte kind;
                        cell = Board.cells[row][c];
                        kind = Board.cellKinds[row][c];
                        // Only a cell holding an actor with a nonzero kind can stop a piece.
                        if (cell != null && currentPiece != null && kind != 0) {
                            if (turning) {
                                // The rotation preview applies only to cells inside an open lane
                                // on the side given by leftHeld.
                                if (this.isLaneOpen(cell, kind)) {
                                    boolean placed = false;
                                    int cx = cell.x;
                                    int cy = cell.y;
                                    // Turns the board by 5 up to board.turnSteps times, moves the
                                    // cell to its rotated screen position, recording the cell if
                                    // the piece overlaps it. The first overlap ends the loop, and
                                    // at least one step is needed for any test to run.
                                    for (int laneOffset = 1; laneOffset <= this.board.turnSteps && !placed; laneOffset++) {
                                        if (currentPiece.collidesWith(cell, false)) {
                                            int[] addrsq = new int[]{row, c};
                                            this.previewHits.push(addrsq);
                                            placed = true;
                                        }
                                        if (leftHeld) {
                                            Board.turn(5, true);
                                        } else {
                                            Board.turn(5, false);
                                        }
                                        // Recomputes the cell's screen position for the current
                                        // Board.angle about the board centre; the 7-pixel offset
                                        // is the same one isLaneOpen adds back.
                                        short[] coord = Board.computeScreenPoint(Board.positionX[row][c], Board.positionY[row][c], Board.centerX, Board.centerY, Board.angle);
                                        cell.setPosition(coord[0] - 7, coord[1] - 7);
                                    }
                                    // Restoring the angle and the cell position leaves the board
                                    // unchanged by the preview.
                                    Board.angle = frozenAngle;
                                    cell.setPosition(cx, cy);
                                } else if (currentPiece.collidesWith(cell, false)) {
                                    this.board.settle(row, c, currentPiece);
                                    cell.active = true;
                                    fallingPieces.removeElement(currentPiece);
                                    --fallingCount;
                                    --pi;
                                    currentPiece = null;
                                    // During play at levels 3, 6, 10 and 14 a settle also sets
                                    // MainCanvas.pendingState to 10.
                                    if (MainCanvas.playing && (MainCanvas.level == 3 || MainCanvas.level == 6 || MainCanvas.level == 10 || MainCanvas.level == 14)) {
                                        MainCanvas.pendingState = 10;
                                    }
                                }
                                if (currentPiece == null) break;
                            }
                            // The cell is back at its own position here, so a piece that already
                            // touches it settles at once. The preview candidates only decide the
                            // outcome when the piece touches none of them directly.
                            if (currentPiece.collidesWith(cell, false)) {
                                this.board.settle(row, c, currentPiece);
                                cell.active = true;
                                fallingPieces.removeElement(currentPiece);
                                --fallingCount;
                                --pi;
                                currentPiece = null;
                                if (MainCanvas.playing && (MainCanvas.level == 3 || MainCanvas.level == 6 || MainCanvas.level == 10 || MainCanvas.level == 14)) {
                                    MainCanvas.pendingState = 10;
                                }
                            }
                            if (currentPiece == null) break;
                        }
                    }
                    // The row counter only advances for rows the piece survived.
                    if (currentPiece == null) continue;
                    // Example with board.segmentSteps 3, 10 rows and rowCounter starting at 0: the
                    // counter passes 3 at rows 4 and 8, so the piece falls 2 pixels this frame and
                    // rowCounter ends at 2.
                    if (this.rowCounter > this.board.segmentSteps) {
                        ++this.fallStep;
                        this.rowCounter = 0;
                    }
                    ++this.rowCounter;
                }
                // After a preview the piece settles on one of the recorded cells, even though it
                // touched none of them at its own position.
                if (turning && currentPiece != null && !this.previewHits.empty()) {
                    int[] addr = (int[])this.previewHits.pop();
                    Actor front;
                    int rowIdx = addr[0];
                    int colIdx = addr[1];
                    front = Board.cells[rowIdx][colIdx];
                    byte topKind = Board.cellKinds[rowIdx][colIdx];
                    while (!this.previewHits.empty()) {
                        int[] candAddr = (int[])this.previewHits.pop();
                        int candRow = candAddr[0];
                        int candCol = candAddr[1];
                        Actor cand = Board.cells[candRow][candCol];
                        byte candKind = Board.cellKinds[candRow][candCol];
                        // A candidate replaces the current choice when its kind is higher, or when
                        // the kind is equal and its x is larger. Example: (kind 2, x 10), (kind 3,
                        // x 5) and (kind 3, x 20) end with the kind-3 cell at x 20.
                        if (candKind <= topKind) {
                            if (candKind != topKind || cand.x <= front.x) continue;
                        }
                        front = cand;
                        topKind = candKind;
                        addr = candAddr;
                    }
                    // The settle uses the chosen address, and the chosen cell is the one marked
                    // active.
                    this.board.settle(addr[0], addr[1], currentPiece);
                    front.active = true;
                    fallingPieces.removeElement(currentPiece);
                    --fallingCount;
                    --pi;
                    currentPiece = null;
                    if (MainCanvas.playing && (MainCanvas.level == 3 || MainCanvas.level == 6 || MainCanvas.level == 10 || MainCanvas.level == 14)) {
                        MainCanvas.pendingState = 10;
                    }
                }
                // A piece that hit nothing moves down by the step counted above.
                if (currentPiece != null) {
                    currentPiece.setPosition(currentPiece.x, currentPiece.y + this.fallStep);
                }
            }
            // While a direction key is held the cells shake with the bonus-dependent flag and the
            // board is turned by 5 * board.turnSteps toward the held key; otherwise the cells
            // shake with true.
            if (turning) {
                if (bonusActive) {
                    this.board.shakeCells(5, true, bonusActive);
                } else {
                    this.board.shakeCells(5, false, bonusActive);
                }
                Board.turn(5 * this.board.turnSteps, leftHeld);
            } else {
                this.board.shakeCells(5, true, bonusActive);
            }
            // The grid, cells and pieces are updated after all settles of this frame.
            this.board.updateGrid();
            this.board.updateCells();
            this.board.updatePieces();
        }
    }
    /**
     * Tests whether the centre of the cell lies inside the open band for its kind. Kinds above 5
     * and lanes whose left bound is -1 are always closed. When the left key is not held, the centre
     * must be above MainCanvas.laneEndY and between the lane's left bound and laneEndX; when it is,
     * between laneEndX and the right bound.
     */
    private boolean isLaneOpen(Actor piece, int lane) {
        int px = piece.x + 7;
        int py = piece.y + 7;
        if (lane > 5 || this.leftBounds[5 - lane] == -1) {
            return false;
        }
        if (!leftHeld) {
            return py < MainCanvas.laneEndY && px < MainCanvas.laneEndX && px > this.leftBounds[5 - lane];
        }
        return py < MainCanvas.laneEndY && px > MainCanvas.laneEndX
                && px < this.rightBounds[5 - lane];
    }
    /**
     * Rebuilds the five lane bounds around Board.centerX from a single sine value (argument 5 *
     * board.turnSteps) scaled by a radius that starts at 82 and drops by 15 per slot (82, 67, 52,
     * 37, 22). A half-width of 14 or less marks the lane closed. Must run again whenever
     * board.turnSteps changes, as update and the constructor do.
     */
    public final void computeLanes() {
        int yOffset = 82;
        int raw = 5 * this.board.turnSteps;
        int startX = Board.centerX;
        for (int i = 0; i < this.leftBounds.length; ++i) {
            int bound;
            // Example: if Level.sine returned 32768, the products shifted right 16 bits give
            // half-widths 41, 33, 26, 18 and 11. The last slot, which serves lane 1, would be
            // closed, and slot 0 would span centerX - 42 to centerX + 42.
            if ((bound = Level.sine(raw) * yOffset >> 16) > 14) {
                this.leftBounds[i] = startX - bound - 1;
                this.rightBounds[i] = startX + bound + 1;
            } else {
                this.leftBounds[i] = -1;
                this.rightBounds[i] = -1;
            }
            yOffset -= 15;
        }
    }
    /**
     * Draws one frame in layers: board, path pieces, falling pieces, board overlay, HUD, piece
     * total, level overlay and effects. On top come the panel for the open screen, the conversion
     * of one pending request into a menu, and the timed messages. Any exception is caught and
     * printed, so a failed frame does not reach the caller.
     */
    public final void paint(Graphics g) {
        
        try {
            Level.updateFrame();
            this.board.paint(g);
            int i, size, count;
            Actor actor;
            GameStateLoop: {
            // Pieces are drawn from last to first, so the earliest spawned pieces end up on top.
            count = droppingPieces.size();
            for(i = count - 1; i >= 0; i--) {
                // Only kinds 1 to 4 and 6 advance their animation; every kind is drawn.
                switch((actor = (Actor)droppingPieces.elementAt(i)).kind) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        actor.advanceFrame();
                        break;
                }
                actor.drawActor(g);
            }
            count = fallingPieces.size();
            for(i = count - 1; i >= 0; i--) {
                switch((actor = (Actor)fallingPieces.elementAt(i)).kind) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        actor.advanceFrame();
                        break;
                }
                actor.drawActor(g);
            }
            this.board.drawOverlay(g);
            if (MainCanvas.mode != -1 && screenState != 19) {
                Level.paintHud(g);
            }
            MainCanvas.drawMode = 2;
            // frameCounter % 8 > 2 is true on 5 of every 8 frames; the same test makes the bubbles
            // and prompts below blink.
            if (screenState == 7) {
                if (MainCanvas.frameCounter % 8L > 2L) {
                    MainCanvas.drawText(g, String.valueOf(Board.pieceTotal), 1, 1, false, Graphics.TOP | Graphics.LEFT);
                }
            } else if (MainCanvas.mode != 2 && MainCanvas.mode != 1) {
                MainCanvas.drawText(g, String.valueOf(Board.pieceTotal), 1, 1, false, Graphics.TOP | Graphics.LEFT);
            }
            Level.paintOverlay(g);
            int streakCount;
            // Effects are drawn and expired only when no menu is open or a clear is running. The
            // index is stepped back after a removal so the next effect is not skipped.
            if (!menuOpen || MainCanvas.clearing) {
                for(streakCount = 0; streakCount < effects.size(); streakCount++) {
                    Streaks streak;
                    (streak = (Streaks)effects.elementAt(streakCount)).drawStreaks(g);
                    if (streak.lifetime == 0) {
                        effects.removeElementAt(streakCount);
                        --streakCount;
                    }
                }
            }
            // Each screenState sets the panel flags that drawPanel reads and positions the
            // blinking bubble. States not listed draw nothing extra.
            if (menuOpen) {
                switch(screenState) {
                    case 0:
                        topPanelOpen = false;
                        bottomPanelOpen = false;
                        drawPanel(g, MainCanvas.screenWidth / 2 - activeMenu.width / 2, MainCanvas.screenHeight / 2 - activeMenu.height / 2, activeMenu.width, activeMenu.height, true);
                        activeMenu.paint(g, MainCanvas.screenWidth / 2 - activeMenu.width / 2, MainCanvas.screenHeight / 2 - activeMenu.height / 2);
                        // Blinks a two-line notice when the chosen music setting 2, 3 or 4 is above
                        // MainCanvas.maxMusicSetting.
                        if (MainCanvas.maxMusicSetting < 2 && MainCanvas.musicSetting == 2
                                || MainCanvas.maxMusicSetting < 3 && MainCanvas.musicSetting == 3
                                || MainCanvas.maxMusicSetting < 4 && MainCanvas.musicSetting == 4) {
                            MainCanvas.drawMode = 2;
                            count = MainCanvas.screenWidth / 2;
                            size = MainCanvas.screenHeight / 2 - 40;
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                MainCanvas.drawText(g, MainCanvas.strings[80], count, size + 4, false, Graphics.HCENTER | Graphics.TOP);
                            }
                            streakCount = MainCanvas.screenHeight / 2 - 20;
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                MainCanvas.drawText(g, MainCanvas.strings[81], count, streakCount + 4, false, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        break;
                    case 1:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, mainMenu.height - 40, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(0);
                            speechBubble.setPosition(Level.barX + speechBubble.width + 10, MainCanvas.screenHeight - speechBubble.height - 40);
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                speechBubble.paint(g);
                            }
                        }
                        break;
                    case 2:
                        // The panel goes to the half opposite the bubble: if the bubble reaches
                        // below mid-screen the top bar is used, otherwise the bottom bar.
                        if (speechBubble.y + speechBubble.height > MainCanvas.screenHeight / 2) {
                            topPanelOpen = true;
                            bottomPanelOpen = false;
                            drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                speechBubble.setFrame(0);
                                speechBubble.paint(g);
                            }
                        } else {
                            topPanelOpen = false;
                            bottomPanelOpen = true;
                            drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                speechBubble.setFrame(0);
                                speechBubble.paint(g);
                            }
                        }
                        break;
                    case 3:
                        topPanelOpen = false;
                        bottomPanelOpen = true;
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L && MainCanvas.level == 1) {
                            speechBubble.setFrame(3);
                            speechBubble.setPosition(MainCanvas.screenWidth / 2 + speechBubble.width / 2, 15);
                            speechBubble.paint(g);
                        } else if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(3);
                            speechBubble.setPosition(MainCanvas.screenWidth / 2 - speechBubble.width - 7 - 1, 15);
                            speechBubble.paint(g);
                        }
                        break;
                    case 4:
                        short[] screenPt = null;
                        // Bubble frame and side depend on hintAngle in degrees. 0 to 89 uses the
                        // bottom bar with frame 6 at the point. 90 to 269 uses the top bar, with
                        // frame 7 left of the point below 180 and frame 6 at it above. 270 to 359
                        // uses the bottom bar with frame 7 left of the point, raised by half its
                        // width from 340. Angles below 0 or from 360 up draw nothing.
                        screenPt = Board.computeScreenPoint(MainCanvas.screenWidth / 2 + 1, Board.radius * 2, MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight / 2 + 1, this.board.hintAngle);
                        if (this.board.hintAngle < 0 || this.board.hintAngle >= 90) {
                            if (this.board.hintAngle >= 90 && this.board.hintAngle < 180) {
                                drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                                speechBubble.setFrame(7);
                                speechBubble.setPosition(screenPt[0] - speechBubble.width, screenPt[1]);
                                if (MainCanvas.frameCounter % 8L > 2L) {
                                    speechBubble.paint(g);
                                }
                            } else if (this.board.hintAngle >= 180 && this.board.hintAngle < 270) {
                                drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                                speechBubble.setFrame(6);
                                speechBubble.setPosition(screenPt[0], screenPt[1]);
                                if (MainCanvas.frameCounter % 8L > 2L) {
                                    speechBubble.paint(g);
                                }
                            } else if (this.board.hintAngle >= 270 && this.board.hintAngle < 340) {
                                drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                                speechBubble.setFrame(7);
                                speechBubble.setPosition(screenPt[0] - speechBubble.width, screenPt[1]);
                                if (MainCanvas.frameCounter % 8L > 2L) {
                                    speechBubble.paint(g);
                                }
                            } else if (this.board.hintAngle >= 340 && this.board.hintAngle < 360) {
                                drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                                speechBubble.setFrame(7);
                                speechBubble.setPosition(screenPt[0] - speechBubble.width, screenPt[1] - speechBubble.width / 2);
                                if (MainCanvas.frameCounter % 8L > 2L) {
                                    speechBubble.paint(g);
                                }
                            }
                        } else {
                            drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                            speechBubble.setFrame(6);
                            speechBubble.setPosition(screenPt[0], screenPt[1]);
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                speechBubble.paint(g);
                            }
                        }
                        break;
                    case 5:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(4);
                            speechBubble.setPosition(30, 30);
                            speechBubble.paint(g);
                            MainCanvas.drawMode = 2;
                            count = MainCanvas.screenWidth / 2;
                            size = MainCanvas.screenHeight / 2 - 20;
                            MainCanvas.drawText(g, MainCanvas.strings[79], count, size + 4, false, Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    case 6:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(3);
                            speechBubble.setPosition(MainCanvas.screenWidth / 2 - speechBubble.width - 7, MainCanvas.screenHeight / 2);
                            speechBubble.paint(g);
                        }
                        // Showing screen 6 clears turning every frame, so a held direction
                        // key has no effect while it is open.
                        turning = false;
                        break;
                    case 7:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(2);
                            speechBubble.setPosition(speechBubble.width + 15, 15);
                            speechBubble.paint(g);
                        }
                        break;
                    case 8:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(4);
                            speechBubble.setPosition(MainCanvas.screenWidth / 2 - speechBubble.width - 7 - 1, 15);
                            speechBubble.paint(g);
                        }
                        break;
                    case 12:
                        if (speechBubble.y + speechBubble.height > MainCanvas.screenHeight / 2) {
                            bottomPanelOpen = true;
                            drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                speechBubble.paint(g);
                            }
                        } else {
                            drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                            if (MainCanvas.frameCounter % 8L > 2L) {
                                speechBubble.paint(g);
                            }
                        }
                        break;
                    case 16:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        break;
                    case 17:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(5);
                            speechBubble.setPosition(MainCanvas.screenWidth - 30 - speechBubble.width, 30);
                            speechBubble.paint(g);
                            speechBubble.setFrame(0);
                            MainCanvas.drawMode = 2;
                            int text_x = MainCanvas.screenWidth / 2;
                            int text_y = MainCanvas.screenHeight / 2 - 20;
                            MainCanvas.drawText(g, MainCanvas.strings[78], text_x, text_y + 4, false, Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    case 18:
                        topPanelOpen = false;
                        bottomPanelOpen = true;
                        if (MainCanvas.mode != 2 && Board.hud != null) {
                            Board.hud.paint(g);
                        }
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        break;
                    case 19:
                        // Screen 19 draws a full-width box as high as nameEntry.boxHeight, with
                        // the name entry inside it.
                        MainCanvas.drawBox(g, 0, MainCanvas.screenHeight / 2 - 25, MainCanvas.screenWidth, nameEntry.boxHeight, tileOffsetX, tileOffsetY, 10, 10, true);
                        nameEntry.draw(g, MainCanvas.screenWidth / 2 - 42, MainCanvas.screenHeight / 2 - 25);
                        break;
                    case 20:
                    case 21:
                    case 30:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        break;
                    case 23:
                        topPanelOpen = false;
                        bottomPanelOpen = true;
                        if (MainCanvas.mode != 2 && Board.hud != null) {
                            Board.hud.paint(g);
                        }
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        break;
                    case 24:
                        topPanelOpen = false;
                        bottomPanelOpen = true;
                        if (MainCanvas.mode != 2 && Board.hud != null) {
                            Board.hud.paint(g);
                        }
                        break;
                    case 31:
                        // Screen 31 keeps MainCanvas.playing false for as long as it is drawn.
                        MainCanvas.playing = false;
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        break;
                    case 36:
                        topPanelOpen = false;
                        bottomPanelOpen = true;
                        drawPanel(g, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height - 30, mainMenu.width, mainMenu.height, true);
                        if (MainCanvas.frameCounter % 8L > 2L) {
                            speechBubble.setFrame(3);
                            speechBubble.setPosition(MainCanvas.screenWidth / 2 - speechBubble.width - 7 - 1, 15);
                            speechBubble.paint(g);
                        }
                }
            }
            // Requests are turned into menus only in mode 0, while running, with no menu open.
            // Leaving the labeled block skips the remaining checks, but the message drawing after
            // it still runs.
            if (this.mode != 0 || !this.running || menuOpen) break GameStateLoop;
            if (this.startRequested) {
                menuOpen = true;
                screenState = 16;
                // In mode 0, levels 5, 9 and 13 get their own start label; otherwise the label
                // depends on MainCanvas.mode, and other modes leave the previous label in place.
                if (MainCanvas.mode == 0 && (MainCanvas.level == 5 || MainCanvas.level == 9 || MainCanvas.level == 13)) {
                    mainMenu.scrollTicks = 0;
                    menuLabels[0] = MainCanvas.strings[60];
                } else {
                    switch(MainCanvas.mode) {
                        case 0:
                            mainMenu.scrollTicks = 0;
                            menuLabels[0] = MainCanvas.strings[31];
                            break;
                        case 1:
                            mainMenu.scrollTicks = 0;
                            menuLabels[0] = MainCanvas.strings[57];
                            break;
                        case 2:
                            mainMenu.scrollTicks = 0;
                            menuLabels[0] = MainCanvas.strings[58];
                            break;
                        case 3:
                            mainMenu.scrollTicks = 0;
                            menuLabels[0] = MainCanvas.strings[59];
                    }
                }
                mainMenu.setItems(menuLabels);
                this.startRequested = false;
                topPanelOpen = false;
                bottomPanelOpen = true;
                break GameStateLoop;
            }
            if (this.hintRequested) {
                menuOpen = true;
                screenState = 30;
                menuLabels[0] = MainCanvas.strings[43];
                mainMenu.setItems(menuLabels);
                this.hintRequested = false;
                break GameStateLoop;
            }
            if (this.quitRequested) {
                menuOpen = true;
                screenState = 5;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[66];
                mainMenu.setItems(menuLabels);
                this.quitRequested = false;
                break GameStateLoop;
            }
            if (this.aboutRequested) {
                menuOpen = true;
                screenState = 21;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[44];
                mainMenu.setItems(menuLabels);
                this.aboutRequested = false;
                break GameStateLoop;
            }
            if (this.helpRequested) {
                menuOpen = true;
                screenState = 17;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[26];
                mainMenu.setItems(menuLabels);
                this.helpRequested = false;
                topPanelOpen = false;
                bottomPanelOpen = true;
                break GameStateLoop;
            }
            if (this.scoreRequested) {
                menuOpen = true;
                screenState = 20;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[45];
                mainMenu.setItems(menuLabels);
                this.scoreRequested = false;
                break GameStateLoop;
            }
            if (this.settingsRequested) {
                menuOpen = true;
                topPanelOpen = false;
                bottomPanelOpen = true;
                screenState = 6;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[30];
                mainMenu.setItems(menuLabels);
                this.settingsRequested = false;
                break GameStateLoop;
            }
            if (this.retryRequested) {
                menuOpen = true;
                screenState = 4;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[27];
                mainMenu.setItems(menuLabels);
                this.retryRequested = false;
                topPanelOpen = false;
                bottomPanelOpen = true;
                break GameStateLoop;
            }
            // Exit, undo and restart also clear running, so no further requests are processed
            // until running is set again.
            if (this.exitRequested) {
                menuOpen = true;
                screenState = 31;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[67];
                mainMenu.setItems(menuLabels);
                this.exitRequested = false;
                this.running = false;
                break GameStateLoop;
            }
            if (this.levelRequested) {
                menuOpen = true;
                topPanelOpen = true;
                bottomPanelOpen = false;
                screenState = 1;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[29];
                mainMenu.setItems(menuLabels);
                this.levelRequested = false;
                break GameStateLoop;
            }
            if (this.soundRequested) {
                menuOpen = true;
                topPanelOpen = false;
                bottomPanelOpen = true;
                screenState = 7;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[28];
                mainMenu.setItems(menuLabels);
                this.soundRequested = false;
                break GameStateLoop;
            }
            if (this.retryRequested) {
                menuOpen = true;
                screenState = 4;
                mainMenu.scrollTicks = 0;
                menuLabels[0] = MainCanvas.strings[27];
                this.soundRequested = false;
                break GameStateLoop;
            }
            if (this.saveRequested) {
                menuOpen = true;
                screenState = 3;
                menuLabels[0] = MainCanvas.strings[68];
                mainMenu.setItems(menuLabels);
                this.saveRequested = false;
                break GameStateLoop;
            }
            if (this.pauseRequested) {
                menuOpen = true;
                screenState = 32;
                menuLabels[0] = MainCanvas.strings[69];
                mainMenu.setItems(menuLabels);
                this.pauseRequested = false;
                break GameStateLoop;
            }
            if (this.resumeRequested) {
                menuOpen = true;
                screenState = 33;
                menuLabels[0] = MainCanvas.strings[70];
                mainMenu.setItems(menuLabels);
                this.resumeRequested = false;
                break GameStateLoop;
            }
            if (this.undoRequested) {
                menuOpen = true;
                screenState = 34;
                menuLabels[0] = MainCanvas.strings[71];
                mainMenu.setItems(menuLabels);
                this.undoRequested = false;
                this.running = false;
                break GameStateLoop;
            }
            if (this.restartRequested) {
                menuOpen = true;
                screenState = 35;
                menuLabels[0] = MainCanvas.strings[72];
                mainMenu.setItems(menuLabels);
                this.restartRequested = false;
                this.running = false;
                MainCanvas.playing = false;
            }
            } if (!menuOpen || screenState != 0) {
            String sizePart;
            if (messageTicks >= 0) {
                String display = Board.burstPoints + " " + MainCanvas.strings[105];
                MainCanvas.drawText(g, display, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 20, false, Graphics.HCENTER | Graphics.TOP);

                ++messageTicks;
                if (messageTicks >= 10) {
                    messageTicks = -1;
                }
            }
            if (infoTimer >= 0) {
                count = (MainCanvas.screenWidth - infoMenu.width) / 2;
                size = 0;
                if (infoTimer <= 10) {
                    // Example: at infoTimer 5 the menu is drawn at y = 15; from 10 on it stays at
                    // y = 30.
                    size = 30 * infoTimer / 10;
                }
                infoMenu.paint(g, count, size);
                if (infoTimer < 10) {
                    ++infoTimer;
                }
            }
            if (messageCountdown >= 0) {
                int text_y;
                // slide in, shake, then slide out
                if (messageCountdown <= 20) {
                    // Example: at countdown 10 the text is at fontTop.height plus half of
                    // (laneEndY - fontTop.width).
                    text_y = MainCanvas.fontTop.height + (MainCanvas.laneEndY - MainCanvas.fontTop.width) * messageCountdown / 20;
                } else if (messageCountdown <= 30) {
                    if (messageCountdown % 2 == 0) {
                        text_y = MainCanvas.laneEndY + 5;
                    } else {
                        text_y = MainCanvas.laneEndY - 5;
                    }
                } else {
                    text_y = MainCanvas.laneEndY - MainCanvas.fontTop.height * 2 + (messageCountdown - 30) * MainCanvas.laneEndY / 20;
                }
                g.setColor(16777215);
                MainCanvas.drawMode = 2;
                mainMenu.scrollTicks = 0;
                // In mode 0 the shown level number skips the levels 5, 9 and 13 that carry their
                // own start label. Example: level 3 shows 2, level 6 shows 4, level 10 shows 7 and
                // level 14 shows 10.
                int drawLevel = MainCanvas.level;
                if (MainCanvas.mode == 0) {
                    if (MainCanvas.level > 13) {
                        drawLevel = MainCanvas.level - 4;
                    } else if (MainCanvas.level > 9) {
                        drawLevel = MainCanvas.level - 3;
                    } else if (MainCanvas.level > 5) {
                        drawLevel = MainCanvas.level - 2;
                    } else {
                        drawLevel = MainCanvas.level - 1;
                    }
                }
                sizePart = MainCanvas.strings[messageIndex];
                if (messageIndex == 61) {
                    sizePart = sizePart + " ";
                    sizePart = sizePart + drawLevel;
                }
                if (messageIndex == 74) {
                    sizePart = "" + variant;
                    sizePart = sizePart + " ";
                    sizePart = sizePart + MainCanvas.strings[messageIndex];
                }
                MainCanvas.drawText(g, sizePart, MainCanvas.screenWidth / 2, text_y, false, Graphics.HCENTER | Graphics.TOP);
                // The follow-up line goes below however many wrapped lines message 74 needs, each
                // fontTop.height + 4 pixels high.
                if (messageIndex == 74) {
                    String[] wrapped = ScrollableTextList.wrapText(MainCanvas.strings[74], MainCanvas.screenWidth, 2, MainCanvas.mainFont, MainCanvas.fontTop);
                    size = text_y + wrapped.length * (MainCanvas.fontTop.height + 4);
                    MainCanvas.drawText(g, MainCanvas.strings[75], MainCanvas.screenWidth / 2, size, false, Graphics.HCENTER | Graphics.TOP);
                }
                if (messageIndex == 93) {
                    MainCanvas.drawText(g, MainCanvas.strings[94], MainCanvas.screenWidth / 2, text_y + 20, false, Graphics.HCENTER | Graphics.TOP);
                    MainCanvas.drawText(g, MainCanvas.strings[95], MainCanvas.screenWidth / 2, text_y + 40, false, Graphics.HCENTER | Graphics.TOP);
                }
                if (messageIndex == 77) {
                    MainCanvas.drawText(g, MainCanvas.strings[76], MainCanvas.screenWidth / 2, text_y + 20, false, Graphics.HCENTER | Graphics.TOP);
                }

                // Messages 74 and 77 end after 40 frames and all others after 43. In mode 0 at
                // levels 2, 3, 6, 7, 10 and 11, message 77 restarts as message 74 with variant 2
                // at levels 2, 6 and 10 and variant 1 at levels 3, 7 and 11.
                ++messageCountdown;
                if ((messageIndex == 77 || messageIndex == 74) && messageCountdown == 40) {
                    messageCountdown = -1;
                    if (MainCanvas.mode == 0 && messageIndex == 77
                            && (1 < MainCanvas.level && MainCanvas.level < 4 || 5 < MainCanvas.level && MainCanvas.level < 8 || 9 < MainCanvas.level && MainCanvas.level < 12)) {
                        if (MainCanvas.level == 2 || MainCanvas.level == 6 || MainCanvas.level == 10) {
                            this.variant = 2;
                        }
                        if (MainCanvas.level == 3 || MainCanvas.level == 7 || MainCanvas.level == 11) {
                            this.variant = 1;
                        }
                        messageIndex = 74;
                        messageCountdown = 0;
                        infoTimer = -1;
                    }
                }
                // Message 61 chains into message 73, restarting the count and hiding infoMenu.
                if (messageCountdown == 43) {
                    messageCountdown = -1;
                    if (messageIndex == 61) {
                        messageIndex = 73;
                        messageCountdown = 0;
                        infoTimer = -1;
                    }
                }
            }
            }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }
    /**
     * Takes a piece that reached the end of the drop path, parks it at the top near laneEndX and
     * hands it to fallingPieces. During play, if this mode still has hints left, it also loads the
     * hint label for the piece's kind. The hint menu opens only while Level.isHintPending reports
     * the kind as unseen, and the updated mask from markHintShown is stored back. Kinds 31 and 32
     * use the tutorialShown and tutorialSkipped flags instead of the mask.
     */
    private void settlePiece(Actor particle) {
        particle.segmentStep = 0;
        particle.travelling = false;
        particle.setPosition(MainCanvas.laneEndX - 7 + 1, 8);
        // screenState is set to 3 even when the hint is not pending; it only takes effect once
        // menuOpen is set.
        if (Level.hintMask[this.mode] > 0 && MainCanvas.playing) {
            topPanelOpen = false;
            bottomPanelOpen = true;
            switch(particle.kind) {
                case 1:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    break;
                case 2:
                    mainMenu.scrollTicks = 0;
                    menuLabels[0] = MainCanvas.strings[20];
                    screenState = 3;
                    if (Level.isHintPending(particle.kind, Level.hintMask[this.mode])) {
                        Level.hintMask[this.mode] = Level.markHintShown(particle.kind, Level.hintMask[this.mode]);
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    }
                    break;
                case 3:
                    mainMenu.scrollTicks = 0;
                    menuLabels[0] = MainCanvas.strings[22];
                    screenState = 3;
                    if (Level.isHintPending(particle.kind, Level.hintMask[this.mode])) {
                        Level.hintMask[this.mode] = Level.markHintShown(particle.kind, Level.hintMask[this.mode]);
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    }
                    break;
                case 4:
                    mainMenu.scrollTicks = 0;
                    menuLabels[0] = MainCanvas.strings[21];
                    screenState = 3;
                    if (Level.isHintPending(particle.kind, Level.hintMask[this.mode])) {
                        Level.hintMask[this.mode] = Level.markHintShown(particle.kind, Level.hintMask[this.mode]);
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    }
                    break;
                case 6:
                    mainMenu.scrollTicks = 0;
                    menuLabels[0] = MainCanvas.strings[24];
                    screenState = 3;
                    if (Level.isHintPending(particle.kind, Level.hintMask[this.mode])) {
                        Level.hintMask[this.mode] = Level.markHintShown(particle.kind, Level.hintMask[this.mode]);
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:

                    // For these kinds screen 3 is chosen only above level 1.
                    if (MainCanvas.level > 1) {
                        screenState = 3;
                    }
                    mainMenu.scrollTicks = 0;
                    menuLabels[0] = MainCanvas.strings[25];
                    if (Level.isHintPending(particle.kind, Level.hintMask[this.mode])) {
                        Level.hintMask[this.mode] = Level.markHintShown(particle.kind, Level.hintMask[this.mode]);
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    }
                    break;
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:

                    mainMenu.scrollTicks = 0;
                    menuLabels[0] = MainCanvas.strings[19];
                    if (Level.isHintPending(particle.kind, Level.hintMask[this.mode])) {
                        Level.hintMask[this.mode] = Level.markHintShown(particle.kind, Level.hintMask[this.mode]);
                        menuOpen = true;
                        mainMenu.setItems(menuLabels);
                        screenState = 3;
                    }
                    break;
                case 31:
                    menuLabels[0] = MainCanvas.strings[97];
                    if (this.tutorialShown) {
                        menuOpen = true;  
                        mainMenu.setItems(menuLabels);
                        screenState = 36;
                        this.tutorialShown = false;
                  }
                    break;
                case 32:
                    menuLabels[0] = MainCanvas.strings[98];
                    if (this.tutorialSkipped) {
                        menuOpen = true;  
                        mainMenu.setItems(menuLabels);
                        screenState = 36;
                        this.tutorialSkipped = false;
                  }
                    break;
              // Other kinds reuse whatever label menuLabels already holds.
              default:
                  if (Level.isHintPending(particle.kind, Level.hintMask[this.mode])) {
                     Level.hintMask[this.mode] = Level.markHintShown(particle.kind, Level.hintMask[this.mode]);
                     mainMenu.setItems(menuLabels);
                     menuOpen = true;
                  } 
            }
        }
        // The piece starts falling whether or not a hint opened.
        fallingPieces.addElement(particle);
    }
    /**
     * Handles a key press by code. Keys 15, 17, 50 and 56 go to the save, options or one-line
     * menu. Keys 16/54 and 18/52 start the rotation preview in either direction, and key 20 stops
     * it. Key 19 opens the options menu or acts on its selected item, and keys 21/53 confirm the
     * current screen. Exceptions are caught and printed.
     */
    public final synchronized void keyPressed(int keyCode) {
        try{
            switch (keyCode) {
            // While exiting, keys go to recordsMenu. Otherwise, when not paused, they go to the
            // options menu on screen 0 and to mainMenu on any other screen.
            case 15:
                if (exiting) {
                    recordsMenu.handleKey(keyCode);
                } else if (!paused) {
                    if (screenState == 0 && menuOpen) {
                        activeMenu.handleKey(keyCode);
                    } else {
                        mainMenu.handleKey(keyCode);
                    }
                }
                return;
            // The most recent direction key wins: key 16 or 54 sets rightHeld and clears
            // leftHeld, and key 18 or 52 does the reverse.
            case 16:
            case 54:
                turning = true;
                rightHeld = true;
                GameState.leftHeld = false;
                return;
            case 17:
            case 50:
            case 56:
                if (exiting) {
                    recordsMenu.handleKey(keyCode);
                } else if (!paused) {
                    if (screenState == 0 && menuOpen) {
                        activeMenu.handleKey(keyCode);
                    } else {
                        mainMenu.handleKey(keyCode);
                    }
                }
                return;
            case 18:
            case 52:
                turning = true;
                rightHeld = false;
                GameState.leftHeld = true;
                return;
            case 19:
                if (!menuOpen) {
                    // Before the menu opens, a music setting above the unlocked maximum is set to
                    // it and its label rewritten, keeping the current selection.
                    if (MainCanvas.musicSetting > MainCanvas.maxMusicSetting) {
                        MainCanvas.musicSetting = MainCanvas.maxMusicSetting;
                        if (MainCanvas.musicSetting == 1) {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[82], 2);
                        }
                        if (MainCanvas.musicSetting == 2) {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[83], 2);
                        }
                        if (MainCanvas.musicSetting == 3) {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[84], 2);
                        }
                        if (MainCanvas.musicSetting == 4) {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[85], 2);
                        }
                        final int selected_index = activeMenu.selectedItem;
                        activeMenu.setItems(menuItems);
                        activeMenu.scrollTo(selected_index);
                    }
                    // menuOpen is always false here, so this opens the options menu at its first
                    // item on screen 0.
                    menuOpen = !menuOpen;
                    activeMenu.scrollTo(0);
                    screenState = 0;
                } else if (screenState == 0 && menuOpen) {
                    String activeString = activeMenu.getSelectedText();
                    // Menu items are recognised by whether the selected text contains a given
                    // MainCanvas string, so labels with extra suffixes still match.
                    if (activeString.indexOf(MainCanvas.strings[1]) != -1) {
                        if (MainCanvas.musicSetting > MainCanvas.maxMusicSetting) {
                            MainCanvas.musicSetting = MainCanvas.maxMusicSetting;
                            if (MainCanvas.musicSetting == 1) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[82], 2);
                            }
                            if (MainCanvas.musicSetting == 2) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[83], 2);
                            }
                            if (MainCanvas.musicSetting == 3) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[84], 2);
                            }
                            if (MainCanvas.musicSetting == 4) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[85], 2);
                            }
                            final int selected_index = activeMenu.selectedItem;
                            activeMenu.setItems(menuItems);
                            activeMenu.scrollTo(selected_index);
                        }
                        menuOpen = false;
                        // Closing from screen 0 moves screenState off 0, so checks for screen 0 no
                        // longer match.
                        if(screenState == 0) {
                            screenState = 666;
                        }
                    } else if (activeString.indexOf(MainCanvas.strings[15]) != -1) {
                        if (MainCanvas.mode == 1) {
                            MainCanvas.saveRecord(String.valueOf(Level.levelsCleared), 6);
                        }
                        if (MainCanvas.musicSetting > MainCanvas.maxMusicSetting) {
                            MainCanvas.musicSetting = MainCanvas.maxMusicSetting;
                        }
                        if (MainCanvas.mode == 1) {
                            MainCanvas.level = Level.pickLevel();
                            Board.pieceTotal = (short)MainCanvas.rollDie(5);
                        }
                        MainCanvas.showScreen(3);
                    } else if (activeString.indexOf(MainCanvas.strings[5]) != -1) {
                        if (++MainCanvas.musicSetting > 4) {
                            MainCanvas.musicSetting = 0;
                        }
                        if (MainCanvas.musicSetting == 0) {
                            MainCanvas.musicOn = false;
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[9], 2);
                            MainCanvas.startMenuItems = MainCanvas.addMenuEntry(MainCanvas.startMenuItems, MainCanvas.strings[5] + " "
                                    + MainCanvas.strings[9], 1);
                            startMenu.showList(MainCanvas.startMenuItems, 1);
                            MainCanvas.stopMusic(true);
                        }
                        if (MainCanvas.musicSetting == 1) {
                            MainCanvas.musicOn = true;
                            MainCanvas.stopMusic(true);
                            MainCanvas.playMusic(0);
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[82], 2);
                            MainCanvas.startMenuItems = MainCanvas.addMenuEntry(MainCanvas.startMenuItems, MainCanvas.strings[5] + " "
                                    + MainCanvas.strings[8], 1);
                            startMenu.showList(MainCanvas.startMenuItems, 1);
                        }
                        if (MainCanvas.musicSetting == 2) {
                            if (MainCanvas.maxMusicSetting > 1) {
                                MainCanvas.stopMusic(true);
                                MainCanvas.playMusic(1);
                            }
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[83], 2);
                        }
                        if (MainCanvas.musicSetting == 3) {
                            if (MainCanvas.maxMusicSetting > 2) {
                                MainCanvas.stopMusic(true);
                                MainCanvas.playMusic(3);
                            }
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[84], 2);
                        }
                        if (MainCanvas.musicSetting == 4) {
                            if (MainCanvas.maxMusicSetting > 3) {
                                MainCanvas.stopMusic(true);
                                MainCanvas.playMusic(4);
                            }
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[85], 2);
                        }
                        final int selected_index = activeMenu.selectedItem;
                        activeMenu.setItems(menuItems);
                        activeMenu.scrollTo(selected_index);
                    } else if (activeString.indexOf(MainCanvas.strings[6]) != -1) {
                        MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                        if (MainCanvas.soundEnabled) {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[6] + " " + MainCanvas.strings[8], 3);
                        } else {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[6] + " " + MainCanvas.strings[9], 3);
                        }
                        final int selected_index = activeMenu.selectedItem;
                        activeMenu.setItems(menuItems);
                        activeMenu.scrollTo(selected_index);
                    } else if (activeString.indexOf(MainCanvas.strings[34]) != -1) {
                        if (MainCanvas.mode == 1) {
                            MainCanvas.saveRecord(String.valueOf(Level.levelsCleared), 6);
                        }
                        MainCanvas.mode = -1;
                        MainCanvas.showScreen(2);
                        if (MainCanvas.musicSetting > MainCanvas.maxMusicSetting) {
                            MainCanvas.musicSetting = MainCanvas.maxMusicSetting;
                        }
                        MainCanvas.selectedKinds = null;
                        MainCanvas.level = 0;
                        startMenu.showList(MainCanvas.startMenuItems, 1);
                    }
                }
                return;
            case 20:
                turning = false;
                return;
            // On result screens 23 and 24 a score that beats the stored one for the current mode
            // opens screen 18; any other score returns to screen 2. In mode 2 the primary result
            // is compared first and the secondary breaks a tie; the other modes compare
            // Board.pieceTotal with their limit.
            case 21:
            case 53:
                if (menuOpen && screenState == 23) {
                    if (MainCanvas.mode == 2 && (Level.resultPrimary > MainCanvas.bestAttackPrimary || Level.resultPrimary == MainCanvas.bestAttackPrimary && Level.resultSecondary > MainCanvas.bestAttackSecondary)) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 3 && Board.pieceTotal > MainCanvas.bestEndless) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 1 && Board.pieceTotal > MainCanvas.bestPuzzle) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 0 && Board.pieceTotal > MainCanvas.bestCampaign) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else {
                        this.nameEntry.done = false;
                        menuOpen = false;
                        MainCanvas.lastKey = -1;
                        MainCanvas.mode = -1;
                        MainCanvas.showScreen(2);
                        MainCanvas.selectedKinds = null;
                        MainCanvas.level = 0;
                    }
                } else if (menuOpen && screenState == 24) {
                    if (MainCanvas.mode == 2 && (Level.resultPrimary > MainCanvas.bestAttackPrimary || Level.resultPrimary == MainCanvas.bestAttackPrimary && Level.resultSecondary > MainCanvas.bestAttackSecondary)) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 3 && Board.pieceTotal > MainCanvas.bestEndless) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 1 && Board.pieceTotal > MainCanvas.bestPuzzle) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 3 && Board.pieceTotal > MainCanvas.bestEndless) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 1 && Board.pieceTotal > MainCanvas.bestPuzzle) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else if (MainCanvas.mode == 0 && Board.pieceTotal > MainCanvas.bestCampaign) {
                        menuLabels[0] = MainCanvas.strings[99];
                        screenState = 18;
                        mainMenu.setItems(menuLabels);
                        menuOpen = true;
                    } else {
                        this.nameEntry.done = false;
                        menuOpen = false;
                        MainCanvas.lastKey = -1;
                        MainCanvas.mode = -1;
                        MainCanvas.showScreen(2);
                        MainCanvas.selectedKinds = null;
                        MainCanvas.level = 0;
                    }
                } else if (screenState == 0 && menuOpen) {
                    String activeString = activeMenu.getSelectedText();
                    if (activeString.indexOf(MainCanvas.strings[1]) != -1) {
                        if (MainCanvas.musicSetting > MainCanvas.maxMusicSetting) {
                            MainCanvas.musicSetting = MainCanvas.maxMusicSetting;
                            if (MainCanvas.musicSetting == 1) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[82], 2);
                            }
                            if (MainCanvas.musicSetting == 2) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[83], 2);
                            }
                            if (MainCanvas.musicSetting == 3) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[84], 2);
                            }
                            if (MainCanvas.musicSetting == 4) {
                                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[85], 2);
                            }
                            final int selected_index = activeMenu.selectedItem;
                            activeMenu.setItems(menuItems);
                            activeMenu.scrollTo(selected_index);
                        }
                        menuOpen = false;
                    } else if (activeString.indexOf(MainCanvas.strings[15]) != -1) {
                        if (MainCanvas.mode == 1) {
                            MainCanvas.saveRecord(String.valueOf(Level.levelsCleared), 6);
                        }
                        if (MainCanvas.musicSetting > MainCanvas.maxMusicSetting) {
                            MainCanvas.musicSetting = MainCanvas.maxMusicSetting;
                        }
                        if (MainCanvas.mode == 1) {
                            MainCanvas.level = Level.pickLevel();
                            Board.pieceTotal = (short)MainCanvas.rollDie(5);
                        }
                        MainCanvas.showScreen(3);
                    } else if (activeString.indexOf(MainCanvas.strings[5]) != -1) {
                        if (++MainCanvas.musicSetting > 4) {
                            MainCanvas.musicSetting = 0;
                        }
                        if (MainCanvas.musicSetting == 0) {
                            MainCanvas.musicOn = false;
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[9], 2);
                            MainCanvas.stopMusic(true);
                            MainCanvas.startMenuItems = MainCanvas.addMenuEntry(MainCanvas.startMenuItems, MainCanvas.strings[5] + " "
                                    + MainCanvas.strings[9], 1);
                            startMenu.showList(MainCanvas.startMenuItems, 1);
                        }
                        if (MainCanvas.musicSetting == 1) {
                            MainCanvas.musicOn = true;
                            MainCanvas.stopMusic(true);
                            MainCanvas.playMusic(0);
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[82], 2);
                            MainCanvas.startMenuItems = MainCanvas.addMenuEntry(MainCanvas.startMenuItems, MainCanvas.strings[5] + " "
                                    + MainCanvas.strings[8], 1);
                            startMenu.showList(MainCanvas.startMenuItems, 1);
                        }
                        if (MainCanvas.musicSetting == 2) {
                            if (MainCanvas.maxMusicSetting > 1) {
                                MainCanvas.stopMusic(true);
                                MainCanvas.playMusic(1);
                            }
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[83], 2);
                        }
                        if (MainCanvas.musicSetting == 3) {
                            if (MainCanvas.maxMusicSetting > 2) {
                                MainCanvas.stopMusic(true);
                                MainCanvas.playMusic(3);
                            }
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[84], 2);
                        }
                        if (MainCanvas.musicSetting == 4) {
                            if (MainCanvas.maxMusicSetting > 3) {
                                MainCanvas.stopMusic(true);
                                MainCanvas.playMusic(4);
                            }
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[85], 2);
                        }
                        final int selected_index = activeMenu.selectedItem;
                        activeMenu.setItems(menuItems);
                        activeMenu.scrollTo(selected_index);
                    } else if (activeString.indexOf(MainCanvas.strings[6]) != -1) {
                        MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                        if (MainCanvas.soundEnabled) {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[6] + " " + MainCanvas.strings[8], 3);
                        } else {
                            menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[6] + " " + MainCanvas.strings[9], 3);
                        }
                        final int selected_index = activeMenu.selectedItem;
                        activeMenu.setItems(menuItems);
                        activeMenu.scrollTo(selected_index);
                    } else if (activeString.indexOf(MainCanvas.strings[34]) != -1) {
                        if (MainCanvas.mode == 1) {
                            MainCanvas.saveRecord(String.valueOf(Level.levelsCleared), 6);
                        }
                        MainCanvas.mode = -1;
                        MainCanvas.showScreen(2);
                        if (MainCanvas.musicSetting > MainCanvas.maxMusicSetting) {
                            MainCanvas.musicSetting = MainCanvas.maxMusicSetting;
                        }
                        MainCanvas.selectedKinds = null;
                        MainCanvas.level = 0;
                        startMenu.showList(MainCanvas.startMenuItems, 1);
                    }
                } else {
                    // On any other screen the key dismisses it. Screen 35 starts a clear in modes
                    // 0 and 1, modes 1 to 3 or a finished game stop running, the listed screens
                    // end play and close the menu, and the last test sends active play or screens
                    // 7, 31, 32 and 33 to screen 22.
                    if (screenState == 35 && MainCanvas.mode != 3 && MainCanvas.mode != 2) {
                        MainCanvas.clearing = true;
                        Level.startClear();
                        MainCanvas.levelEnding = true;
                    }
                    if (MainCanvas.isOver() || MainCanvas.mode == 3 || MainCanvas.mode == 2 || MainCanvas.mode == 1) {
                        this.running = false;
                    }
                    if (MainCanvas.mode == 1 || MainCanvas.mode == 2 || MainCanvas.mode == 3 || MainCanvas.isOver() || screenState == 2 || screenState == 34 || screenState == 12
                            || screenState == 36 || screenState == 3) {
                        MainCanvas.playing = false;
                        menuOpen = false;
                    }
                    if (MainCanvas.playing && screenState != 5 && screenState != 17 || screenState == 31
                            || screenState == 7 || screenState == 32 || screenState == 33) {
                        menuOpen = false;
                        screenState = 22;
                    }
                }
                return;
            default:
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the rotation preview when the matching direction key is released: turning is
     * cleared only when neither rightHeld nor leftHeld remains set. Releasing key 16/54 on screen
     * 17, or key 18/52 on screen 5, toggles menuOpen and returns to screen 0.
     */
    public static synchronized void keyReleased(int keyCode) {
         switch (keyCode) {
            case 16:
            case 54:
                   rightHeld = false;
                   if (!leftHeld && !rightHeld) {
                      turning = false;
                   }

                   if (screenState == 17) {
                      menuOpen = !menuOpen;
                      screenState = 0;
                   }
                   break;
            case 18:
            case 52:
                   leftHeld = false;
                   if (!leftHeld && !rightHeld) {
                      turning = false;
                   }

                   if (screenState == 5) {
                      menuOpen = !menuOpen;
                      screenState = 0;
                      return;
                   }
                   break;
            case 21:
            case 53:
                  return;
            default:
                  break;
         }
   }
    /**
     * Advances every piece that still has a segment to travel by one step. The position is linear
     * between two path points over board.segmentSteps steps. At the end of a segment the piece
     * stops and waits for the next spawn to move it on, unless it has reached point 0, where it
     * settles.
     */
    private void moveDroppingPieces() {
        if (animating) {
            return;
        }
        // Removing a settled piece shifts the next one into this index without a step back, so
        // that piece waits until the next call.
        for (int i = 0; i < droppingPieces.size(); i++) {
            Actor actor;
            if ((actor = (Actor)droppingPieces.elementAt(i)).travelling) {
                this.pathStartX = Level.pathPoints[actor.fromPointX][0];
                this.pathStartY = Level.pathPoints[actor.fromPointY][1];
                this.pathEndX = Level.pathPoints[actor.toPointX][0];
                this.pathEndY = Level.pathPoints[actor.toPointY][1];
                ++actor.segmentStep;
                // Example: from x 100 to x 40 over 3 steps, hitCooldown 1, 2 and 3 give 80, 60 and
                // 40, drawn at 73, 53 and 33 after the 7-pixel offset.
                actor.setPosition(this.pathStartX + (this.pathEndX - this.pathStartX) * actor.segmentStep / this.board.segmentSteps - 7, this.pathStartY + (this.pathEndY - this.pathStartY) * actor.segmentStep / this.board.segmentSteps - 7);
                if (actor.segmentStep < this.board.segmentSteps) continue;
                actor.segmentStep = 0;
                if (actor.toPointX == 0) {
                    this.settlePiece(actor);
                    droppingPieces.removeElement(actor);
                    continue;
                }
                actor.travelling = false;
            }
        }
    }
    /**
     * Returns the next piece kind and records it in lastKind. Queued kinds come first. Otherwise,
     * every 13th spawn draws from bonusKinds unless the last kind was 31 or 32. After a kind from
     * 23 to 30, a roll of 88 to 100 (13 chances in 100) tries the weighted rare pick. Everything
     * else is a uniform pick from the chosen vector that allows at most two equal kinds in a row.
     */
    public static byte pickNextKind() {
        if (queuedPieces.empty()) {
            Vector source = GameState.pieceKinds;
            // update increments spawnCount before calling here, so this matches spawns 13, 26 and
            // so on.
            if (spawnCount % 13 == 0 && !GameState.bonusKinds.isEmpty() && spawnCount > 0) {
                if (lastKind != 31 && lastKind != 32) {
                    source = GameState.bonusKinds;
                }
            } else {
                byte roll = MainCanvas.randomRange(1, 100);
                if (lastKind >= 23 && lastKind <= 30
                        && roll >= 88 && !GameState.rareKinds.isEmpty()) {
                    int sum = 0;
                    byte weightRoll = MainCanvas.randomRange(1, GameState.weightTotal);
                    for (int i2 = 0; i2 < GameState.rareKinds.size(); ++i2) {
                        Byte b = (Byte)GameState.rareKinds.elementAt(i2);
                        // The first rare kind whose running weight sum exceeds the roll wins.
                        // Example: two rare kinds of weight 4 with weightTotal 8 give the second
                        // kind on a roll of 5, and nothing on a roll of 8, which then falls
                        // through to the uniform pick.
                        if ((sum += kindWeights[b.byteValue() - 1]) > weightRoll) {
                            GameState.lastKind = b.byteValue();
                            return b.byteValue();
                        }
                    }
                }
            }
            // a kind equal to the previous one is accepted only once in a row
            boolean accepted = false;
            byte kind;
            do {
                // Drawing the same kind as last time is accepted only while repeatCount is below
                // 1. Example: after kind 5 with repeatCount 0, another 5 is kept and repeatCount
                // becomes 1, and a third 5 is redrawn. With one element the loop stops and returns
                // it anyway.
                if ((kind = ((Byte)source.elementAt(MainCanvas.randomRange(0, source.size() - 1))).byteValue()) == lastKind) {
                    if (repeatCount < 1) {
                        ++GameState.repeatCount;
                        accepted = true;
                    }
                } else {
                    GameState.repeatCount = 0;
                    accepted = true;
                }
            } while (!accepted && source.size() > 1);
            lastKind = kind;
            return kind;
        }
        byte kind;
        lastKind = kind = ((Byte)queuedPieces.pop()).byteValue();
        return kind;
    }
    /**
     * Shows feedback when a piece of the given kind hits. In mode 0 it loads the matching label
     * and, during play, sets pendingState 36 or 10. row and col index
     * Board.positionX and Board.positionY to find the cell the hint bubble points at. A first-time
     * hint opens screen 12 when bursting is 0 during play; loadRequested opens screen 2 when
     * bursting is positive.
     */
    public final void showHitEffect(int row, int col, int bursting, int kind) {
        switch(kind) {
            case 1:
                if (MainCanvas.mode == 0) {
                    menuLabels[0] = MainCanvas.strings[16];
                    mainMenu.setItems(menuLabels);
                    if (MainCanvas.playing) {
                        MainCanvas.pendingState = 36;
                    }
                }
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                if (MainCanvas.mode == 0) {
                    menuLabels[0] = MainCanvas.strings[17];
                    mainMenu.setItems(menuLabels);
                    if (MainCanvas.playing) {
                        MainCanvas.pendingState = 10;
                    }
                }
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                if (MainCanvas.mode == 0) {
                    menuLabels[0] = MainCanvas.strings[18];
                    mainMenu.setItems(menuLabels);
                }
        }
        if (Level.isHintPending(kind, Level.hintMask[this.mode]) && bursting == 0 && MainCanvas.playing) {
            Level.hintMask[this.mode] = Level.markHintShown(kind, Level.hintMask[this.mode]);
            menuOpen = true;
            // The bubble sits 7 pixels right of the cell's screen point with its bottom edge on
            // the point.
            this.bubblePoint = Board.computeScreenPoint(Board.positionX[row][col], Board.positionY[row][col], MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight / 2 + 1, Board.angle);
            speechBubble.setTransform(0);
            speechBubble.setPosition(this.bubblePoint[0] + 7, this.bubblePoint[1] - speechBubble.height);
            topPanelOpen = false;
            bottomPanelOpen = true;
            screenState = 12;
        }
        if (this.loadRequested && bursting > 0) {
            menuOpen = true;
            this.bubblePoint = Board.computeScreenPoint(Board.positionX[row][col], Board.positionY[row][col], MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight / 2 + 1, Board.angle);
            speechBubble.setTransform(0);
            speechBubble.setPosition(this.bubblePoint[0] + 7, this.bubblePoint[1] - speechBubble.height);
            screenState = 2;
            this.loadRequested = false;
        }
    }
    /**
     * Draws the tiled panel as a full-width bottom bar, a full-width top bar, or a box at x, y, in
     * that order of preference. mainMenu text is drawn only in the bar forms and only when
     * screenState is not 0 and closed is true; the box form is 10 pixels taller than the given
     * height.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean closed) {
        if (bottomPanelOpen) {
            MainCanvas.drawBox(graphics, 0, MainCanvas.screenHeight - mainMenu.height, MainCanvas.screenWidth, mainMenu.height, tileOffsetX, tileOffsetY, 10, 10, true);
            if (screenState != 0 && closed) {
                mainMenu.paint(graphics, (MainCanvas.screenWidth - mainMenu.width) / 2, MainCanvas.screenHeight - mainMenu.height);
            }
            graphics.setColor(0);
            graphics.drawRect(-1, MainCanvas.screenHeight - mainMenu.height, MainCanvas.screenWidth + 1, mainMenu.height);
        } else if (topPanelOpen) {
            MainCanvas.drawBox(graphics, 0, 0, MainCanvas.screenWidth, mainMenu.height, tileOffsetX, tileOffsetY, 10, 10, true);
            if (screenState != 0 && closed) {
                mainMenu.paint(graphics, (MainCanvas.screenWidth - mainMenu.width) / 2, 0);
            }
            graphics.setColor(0);
            graphics.drawRect(0, 0, MainCanvas.screenWidth + 1, mainMenu.height);
        } else {
            MainCanvas.drawBox(graphics, x, y, width, height + 10, tileOffsetX, tileOffsetY, 10, 10, true);
            graphics.setColor(0);
            graphics.drawRect(x - 1, y - 1, width + 1, height + 10);
        }

    }
    /**
     * Replays music settings 2 to 4 when musicOn is set, rewriting the label at slot 2. The
     * options list is refreshed in every case, keeping the selection.
     */
    public static void applyMusicSetting() {
        if (MainCanvas.musicOn) {
            int selectedIndex;
            if (MainCanvas.musicSetting == 2) {
                MainCanvas.stopMusic(true);
                MainCanvas.playMusic(1);
                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[83], 2);
            } else if (MainCanvas.musicSetting == 3) {
                MainCanvas.stopMusic(true);
                MainCanvas.playMusic(3);
                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[84], 2);
            } else if (MainCanvas.musicSetting == 4) {
                MainCanvas.stopMusic(true);
                MainCanvas.playMusic(4);
                menuItems = MainCanvas.addMenuEntry(menuItems, MainCanvas.strings[5] + " " + MainCanvas.strings[85], 2);
            }

            selectedIndex = activeMenu.selectedItem;
            activeMenu.setItems(menuItems);
            activeMenu.scrollTo(selectedIndex);
        }

    }
    /**
     * Builds the five-entry options menu. Slots 0, 1 and 4 are fixed labels, slot 2 is the
     * music label, and slot 3 is left for MainCanvas.addSoundEntry. Music settings 1 to 4 also
     * call playMusic. All items are highlighted, and activeMenu is sized to one font line plus
     * a pixel per item. infoMenu is created at full screen height.
     */
    private void buildMenus() {
        menuItems = new String[5];
        menuItems[0] = MainCanvas.strings[1];
        menuItems[1] = MainCanvas.strings[15];
        menuItems[4] = MainCanvas.strings[34];
        if (MainCanvas.musicSetting == 0) {
            menuItems[2] = MainCanvas.strings[5] + " " + MainCanvas.strings[9];
            MainCanvas.stopMusic(true);
        } else if (MainCanvas.musicSetting == 2) {
            menuItems[2] = MainCanvas.strings[5] + " " + MainCanvas.strings[83];
            MainCanvas.stopMusic(true);
            MainCanvas.playMusic(1);
        } else if (MainCanvas.musicSetting == 3) {
            menuItems[2] = MainCanvas.strings[5] + " " + MainCanvas.strings[84];
            MainCanvas.stopMusic(true);
            MainCanvas.playMusic(3);
        } else if (MainCanvas.musicSetting == 4) {
            menuItems[2] = MainCanvas.strings[5] + " " + MainCanvas.strings[85];
            MainCanvas.stopMusic(true);
            MainCanvas.playMusic(4);
        } else if (MainCanvas.musicSetting == 1) {
            MainCanvas.musicSetting = 1;
            menuItems[2] = MainCanvas.strings[5] + " " + MainCanvas.strings[9];
            MainCanvas.stopMusic(true);
            MainCanvas.playMusic(0);
            menuItems[2] = MainCanvas.strings[5] + " " + MainCanvas.strings[82];
        }
        menuItems = MainCanvas.addSoundEntry(menuItems, 3);
        menuChecked = new boolean[menuItems.length];
        int i = 0;
        while (i < menuChecked.length) {
            menuChecked[i++] = true;
        }
        activeMenu = new ScrollableTextList(MainCanvas.screenWidth - 20, (MainCanvas.mainFont.getHeight() + 1) * menuChecked.length, 1, 0, null, false, 1, 0);
        activeMenu.showNumberedList(menuItems, 1);
        activeMenu.itemHighlighted = menuChecked;
        infoMenu = new ScrollableTextList(MainCanvas.screenWidth - 20, MainCanvas.screenHeight, 1, 0, null, false, 2, 0);
    }
    /**
     * The two ranges are adjacent, so this is true exactly for kinds 23 to 32, matching the ten
     * pieceCounts slots.
     */
    public static final boolean isSpecialKind(byte pieceKind) {
        return pieceKind >= 23 && pieceKind <= 30 || pieceKind >= 31 && pieceKind <= 32;
    }
    /**
     * Recounts special kinds from the board. It also overwrites Board.pieceCounter with the number
     * of special pieces found, and counts how many kinds are present.
     */
    public static void countPieceKinds() {
        for (int j = 0; j < pieceCounts.length; ++j) {
            pieceCounts[j] = 0;
        }
        Board.pieceCounter = 0;
        Actor actor;
        for (int i = 0; i < Board.cells.length; ++i) {
            for (int col = 0; col < Board.cells[i].length; ++col) {
                if ((actor = Board.cells[i][col]) != null && isSpecialKind(actor.kind)) {
                    pieceCounts[actor.kind - 23]++;
                    Board.pieceCounter++;
                }
            }
        }
        GameState.distinctKinds = 0;
        for (int k = 0; k < pieceCounts.length; ++k) {
            if (pieceCounts[k] > 0) {
                GameState.distinctKinds++;
            }
        }
    }
    /**
     * Removes from the given vector every piece whose kind equals the removed kind or that kind
     * minus 8, adds a Streaks effect at each one, and sets animating if any were removed. The
     * remaining kinds are then packed onto the front actors in order and the extra trailing actors
     * are dropped.
     */
    private static void rebuildQueue(Vector grid , Actor removed) {
        Actor actor;
        laneKinds.removeAllElements();
        animating = false;
        for (int lii = 0; lii < grid.size(); ++lii) {
            actor = (Actor)grid.elementAt(lii);
            laneKinds.addElement(new Byte(actor.kind));
        }
        int ln = 0;
        int sprite = 0;
        // sprite advances once per pass and so stays on the actor's index in grid while ln steps
        // back after each removal. Example: kinds [24, 5, 16, 7] with removed kind 24 lose 24 and
        // 16, streaks appear at actors 0 and 2, actors 0 and 1 become 5 and 7, and actors 2 and 3
        // are removed.
        for (ln = 0; ln < laneKinds.size(); sprite++) {
            byte laneKind;
            if ((laneKind = ((Byte)laneKinds.elementAt(ln)).byteValue()) == removed.kind || laneKind == removed.kind - 8) {
                actor = (Actor)grid.elementAt(sprite);
                int tempX = actor.x + 7 - 5;
                int tempY = actor.y + 7 - 2;
                Streaks effect = new Streaks(tempX, tempY);
                effects.addElement(effect);
                laneKinds.removeElementAt(ln);
                --ln;
                animating = true;
            }
            ++ln;
        }
        for (int kn = 0; kn < grid.size(); ++kn) {
            actor = (Actor)grid.elementAt(kn);
            if (kn < laneKinds.size()) {
                actor.setKind(((Byte)laneKinds.elementAt(kn)).byteValue());
                continue;
            }
            grid.removeElement(actor);
            --kn;
        }
    }
    /**
     * Counts a newly placed special piece. In modes 1 and 3 it adds one point to the first
     * progress slot that is not yet full (slot n is full at 6n + 6), as long as slot 4 is below 30
     * and no menu is open. Example: {6, 12, 5, 0, 0} becomes {6, 12, 6, 0, 0}.
     */
    public static void onPieceAdded(Actor currentPiece) {
        if (isSpecialKind(currentPiece.kind)) {
            int neededProgress;
            if (MainCanvas.mode == 1 || MainCanvas.mode == 3) {
                for (neededProgress = 0; Level.progress[neededProgress] == neededProgress * 6 + 6 && neededProgress <= 3; ++neededProgress) {
                }
                if (neededProgress < 5
                        && Level.progress[4] < 30 && !menuOpen) {
                    Level.progress[neededProgress] = Level.progress[neededProgress] + 1;
                }
            }
            pieceCounts[currentPiece.kind - 23]++;
        }
    }
    /**
     * Returns true when a falling piece has the same kind and timerRunning false, or has the kind
     * minus 8 whatever its timer state.
     */
    private static final boolean hasPieceKind(Actor selectedPiece) {
        Actor particle;
        for (int i = 0; i < fallingPieces.size(); ++i) {
            if ((!(particle = (Actor)fallingPieces.elementAt(i)).timerRunning && particle.kind == selectedPiece.kind) || particle.kind == selectedPiece.kind - 8) {
                return true;
            }
        }
        return false;
    }
    /**
     * Undoes a special piece. Mode 2 adds 1000 to Level.attackScore. Modes 1 and 3 take a point from
     * the highest nonzero slot among 1 to 4, or from slot 0, while slot 0 is above 0 and no menu
     * is open. When the kind's count reaches 0 in mode 1 and no falling piece still uses it, the
     * kind is dropped from the pick lists and its pieces are removed from the drop path.
     */
    public static void onPieceRemoved(Actor particle) {
        if (isSpecialKind(particle.kind)) {
            int neededProgress;
            if (MainCanvas.mode == 2) {
                Level.attackScore += 1000L;
            }
            if (MainCanvas.mode == 1 || MainCanvas.mode == 3) {
                // Example: {6, 12, 3, 0, 0} stops at slot 2 and becomes {6, 12, 2, 0, 0}.
                for (neededProgress = 4; Level.progress[neededProgress] <= 0 && neededProgress >= 1; --neededProgress) {
                }
                if (neededProgress > -1 && Level.progress[0] > 0 && !menuOpen) {
                    Level.progress[neededProgress] = Level.progress[neededProgress] - 1;
                }
            }
            if (pieceCounts[particle.kind - 23] > 0) {
                pieceCounts[particle.kind - 23]--;
            }

            if (pieceCounts[particle.kind - 23] == 0) {
                if (!hasPieceKind(particle) && pieceKinds.size() > 0 && MainCanvas.mode == 1) {
                    // Vector.removeElement compares with equals, so a new Byte with the same value
                    // removes the stored entry.
                    pieceKinds.removeElement(new Byte(particle.kind));
                    rareKinds.removeElement(new Byte((byte)(particle.kind - 8)));
                    rebuildQueue(droppingPieces, particle);
                }
            }
        }
    }
}
