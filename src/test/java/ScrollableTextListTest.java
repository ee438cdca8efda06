/*
 * Tests wrapText as a pure function with an 8-size font, and drives lists three font rows high
 * through handleKey, checking the selection and private scroll fields read by Emu.get. One test
 * paints into an offscreen image to see which rows show. Another sets static MainCanvas and
 * GameState fields, which closeDialog resets after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping, moving through a list by mode, and the end of a cyclic text. */
public class ScrollableTextListTest {
    private static Font font;

    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
        font = Font.getFont(0, 0, 8);
    }

    /**
     * Resetting these stops a dialog set up in one test from changing how a key at the end of a
     * list acts in the next.
     */
    @After
    public void closeDialog() {
        MainCanvas.currentDialog = -1;
        GameState.screenState = -1;
    }

    private static String[] wrap(String text, int width) {
        return ScrollableTextList.wrapText(text, width, 1, font, null);
    }

    /** A list three rows high with the font of fontType 1. */
    private static ScrollableTextList list(int scrollbarMode) {
        return new ScrollableTextList(100, 3 * font.getHeight(), 0, scrollbarMode, null, false, 1, 0);
    }

    @Test
    public void wrapBreaksAtSpacesAndAWidthEqualToTheLimitIsTooWide() {
        // The limit is exclusive: a line exactly that wide still breaks, and the second line keeps
        // the space.
        assertArrayEquals(new String[] {"aa", " bb"}, wrap("aa bb", font.stringWidth("aa bb")));
    }

    /**
     * The timeout turns a wrap that never gets past a newline into a failure instead of a hang.
     */
    @Test(timeout = 5000)
    public void wrapEndsALineAfterANewline() {
        assertArrayEquals(new String[] {"aa\n", "bb"}, wrap("aa\nbb", 1000));
        assertArrayEquals(new String[] {"aa\n"}, wrap("aa\n", 1000));
        assertArrayEquals(new String[] {"\n"}, wrap("\n", 1000));
    }

    @Test
    public void wrapSplitsAWordTooWideForALineByCharacters() {
        // Three 'a' widths hold only two letters because equal width is too wide, so seven letters
        // give 2, 2, 2, 1.
        assertArrayEquals(new String[] {"aa", "aa", "aa", "a"}, wrap("aaaaaaa", 3 * font.charWidth('a')));
    }

    @Test
    public void wrapOfEmptyTextIsOneBlankLine() {
        assertArrayEquals(new String[] {" "}, wrap("", 1000));
    }

    @Test
    public void mode2MovesTheSelectionByItemAndTheViewFollowsIt() throws Exception {
        ScrollableTextList l = list(0);
        l.showNumberedList(new String[] {"a", "b", "c", "d", "e", "f"}, 4);
        // After two downs item 2 is selected and the view has already moved to item 1. Nine more
        // stop at the last item, 5, with firstItem 3, which is six items less three rows.
        l.handleKey(17);
        l.handleKey(17);
        assertEquals(2, l.selectedItem);
        assertEquals(1, Emu.get(l, "firstItem"));
        for (int i = 0; i < 9; i++) {
            l.handleKey(17);
        }
        assertEquals(5, l.selectedItem);
        assertEquals(3, Emu.get(l, "firstItem"));
        // With wraps off, up just steps back to 4.
        l.handleKey(15);
        assertEquals(4, l.selectedItem);
    }

    @Test
    public void aCyclicSelectionThatFitsWrapsAtBothEnds() {
        ScrollableTextList l = list(0);
        l.wraps = true;
        l.showNumberedList(new String[] {"a", "b", "c"}, 4);
        // Up from 0 wraps to 2, and down from 2 wraps back to 0.
        l.handleKey(15);
        assertEquals(2, l.selectedItem);
        l.handleKey(17);
        assertEquals(0, l.selectedItem);
        assertEquals("a", l.getSelectedText());
    }

    @Test
    public void mode3ScrollsTheTextByPageOrLineUpToTheLastFullPage() throws Exception {
        ScrollableTextList l = list(0);
        l.showList(new String[] {"1\n2\n3\n4\n5\n6\n7"}, 4);
        // One down moves the three-row view by two lines, and two more stop at 4, which is seven
        // lines less three rows. With pageScroll off, up moves one line and selectedItem stays 0.
        l.handleKey(17);
        assertEquals(2, Emu.get(l, "firstLine"));
        l.handleKey(17);
        l.handleKey(17);
        assertEquals(4, Emu.get(l, "firstLine"));
        l.pageScroll = false;
        l.handleKey(15);
        assertEquals(3, Emu.get(l, "firstLine"));
        assertEquals(0, l.selectedItem);
    }

    @Test
    public void endOfACyclicTextInADialogMovesTheResultOnAndShowsScreen21() {
        ScrollableTextList l = list(2);
        l.showList(new String[] {"1\n2\n3\n4\n5"}, 4);
        GameState.screenState = 23;
        MainCanvas.showScreen(3);
        l.handleKey(17);
        l.handleKey(17);
        // On the last page with no dialog the state stays 3. With currentDialog 0, one more down
        // past the end moves screenState from 23 to 24 and shows state 21.
        assertEquals(3, MainCanvas.state);
        MainCanvas.currentDialog = 0;
        l.handleKey(17);
        assertEquals(24, GameState.screenState);
        assertEquals(21, MainCanvas.state);
    }

    @Test
    public void mode3ScrolledOverSeveralItemsShowsTheNextItemsFromTheirFirstLine() throws Exception {
        ScrollableTextList l = list(0);
        l.showList(new String[] {"1\n2\n3", "4\n5\n6"}, 4);
        l.handleKey(17);
        // The list is painted onto a black image. After one down, the view starts on the last line
        // of the first item and goes on from the first line of the second.
        Image shot = Image.createImage(100, 3 * font.getHeight());
        Graphics g = shot.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, shot.getHeight());
        l.paint(g, 0, 0);
        // "3", "4" and "5": each row holds a lit pixel.
        for (int row = 0; row < 3; row++) {
            int[] argb = new int[100 * font.getHeight()];
            shot.getRGB(argb, 0, 100, 0, row * font.getHeight(), 100, font.getHeight());
            boolean lit = false;
            for (int i = 0; i < argb.length; i++) {
                lit |= (argb[i] & 0xFFFFFF) != 0;
            }
            assertTrue("row " + row, lit);
        }
    }

    @Test
    public void mode3ScrollbarLeavesRowsThatFitTheShrunkBox() throws Exception {
        ScrollableTextList l = list(3);
        l.showList(new String[] {"1\n2\n3\n4\n5\n6\n7"}, 4);
        // With scrollbarMode 3 the rows are laid out for a narrower box, and topOffset must still
        // be at least 0.
        assertTrue(((Integer) Emu.get(l, "topOffset")).intValue() >= 0);
    }
}
