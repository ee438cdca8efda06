/*
 * Tests CachedImage's cache by key, using the blank sheets Emu puts there.
 * MainCanvas.loadedImageCount counts load attempts, so it must not rise on a cache hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image cache by key. */
public class CachedImageTest {
    @BeforeClass
    public static void phone() throws Exception {
        Emu.init();
    }

    @Test
    public void aKeyGivesTheSameEntryWithoutLoadingUntilItIsRemoved() {
        CachedImage font = CachedImage.getImage("font");
        int loads = MainCanvas.loadedImageCount;
        assertSame(font, CachedImage.getImage("font"));
        assertEquals(loads, MainCanvas.loadedImageCount);
        CachedImage.remove("none");
        assertTrue(CachedImage.cache.contains(font));
        CachedImage.remove("font");
        assertFalse(CachedImage.cache.contains(font));
        // Puts the font sheet back so that later tests still find it in the cache.
        CachedImage.cache.addElement(font);
    }

    @Test
    public void aFailedLoadReturnsNullIsCountedAndTriedAgainNextTime() {
        int loads = MainCanvas.loadedImageCount;
        int size = CachedImage.cache.size();
        // No image exists under "none". Each call counts as a load, returns null and adds nothing
        // to the cache.
        assertNull(CachedImage.getImage("none"));
        assertNull(CachedImage.getImage("none"));
        assertEquals(loads + 2, MainCanvas.loadedImageCount);
        assertEquals(size, CachedImage.cache.size());
    }
}
