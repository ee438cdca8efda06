/*
 * Draws a short burst of 13 jittering plus-shaped sparks with a flashing sprite at one spark's
 * start point. Each drawStreaks call paints the current state and then moves every spark one step,
 * shrinking or growing its arms, changing its colour and shifting it randomly. lifetime drops by
 * one per call from 12 and is not checked here.
 */
import javax.microedition.lcdui.Graphics;

public final class Streaks {
    private static ImageFont flashSprite = MainCanvas.loadSprite(29);
    // 12 ints per streak: two line segments (0-7), size (8), direction (9), remaining steps (10), colour (11).
    private int[] streaks;
    public int lifetime;
    private int count;

    public Streaks(int x, int y) {
        this.lifetime = 12;
        this.count = 13;
        this.streaks = new int[this.count * 12];

        for(int index = 0; index < this.count; ++index) {
            int size;
            // Sizes are forced odd: 5 stays 5, 6 and 7 give 7, 8 gives 9, so each plus has a whole
            // centre pixel at size/2.
            if ((size = MainCanvas.randomRange(5, 8)) % 2 == 0) {
                ++size;
            }

            int base = index * 12;
            // A vertical arm from (x+size/2, y) to (x+size/2, y+size) and a horizontal arm from
            // (x, y+size/2) to (x+size, y+size/2) cross at the spark's centre.
            this.streaks[base + 0] = 0 + x + size / 2;
            this.streaks[base + 1] = 0 + y;
            this.streaks[base + 2] = 0 + x + size / 2;
            this.streaks[base + 3] = 0 + y + size;
            this.streaks[base + 4] = 0 + x;
            this.streaks[base + 5] = 0 + y + size / 2;
            this.streaks[base + 6] = 0 + x + size;
            this.streaks[base + 7] = 0 + y + size / 2;
            this.streaks[base + 8] = size;
            // A random start direction, 0 (shrinking) or 1 (growing), with the remaining count
            // starting equal to size.
            this.streaks[base + 9] = MainCanvas.rollDie(1);
            this.streaks[base + 10] = size;
        }

    }

    public final void drawStreaks(Graphics graphics) {
        --this.lifetime;
        // Entries 12 and 13 are the second spark's top point, so the flash follows that spark as
        // it moves.
        flashSprite.setPosition(this.streaks[12], this.streaks[13]);
        flashSprite.paint(graphics);
        flashSprite.advanceFrame();

        for(int index = 0; index < this.count; ++index) {
            int base = index * 12;
            // Colour is drawn before this pass updates it, so each call paints with the colour
            // chosen on the previous call; the first call uses the initial 0.
            graphics.setColor(this.streaks[base + 11]);
            graphics.drawLine(this.streaks[base + 0], this.streaks[base + 1], this.streaks[base + 2], this.streaks[base + 3]);
            graphics.drawLine(this.streaks[base + 4], this.streaks[base + 5], this.streaks[base + 6], this.streaks[base + 7]);
            int direction = this.streaks[base + 9];
            int remaining = this.streaks[base + 10];
            int size = this.streaks[base + 8];
            // Direction is read before the updates, so a switch applies from the next call. With
            // size 7 shrinking, each call pulls each arm end in by one and lowers remaining by
            // one; once remaining has dropped below 0 the spark turns to growing, and growing
            // turns back once remaining climbs back to 7.
            if (direction == 0) {
                if (remaining > size / 2) {
                    this.streaks[base + 11] = 16776960;
                } else {
                    this.streaks[base + 11] = 16763955;
                }

                if (remaining < 0) {
                    this.streaks[base + 9] = 1;
                }

                ++this.streaks[base + 1];
                --this.streaks[base + 3];
                ++this.streaks[base + 4];
                --this.streaks[base + 6];
                --this.streaks[base + 10];
            }

            if (direction == 1) {
                if (remaining == size) {
                    this.streaks[base + 9] = 0;
                }

                if (remaining > size / 2) {
                    this.streaks[base + 11] = 16750848;
                } else {
                    this.streaks[base + 11] = 16750950;
                }

                --this.streaks[base + 1];
                ++this.streaks[base + 3];
                --this.streaks[base + 4];
                ++this.streaks[base + 6];
                ++this.streaks[base + 10];
            }

            // The whole spark shifts by the same random step: -4 to 4 horizontally and -4 to 8
            // vertically, so on average sparks drift 2 pixels down per call.
            int dx = MainCanvas.randomRange(-4, 4);
            int dy = MainCanvas.randomRange(-4, 8);
            this.streaks[base + 0] += dx;
            this.streaks[base + 1] += dy;
            this.streaks[base + 2] += dx;
            this.streaks[base + 3] += dy;
            this.streaks[base + 4] += dx;
            this.streaks[base + 5] += dy;
            this.streaks[base + 6] += dx;
            this.streaks[base + 7] += dy;
        }

    }
}
