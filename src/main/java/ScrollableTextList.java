/*
 * Lays out text in an area of the screen, either as a selectable list of items (modes 1 and 2) or
 * as one continuous text paged line by line (mode 3), with an optional wrapped title and a
 * scrollbar. Each item is kept as an array of wrapped lines: addItem stores the raw string, and
 * relayout rejoins and rewraps every item at the current width, then narrows the width or height
 * for a scrollbar when the lines overflow and wraps again. firstItem and firstLine mark the top
 * visible row and selectedItem the selection; handleKey drives moveUp and moveDown, which change
 * them, and paint reads them to draw rows, selection box and scrollbar thumb. showList or
 * showNumberedList must set the mode before items are added, because addItem, seek and the
 * movement methods read it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextList {
    /**
     * Starts at 20, the value at which paint draws the bottom arrow every time; lower values make
     * it blink until paint has drawn it enough times to count back up to 20.
     */
    public int scrollTicks = 20;
    /**
     * 3 after showList and 2 after showNumberedList; it starts at 0, which initSelection treats
     * like 3.
     */
    private byte mode;
    public Font font;
    /**
     * Static, so constructing any list with a fontType other than 1 assigns the glyph sprite again
     * for every list.
     */
    public static ImageFont imageFont;
    public int fontType;
    public int lineHeight;
    /**
     * Each used slot holds a String[] of one item's wrapped lines; capacity is fixed at 20 here.
     */
    private Object[] items;
    public boolean[] itemHighlighted;
    private int leftMargin;
    private int rightMargin;
    public boolean pageScroll;
    public boolean cyclic;
    public boolean pendingSelect;
    public boolean numbered;
    /**
     * In the list modes the top row is line firstLine of item firstItem; mode 3 leaves firstItem
     * at 0.
     */
    private int firstItem;
    public int selectedItem;
    public int itemCount;
    private int firstLine;
    public boolean wraps;
    /**
     * Visible rows minus one: paint draws rowSpan + 1 rows, and paging steps by rowSpan so one row
     * stays in view.
     */
    private int rowSpan;
    /**
     * Sum of all items' wrapped lines; it is -1 for an empty list, because countRows rejects the
     * range 0 to -1.
     */
    public int totalLines;
    /**
     * Constructor size; relayout takes the scrollbar's room out of width or height and restores
     * them from these values.
     */
    public int fullWidth;
    public int fullHeight;
    public int width;
    public int height;
    /**
     * Vertical gap that centres the rowSpan + 1 rows inside height.
     */
    private int topOffset;
    private int spacing;
    private int alignment;
    private int anchor;
    private int textX;
    private int indent;
    public String[] titleLines;
    public boolean hasTitle;
    /**
     * 0 means no scrollbar; 1 and 2 place it at the left or right edge and take their room from
     * width, while 3 takes its room from height.
     */
    private int scrollbarMode;
    /**
     * When true, relayout reserves scrollbar room even when the lines fit.
     */
    public boolean relayoutPending;
    /**
     * True while relayout has room reserved for the scrollbar; paint draws the bar only then.
     */
    private boolean scrolling;
    public int titleColor;
    public int highlightColor;
    public int dimColor;
    public int backgroundColor;
    public int scrollbarColor;
    public ImageFont scrollbar;
    /**
     * These bar, track and thumb fields are recomputed by each paint call.
     */
    private int barX = 0;
    private int barTop = 0;
    private int barBottom = 0;
    private int trackX;
    private int trackTop;
    private int trackBottom;
    private int thumbX;
    private int thumbY;
    private int trackLength;
    private int thumbLength;
    private int thumbOffset;

    public ScrollableTextList(int width, int height, int spacing, int scrollbarMode, String text, boolean hasTitle, int fontType, int indent) {
        this.titleColor = -65536;
        this.highlightColor = -1;
        this.dimColor = -8355712;
        this.backgroundColor = -4144960;
        this.scrollbarColor = 16776960;
        this.cyclic = true;
        this.pageScroll = true;
        this.numbered = false;
        this.wraps = false;
        this.anchor = 1;
        this.relayoutPending = false;
        this.items = new Object[20];
        this.itemHighlighted = new boolean[20];
        this.scrolling = false;
        this.fontType = fontType;
        if (fontType == 1) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } else {
            imageFont = MainCanvas.loadSprite(2);
        }
        this.itemCount = 0;
        this.pendingSelect = false;
        this.spacing = spacing;
        this.indent = indent;
        this.width = width;
        this.height = height;
        this.hasTitle = hasTitle;
        this.fullHeight = height;
        this.fullWidth = width;
        this.scrollbarMode = scrollbarMode;
        this.lineHeight = lineHeight(fontType, font, imageFont) + spacing;
        if (text != null) {
            if (hasTitle) {
                titleLines = wrapText(text, width, fontType, font, imageFont);
                // A wrapped title takes its rows and the blank row after it out of the list
                // area, so rowSpan below is computed from the reduced height.
                this.height -= (titleLines.length + 1) * lineHeight;
            } else {
                titleLines = new String[]{text};
            }
            // Only checks that the field's value is 1, 4 or 8.
            setAnchor(anchor);
        }

        // Example: height 100 and lineHeight 12 with no title give rowSpan = 100 / 12 - 1 = 7, so
        // eight rows are shown.
        rowSpan = this.height / lineHeight - 1;
        if (scrollbarMode != 0) {
            scrollbar = MainCanvas.loadSprite(84);
        }
    }

    /**
     * Rebuilds the list from scratch: null entries are skipped, addItem throws on an empty string
     * or once 20 items are stored, and each addition rewraps all items before initSelection resets
     * the view.
     */
    public final void setItems(String[] lines) {
        firstItem = 0;
        selectedItem = 0;
        itemCount = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] != null) {
                addItem(lines[i]);
            }
        }
        initSelection();
    }

    private void countLines() {
        totalLines = countRows(0, itemCount - 1);
    }

    /**
     * The values match Graphics.HCENTER, LEFT and RIGHT and are ORed with TOP in paint, so textX
     * is the centre, left edge or right edge of the text. Example: width 120 and indent 4 give 60,
     * 4 or 116 outside mode 1.
     */
    private void setAlignment(int alignment) {
        this.alignment = alignment;
        switch (alignment) {
            case 1:
                if (this.mode == 1) {
                    textX = width / 2 + rightMargin;
                } else {
                    textX = width / 2;
                }
                break;
            case 4:
                if (this.mode == 1) {
                    textX = leftMargin + indent + rightMargin;
                } else {
                    textX = indent;
                }
                break;
            case 8:
                if (this.mode == 1) {
                    textX = width - leftMargin - indent - rightMargin;
                } else {
                    textX = width - indent;
                }
                break;
            default:
                throw new IllegalArgumentException("Niepoprawna wartość!");
        }
    }

    private void setAnchor(int anchor) {
        this.anchor = anchor;
        switch (anchor) {
            case 1:
            case 4:
            case 8:
                break;
            default:
                throw new IllegalArgumentException("Niepoprawna wartość!");
        }
    }

    /**
     * Replays moveDown from the top until item is selected, so the result matches what key presses
     * would give; an empty list just stays at the top.
     */
    private void seek(int item, int line) {
        selectedItem = 0;
        firstItem = 0;
        firstLine = 0;
        if (items[0] == null) {
            return;
        }
        while (selectedItem < item) {
            moveDown();
        }

        for (int maxStart = ((String[]) items[selectedItem]).length - rowSpan - 1; firstLine < line && firstLine < maxStart; moveDown()) {
        }

    }

    /**
     * In the list modes value picks an item; in mode 3 it is a line of the text.
     */
    public final void scrollTo(int value) {
        if (mode != 3) {
            seek(value, 0);
        } else if (mode == 3) {
            seek(0, value);
        }
    }

    private void initSelection() {
        if (mode != 2 && mode != 1) {
            firstLine = 0;
        } else {
            scrollTo(0);

            // All 20 slots, not only the used ones, are marked, so every item draws in
            // highlightColor until a caller clears some.
            for (int i = 0; i < itemHighlighted.length; ++i) {
                itemHighlighted[i] = true;
            }
        }

        pendingSelect = false;
    }

    public final void paint(Graphics graphics, int x, int y) {
        if (titleLines != null && hasTitle) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(x, y, fullWidth, titleLines.length * lineHeight);
            graphics.setColor(titleColor);

            for (int i = 0; i < titleLines.length; ++i) {
                // Title lines are centred on the screen width, not within the list's own x and
                // width.
                drawText(graphics, titleLines[i], MainCanvas.screenWidth / 2 - textWidth(titleLines[i], fontType, font, imageFont) / 2, y + i * lineHeight, false, Graphics.TOP | Graphics.LEFT, fontType, font);
            }

            // The list starts one blank row below the title.
            y += (titleLines.length + 1) * lineHeight;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Restricts drawing to the rowSpan + 1 rows, so lines of a tall item below the view are
        // cut off.
        graphics.setClip(x, topOffset + y, width, (rowSpan + 1) * lineHeight + 1);
        int row = 0;
        int startLine = firstLine;

        for (int index = firstItem; index < itemCount && row < rowSpan + 1; ++index) {
            if (wraps || index < itemCount || mode == 3) {
                int item = index % itemCount;
                String[] lines = (String[]) items[item];
                graphics.setColor(backgroundColor);
                if (mode != 3 && item == selectedItem) {
                    // The box starts at the item's first visible row and is at most the view's
                    // height; the clip trims any overhang.
                    int boxHeight = Math.min(lines.length * lineHeight, (rowSpan + 1) * lineHeight);
                    graphics.fillRect(x, topOffset + y + row * lineHeight, width, boxHeight);
                }

                graphics.setColor(-16777216);
                if (mode != 3) {
                    if (itemHighlighted[item]) {
                        graphics.setColor(highlightColor);
                    } else {
                        graphics.setColor(dimColor);
                    }
                } else {
                    graphics.setColor(highlightColor);
                }

                // firstLine counts from the top of the first visible item; in mode 3 it counts over
                // the whole text, so it may run past that item into the next ones.
                int line = startLine;

                for (; line < lines.length && row < rowSpan + 1; ++row, ++line) {
                    // trim removes the separators wrapText keeps at line ends; spacing / 2 centres
                    // the text in the gap that spacing adds to lineHeight.
                    drawText(graphics, lines[line].trim(), x + textX, topOffset + y + row * lineHeight + spacing / 2, false, Graphics.TOP | alignment, fontType, font);
                }

                // the next item starts at the lines left over, if any
                if (startLine != 0) {
                    startLine = Math.max(0, startLine - lines.length);
                }
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (scrolling) {
            // Side bars run from the top of the rows to one arrow height above their bottom.
            if (scrollbarMode == 1) {
                barX = x;
                barTop = y + topOffset;
                barBottom = barTop + (rowSpan + 1) * lineHeight - scrollbar.frameHeight;
            } else if (scrollbarMode == 2) {
                barX = x + width;
                barTop = y + topOffset;
                barBottom = barTop + (rowSpan + 1) * lineHeight - scrollbar.frameHeight;
            } else if (scrollbarMode == 3) {
                barX = width / 2 + scrollbar.frameHeight + 2;
                barTop = y;
                barBottom = y + scrollbar.frameHeight;
            }

            // Frame 0 is the top arrow; the bottom arrow uses frame 1, or frame 2 when a cyclic
            // mode 3 text shows its last page, the same test moveDown uses for pendingSelect.
            scrollbar.setFrame(0);
            scrollbar.setPosition(barX, barTop);
            scrollbar.paint(graphics);
            scrollbar.setFrame(1);
            if (mode == 3 && cyclic && totalLines - firstLine - rowSpan - 1 <= 0) {
                scrollbar.setFrame(2);
            } else {
                scrollbar.setFrame(1);
            }

            scrollbar.setPosition(barX, barBottom);
            // Below 20 ticks the bottom arrow is drawn only when frameCounter % 8 is 3 to 7, each
            // draw adding a tick; at 20 it is drawn every time.
            if (MainCanvas.frameCounter % 8L > 2L && scrollTicks < 20) {
                scrollbar.paint(graphics);
                ++scrollTicks;
            } else if (scrollTicks == 20) {
                scrollbar.paint(graphics);
            }

            graphics.setColor(scrollbarColor);
            graphics.setStrokeStyle(Graphics.DOTTED);
            trackX = barX + scrollbar.frameWidth / 2;
            trackTop = barTop + scrollbar.frameHeight;
            // The dotted track spans the rows minus the two arrow heights.
            trackBottom = trackTop + (rowSpan + 1) * lineHeight - 2 * scrollbar.frameHeight - 1;
            graphics.drawLine(trackX, trackTop, trackX, trackBottom);
            graphics.setStrokeStyle(Graphics.SOLID);
            trackLength = trackBottom - trackTop + 1;
            // trackLength squared over the text's pixel height, kept between 5 and trackLength.
            // Example: track 60 and 20 lines of 12: 3600 / 240 = 15.
            thumbLength = Math.min(trackLength * trackLength / (totalLines * lineHeight), trackLength);
            thumbLength = Math.max(thumbLength, 5);
            // Rows up to and including firstItem, plus firstLine, minus firstItem's own rows give
            // the top row's index over the whole list, scaled onto the free track. Example: 20
            // lines, rowSpan 7, top row 6, free 45: 6 * 45 / 12 = 22.
            thumbOffset = (countRows(0, firstItem) + firstLine - countRows(firstItem, firstItem)) * (trackLength - thumbLength) / (totalLines - 1 - rowSpan);
            thumbX = trackX - 3;
            thumbY = trackTop;
            graphics.setStrokeStyle(Graphics.SOLID);
            graphics.setColor(scrollbarColor);
            graphics.fillRect(thumbX, thumbY + thumbOffset, 6, thumbLength - 1);
            graphics.setColor(-16777216);
            graphics.drawRect(thumbX, thumbY + thumbOffset, 6, thumbLength - 1);
        }

    }

    /**
     * One step down: mode 3 pages the text; the list modes first scroll a tall selected item line
     * by line, then move the selection and scroll the view to keep it near the middle.
     */
    private void moveDown() {
        if (mode == 3) {
            if (mode == 3 && scrolling && cyclic && totalLines - firstLine - rowSpan - 1 <= 0) {
                pendingSelect = true;
            } else if (pageScroll && rowSpan > 0) {
                // Stepping by rowSpan keeps the old bottom row as the new top; the clamp stops at
                // the last full page. Example: 20 lines, rowSpan 7, firstLine 8 give min(15, 12) =
                // 12.
                firstLine = Math.min(firstLine + rowSpan, Math.max(0, totalLines - rowSpan - 1));
            } else {
                firstLine = Math.min(firstLine + 1, Math.max(0, totalLines - rowSpan - 1));
            }
        }

        if (mode == 2 || mode == 1) {
            // More of the selected item lies below the view, so only its text scrolls.
            if (((String[]) items[selectedItem]).length - firstLine > rowSpan + 1) {
                ++firstLine;
            } else if (selectedItem < itemCount - 1 && mode != 3 || selectedItem + rowSpan < totalLines - 1 && mode == 3 || wraps) {
                ++selectedItem;
                if (totalLines > rowSpan + 1) {
                    // scroll so that the newly selected item stays near the middle of the view
                    if (selectedItem < itemCount && (1 + rowSpan) / 2 - rowSpan % 2 < countRows(firstItem, Math.max(selectedItem - 1, firstItem)) - firstLine + (((String[]) items[selectedItem]).length - 1) / 2) {
                        // stepCount is the distance between the centres of the previous and the
                        // new item, each capped at the view height; maxSteps caps it by the rows
                        // left below the view, so the view never scrolls past the last page.
                        int stepCount = Math.min(((String[]) items[Math.max(selectedItem - 1, 0)]).length, rowSpan + 1) / 2 + 1 + (Math.min(((String[]) items[selectedItem]).length, rowSpan + 1) - 1) / 2;
                        int maxSteps = Math.min(totalLines - (firstItem == 0 ? 0 : countRows(0, Math.max(0, firstItem - 1))) - firstLine - rowSpan - 1, countRows(0, selectedItem - 1) + Math.min(((String[]) items[selectedItem]).length - 1, rowSpan) / 2 - rowSpan / 2);

                        for (int step = 0; step < Math.min(stepCount, maxSteps); ++step) {
                            // Each step moves the top row down one line, passing to the next
                            // item's first line after the current item's last line.
                            if (firstLine >= ((String[]) items[firstItem]).length - 1) {
                                firstLine = 0;
                                ++firstItem;
                            } else {
                                ++firstLine;
                            }
                        }
                    } else if (wraps && selectedItem >= itemCount) {
                        selectedItem %= itemCount;
                        firstItem = 0;
                        firstLine = 0;
                    }
                } else {
                    // Everything fits, so only the selection changes; the modulo takes it back to
                    // 0 past the last item when wraps allowed the step.
                    selectedItem %= itemCount;
                }
            }
        }

        // The end of a cyclic text, flagged above, leaves this screen via showScreen(21) when
        // MainCanvas.currentDialog is not -1, first moving GameState.screenState from 23 to 24;
        // the flag is cleared afterwards.
        if (mode == 3 && pendingSelect && MainCanvas.currentDialog != -1) {
            if (GameState.screenState == 23) {
                GameState.screenState = 24;
            }

            MainCanvas.showScreen(21);
            pendingSelect = false;
        }

    }

    private void moveUp() {
        if (mode == 3) {
            if (pageScroll && rowSpan > 0) {
                firstLine = Math.max(firstLine - rowSpan, 0);
            } else {
                firstLine = Math.max(firstLine - 1, 0);
            }
        }

        if (mode == 2 || mode == 1) {
            if (((String[]) items[selectedItem]).length - firstLine >= rowSpan + 1 && firstLine > 0) {
                --firstLine;
                return;
            }

            if (selectedItem > 0 || wraps) {
                --selectedItem;
                if (totalLines > rowSpan + 1) {
                    // scroll back so that the newly selected item stays near the middle of the view
                    if (selectedItem >= 0 && (2 + rowSpan) / 2 >= countRows(firstItem, Math.max(selectedItem, firstItem)) - firstLine - 3 * ((String[]) items[Math.max(selectedItem, firstItem)]).length / 2 + 1) {
                        // As in moveDown, the view is walked back one row per step, passing to the
                        // previous item's last line when firstLine is 0.
                        int stepCount = (Math.min(((String[]) items[Math.min(selectedItem + 1, itemCount - 1)]).length, rowSpan + 1) + 1) / 2 + Math.min(((String[]) items[selectedItem]).length, rowSpan + 1) / 2;
                        int maxSteps = Math.min(totalLines - countRows(0, selectedItem) + Math.min(((String[]) items[selectedItem]).length, rowSpan + 1) / 2 - (rowSpan + 1) / 2, countRows(0, selectedItem) + Math.min(((String[]) items[selectedItem + 1]).length - 1, rowSpan) / 2 - rowSpan / 2);

                        for (int step = 0; step < Math.min(stepCount, maxSteps); ++step) {
                            if (firstLine <= 0) {
                                if (firstItem > 0) {
                                    --firstItem;
                                }

                                firstLine = ((String[]) items[firstItem]).length - 1;
                            } else {
                                --firstLine;
                            }
                        }

                        return;
                    }

                    if (wraps && selectedItem < 0) {
                        selectedItem = itemCount - 1;
                        firstItem = selectedItem;
                        firstLine = ((String[]) items[firstItem]).length - 1;

                        for (int step = 0; step < rowSpan; ++step) {
                            if (firstLine <= 0) {
                                if (firstItem > 0) {
                                    --firstItem;
                                }

                                firstLine = ((String[]) items[firstItem]).length - 1;
                            } else {
                                --firstLine;
                            }
                        }

                        return;
                    }
                } else {
                    firstItem = 0;
                    // Adding itemCount first turns -1 into the last index, e.g. -1 with 5 items
                    // gives 4.
                    selectedItem = (selectedItem + itemCount) % itemCount;
                }
            }
        }

    }

    /**
     * Mode 3 is set before the items because addItem and seek read it; alignment follows setItems
     * because relayout may have narrowed width for a scrollbar and textX is derived from width.
     */
    public final void showList(String[] strings, int alignment) {
        mode = 3;
        setItems(strings);
        setAlignment(alignment);
        initSelection();
    }

    public final void showNumberedList(String[] strings, int alignment) {
        mode = 2;
        // Rewrites the caller's array in place, so the number prefix also appears in
        // getSelectedText.
        if (numbered) {
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = (i + 1) + ": " + strings[i];
            }
        }

        setItems(strings);
        setAlignment(alignment);
        initSelection();
    }

    public final void handleKey(int key) {
        // Keys 15 and 50 move up, 17 and 56 move down, and any other key is ignored.
        switch (key) {
            case 15:
            case 50:
                moveUp();
                break;
            case 17:
            case 56:
                moveDown();
                return;
            default:
                break;
        }

    }

    /**
     * Type 2 draws with the glyph font, type 1 with the given system font and anchor; other types
     * draw nothing.
     */
    static void drawText(Graphics graphics, String text, int x, int y, boolean digitsOnly, int anchor, int type, Font font) {
        if (type == 2) {
            drawGlyphs(graphics, text, x, y, digitsOnly, anchor);
        } else if (type == 1) {
            graphics.setFont(font);
            graphics.drawString(text, x, y, anchor);
        }

    }

    private static void drawGlyphs(Graphics graphics, String text, int x, int y, boolean digitsOnly, int anchor) {
        if (imageFont != null || digitsOnly) {
            ImageFont glyphs = imageFont;
            // Glyphs sit one pixel apart; five anchor combinations shift the start and any other
            // anchor is treated as top-left. Example: 4 glyphs of width 5 take 23 pixels, so
            // HCENTER at x 50 starts at 39.
            int totalWidth = text.length() * glyphs.frameWidth + text.length() - 1;
            int drawX = x;
            int drawY = y;
            if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
                drawX = x - totalWidth;
            }

            if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
                drawX = x - totalWidth / 2;
            }

            if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
                drawX = x - totalWidth / 2;
                drawY = y - glyphs.frameHeight / 2;
            }

            if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
                drawY = y - glyphs.frameHeight;
            }

            if (anchor == (Graphics.BOTTOM | Graphics.RIGHT)) {
                drawX = x - totalWidth;
                drawY = y - glyphs.frameHeight;
            }

            for (int i = 0; i < text.length(); ++i) {
                int glyph = text.charAt(i);
                int mapped;
                // Digit mode maps '0' to '9' onto frames 0 to 9 and skips every other character.
                if (digitsOnly) {
                    glyph -= 48;
                    if (glyph < 0 || glyph > 9) {
                        continue;
                    }
                } else {
                    // ASCII lowercase is folded to uppercase; the two tables give frames for some
                    // other characters, and the rest shift down by 32, so space is frame 0 and 'a'
                    // frame 33. Frames outside 0 to 66 are skipped without advancing x.
                    if (glyph >= 97 && glyph <= 122) {
                        glyph -= 32;
                    }

                    if ((mapped = lowerAccentGlyph(glyph)) != -1) {
                        glyph = mapped;
                    } else if (umlautGlyph(glyph) != -1) {
                        glyph = umlautGlyph(glyph);
                    } else {
                        glyph -= 32;
                    }

                    if (glyph < 0 || glyph > 66) {
                        continue;
                    }
                }

                glyphs.setPosition(drawX, drawY);
                glyphs.setFrame(glyph);
                glyphs.paint(graphics);
                drawX += glyphs.frameWidth + 1;
            }

        }
    }

    /**
     * Returns -1 for characters without an entry, so drawGlyphs tries umlautGlyph next.
     */
    private static int lowerAccentGlyph(int ch) {
        switch (ch) {
            case 225:
                return 2;
            case 233:
                return 3;
            case 237:
                return 4;
            case 243:
                return 59;
            case 250:
                return 61;
            case 253:
                return 5;
            case 269:
                return 6;
            case 271:
                return 62;
            case 283:
                return 8;
            case 328:
                return 60;
            case 345:
                return 29;
            case 353:
                return 9;
            case 357:
                return 63;
            case 367:
                return 30;
            case 382:
                return 28;
            default:
                return -1;
        }
    }

    private static int umlautGlyph(int ch) {
        switch (ch) {
            case 196:
            case 228:
                return 64;
            case 220:
            case 252:
                return 65;
            default:
                return -1;
        }
    }

    private static int charWidth(char character, int fontType, Font font, ImageFont imageFont) {
        switch (fontType) {
            case 1:
                return font.charWidth(character);
            case 2:
                // Fixed advance of frameWidth + 1, matching the one-pixel gap drawGlyphs leaves;
                // unknown font types throw.
                return imageFont.frameWidth + 1;
            default:
                throw new IllegalArgumentException("Niepoprawny argument");
        }
    }

    private static int textWidth(String string, int fontType, Font font, ImageFont imageFont) {
        switch (fontType) {
            case 1:
                return font.stringWidth(string);
            case 2:
                // Counts a gap after every glyph, one pixel more than drawGlyphs' total width for
                // the same string.
                return (imageFont.frameWidth + 1) * string.length();
            default:
                throw new IllegalArgumentException("Niepoprawny argument");
        }
    }

    private static int lineHeightWithExtra(int fontType, Font font, ImageFont imageFont, int extra) {
        switch (fontType) {
            case 1:
                return font.getHeight() + extra;
            case 2:
                return imageFont.frameHeight + 2 + extra;
            default:
                throw new IllegalArgumentException("Niepoprawny argument");
        }
    }

    private static int lineHeight(int fontType, Font font, ImageFont imageFont) {
        return lineHeightWithExtra(fontType, font, imageFont, 0);
    }

    /**
     * Greedy word wrap. A line breaking at a space ends before it and the next begins with it, and
     * a newline stays at the end of its line, so joining the lines rebuilds the input, which
     * relayout and getSelectedText rely on; empty text gives one line holding a space.
     */
    public static String[] wrapText(String text, int maxWidth, int fontType, Font font, ImageFont imageFont) {
        if (text.length() == 0) {
            return new String[]{" "};
        } else {
            String source = new String(text);
            int start = 0;
            Vector lines = new Vector();

            while (start != -1 && start < source.length()) {
                int breakPos = -1;
                String fitted = null;

                // extend the line word by word while it still fits
                for (int pos = start; pos >= start; ++pos) {
                    int newline = source.indexOf(10, pos);
                    int space = source.indexOf(32, pos);
                    boolean hardBreak;
                    // The nearer of the next newline and space ends the candidate; a newline ends
                    // the line at once if it fits.
                    if (newline != -1 && (space == -1 || space != -1 && newline < space)) {
                        pos = newline + 1;
                        hardBreak = true;
                    } else {
                        pos = space;
                        hardBreak = false;
                    }

                    String candidate;
                    if (pos == -1) {
                        candidate = source.substring(start);
                    } else {
                        candidate = source.substring(start, pos);
                    }

                    // Width must stay below maxWidth. Example: advance 6, maxWidth 32, "ab cd ef":
                    // "ab" (12) and "ab cd" (30) fit, the whole (48) does not; the next pass
                    // starts at the space, yields " ef" and sets start to -1.
                    if (textWidth(candidate, fontType, font, imageFont) >= maxWidth) {
                        break;
                    }

                    fitted = candidate;
                    breakPos = pos;
                    if (pos == -1 || hardBreak) {
                        break;
                    }
                }

                // An empty candidate comes from a space at start; if nothing longer fits, the
                // character fallback below runs.
                if (fitted != null && !fitted.equals("")) {
                    if (!fitted.equals("")) {
                        lines.addElement(fitted);
                    }

                    start = breakPos;
                } else {
                    // no whole word fits: break the text character by character
                    int usedWidth = 0;

                    int end;
                    for (end = start; end < source.length(); ++end) {
                        char ch = source.charAt(end);
                        int chWidth = charWidth(ch, fontType, font, imageFont);
                        if (usedWidth + chWidth >= maxWidth) {
                            break;
                        }

                        usedWidth += chWidth;
                    }

                    lines.addElement(source.substring(start, end));
                    start = end;
                }
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
    }

    /**
     * Rewrapping follows any width change because line breaks, and so totalLines, move with it. If
     * the lines overflow while no room is reserved, or relayoutPending is set, room is taken; if
     * room is reserved but the lines now fit, it is given back.
     */
    private void relayout() {
        topOffset = (height - (rowSpan + 1) * lineHeight) / 2;

        for (int i = 0; i < itemCount; ++i) {
            String text = "";
            for (int j = 0; j < ((String[]) items[i]).length; ++j) {
                text = text + ((String[]) items[i])[j];
            }

            items[i] = wrapText(text, width - leftMargin - 2 * indent - rightMargin, fontType, font, imageFont);
        }

        countLines();
        if ((scrollbarMode == 0 || scrolling || totalLines <= rowSpan + 1) && !relayoutPending) {
            if (scrolling && totalLines <= rowSpan + 1) {
                if (scrollbarMode != 1 && scrollbarMode != 2) {
                    if (scrollbarMode == 3) {
                        // Mode 3 regains the two arrow heights, less the title band; side bars get
                        // back full width.
                        height = fullHeight - (hasTitle ? (titleLines.length + 1) * lineHeight : 0);
                        rowSpan = height / lineHeight - 1;
                    }
                } else {
                    width = fullWidth;
                }

                topOffset = (height - (rowSpan + 1) * lineHeight) / 2;

                for (int i = 0; i < itemCount; ++i) {
                    String text = "";

                    for (int j = 0; j < ((String[]) items[i]).length; ++j) {
                        text = text + ((String[]) items[i])[j];
                    }

                    items[i] = wrapText(text, width - leftMargin - 2 * indent - rightMargin, fontType, font, imageFont);
                }

                countLines();
                scrolling = false;
            }
        } else {
            // make room for the scrollbar and wrap the items again
            if (scrollbarMode != 1 && scrollbarMode != 2) {
                if (scrollbarMode == 3) {
                    // Mode 3 takes two arrow heights from the height, side bars one frame width
                    // from the width.
                    height = fullHeight - scrollbar.frameHeight * 2 - (hasTitle ? (titleLines.length + 1) * lineHeight : 0);
                    rowSpan = height / lineHeight - 1;
                }
            } else {
                width = fullWidth - scrollbar.frameWidth;
            }

            topOffset = (height - (rowSpan + 1) * lineHeight) / 2;

            for (int i = 0; i < itemCount; ++i) {
                String text = "";

                for (int j = 0; j < ((String[]) items[i]).length; ++j) {
                    text = text + ((String[]) items[i])[j];
                }

                items[i] = wrapText(text, width - leftMargin - 2 * indent - rightMargin, fontType, font, imageFont);
            }

            countLines();
            scrolling = true;
        }

    }

    private void addItem(String item) {
        // Stores the text as a one-line item, rewraps all items and seeks back to the same
        // selection and line, since the new wrapping can change line counts.
        if ((itemCount < items.length || mode == 3 && itemCount == 0) && !item.equals("")) {
            items[itemCount] = new String[]{item};
            ++itemCount;
            relayout();
            seek(selectedItem, firstLine);
        } else {
            throw new IllegalArgumentException("addItem error");
        }
    }

    /**
     * Counts wrapped lines of items from..to inclusive, in either order, or -1 when the range
     * leaves 0..itemCount - 1. Example: items of 2, 3 and 1 lines give countRows(2, 0) = 6.
     */
    private int countRows(int from, int to) {
        if (from > to) {
            int swap = from;
            from = to;
            to = swap;
        }

        if (from >= 0 && to < itemCount) {
            int count = 0;

            for (int i = from; i <= to; ++i) {
                for (int j = 0; j < ((String[]) items[i]).length; ++j) {
                    ++count;
                }
            }

            return count;
        } else {
            return -1;
        }
    }

    /**
     * Joins the selected item's wrapped lines, giving back its text as stored, untrimmed and with
     * any number prefix.
     */
    public final String getSelectedText() {
        StringBuffer buffer = new StringBuffer(((String[]) items[selectedItem])[0]);

        for (int i = 1; i < ((String[]) items[selectedItem]).length; ++i) {
            buffer.append(((String[]) items[selectedItem])[i]);
        }

        return buffer.toString();
    }
}
