/*
 * Drives whole games end to end through one shared GameUtil and an offscreen Graphics, both set up
 * once before all tests. The static fields of GameState, MainCanvas, Board and Level carry over
 * from one test to the next. The helpers build the flow: start goes back to the main menu, moves
 * down to an item and confirms it. play draws the first frame and closes the start message, and
 * until pumps frames with a limit. Each test then reads the static game state after its keys and
 * frames to check menus, spawns, bursts, level ends and records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Games run through GameUtil as MainCanvas's loop runs it: a frame is update then render, and keys
 * are the game's key codes (15 up, 17 down, 16 and 18 turn, 19 options, 21 confirm).
 */
public class GameFlowTest {
    /**
     * The one screen object that every test drives. Its state is not rebuilt between tests, so
     * start is what puts each test back at the main menu.
     */
    private static GameUtil screens;
    private static Graphics screen;

    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
        GameUtil.language = 1;
        GameUtil.initialize();
        screens = new GameUtil();
        // A 176x208 offscreen image; frames are drawn into it and never shown, so render runs its
        // full path without a display.
        screen = Image.createImage(176, 208).getGraphics();
    }

    /**
     * Update comes before render, so a test sees the state after both the logic and the drawing
     * pass of one frame.
     */
    private static void frame() {
        screens.update();
        screens.render(screen);
    }

    /** Runs frames until done holds. */
    private static void until(BooleanSupplier done) {
        // The condition is checked before each frame, so one that already holds costs no frame.
        // The counter fails the test once 3000 frames pass without the condition holding, instead
        // of hanging the run.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("still waiting after 3000 frames", i < 3000);
            frame();
        }
    }

    private static void key(int key) {
        screens.handleKeyPress(key);
    }

    private static GameState game() throws Exception {
        return (GameState) Emu.get(screens, "game");
    }

    /** Picks the item of the main menu and sets the game up, before its first frame is drawn. */
    private static void start(int item) {
        // Screen 2 is the main menu, and one frame draws it before the keys move its selection.
        MainCanvas.showScreen(2);
        frame();
        // Each press of 17 moves the selection down by one, so item 4 takes four presses before 21
        // confirms.
        for (int i = 0; i < item; i++) {
            key(17);
        }
        key(21);
        // Only update runs here, so the chosen mode builds its game while the first render is left
        // to play.
        screens.update();
    }

    /** Draws the first frame, which shows the start message, and closes it. */
    private static void play() {
        screens.render(screen);
        // The first render brings up screen state 16, the start message. Confirming it with 21
        // must close the menu before the game goes on.
        assertEquals(16, GameState.screenState);
        key(21);
        assertFalse(GameState.menuOpen);
    }

    /** Runs frames until the next piece that reaches the end of the path starts falling. */
    private static Actor nextFalling() {
        // The clone snapshots the pieces already falling. The wait then ends only when a piece not
        // in that snapshot is the last element, not while older ones are still falling.
        Vector before = (Vector) GameState.fallingPieces.clone();
        until(() -> GameState.fallingPieces.size() > 0 && !before.contains(GameState.fallingPieces.lastElement()));
        return (Actor) GameState.fallingPieces.lastElement();
    }

    /** The sum of the progress slots. */
    private static int progress() {
        int sum = 0;
        // The five slots are summed so a test can compare the bar before and after a frame without
        // knowing which slot grew.
        for (int i = 0; i < 5; i++) {
            sum += Level.progress[i];
        }
        return sum;
    }

    @Test
    public void mainMenuItems0_2_3_4StartModes0To3AndTheFirstSpawnPutsAPieceOnThePath() throws Exception {
        // Mode n is started from items[n]. Item 1 is skipped, so modes 0, 1, 2 and 3 come from
        // items 0, 2, 3 and 4.
        int[] items = {0, 2, 3, 4};
        GameState last = null;
        for (int mode = 0; mode < 4; mode++) {
            start(items[mode]);
            assertEquals(mode, MainCanvas.mode);
            assertEquals(3, MainCanvas.state);
            // Each start must build a new GameState instead of keeping the one from the previous
            // mode.
            assertNotSame(last, game());
            last = game();
            play();
            // The first piece put on the path must stand at pathPoints[4], checked by both its x
            // and its y.
            until(() -> !GameState.droppingPieces.isEmpty());
            Actor piece = (Actor) GameState.droppingPieces.firstElement();
            assertEquals(Level.pathPoints[4][0], piece.x);
            assertEquals(Level.pathPoints[4][1], piece.y);
        }
    }

    @Test
    public void aPieceTravelsThePathFallsAndSettlesNextToTheCellItHitAlsoWhileTheBoardTurns() {
        start(4);
        play();
        Actor piece = nextFalling();
        // A piece reaching the end of the path leaves droppingPieces as it joins fallingPieces,
        // and starts 6 to the left of laneEndX.
        assertFalse(GameState.droppingPieces.contains(piece));
        assertEquals(MainCanvas.laneEndX - 6, piece.x);
        int y = piece.y;
        frame();
        // One frame later its y is larger, so it has moved down the screen.
        assertTrue(piece.y > y);
        until(() -> !GameState.fallingPieces.contains(piece));
        // cellOf gives the ring first, and the piece must have settled in ring 1.
        assertEquals(1, Emu.cellOf(piece)[0]);
        // Holding 16 changes Board.angle within one frame. The key stays held until the next piece
        // has landed, so that landing happens while the board turns.
        key(16);
        int angle = Board.angle;
        frame();
        assertNotEquals(angle, Board.angle);
        Actor next = nextFalling();
        until(() -> !GameState.fallingPieces.contains(next));
        screens.handleKeyRelease(16);
        assertNotNull(Emu.cellOf(next));
    }

    @Test
    public void threeOfAColourThatMeetBurstAreTakenOffAndScore() {
        start(0);
        play();
        // The tutorial's panels would stop the bar; the level's hints are closed as they open.
        GameUtil.tutorialRunning = false;
        until(() -> {
            // A hint that opens while waiting is closed with 21 at once, so frames keep running
            // until pieces are counted on the board.
            if (GameState.menuOpen) {
                key(21);
            }
            return Board.pieceTotal > 0;
        });
        Vector burst = new Vector();
        for (int r = 1; r < 5; r++) {
            for (int c = 0; c < Board.cells[r].length; c++) {
                // Pieces whose timer is running are the ones bursting; rings 1 to 4 are scanned,
                // so cells[0][0] is left out.
                if (Board.cells[r][c] != null && Board.cells[r][c].timerRunning) {
                    burst.addElement(Board.cells[r][c]);
                    assertEquals(23, Board.cells[r][c].kind);
                }
            }
        }
        // Exactly three kind-23 pieces burst, pieceTotal counts those three, and the target stays
        // 45 above the progress count.
        assertEquals(3, burst.size());
        assertEquals(3, Board.pieceTotal);
        assertEquals(Board.progressCount + 45, Level.progressTarget);
        int filled = progress();
        // The next frame adds the three burst pieces to the slots, so a sum of 10 would become 13.
        frame();
        assertEquals(filled + 3, progress());
        // Effects appear first, and the last wait holds until none of the three pieces is found in
        // any cell.
        until(() -> !GameState.effects.isEmpty());
        until(() -> Emu.cellOf((Actor) burst.elementAt(0)) == null && Emu.cellOf((Actor) burst.elementAt(1)) == null
                && Emu.cellOf((Actor) burst.elementAt(2)) == null);
    }

    @Test
    public void theOptionsMenuGoesBackRestartsSetsMusicAndSoundAndQuits() throws Exception {
        start(4);
        play();
        // Key 19 opens the options menu at screen state 0, and a second press of 19 closes it
        // again.
        key(19);
        assertTrue(GameState.menuOpen);
        assertEquals(0, GameState.screenState);
        key(19);
        assertFalse(GameState.menuOpen);
        // The menu is reopened and three presses of 17 reach item 3, sound. Confirming flips
        // soundEnabled. The label takes string 9 if sound was on before and string 8 if it was
        // off.
        key(19);
        key(17);
        key(17);
        key(17);
        boolean sound = MainCanvas.soundEnabled;
        key(21);
        assertEquals(!sound, MainCanvas.soundEnabled);
        assertEquals(MainCanvas.strings[6] + " " + MainCanvas.strings[sound ? 9 : 8], GameState.menuItems[3]);
        // Item 2 is music. Each confirm steps musicSetting through 0 to 4 and wraps to 0, and the
        // label uses strings 9, 82, 83, 84 and 85. Five presses go round once, so 4 becomes 0
        // under string 9.
        key(15);
        int[] labels = {9, 82, 83, 84, 85};
        for (int i = 0; i < 5; i++) {
            int music = MainCanvas.musicSetting == 4 ? 0 : MainCanvas.musicSetting + 1;
            key(21);
            assertEquals(music, MainCanvas.musicSetting);
            assertEquals(MainCanvas.strings[5] + " " + MainCanvas.strings[labels[music]], GameState.menuItems[2]);
        }
        // Item 1 restarts the game: after one update the state is 3 again, with a new GameState.
        key(15);
        GameState before = game();
        key(21);
        screens.update();
        assertEquals(3, MainCanvas.state);
        assertNotSame(before, game());
        play();
        key(19);
        // Four presses down reach item 4, quit. One update later the canvas is back at the main
        // menu, state 2, with mode -1.
        for (int i = 0; i < 4; i++) {
            key(17);
        }
        key(21);
        screens.update();
        assertEquals(2, MainCanvas.state);
        assertEquals(-1, MainCanvas.mode);
    }

    @Test
    public void aKindsFirstLandingOpensItsHintOnceAndALevelStartShowsMessage61() {
        // Every hint bit except bit 4 is set in both entries. Kind 23 uses bit 8, so its hint is
        // still pending.
        Level.hintMask = new int[] {0x1EF, 0x1EF};
        start(0);
        // Before any frame, a started level has message 61 set with its countdown at 0.
        assertEquals(61, GameState.messageIndex);
        assertEquals(0, GameState.messageCountdown);
        play();
        GameUtil.tutorialRunning = false;
        // With the tutorial off, the menu that opens is the hint, screen state 3, for the kind-23
        // piece that just fell. Its title is string 19, and its bit is then cleared in
        // hintMask[0].
        until(() -> GameState.menuOpen);
        assertEquals(3, GameState.screenState);
        assertEquals(23, ((Actor) GameState.fallingPieces.lastElement()).kind);
        assertEquals(MainCanvas.strings[19], GameState.menuLabels[0]);
        assertFalse(Level.isHintPending(23, Level.hintMask[0]));
        // A second game keeps the cleared bit, so the next kind-23 piece falls without opening a
        // menu.
        start(0);
        play();
        GameUtil.tutorialRunning = false;
        assertEquals(23, nextFalling().kind);
        assertFalse(GameState.menuOpen);
    }

    @Test
    public void aFullBarClearsTheBoardButTheHubAndStartsTheNextLevel() throws Exception {
        start(0);
        play();
        GameUtil.tutorialRunning = false;
        // Pieces placed by hand in rings 2 and 4 must be gone after the clear, while cells[0][0]
        // must still hold a piece.
        Board.cells[2][3] = new Actor(24);
        Board.cells[4][7] = new Actor(9);
        GameState first = game();
        // One slot at 100 fills the bar, so the very next frame starts the clear.
        Level.progress[4] = 100;
        frame();
        assertTrue(MainCanvas.clearing);
        // Frames run until levelEnding drops, and the level is still 1 at that point. One more
        // update moves to level 2 with a new GameState, showing message 61 again.
        until(() -> !MainCanvas.levelEnding);
        assertEquals(1, MainCanvas.level);
        assertNotNull(Board.cells[0][0]);
        for (int r = 1; r < 5; r++) {
            for (int c = 0; c < Board.cells[r].length; c++) {
                assertNull(Board.cells[r][c]);
            }
        }
        screens.update();
        assertEquals(2, MainCanvas.level);
        assertNotSame(first, game());
        assertEquals(61, GameState.messageIndex);
        assertEquals(0, GameState.messageCountdown);
    }

    /** Starts an endless game with the score and fills the outer ring, so the next landing ends it. */
    private static void overfill(int score) {
        start(4);
        play();
        // pieceTotal is a short, so the score is narrowed to fit it.
        Board.pieceTotal = (short) score;
        // Every cell of ring 4 is filled with kind 7. The wait then runs until screen state 23
        // shows, with gameOver set and dialog 23.
        for (int c = 0; c < Board.cells[4].length; c++) {
            Board.cells[4][c] = new Actor(7);
        }
        until(() -> GameState.screenState == 23);
        assertTrue(MainCanvas.gameOver);
        assertEquals(23, MainCanvas.currentDialog);
    }

    @Test
    public void aFinishedGameShowsItsResultAndANewRecordTakesANameThenTheRecordsShow() throws Exception {
        // Five above the endless best makes a new record. Key 17 is pressed until the canvas
        // reaches state 21, with at most 20 presses.
        overfill((int) MainCanvas.bestEndless + 5);
        for (int i = 0; MainCanvas.state != 21; i++) {
            assertTrue(i < 20);
            key(17);
        }
        // The screens are confirmed in order: state 24 leads to 18, and then to 19, the name
        // entry.
        assertEquals(24, GameState.screenState);
        frame();
        key(21);
        assertEquals(18, GameState.screenState);
        key(21);
        assertEquals(19, GameState.screenState);
        // Key 15 and then five presses of 16 set the name's first letter, which must end up as
        // 'B'.
        key(15);
        for (int i = 0; i < 5; i++) {
            key(16);
        }
        key(21);
        String name = game().nameEntry.getText();
        assertEquals('B', name.charAt(0));
        // Record slot 10 stores the score and the name joined by a space, and bestEndless takes
        // the new score.
        assertEquals(Board.pieceTotal + " " + name, MainCanvas.loadRecord(10));
        assertEquals(Board.pieceTotal, MainCanvas.bestEndless);
        assertTrue(GameState.exiting);
        key(21);
        screens.update();
        assertEquals(2, MainCanvas.state);
        // A score equal to the best is no new record, so one confirm goes straight back to the
        // main menu with mode -1.
        overfill((int) MainCanvas.bestEndless);
        key(21);
        screens.update();
        assertEquals(2, MainCanvas.state);
        assertEquals(-1, MainCanvas.mode);
    }
}
