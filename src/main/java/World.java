/**
 * The view the intro screen's decoration is drawn against, and how often bursts sparkle.
 */
public final class World {
    /** Actor.tickTimer makes a Streaks burst for one bursting piece in every effectCount. */
    public static int effectCount = 2;

    /**
     * The offset SpriteLayer adds to its sprites: the area's corner moved left by the intro
     * screen's scroll and up by half of it, for a plain parallax. SpriteLayer wraps the sprites
     * round the screen edges itself.
     */
    public static short[] viewOffset(int left, int top, int right, int bottom, int margin) {
        int scroll = Main.mc == null || Main.mc.game == null ? 0 : Main.mc.game.scrollOffset;
        return new short[]{(short)(left - scroll), (short)(top - scroll / 2)};
    }
}
