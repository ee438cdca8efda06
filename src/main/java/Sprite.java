/**
 * Position and frame size shared by drawable layers; setPosition only stores x and y, and visible
 * starts true.
 */
public abstract class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;

    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
