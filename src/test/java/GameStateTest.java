/*
 * Calls GameState's static spawn picker, counting hooks and key release directly, without running
 * any frames. Before each test the queues, kind lists and counters are emptied and the mode is set
 * to 0, because these fields are static and would carry over between tests. After each test
 * MainCanvas's random becomes a fresh Random, undoing any script. script puts in a Random whose
 * nextInt ignores its bound and returns the given values in order, so every roll in pickNextKind
 * is set by the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The spawn picks, the counting hooks of placed and removed pieces, and the turn keys. */
public class GameStateTest {
    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
    }

    @Before
    public void emptyLevel() {
        GameState.queuedPieces.removeAllElements();
        GameState.pieceKinds.removeAllElements();
        GameState.rareKinds.removeAllElements();
        GameState.bonusKinds.removeAllElements();
        GameState.droppingPieces.removeAllElements();
        GameState.fallingPieces.removeAllElements();
        GameState.effects.removeAllElements();
        GameState.pieceCounts = new int[10];
        GameState.lastKind = -1;
        GameState.repeatCount = 0;
        GameState.spawnCount = 1;
        GameState.animating = false;
        GameState.menuOpen = false;
        Level.progress = new int[5];
        MainCanvas.mode = 0;
    }

    @After
    public void realRandom() throws Exception {
        Emu.set(MainCanvas.class, "random", new Random());
    }

    /** Makes MainCanvas's random numbers the given values of nextInt, in order. */
    private static void script(final int[] values) throws Exception {
        Emu.set(MainCanvas.class, "random", new Random() {
            // The position in values. A call that asks for more rolls than the script holds throws
            // ArrayIndexOutOfBoundsException, so a script must list every roll a pick uses.
            private int next;

            public int nextInt(int bound) {
                return values[next++];
            }
        });
    }

    private static Vector kinds(Vector into, int[] kinds) {
        for (int i = 0; i < kinds.length; i++) {
            // Kinds are stored as Byte, the type that LevelTest's contains check also looks up, so
            // equals and contains compare values of the same type.
            into.addElement(new Byte((byte) kinds[i]));
        }
        return into;
    }

    private static void pieces(Vector into, int[] kinds) {
        for (int i = 0; i < kinds.length; i++) {
            into.addElement(new Actor(kinds[i]));
        }
    }

    @Test
    public void queuedKindsComeFirstTheLastPushedFirst() {
        kinds(GameState.pieceKinds, new int[] {23});
        kinds(GameState.bonusKinds, new int[] {1});
        GameState.spawnCount = 13;
        // The queue acts as a stack: 7, pushed last, comes out first and then 5. Both win over the
        // bonus that spawn 13 would give.
        kinds(GameState.queuedPieces, new int[] {5, 7});
        assertEquals(7, GameState.pickNextKind());
        assertEquals(5, GameState.pickNextKind());
        assertEquals(5, GameState.lastKind);
    }

    @Test
    public void every13thSpawnIsABonusKindUnlessATutorialKindWasLast() {
        kinds(GameState.pieceKinds, new int[] {23});
        kinds(GameState.bonusKinds, new int[] {1});
        GameState.spawnCount = 13;
        // At spawnCount 13 the bonus kind 1 is picked. After lastKind 31 the same count gives the
        // normal kind 23, and at count 12 no bonus is picked.
        assertEquals(1, GameState.pickNextKind());
        GameState.lastKind = 31;
        assertEquals(23, GameState.pickNextKind());
        GameState.spawnCount = 12;
        assertEquals(23, GameState.pickNextKind());
    }

    @Test
    public void afterACountedKindARollOf88OrMorePicksARareKindByWeight() throws Exception {
        kinds(GameState.pieceKinds, new int[] {23, 24});
        kinds(GameState.rareKinds, new int[] {15, 16});
        GameState.weightTotal = 8;
        GameState.lastKind = 5;
        // The rolls are scripted: 99 then 0 gives 23, and 86 then 1 gives 24. 87 then 4 gives the
        // rare kind 16 out of a weight total of 8, and lastKind becomes 16.
        script(new int[] {99, 0});
        assertEquals(23, GameState.pickNextKind());
        script(new int[] {86, 1});
        assertEquals(24, GameState.pickNextKind());
        script(new int[] {87, 4});
        assertEquals(16, GameState.pickNextKind());
        assertEquals(16, GameState.lastKind);
        GameState.lastKind = 23;
        // After lastKind 23 the same 87 roll takes three values and ends on 24, the kind at index
        // 1 of pieceKinds, which matches the last roll of 1.
        script(new int[] {87, 7, 1});
        assertEquals(24, GameState.pickNextKind());
    }

    @Test
    public void aKindRepeatsAtMostOnceInARow() throws Exception {
        kinds(GameState.pieceKinds, new int[] {23, 24});
        GameState.lastKind = 23;
        // With lastKind 23 the first roll of 0 repeats 23 once. The next pick passes over three
        // rolls of 0 and takes 24 on the roll of 1, using all five values.
        script(new int[] {0, 0, 0, 0, 1});
        assertEquals(23, GameState.pickNextKind());
        assertEquals(24, GameState.pickNextKind());
        // With only 24 left it is picked again on a roll of 0, even though repeatCount is already
        // 1.
        GameState.pieceKinds.removeElementAt(0);
        GameState.repeatCount = 1;
        script(new int[] {0, 0});
        assertEquals(24, GameState.pickNextKind());
    }

    @Test
    public void countedPiecesMoveTheProgressSlotsInModes1And3Only() {
        // Adding a kind-23 piece in mode 1 raises slot 2 from 5 to 6, adding one in mode 0 leaves
        // the slots alone, and removing one in mode 3 lowers slot 2 back to 5. pieceCounts[0]
        // reads 1 both after the first add and at the end.
        Level.progress = new int[] {6, 12, 5, 0, 0};
        MainCanvas.mode = 1;
        GameState.onPieceAdded(new Actor(23));
        assertArrayEquals(new int[] {6, 12, 6, 0, 0}, Level.progress);
        assertEquals(1, GameState.pieceCounts[0]);
        MainCanvas.mode = 0;
        GameState.onPieceAdded(new Actor(23));
        assertArrayEquals(new int[] {6, 12, 6, 0, 0}, Level.progress);
        MainCanvas.mode = 3;
        GameState.onPieceRemoved(new Actor(23));
        assertArrayEquals(new int[] {6, 12, 5, 0, 0}, Level.progress);
        assertEquals(1, GameState.pieceCounts[0]);
    }

    @Test
    public void mode2ScoresAThousandForEveryCountedPieceTakenOff() {
        MainCanvas.mode = 2;
        long score = Level.attackScore;
        // Only the kind-23 piece adds 1000 to the attack score; the kind-5 piece adds nothing.
        GameState.onPieceRemoved(new Actor(23));
        GameState.onPieceRemoved(new Actor(5));
        assertEquals(score + 1000, Level.attackScore);
    }

    @Test
    public void mode1DropsAClearedColourFromThePicksAndTakesItsPiecesOffThePath() {
        MainCanvas.mode = 1;
        kinds(GameState.pieceKinds, new int[] {23, 24});
        kinds(GameState.rareKinds, new int[] {15, 16});
        pieces(GameState.droppingPieces, new int[] {24, 15, 23, 16});
        // pieceCounts[0] at 1 makes the removed 23 the last of its colour. 23 leaves pieceKinds
        // and 15, in the same place in rareKinds, leaves too. The path loses its 15 and 23 pieces,
        // each leaving an effect, and animating turns on.
        GameState.pieceCounts[0] = 1;
        GameState.onPieceRemoved(new Actor(23));
        assertEquals(kinds(new Vector(), new int[] {24}), GameState.pieceKinds);
        assertEquals(kinds(new Vector(), new int[] {16}), GameState.rareKinds);
        assertEquals(2, GameState.droppingPieces.size());
        assertEquals(24, ((Actor) GameState.droppingPieces.elementAt(0)).kind);
        assertEquals(16, ((Actor) GameState.droppingPieces.elementAt(1)).kind);
        assertEquals(2, GameState.effects.size());
        assertTrue(GameState.animating);
    }

    @Test
    public void mode1KeepsAColourWhileAFallingPieceStillHasIt() {
        MainCanvas.mode = 1;
        kinds(GameState.pieceKinds, new int[] {23, 24});
        // A kind-23 piece still falling keeps the colour, so neither the kind list nor the path
        // changes.
        pieces(GameState.fallingPieces, new int[] {23});
        pieces(GameState.droppingPieces, new int[] {23});
        GameState.pieceCounts[0] = 1;
        GameState.onPieceRemoved(new Actor(23));
        assertEquals(2, GameState.pieceKinds.size());
        assertEquals(1, GameState.droppingPieces.size());
    }

    @Test
    public void aCountedPieceOnTheBoardChangingKindMovesItsCount() {
        Actor piece = new Actor(23);
        // On the board, changing 23 to 24 moves the count from index 0 to index 1. Once the piece
        // is in droppingPieces, changing it to 25 leaves the counts unchanged.
        GameState.onPieceAdded(piece);
        piece.setKind(24);
        assertEquals(0, GameState.pieceCounts[0]);
        assertEquals(1, GameState.pieceCounts[1]);
        GameState.droppingPieces.addElement(piece);
        piece.setKind(25);
        assertEquals(1, GameState.pieceCounts[1]);
        assertEquals(0, GameState.pieceCounts[2]);
    }

    @Test
    public void releasingOneTurnKeyKeepsTheTurnWhileTheOtherIsHeld() {
        GameState.screenState = -1;
        // Both turn keys are held, so releasing 16 keeps turning on while 18 is still down.
        // Releasing 18 as well ends the turn.
        GameState.rightHeld = true;
        GameState.leftHeld = true;
        GameState.turning = true;
        GameState.keyReleased(16);
        assertTrue(GameState.turning);
        GameState.keyReleased(18);
        assertFalse(GameState.turning);
    }
}
