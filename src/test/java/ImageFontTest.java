/*
 * Tests ImageFont as a sprite layer: a sheet cut into equal frames, a frame sequence, eight
 * transforms that mirror and swap the collision bounds, an anchor kept in place across transforms,
 * and bounds and pixel collisions. layer gives a blank 64x16 sheet of 16x8 frames. dot gives a 5x3
 * frame with one opaque pixel, and the at table says where that pixel lands under each transform,
 * so the collision and paint tests share one expectation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Frames, transforms, the anchor and both collision tests of a layer. */
public class ImageFontTest {
    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
    }

    /** 16x8 frames on a 64x16 sheet: 8 frames in two rows. */
    private static ImageFont layer() throws Exception {
        return new ImageFont(Emu.sheet("t", Image.createImage(64, 16)), 16, 8);
    }

    /** Where the opaque pixel of a dot() layer at (0, 0) lands under transforms 0..7. */
    private static final int[][] at = {{1, 2}, {1, 0}, {3, 2}, {3, 0}, {2, 1}, {0, 1}, {2, 3}, {0, 3}};

    /** A 5x3 frame whose only opaque pixel is (1, 2). */
    private static ImageFont dot() throws Exception {
        int[] argb = new int[15];
        // Index 11 is row 11/5 = 2 and column 11%5 = 1, the pixel (1, 2). All other values stay 0,
        // which is fully transparent.
        argb[11] = 0xFF000000;
        return new ImageFont(Emu.sheet("p", Image.createRGBImage(argb, 5, 3, true)), 5, 3);
    }

    @Test
    public void sheetIsCutRowByRowAndMustDivideIntoFrames() throws Exception {
        ImageFont f = layer();
        // Frames are numbered row by row, so frame 5 is column 1 of row 1, at (16, 8). A sheet 60
        // wide is not a multiple of 16 and is refused.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, f.frameSequence);
        assertEquals(16, f.frameX[5]);
        assertEquals(8, f.frameY[5]);
        try {
            new ImageFont(Emu.sheet("t", Image.createImage(60, 16)), 16, 8);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aSequenceOutOfRangeOrEmptyIsRejectedAndTheOldOneKept() throws Exception {
        ImageFont f = layer();
        // The sequence {3, 1} survives both failed calls: 8 is past the eight frames, and an empty
        // array is refused.
        f.setFrameSequence(new int[] {3, 1});
        try {
            f.setFrameSequence(new int[] {1, 8});
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            f.setFrameSequence(new int[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertArrayEquals(new int[] {3, 1}, f.frameSequence);
        try {
            // The sequence has only two entries, so index 2 fails. Setting null then restores the
            // default of all eight frames.
            f.setFrame(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        f.setFrameSequence(null);
        assertEquals(8, f.frameSequence.length);
    }

    @Test
    public void advanceFrameWrapsToTheStartOfTheSequence() throws Exception {
        ImageFont f = layer();
        f.setFrameSequence(new int[] {3, 1});
        // sequenceIndex steps from 0 to 1 and then wraps from the sequence's end back to 0.
        f.advanceFrame();
        assertEquals(1, Emu.get(f, "sequenceIndex"));
        f.advanceFrame();
        assertEquals(0, Emu.get(f, "sequenceIndex"));
    }

    @Test
    public void transformsMirrorTheBoundsAndFrom4OnSwapTheAxes() throws Exception {
        ImageFont f = layer();
        // The bounds are a 10x4 box at (2, 1) in the 16x8 frame. Mirroring x gives 16-2-10 = 4 and
        // mirroring y gives 8-1-4 = 3. Transforms 4 to 7 swap the axes, so width and height trade
        // places and the layer is 8 wide.
        f.clipX = 2;
        f.clipY = 1;
        f.clipWidth = 10;
        f.clipHeight = 4;
        int[][] bounds = {{2, 1, 10, 4}, {2, 3, 10, 4}, {4, 1, 10, 4}, {4, 3, 10, 4},
            {1, 2, 4, 10}, {3, 2, 4, 10}, {1, 4, 4, 10}, {3, 4, 4, 10}};
        for (int t = 0; t < 8; t++) {
            f.setTransform(t);
            assertArrayEquals("transform " + t, bounds[t], new int[] {f.boundsX, f.boundsY, f.boundsWidth, f.boundsHeight});
            assertEquals(t < 4 ? 16 : 8, f.width);
        }
        try {
            // Transform 8 is refused and the layer keeps transform 7.
            f.setTransform(8);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(7, f.transform);
    }

    @Test
    public void theAnchorStaysOnItsScreenPointThroughTransforms() throws Exception {
        ImageFont f = layer();
        // With anchor (3, 2), placing it at (50, 40) gives x 47. Under transform 2 the anchor
        // moves to 16-1-3 = 12, so x is 38. Under transform 5 it is at (8-1-2, 3) = (5, 3), giving
        // (45, 37). A second setAnchor leaves these values, since the position already keeps the
        // anchor on (50, 40).
        f.anchorX = 3;
        f.anchorY = 2;
        f.setAnchor(50, 40);
        assertEquals(47, f.x);
        f.setTransform(2);
        assertEquals(38, f.x);
        assertEquals(38, f.y);
        f.setTransform(5);
        assertEquals(45, f.x);
        assertEquals(37, f.y);
        f.setAnchor(50, 40);
        assertEquals(45, f.x);
        assertEquals(37, f.y);
    }

    @Test
    public void rectanglesCollideByTheirBoundsWhenTheyOverlapNotWhenTheyTouch() throws Exception {
        ImageFont a = layer();
        ImageFont b = layer();
        // At x 16, b only touches a's right edge, and at -16 its left edge, so neither collides.
        // At (15, 7) the two share one pixel.
        b.setPosition(16, 0);
        assertFalse(a.collidesWith(b, false));
        b.setPosition(-16, 0);
        assertFalse(a.collidesWith(b, false));
        b.setPosition(15, 7);
        assertTrue(a.collidesWith(b, false));
        // setTransform(0) is called after the clip change so the bounds are 10 wide. b at x 10
        // then touches a, at 9 it overlaps, and once hidden it does not collide.
        a.clipWidth = 10;
        a.setTransform(0);
        b.setPosition(10, 0);
        assertFalse(a.collidesWith(b, false));
        b.setPosition(9, 0);
        assertTrue(a.collidesWith(b, false));
        b.visible = false;
        assertFalse(a.collidesWith(b, false));
    }

    @Test
    public void pixelsCollideOnlyWhereBothFramesAreOpaqueUnderEachTransform() throws Exception {
        ImageFont b = dot();
        for (int t = 0; t < 8; t++) {
            ImageFont a = dot();
            a.setTransform(t);
            a.setPosition(0, 0);
            // b's opaque pixel (1, 2) is placed on a's pixel at at[t], so the test holds from both
            // sides. One column further left the frames still overlap, but their opaque pixels
            // miss.
            b.setPosition(at[t][0] - 1, at[t][1] - 2);
            assertTrue("transform " + t, a.collidesWith(b, true) && b.collidesWith(a, true));
            b.setPosition(at[t][0] - 2, at[t][1] - 2);
            assertTrue(a.collidesWith(b, false));
            assertFalse("transform " + t, a.collidesWith(b, true) || b.collidesWith(a, true));
        }
    }

    @Test
    public void paintDrawsTheFrameUnderItsTransform() throws Exception {
        for (int t = 0; t < 8; t++) {
            ImageFont a = dot();
            a.setTransform(t);
            a.setPosition(0, 0);
            Image shot = Image.createImage(5, 5);
            // The frame is painted into a 5x5 image, which fits both 5x3 and 3x5. Only the pixel
            // at index y*5+x of at[t] must be black, while the rest keep the image's starting
            // colour.
            a.paint(shot.getGraphics());
            int[] argb = new int[25];
            shot.getRGB(argb, 0, 5, 0, 0, 5, 5);
            for (int i = 0; i < 25; i++) {
                assertEquals("transform " + t + " pixel " + i, i == at[t][1] * 5 + at[t][0], (argb[i] & 0xFFFFFF) == 0);
            }
        }
    }
}
