/*
 * Tests Board's rules on the emulated phone through the static state Board and GameState share.
 * The board is built once and reset before every test, with mode 3, the game flags cleared, score
 * zero and no falling pieces or effects. Pieces go into Board.cells directly with put, or sit at a
 * cell's screen point with at as a falling piece would. The tests then call settle, updateCells,
 * updatePieces or updateGrid and check cells, burst timers, score and flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Where a piece settles, when the board is overfull, bursts, unlocking, the bomb, the clear and the turn. */
public class BoardTest {
    private static Board board;

    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
        // Built once and shared by every test, so only the @Before method keeps one test's pieces
        // from reaching the next.
        board = new GameState(0).board;
    }

    @Before
    public void emptyBoard() {
        board.reset();
        // Mode 3 is the default here; the scoring test switches to mode 0 itself to see the
        // progress target move.
        MainCanvas.mode = 3;
        MainCanvas.playing = false;
        MainCanvas.gameOver = false;
        MainCanvas.levelEnding = false;
        Board.pieceTotal = 0;
        GameState.fallingPieces.removeAllElements();
        GameState.effects.removeAllElements();
    }

    /**
     * This bypasses settle, so no burst check runs for the piece until updateCells.
     */
    private static Actor put(int kind, int r, int c) {
        return Board.cells[r][c] = new Actor(kind);
    }

    /** A piece of the kind placed on the screen point of cell (r, c), as a falling piece would be. */
    private static Actor at(int kind, int r, int c) {
        Actor piece = new Actor(kind);
        short[] p = Board.computeScreenPoint(Board.positionX[r][c], Board.positionY[r][c], Board.centerX, Board.centerY,
                Board.angle);
        // The 7-pixel offset turns the cell's centre point into the piece's top-left; the turn
        // test checks the same offset back.
        piece.setPosition(p[0] - 7, p[1] - 7);
        return piece;
    }

    /** Fills the neighbours of cell (1, 0) but the hub: (1, 1), (1, 5) and (2, 11), (2, 0), (2, 1). */
    private static void surroundRing1Cell0(int[][] except) {
        // The except cells are left empty so that a test can keep chosen neighbours free.
        int[][] around = {{1, 1}, {1, 5}, {2, 11}, {2, 0}, {2, 1}};
        for (int i = 0; i < around.length; i++) {
            boolean skip = false;
            for (int j = 0; j < except.length; j++) {
                skip |= around[i][0] == except[j][0] && around[i][1] == except[j][1];
            }
            if (!skip) {
                put(7, around[i][0], around[i][1]);
            }
        }
    }

    @Test
    public void aPieceSettlesInTheRingOutsideFirstThenInItsOwnRingInTheFreeNeighbourNearestToIt() {
        // The first settle lands at (2, 1), a free cell in the ring outside. The second settle
        // lands at (1, 5) only once the outer neighbours are full.
        put(7, 1, 0);
        Actor piece = at(7, 1, 1);
        board.settle(1, 0, piece);
        assertSame(piece, Board.cells[2][1]);
        surroundRing1Cell0(new int[][] {{1, 1}, {1, 5}});
        Actor next = at(7, 1, 5);
        board.settle(1, 0, next);
        assertSame(next, Board.cells[1][5]);
        assertFalse(MainCanvas.gameOver);
    }

    @Test
    public void aHitOnTheOuterRingOrWithNoFreeNeighbourEndsTheGameAndDropsThePiece() {
        // Ring 4 is the outer ring, so a hit there ends the game even though free cells remain.
        put(7, 4, 0);
        Actor piece = at(7, 4, 1);
        board.settle(4, 0, piece);
        assertTrue(MainCanvas.gameOver);
        assertNull(Emu.cellOf(piece));
        MainCanvas.gameOver = false;
        put(7, 1, 0);
        surroundRing1Cell0(new int[0][]);
        piece = at(7, 2, 1);
        board.settle(1, 0, piece);
        assertTrue(MainCanvas.gameOver);
        assertNull(Emu.cellOf(piece));
    }

    @Test
    public void threeTouchingPiecesOfAColourBurstWithTheRareFormTwoDoNot() {
        // Mode 0 and a zero target let the test read how far the bar target rises.
        MainCanvas.mode = 0;
        Level.progressTarget = 0;
        Actor first = put(23, 1, 0);
        Actor other = put(24, 2, 1);
        Actor second = at(23, 2, 0);
        board.settle(1, 0, second);
        assertSame(second, Board.cells[2][0]);
        assertFalse(first.timerRunning || second.timerRunning);
        assertEquals(0, Board.pieceTotal);
        // Kind 15 is the rare form of colour 23 (15 + k against 23 + k), so it joins the pair and
        // makes three. Kind 24 next to them stays.
        Actor rare = at(15, 3, 0);
        board.settle(2, 0, rare);
        assertSame(rare, Board.cells[3][0]);
        assertTrue(first.timerRunning && second.timerRunning && rare.timerRunning);
        assertFalse(other.timerRunning);
        // A point for each colour piece, two for the rare one; the bar target rises 15 a point.
        assertEquals(4, Board.pieceTotal);
        assertEquals(Board.progressCount + 60, Level.progressTarget);
    }

    @Test
    public void aLockedPieceUnlocksIntoItsColourWhenANeighbourIsTakenOffAndMayBurstInTurn() {
        Actor locked = put(7, 1, 0);
        Actor left = put(23, 1, 1);
        Actor right = put(23, 1, 5);
        Actor bursting = put(24, 2, 0);
        // The timer starts the burst on (2, 0). The loop steps frames until that cell empties,
        // failing after 30, and the locked piece must keep kind 7 meanwhile.
        bursting.setTimer(0);
        for (int i = 0; Board.cells[2][0] != null; i++) {
            assertTrue(i < 30);
            assertEquals(7, locked.kind);
            board.updateCells();
        }
        // Kind 7 unlocks to 23 (7 + k to 23 + k), and with the two 23s beside it bursts at once.
        assertEquals(23, locked.kind);
        assertTrue(locked.timerRunning && left.timerRunning && right.timerRunning);
    }

    @Test
    public void theBombGoesOffTwoFramesAfterLandingWithItsNeighbours() {
        Actor colour = put(24, 1, 0);
        Actor locked = put(9, 1, 1);
        Actor away = put(25, 1, 3);
        Actor bomb = at(1, 2, 1);
        // Kind 1 is the bomb. It lands at (2, 1), touching (1, 0) and (1, 1) but not (1, 3).
        board.settle(1, 0, bomb);
        assertSame(bomb, Board.cells[2][1]);
        board.updateCells();
        assertFalse(bomb.timerRunning);
        board.updateCells();
        assertTrue(bomb.timerRunning && colour.timerRunning && locked.timerRunning);
        assertFalse(away.timerRunning);
    }

    @Test
    public void theClearTakesEveryPieceButTheHubOuterRingsFirstAndThenEndsTheLevel() {
        Actor hub = Board.cells[0][0];
        put(24, 1, 2);
        put(7, 4, 5);
        GameState.fallingPieces.addElement(new Actor(23));
        MainCanvas.levelEnding = true;
        // The clear empties the falling list at once, and a piece settled during it is dropped
        // without ending the game.
        Board.startClear();
        assertTrue(GameState.fallingPieces.isEmpty());
        Actor late = at(23, 2, 4);
        board.settle(1, 2, late);
        assertNull(Emu.cellOf(late));
        assertFalse(MainCanvas.gameOver);
        for (int i = 0; MainCanvas.levelEnding; i++) {
            assertTrue(i < 60);
            board.updateCells();
            board.updatePieces();
            // This fails if (1, 2) empties while (4, 5) still holds a piece, so the inner ring may
            // not go first.
            assertTrue(Board.cells[4][5] == null || Board.cells[1][2] != null);
        }
        assertSame(hub, Board.cells[0][0]);
        for (int r = 1; r < 5; r++) {
            for (int c = 0; c < Board.cells[r].length; c++) {
                assertNull(Board.cells[r][c]);
            }
        }
    }

    @Test
    public void theBoardTurnsCounterClockwiseOnScreenWhenFlipped() {
        int cx = Board.centerX;
        int cy = Board.centerY;
        // At 90 degrees a point 30 above the centre maps 30 to its left, which is a
        // counterclockwise turn on screen.
        assertArrayEquals(new short[] {(short) (cx - 30), (short) cy}, Board.computeScreenPoint(cx, cy - 30, cx, cy, 90));
        assertArrayEquals(new short[] {(short) cx, (short) (cy + 30)}, Board.computeScreenPoint(cx, cy - 30, cx, cy, 180));
        // From angle 0, turning 10 unflipped gives 350. Turning 100 flipped then gives 350 + 100 =
        // 450, which wraps to 90.
        Board.turn(10, false);
        assertEquals(350, Board.angle);
        Board.turn(100, true);
        assertEquals(90, Board.angle);
        Actor right = put(23, 1, 0);
        board.updateGrid();
        assertEquals(cx, right.x + 7);
        assertEquals(cy - 15, right.y + 7);
    }
}
