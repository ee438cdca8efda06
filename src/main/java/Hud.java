import javax.microedition.lcdui.Graphics;

/**
 * The result box painted over the board on screens 18, 23 and 24: the score, the best stored for
 * the mode, and the level.
 */
public final class Hud {
    /** Bottom line of the HUD, 30 pixels above the screen bottom. */
    public static int bottomY;

    /** Draws the box above bottomY, clear of the bottom panel, with three lines of mainFont. */
    public final void paint(Graphics g) {
        int line = MainCanvas.mainFont.getHeight() + 2;
        int bottom = Math.min(bottomY, MainCanvas.screenHeight - GameState.mainMenu.height) - 4;
        int top = bottom - 3 * line - 8;
        int x = MainCanvas.screenWidth / 2;
        MainCanvas.drawBox(g, 10, top, MainCanvas.screenWidth - 20, bottom - top, 0, 0, 10, 10, true);
        g.setFont(MainCanvas.mainFont);
        g.setColor(0xFFFFFF);
        g.drawString(MainCanvas.strings[23] + " " + Board.pieceTotal, x, top + 4, Graphics.HCENTER | Graphics.TOP);
        g.drawString(MainCanvas.strings[32] + " " + GameUtil.best(MainCanvas.mode), x, top + 4 + line, Graphics.HCENTER | Graphics.TOP);
        g.drawString(MainCanvas.strings[33] + " " + MainCanvas.level, x, top + 4 + 2 * line, Graphics.HCENTER | Graphics.TOP);
    }
}
