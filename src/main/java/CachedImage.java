/*
 * Loads PNG images on demand into one cache shared by the whole program, and draws clipped
 * sub-regions of them. loadImage, and getImage, which simply calls it, searches the shared Vector
 * through findCached and reads a file only on a miss, appending the new entry; remove drops an
 * entry by key. draw skips regions lying wholly off screen, and for painted ones it adds elapsed
 * times to static counters summed over every instance.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CachedImage {
    /**
     * findCached matches this with compareTo equal to zero, and loadImage turns it into a resource
     * name ending in ".png".
     */
    public String key;
    public Image image;
    public Image[] frames;
    public int width;
    public int height;
    public static long totalDrawMillis = 0L;
    public static long visibleDrawMillis = 0L;
    /**
     * Counts every draw call, including off-screen ones, while the two timers above grow only for
     * regions actually painted.
     */
    public static int drawCount = 0;
    public static Vector cache;

    static {
        initCache();
    }

    private CachedImage(String key, int width, int height, Image image) {
        this.key = key;
        this.width = width;
        this.height = height;
        this.image = image;
    }

    private static void initCache() {
        cache = new Vector();
    }

    public static void remove(String key) {
        cache.removeElement(findCached(key));
    }

    private static CachedImage findCached(String key) {
        Enumeration elements = cache.elements();
        synchronized (cache) {
            CachedImage entry;
            do {
                if (!elements.hasMoreElements()) {
                    return null;
                }
            } while ((entry = (CachedImage) elements.nextElement()).key.compareTo(key) != 0);

            return entry;
        }
    }

    public static CachedImage getImage(String key) {
        return loadImage(key);
    }

    public static CachedImage loadImage(String key) {
        CachedImage cached;
        if ((cached = findCached(key)) == null) {
            try {
                // Counted before creation, so failed loads are counted too; on failure null is
                // returned and nothing is cached, so the next call reads the file again.
                MainCanvas.loadedImageCount++;
                Image loaded;
                int loadedWidth = (loaded = Image.createImage(MainCanvas.resourcePath(key) + ".png")).getWidth();
                int loadedHeight = loaded.getHeight();
                cached = new CachedImage(key, loadedWidth, loadedHeight, loaded);
                cache.addElement(cached);
                return cached;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cached;
    }

    public final void draw(Graphics graphics, int srcX, int srcY, int width, int height, int x, int y) {
        ++drawCount;
        long start = System.currentTimeMillis();
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // draw only when the region overlaps the screen
        if (x + width - translateX >= -translateX && y + height - translateY >= -translateY && y - translateY <= MainCanvas.screenHeight - translateY && x - translateX <= MainCanvas.screenWidth - translateX) {
            long visibleStart = System.currentTimeMillis();
            if (frames == null) {
                // clipRect below can only shrink the clip, so the old clip is saved and restored;
                // otherwise later drawing would stay confined to this region.
                int clipX = graphics.getClipX() - translateX;
                int clipY = graphics.getClipY() - translateY;
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.clipRect(x, y, width, height);
                graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX + translateX, clipY + translateY, clipWidth, clipHeight);
            } else {
                int frame;
                // Example: srcX 48 with width 16 picks frames[3]; an index past the array draws
                // nothing.
                if ((frame = srcX / width) < frames.length) {
                    graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }

            long end = System.currentTimeMillis();
            totalDrawMillis += end - start;
            visibleDrawMillis += end - visibleStart;
        }
    }
}
