/*
 * Checks NameEntry.handleKey with folded game key codes: 15 and 17 step the letter under the
 * cursor, 16 and 18 move the cursor, and 21 confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The keys of the name entry: letters, cursor and confirm. */
public class NameEntryTest {
    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
    }

    /** Three letters, "A..", cursor on the first. */
    private static NameEntry entry() {
        return new NameEntry(3, MainCanvas.loadSprite(2), MainCanvas.loadSprite(11), MainCanvas.loadSprite(12));
    }

    @Test
    public void upAndDownChangeTheLetterWrappingAroundTheAlphabet() {
        NameEntry e = entry();
        // Down from 'A' wraps to '.', so '.' comes just before 'A'; two ups then go '.', 'A', 'B'.
        e.handleKey(17);
        assertEquals("...", e.getText());
        e.handleKey(15);
        e.handleKey(15);
        assertEquals("B..", e.getText());
    }

    @Test
    public void cursorMovesBetweenTheFirstSlotAndTheArrow() {
        NameEntry e = entry();
        // The cursor stops at 0 going left and at 3, one past the last letter, going right.
        e.handleKey(18);
        assertEquals(0, e.cursor);
        for (int i = 0; i < 5; i++) {
            e.handleKey(16);
        }
        assertEquals(3, e.cursor);
        e.handleKey(18);
        assertEquals(2, e.cursor);
    }

    @Test
    public void confirmMovesToTheNextSlotAndOnTheArrowFinishes() {
        NameEntry e = entry();
        // 'B' goes in slot 0, a confirm moves on, and '.' becomes 'A' in slot 1; two confirms then
        // reach the arrow, and only a confirm on the arrow sets done.
        e.handleKey(15);
        e.handleKey(21);
        e.handleKey(15);
        e.handleKey(21);
        e.handleKey(21);
        assertEquals(3, e.cursor);
        assertFalse(e.done);
        e.handleKey(21);
        assertTrue(e.done);
        assertEquals("BA.", e.getText());
    }
}
