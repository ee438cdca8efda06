/*
 * Draws a set of sprites, each with its own stored position and frame, shifted by an offset from
 * World.viewOffset over the layer's area and margin. A sprite that drifts fully off one screen
 * edge has its stored position moved so it re-enters from the opposite edge.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {
    private Vector sprites = new Vector();
    private Vector positions = new Vector();
    public int originX;
    public int originY;
    public int areaWidth;
    public int areaHeight;
    public int margin;

    public SpriteLayer() {
        // Both origins are still 0 here, so the remainders leave them 0; callers set the area
        // fields afterwards.
        this.originX %= MainCanvas.screenWidth;
        this.originY %= MainCanvas.screenHeight;
    }

    public final void addSprite(ImageFont sprite, int x, int y, int frame) {
        this.sprites.addElement(sprite);
        this.positions.addElement(new int[]{x, y, frame});
    }

    public final void updateAndDraw(Graphics graphics) {
        short[] offsets = World.viewOffset(this.originX, this.originY, this.originX + this.areaWidth, this.originY + this.areaHeight, this.margin);
        short offsetX = offsets[0];
        short offsetY = offsets[1];
        int size = this.sprites.size();

        // Sprites leaving one edge of the screen wrap around to the opposite edge.
        for(int index = size - 1; index >= 0; --index) {
            ImageFont sprite = (ImageFont)this.sprites.elementAt(index);
            int[] position = (int[])this.positions.elementAt(index);
            int drawX = offsetX + position[0];
            int drawY = offsetY + position[1];
            // The wrap shows on the next call, since this frame still draws at the old spot.
            // Example: with screen width 176, offsetX 10 and stored x 170, drawX is 180, so x
            // becomes -15 - 10 = -25 for a 15-wide sprite and the next draw lands at -15, just off
            // the left edge.
            if (drawX > MainCanvas.screenWidth) {
                position[0] = -sprite.width - offsetX;
            } else if (drawX < -sprite.width) {
                position[0] = MainCanvas.screenWidth - offsetX;
            }

            if (drawY > MainCanvas.screenHeight) {
                position[1] = -sprite.height - offsetY;
            } else if (drawY < -sprite.height) {
                position[1] = MainCanvas.screenHeight - offsetY;
            }

            sprite.setPosition(drawX, drawY);
            sprite.setFrame(position[2]);
            sprite.paint(graphics);
        }

    }
}
