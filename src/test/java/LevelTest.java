/*
 * Checks how Level sets up each mode and level through reset, which resets one shared Board, built
 * once from new GameState(0), and then Level. Each test reads back the kind lists, weight, speeds
 * and queue that GameState holds. Other tests call Level's static helpers directly: the
 * fixed-point sine, the hint bits, the puzzle level pick with a scripted random, the end of the
 * scripted phase and startClear. MainCanvas's random is put back after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** What a level spawns by level and mode, the sine, the hint bits, the mode-1 level pick and the scripted phase. */
public class LevelTest {
    private static Board board;

    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
        board = new GameState(0).board;
    }

    @After
    public void realRandom() throws Exception {
        Emu.set(MainCanvas.class, "random", new Random());
    }

    /** Resets the board and the level for the mode and level. */
    private static void reset(int mode, int level) {
        MainCanvas.mode = mode;
        MainCanvas.level = level;
        // playing starts false so a test can see whether Level.reset turns it on.
        MainCanvas.playing = false;
        board.reset();
        Level.reset();
    }

    private static String kinds(Vector kinds) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < kinds.size(); i++) {
            // Kinds are joined with single spaces, so an empty vector gives the empty string.
            s.append(i == 0 ? "" : " ").append(kinds.elementAt(i));
        }
        return s.toString();
    }

    @Test
    public void theFirstCampaignLevelPlaysThreeColoursFromEmptyProgressAfterItsScript() {
        // Progress and target are set to non-zero values first, so the checks show that reset
        // zeroes them.
        Level.progress = new int[] {5, 5, 5, 5, 5};
        Level.progressTarget = 9;
        reset(0, 1);
        for (int i = 0; i < 5; i++) {
            assertEquals("slot " + i, 0, Level.progress[i]);
        }
        assertEquals(0, Level.progressTarget);
        assertEquals("23 24 25", kinds(GameState.pieceKinds));
        assertEquals("", kinds(GameState.rareKinds) + kinds(GameState.bonusKinds));
        assertEquals(0, GameState.weightTotal);
        assertEquals(60, GameState.dropSpeed);
        assertEquals(-1, GameState.pendingSpeed);
        // Level 1 queues a fixed script. The queue works as a stack, so its last entry, 23, is
        // popped first.
        assertEquals("25 24 25 24 15 1 32 31 23 23 23", kinds(GameState.queuedPieces));
        assertTrue(MainCanvas.playing);
    }

    @Test
    public void laterLevelsAddTheBombRareFormsSpecialsAndLockedFormsWithTheirWeights() {
        // Each row is the level, its normal kinds, rare kinds, weightTotal and pendingSpeed. For
        // example, level 4 adds rare kinds 2, 3, 4 and 6 for a weight of 56 and no pending speed.
        // Past level 1 nothing is queued and playing stays false.
        Object[][] levels = {
            {new Integer(2), "23 24 25", "", new Integer(0), new Integer(42)},
            {new Integer(3), "23 24 25 26", "15 16 17 18", new Integer(16), new Integer(39)},
            {new Integer(4), "23 24 25 26", "15 16 17 18 2 3 4 6", new Integer(56), new Integer(-1)},
            {new Integer(6), "23 24 25 26 27", "15 16 17 18 19 2 3 4 6 7 8 9 10 11", new Integer(70), new Integer(30)}};
        for (int i = 0; i < levels.length; i++) {
            reset(0, ((Integer) levels[i][0]).intValue());
            String level = "level " + levels[i][0];
            assertEquals(level, levels[i][1], kinds(GameState.pieceKinds));
            assertEquals(level, levels[i][2], kinds(GameState.rareKinds));
            assertEquals(level, "1", kinds(GameState.bonusKinds));
            assertEquals(level, levels[i][3], new Integer(GameState.weightTotal));
            assertEquals(level, levels[i][4], new Integer(GameState.pendingSpeed));
            assertTrue(GameState.queuedPieces.empty());
            assertFalse(MainCanvas.playing);
        }
    }

    @Test
    public void modes2And3PlayFiveColoursWithTheKindsOfLevel6AtAnyLevel() {
        // Level 6 of mode 0 gives the reference rare list. Modes 2 and 3 at level 1 must match it,
        // with five colours and speed 45.
        reset(0, 6);
        String rare = kinds(GameState.rareKinds);
        for (int mode = 2; mode <= 3; mode++) {
            reset(mode, 1);
            assertEquals("23 24 25 26 27", kinds(GameState.pieceKinds));
            assertEquals(rare, kinds(GameState.rareKinds));
            assertEquals(45, GameState.dropSpeed);
            assertTrue(GameState.queuedPieces.empty());
        }
    }

    @Test
    public void aPuzzleLevelStartsWithTheFirstTwoRingsFullOfItsColours() {
        // Puzzle level 5 fills rings 1 and 2 with kinds from pieceKinds and leaves rings 3 and 4
        // empty, with the counter at 18.
        reset(1, 5);
        for (int r = 1; r < 5; r++) {
            for (int c = 0; c < Board.cells[r].length; c++) {
                if (r <= 2) {
                    assertTrue(GameState.pieceKinds.contains(new Byte(Board.cells[r][c].kind)));
                } else {
                    assertNull(Board.cells[r][c]);
                }
            }
        }
        assertEquals(18, Board.pieceCounter);
    }

    @Test
    public void sineCoversAllFourQuadrantsAndAnyWholeDegree() {
        // 65536 stands for 1.0, so sine 30 is 32768. The cases -90 and 450 show that angles
        // outside 0 to 359 are brought back into range.
        int[][] values = {{0, 0}, {30, 32768}, {90, 65536}, {150, 32768}, {180, 0}, {210, -32768}, {270, -65536},
            {330, -32768}, {-90, -65536}, {450, 65536}};
        for (int i = 0; i < values.length; i++) {
            assertEquals("sine " + values[i][0], values[i][1], Level.sine(values[i][0]));
        }
    }

    @Test
    public void eachKindGroupHasItsOwnHintBitAndTheHubAndTutorialKindsNone() {
        // Pairs of kind and bit are tested at the ends of each group: kind 1 uses bit 0 and kind 6
        // bit 5, 7 to 14 share bit 6, 15 to 22 bit 7, and 23 to 30 bit 8. Marking kind 23 shown
        // turns 0x1FF into 0x0FF.
        int[][] bits = {{1, 0}, {6, 5}, {7, 6}, {14, 6}, {15, 7}, {22, 7}, {23, 8}, {30, 8}};
        for (int i = 0; i < bits.length; i++) {
            int kind = bits[i][0];
            int shown = Level.markHintShown(kind, 0x1FF);
            assertEquals("kind " + kind, 0x1FF & ~(1 << bits[i][1]), shown);
            assertTrue(Level.isHintPending(kind, 0x1FF));
            assertFalse(Level.isHintPending(kind, shown));
        }
        // Kinds 0, 31 and 32 have no bit: marking them leaves the mask unchanged and none of them
        // is pending.
        int[] none = {0, 31, 32};
        for (int i = 0; i < none.length; i++) {
            assertEquals(0x1FF, Level.markHintShown(none[i], 0x1FF));
            assertFalse(Level.isHintPending(none[i], 0x1FF));
        }
    }

    @Test
    public void aPuzzleLevelIsPickedFrom1ToOnePastTheLevelsClearedAtMost14() throws Exception {
        final int[] roll = new int[1];
        Emu.set(MainCanvas.class, "random", new Random() {
            public int nextInt(int bound) {
                // A negative roll makes nextInt return bound-1, its highest value, so the top of
                // pickLevel's range can be read. Otherwise the fixed roll is returned.
                return roll[0] < 0 ? bound - 1 : roll[0];
            }
        });
        // Rows are levels cleared, roll and expected level. 5 cleared allows up to 6, 30 cleared
        // is capped at 14, and a roll of 0 gives level 1.
        int[][] cases = {{5, -1, 6}, {30, -1, 14}, {30, 0, 1}};
        for (int i = 0; i < cases.length; i++) {
            Level.levelsCleared = cases[i][0];
            roll[0] = cases[i][1];
            assertEquals("cleared " + cases[i][0], cases[i][2], Level.pickLevel());
        }
        // levelsCleared is static, so it is set back to 0 for the tests that follow.
        Level.levelsCleared = 0;
    }

    @Test
    public void theScriptedPhaseEndsOnceNothingIsQueuedFallingOrMovingOnThePath() {
        MainCanvas.playing = true;
        GameState.queuedPieces.removeAllElements();
        GameState.fallingPieces.removeAllElements();
        GameState.droppingPieces.removeAllElements();
        GameState.queuedPieces.push(new Byte((byte) 23));
        // A queued kind, then a falling piece, then a travelling piece on the path each keep
        // playing true through updateFrame. Only once none is left does the next call set playing
        // false.
        Level.updateFrame();
        GameState.queuedPieces.pop();
        GameState.fallingPieces.addElement(new Actor(23));
        Level.updateFrame();
        GameState.fallingPieces.removeAllElements();
        Actor moving = new Actor(23);
        moving.travelling = true;
        GameState.droppingPieces.addElement(moving);
        Level.updateFrame();
        assertTrue(MainCanvas.playing);
        moving.travelling = false;
        Level.updateFrame();
        assertFalse(MainCanvas.playing);
        GameState.droppingPieces.removeAllElements();
    }

    @Test
    public void theClearStopsTheBarFillingInTheCampaignOnly() {
        MainCanvas.mode = 1;
        Level.progressTarget = 30;
        // startClear leaves the target at 30 in mode 1 and zeroes it in mode 0.
        Level.startClear();
        assertEquals(30, Level.progressTarget);
        MainCanvas.mode = 0;
        Level.startClear();
        assertEquals(0, Level.progressTarget);
    }
}
