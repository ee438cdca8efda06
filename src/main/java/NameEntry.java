/*
 * Lets the player pick a name of length characters, each taken from A to Z or '.', with one extra
 * slot after the last letter that holds a confirm arrow. draw paints a column per slot: the active
 * slot shows the letters before and after its current one, a blinking current letter and cursor
 * marks above and below. handleKey changes the active letter or moves the cursor, and selecting on
 * the arrow slot sets done. getText then joins the chosen letters.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntry {
    /**
     * Screen position recorded for each slot by draw; it has seven entries, and draw writes one
     * per slot including the arrow, so length must not exceed 6.
     */
    public int[] letterX;
    public int[] letterY;
    public int length;
    public String[] LETTERS;
    public int[] LETTER_CODES;
    public int[] letterIndex;
    public int cursor;
    public ImageFont letterSprite;
    public ImageFont cursorSprite;
    public ImageFont arrowSprite;
    public int boxHeight;
    public boolean done;
    private boolean blinkOn;
    private int blinkCounter;

    public NameEntry(int length, ImageFont letterSprite, ImageFont cursorSprite, ImageFont arrowSprite) {
        this.letterX = new int[]{0, 0, 0, 0, 0, 0, 0};
        this.letterY = new int[]{0, 0, 0, 0, 0, 0, 0};
        // Parallel with LETTER_CODES: entry i is the character whose code is LETTER_CODES[i], 27
        // entries with '.' last at index 26. draw uses code minus 32 as the font frame, so 'A'
        // (65) is frame 33.
        this.LETTERS = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "."};
        this.LETTER_CODES = new int[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 46};
        this.done = false;
        this.blinkOn = false;
        this.blinkCounter = 0;
        this.length = length;
        this.letterSprite = letterSprite;
        this.cursorSprite = cursorSprite;
        this.arrowSprite = arrowSprite;
        // Three letter rows plus cursor marks above and below with spacing; for example, a letter
        // height of 8 and a cursor height of 5 give 24 + 12 + 10 = 46.
        this.boxHeight = 3 * letterSprite.height + 12 + 2 * this.cursorSprite.height;
        // One entry per slot plus one for the arrow slot; the first letter starts at 'A' (index
        // 0), the others at '.' (index 26), and the arrow's entry stays 0.
        this.letterIndex = new int[length + 1];
        this.letterIndex[0] = 0;

        for(int slot = 1; slot < length; ++slot) {
            this.letterIndex[slot] = 26;
        }

        this.cursor = 0;
    }

    public final void draw(Graphics graphics, int left, int top) {
        // blinkCounter climbs to 16 and flips blinkOn on the next call, so the active letter
        // toggles every 17 draws.
        if (this.blinkCounter > 15) {
            this.blinkOn = !this.blinkOn;
            this.blinkCounter = 0;
        } else {
            ++this.blinkCounter;
        }

        int slotX = 2 + left;

        // The slot after the last letter is the confirm arrow.
        for(int slot = 0; slot <= this.length; ++slot) {
            // Each column stacks, top to bottom: cursor mark, previous letter, current letter,
            // next letter and cursor mark, each step adding 2 pixels of spacing. Only the active
            // slot shows neighbours and marks.
            int rowY = 2 + top;
            if (this.cursor == slot) {
                this.cursorSprite.setFrame(0);
                if (slot == this.length) {
                    this.cursorSprite.setFrame(1);
                    this.cursorSprite.setPosition(slotX + 6, rowY + 15);
                } else {
                    this.cursorSprite.setPosition(slotX, rowY);
                }

                // The marks show on 5 of every 8 loop passes (remainders 3 to 7).
                if (MainCanvas.frameCounter % 8L > 2L) {
                    this.cursorSprite.paint(graphics);
                }
            }

            rowY += 2 + this.cursorSprite.height;
            if (this.cursor == slot && slot != this.length) {
                this.letterSprite.setFrame(this.LETTER_CODES[this.wrapIndex(this.letterIndex[slot] - 1)] - 32);
                this.letterSprite.setPosition(slotX, rowY);
                this.letterSprite.paint(graphics);
            }

            rowY += 2 + this.letterSprite.height;
            if (this.cursor == slot && !this.blinkOn && slot != this.length) {
                this.letterSprite.setFrame(this.LETTER_CODES[this.letterIndex[slot]] - 32);
                this.letterSprite.setPosition(slotX, rowY);
                this.letterSprite.paint(graphics);
            }

            if (this.cursor != slot && slot != this.length) {
                this.letterSprite.setFrame(this.LETTER_CODES[this.letterIndex[slot]] - 32);
                this.letterSprite.setPosition(slotX, rowY);
                this.letterSprite.paint(graphics);
            }

            // Takes the letter sprite's position as last set, which for an inactive slot is its
            // current letter's row.
            this.letterX[slot] = this.letterSprite.x;
            this.letterY[slot] = this.letterSprite.y;
            if (slot == this.length && this.cursor != slot) {
                // The arrow sits in the current-letter row; when active it blinks like a letter,
                // and its cursor marks are shifted 6 pixels right and moved in around it.
                this.arrowSprite.setPosition(slotX + 2, rowY - 4);
                this.arrowSprite.paint(graphics);
            }

            if (slot == this.length && this.cursor == slot && !this.blinkOn) {
                this.arrowSprite.setPosition(slotX + 2, rowY - 4);
                this.arrowSprite.paint(graphics);
            }

            rowY += 2 + this.letterSprite.height;
            if (this.cursor == slot && slot != this.length) {
                this.letterSprite.setFrame(this.LETTER_CODES[this.wrapIndex(this.letterIndex[slot] + 1)] - 32);
                this.letterSprite.setPosition(slotX, rowY);
                this.letterSprite.paint(graphics);
            }

            rowY += 2 + this.letterSprite.height;
            if (this.cursor == slot) {
                this.cursorSprite.setFrame(1);
                if (slot == this.length) {
                    this.cursorSprite.setFrame(0);
                    this.cursorSprite.setPosition(slotX + 6, rowY - 10);
                } else {
                    this.cursorSprite.setPosition(slotX, rowY);
                }

                if (MainCanvas.frameCounter % 8L > 2L) {
                    this.cursorSprite.paint(graphics);
                }
            }

            slotX += 2 + this.cursorSprite.width;
        }

    }

    public final void handleKey(int key) {
        // Codes 15 and 50 step the letter forward and 17 and 56 step it back, both wrapping
        // between 0 and 26. Codes 19, 21 and 53 select, 16 and 54 move right and 18 and 52 move
        // left.
        switch(key) {
            case 15:
            case 50:
                ++this.letterIndex[this.cursor];
                if (this.letterIndex[this.cursor] == this.LETTERS.length) {
                    this.letterIndex[this.cursor] = 0;
                }
                break;
            case 19:
            case 21:
            case 53:
                // Selecting on the arrow slot ends entry; the text built here is discarded, so
                // callers read getText after done turns true.
                if (this.cursor == this.length) {
                    this.getText();
                    this.done = true;
                    return;
                }

                if (this.letterIndex[this.cursor] == this.indexOfCode(96)) {
                    this.letterIndex[this.cursor] = this.indexOfCode(97);
                    if (this.cursor > 0) {
                        --this.cursor;
                        return;
                    }

                    return;
                }

                // Selecting on a letter slot moves on to the next one, so repeated selects walk to
                // the arrow and then finish.
                if (this.cursor < this.length) {
                    ++this.cursor;
                    return;
                }
                break;
            case 16:
            case 54:
                if (this.letterIndex[this.cursor] == this.indexOfCode(96)) {
                    this.letterIndex[this.cursor] = this.indexOfCode(97);
                    ++this.cursor;
                    if (this.cursor == this.length + 1) {
                        this.cursor = this.length;
                    }
                    break;
                }

                // Moving right stops at the arrow slot, index length.
                ++this.cursor;
                if (this.cursor == this.length + 1) {
                    this.cursor = this.length;
                    return;
                }
                break;
            case 17:
            case 56:
                --this.letterIndex[this.cursor];
                if (this.letterIndex[this.cursor] == -1) {
                    this.letterIndex[this.cursor] = this.LETTERS.length - 1;
                }
                break;
            case 18:
            case 52:
                if (this.letterIndex[this.cursor] == this.indexOfCode(96)) {
                    this.letterIndex[this.cursor] = this.indexOfCode(97);
                    --this.cursor;
                    if (this.cursor == -1) {
                        this.cursor = 0;
                        return;
                    }
                    break;
                }

                // Moving left stops at slot 0.
                --this.cursor;
                if (this.cursor == -1) {
                    this.cursor = 0;
                    return;
                }
        }

    }

    public final String getText() {
        StringBuffer buffer = new StringBuffer(this.length);

        for(int slot = 0; slot < this.length; ++slot) {
            buffer.append(this.LETTERS[this.letterIndex[slot]]);
        }

        return buffer.toString();
    }

    /**
     * Turns a neighbour index of -1 into 26 and 27 into 0, so 'A' shows '.' above it and '.' shows
     * 'A' below it.
     */
    private int wrapIndex(int index) {
        if (index == -1) {
            index = this.LETTERS.length - 1;
        } else if (index == this.LETTERS.length) {
            index = 0;
        }

        return index;
    }

    private int indexOfCode(int code) {
        for(int index = 0; index < this.LETTER_CODES.length; ++index) {
            if (code == this.LETTER_CODES[index]) {
                return index;
            }
        }

        return -1;
    }
}
