import javax.microedition.lcdui.Graphics;

/**
 * A layer whose frames are cut from one sheet in a uniform grid. It supports the eight transforms
 * 0..7, an anchor point that stays fixed across transforms, and collision tests by rectangle or by
 * pixel.
 */
public class ImageFont
        extends Sprite
{

    /**
     * Obrazek ze wszystkimi klatkami.
     */
    public CachedImage sheet;

    /**
     * Liczba klatek.
     */
    public int frameCount;

    /**
     * Wspolrzedna X klatek.
     */
    public int[] frameX;

    /**
     * Wspolrzedna Y klatek.
     */
    public int[] frameY;

    /**
     * Szerokosc klatek.
     */
    public int frameWidth;

    /**
     * Wysokosc klatek.
     */
    public int frameHeight;

    /**
     * Sekwencja klatek
     */
    public int[] frameSequence;

    /**
     * Indeks aktualnie wyswietlanej klatki.
     */
    private int sequenceIndex;

    /**
     * True, jesli uzywane sa wlasne sekwencje klatek.
     */
    private boolean customSequence;

    /**
     * Wspolrzedna X wyznaczajaca punkt zaczepienia. Prezentowana warstwa jest przesunieta
     * w taki sposob, zeby anchorX znalazl sie w punkcie o wspolrzednych x
     * wyznaczonych funkcja {@link #setAnchor setAnchor(int, int)}.
     */
    public int anchorX;

    /**
     * Wspolrzedna Y wyznaczajaca punkt zaczepienia. Prezentowana warstwa jest przesunieta
     * w taki sposob, zeby anchorY znalazl sie w punkcie o wspolrzednych y
     * wyznaczonych funkcja {@link #setAnchor setAnchor(int, int)}.
     */
    public int anchorY;

    /**
     * Wspolrzedna x przycinajacego prostokata.
     */
    public int clipX;

    /**
     * Wspolrzedna y przycinajacego prostokata.
     */
    public int clipY;

    /**
     * Szerokosc przycinajacego prostokata.
     */
    public int clipWidth;

    /**
     * Wysokosc przycinajacego prostokata.
     */
    public int clipHeight;

    /**
     * Wyznacza sposob transformacji obrazka. Dozwolone sa zawsze jedynie wartosci
     * calkowite z zakresu 0 do 7. Brak transformacji oznacza sie wartoscia 0, reszta
     * wartosci oznacza obroty oraz odbicia lustrzane.
     */
    public int transform;

    /**
     * Wspolrzedna x prostokata ograniczajacego.
     */
    public int boundsX;

    /**
     * Wspolrzedna y prostokata ograniczajacego.
     */
    public int boundsY;

    /**
     * Szerokosc prostokata ograniczajacego.
     */
    public int boundsWidth;

    /**
     * Wysokosc prostokata ograniczajacego.
     */
    public int boundsHeight;

    /**
     * Tworzy nowa warstwe o szerokosci i wysokosci klatek niezaleznej od warstwy image.
     * @param image obrazek zawierajacy wszystkie klatki
     * @param frameWidth szerokosc klatek
     * @param frameHeight wysokosc klatek
     */
    public ImageFont(CachedImage image, int frameWidth, int frameHeight)
    {
        super(frameWidth, frameHeight);
        // The sheet must divide exactly into frames. For example, a 64x32 sheet with 16x16 frames
        // gives 4 columns by 2 rows, so 8 frames. A 60x32 sheet is rejected.
        if((frameWidth < 1) || (frameHeight < 1) ||
                ((image.width % frameWidth) != 0) || ((image.height % frameHeight) != 0))
        {
            throw new IllegalArgumentException("Sprite " + image.key + " (iw:" + image.width +
                                               ",ih:" + image.height + ", frameSize:" + frameWidth +
                                               "," + frameHeight + ")");
        }

        // initFrames runs first so that frameWidth and frameHeight are set before the clip and
        // bounds are built. applyTransform(0) then fills the bounds from the full-size clip.
        initFrames(image, frameWidth, frameHeight, false);
        resetClip();
        applyTransform(0);
    }

    /**
     * Ustawia pozycje warstwy w taki sposob, by punkt wyznaczony przez anchorX i anchorY
     * znalazl sie w punkcie {@code (x, y)}. Pozycja punktu zaczepienia warstwy jest obliczana
     * z poszanowaniem transformacji tej warstwy. Zmiana wspolrzednych x i y nie wplywa na
     * wartosci anchorX i anchorY.
     * @param x pozycja punktu zaczepienia na osi X
     * @param y pozycja punktu zaczepienia na osi Y
     */
    public final void setAnchor(int x, int y)
    {
        // The anchor is moved through the current transform. For example, with anchorX 3, a
        // 16-wide frame and transform 2, transformX gives 16 - 3 - 1 = 12, so the layer's x
        // becomes x - 12.
        this.x = x - transformX(anchorX, anchorY, transform);
        this.y = y - transformY(anchorX, anchorY, transform);
    }

    /**
     * Ustawia indeks biezacej klatki. Wartosc podana w parametrze nie moze byc
     * poza zakresem wyznaczonym przez dlugosc tablicy we frameSequence.
     * @param sequenceIndex nowy indeks biezacej klatki
     */
    public final void setFrame(int sequenceIndex)
    {
        if((sequenceIndex >= 0) && (sequenceIndex < frameSequence.length))
        {
            this.sequenceIndex = sequenceIndex;
        }
        else
            throw new IndexOutOfBoundsException("setFrame frameSequence.length: " +
                                                frameSequence.length +
                                                ", sequenceIndex: " + sequenceIndex +
                                                ", " + sheet.key);
    }

    /**
     * Przechodzi do nastepnej klatki (zgodnie z biezaca sekwencja). Jesli obecna klatka to
     * ostatnia klatka sekwencji, kolejna bedzie pierwsza klatka sekwencji.
     */
    public final void advanceFrame()
    {
        // The index wraps around. With a sequence of length 4, index 3 goes back to 0.
        sequenceIndex = (sequenceIndex + 1) % frameSequence.length;
    }

    /**
     * Wyrysowuje aktualna klatke na ekranie.
     * @param g kontekst graficzny aplikacji
     */
    public final void paint(Graphics g)
    {
        if(g == null) throw new NullPointerException();
        if(visible)
        {
        // The sequence index picks a frame number, and that number picks the frame's top-left
        // corner on the sheet. The transforms 1..7 are numbered as the MIDP Sprite transforms,
        // and x, y is already the top-left corner of the transformed frame.
        if(transform != 0)
        {
            g.drawRegion(sheet.image, frameX[frameSequence[sequenceIndex]],
                         frameY[frameSequence[sequenceIndex]], frameWidth, frameHeight,
                         transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        sheet.draw(g, frameX[frameSequence[sequenceIndex]],
                   frameY[frameSequence[sequenceIndex]], frameWidth, frameHeight,
                   x, y);

        }
    }

    /**
     * Ustawia wlasna sekwencje klatek dla tej warstwy. Dla null przywracana jest domyslna
     * sekwencja wszystkich klatek. Biezacy indeks sekwencji zostanie ustawiony na zero.
     * @param frameSequence sekwencja
     */
    public final void setFrameSequence(int[] frameSequence)
    {
        if(frameSequence == null)
        {
            sequenceIndex = 0;
            customSequence = false;
            this.frameSequence = new int[frameCount];
            for(int i = 0; i < frameCount; i++)
            {
                this.frameSequence[i] = i;
            }
            return;
        }

        // Every value is checked before any field changes, so an empty or out-of-range sequence
        // throws and leaves the previous sequence in place.
        if(frameSequence.length < 1)
        {
            throw new IllegalArgumentException();
        }

        for(int i = 0; i < frameSequence.length; i++)
        {
            if((frameSequence[i] < 0) || (frameSequence[i] >= frameCount))
            {
                throw new ArrayIndexOutOfBoundsException("ten rzucony:" + frameSequence[i] +
                        " w:" + sheet.key);
            }
        }

        customSequence = true;
        // The sequence is copied, so later changes to the caller's array do not reach this layer.
        this.frameSequence = new int[frameSequence.length];
        System.arraycopy(frameSequence, 0, this.frameSequence, 0, frameSequence.length);

        sequenceIndex = 0;
    }

    /**
     * Ustawia stopien transformacji obrazka. Ten parametr MUSI byc wartoscia z zakresu
     * od 0 do 7. Przyjmowane wartosci opisane sa w polu transform.
     * @param trans wartosc transformacji
     */
    public final void setTransform(int trans)
    {
        applyTransform(trans);
    }

    /**
     * Sprawdza kolizje z inna warstwa. Przebieg metody zalezy od parametru precisionTest.
     * Jesli jest on true to wykonywane jest dokladne testowanie kolizji. Jesli false bedzie
     * wykonane prostokatne testowanie kolizji.
     * @param spr druga warstwa
     * @return True, jesli wykryto kolizje.
     * @param precisionTest True, jesli ma byc przeprowadzony dokladny test kolizji.
     */
    public final boolean collidesWith(ImageFont spr, boolean precisionTest)
    {
        // Hidden layers never collide.
        if(!spr.visible || !visible)
        {
            return false;
        }

        int sstx = spr.x + spr.boundsX;
        int ssty = spr.y + spr.boundsY;
        int ssrx = sstx + spr.boundsWidth;
        int ssby = ssty + spr.boundsHeight;
        int stx = x + boundsX;
        int sty = y + boundsY;
        int srx = stx + boundsWidth;
        int sby = sty + boundsHeight;

        // This first pass uses the bounds rectangles. Edges are treated as half-open, so
        // rectangles that only touch do not overlap.
        if(!overlaps(sstx, ssty, ssrx, ssby, stx, sty, srx, sby))
        {
            return false;
        }

        if(precisionTest)
        {
            // For the pixel test, any bounds that stick out past the frame are cut back to the
            // frame, because no pixels exist outside it.
            if(boundsX < 0)
            {
                stx = x;
            }
            if(boundsY < 0)
            {
                sty = y;
            }
            if((boundsX + boundsWidth) > width)
            {
                srx = x + width;
            }
            if((boundsY + boundsHeight) > height)
            {
                sby = y + height;
            }

            if(spr.boundsX < 0)
            {
                sstx = spr.x;
            }
            if(spr.boundsY < 0)
            {
                ssty = spr.y;
            }
            if((spr.boundsX + spr.boundsWidth) > spr.width)
            {
                ssrx = spr.x + spr.width;
            }
            if((spr.boundsY + spr.boundsHeight) > spr.height)
            {
                ssby = spr.y + spr.height;
            }

            if(!overlaps(sstx, ssty, ssrx, ssby, stx, sty, srx, sby))
            {
                return false;
            }

            // wspolna czesc obu prostokatow
            if(stx < sstx)
            {
                stx = sstx;
            }
            if(sty < ssty)
            {
                sty = ssty;
            }
            if(srx >= ssrx)
            {
                srx = ssrx;
            }
            if(sby >= ssby)
            {
                sby = ssby;
            }
            int colw = Math.abs(srx - stx); // szerokosc obszaru kolizji
            int colh = Math.abs(sby - sty); // ...i wysokosc.

            // Each layer converts the same screen-space intersection into a start point on its own
            // sheet, taking its own transform into account.
            return pixelsOverlap(getTransformedX(stx, sty, srx, sby), getTransformedY(stx, sty, srx, sby), spr.getTransformedX(stx, sty, srx, sby), spr.getTransformedY(stx, sty, srx, sby), sheet, transform, spr.sheet, spr.transform, colw, colh);
        }
        else
            return true;
    }

    private void initFrames(CachedImage image, int frameWidth, int frameHeight,
                            boolean noReset)
    {
        // Frames are numbered row by row. In a 4x2 grid of 16x16 frames, frame 5 sits at sheet
        // position (16, 16).
        int columns = image.width / frameWidth;
        int rows = image.height / frameHeight;
        sheet = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        frameCount = (columns * rows);

        frameX = new int[frameCount];
        frameY = new int[frameCount];

        if(!noReset)
        {
            sequenceIndex = 0;
        }

        // A custom sequence survives re-initialisation. Only the default sequence is rebuilt as
        // 0..frameCount-1.
        if(!customSequence)
        {
            frameSequence = new int[frameCount];
        }

        // Wspolrzedne dla kolejnych klatek
        for(int yi = 0, frame = 0; yi < image.height; yi += frameHeight)
        {
            for(int xi = 0; xi < image.width; xi += frameWidth)
            {
                frameX[frame] = xi;
                frameY[frame] = yi;
                if(!customSequence)
                {
                    frameSequence[frame] = frame;
                }
                frame++;
            }
        }

    }

    private void resetClip()
    {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * The rectangles are given as left, top, right, bottom. Right and bottom are exclusive.
     */
    private static boolean overlaps(int ax, int ay, int ax2, int ay2, int bx, int by,
                                    int bx2, int by2)
    {
        return((bx < ax2) && (by < ay2) && (bx2 > ax) && (by2 > ay));
    }

    /**
     * The buffers hold width*height ARGB values. A pixel counts as solid when its alpha byte is
     * nonzero.
     */
    private static boolean pixelsOverlap(int ax, int ay, int bx, int by, CachedImage ai,
                                         int atrans, CachedImage bi, int btrans, int width, int height)
    {
        // Tablice z pikselami obu obszarow kolizji
        int[] argb0 = new int[height * width];
        int[] argb1 = new int[height * width];
        // Each region is read from its sheet at the given point; bit 4 swaps the axes, so there
        // the region is height wide and width tall, as the steps below expect.
        if(0 != (atrans & 4)) ai.image.getRGB(argb0, 0, height, ax, ay, height, width);
        else ai.image.getRGB(argb0, 0, width, ax, ay, width, height);
        if(0 != (btrans & 4)) bi.image.getRGB(argb1, 0, height, bx, by, height, width);
        else bi.image.getRGB(argb1, 0, width, bx, by, width, height);

        // indeks poczatkowy oraz kroki w wierszu i miedzy wierszami dla obu obrazkow
        int ix1, ix2, ddetx1, ddetx2, ddety1, ddety2;

        // ix is the start index in the buffer, ddetx is the step along a row of the collision
        // area, and ddety is the step between rows. Bit 4 swaps the axes, so a row step moves by
        // height. Bit 1 starts from the last row and bit 2 starts from the end of a row. For
        // example, with transform 0, width 3 and height 2, the start is 0, the row step is 1 and
        // the next-row step is 3. With transform 2 the start is 2 and the row step is -1.
        if(0 != (atrans & 4))
        {
            if(0 != (atrans & 1))
            {
                ddetx1 = -height;
                ix1 = argb0.length - height;
            }
            else
            {
                ddetx1 = height;
                ix1 = 0;
            }

            if(0 != (atrans & 2))
            {
                ddety1 = -1;
                ix1 += height - 1;
            }
            else
            {
                ddety1 = 1;
            }
        }
        else
        {
            if(0 != (atrans & 1))
            {
                ix1 = argb0.length - width;
                ddety1 = -width;
            }
            else
            {
                ix1 = 0;
                ddety1 = width;
            }

            if(0 != (atrans & 2))
            {
                ddetx1 = -1;
                ix1 += width - 1;
            }
            else
            {
                ddetx1 = 1;
            }
        }

        if(0 != (btrans & 4))
        {
            if(0 != (btrans & 1))
            {
                ddetx2 = -height;
                ix2 = argb1.length - height;
            }
            else
            {
                ddetx2 = height;
                ix2 = 0;
            }

            if(0 != (btrans & 2))
            {
                ddety2 = -1;
                ix2 += height - 1;
            }
            else
            {
                ddety2 = 1;
            }
        }
        else
        {
            if(0 != (btrans & 1))
            {
                ix2 = argb1.length - width;
                ddety2 = -width;
            }
            else
            {
                ix2 = 0;
                ddety2 = width;
            }

            if(0 != (btrans & 2))
            {
                ddetx2 = -1;
                ix2 += width - 1;
            }
            else
            {
                ddetx2 = 1;
            }
        }

        int row0 = ix1;
        int row1 = ix2;
        // iteracja po wysokosci
        for(int i2 = 0; i2 < height; i2++)
        {
            int j0 = row0;
            int j1 = row1;
            // iteracja po szerokosci
            for(int j2 = 0; j2 < width; j2++)
            {

                if(((argb0[j0] & 0xff000000) != 0x00) &&
                        ((argb1[j1] & 0xff000000) != 0x00))
                {
                    return true;
                }
                j0 += ddetx1;
                j1 += ddetx2;
            }
            row0 += ddety1;
            row1 += ddety2;
        }

        return false;
    }

    /**
     * Returns the left edge of the collision area as a sheet x coordinate. This is the offset
     * inside the frame, measured from the edge that maps there under the transform, plus the
     * frame's x on the sheet.
     */
    private int getTransformedX(int stx, int sty, int srx, int sby)
    {
        int xx = 0;

        switch(transform)
        {
        case 0:
        case 1:
            xx = stx - x;
            break;
        case 2:
        case 3:
            xx = (x + width) - srx;
            break;
        case 4:
        case 5:
            xx = sty - y;
            break;
        case 6:
        case 7:
            xx = (y + height) - sby;
            break;
        default:
            break;
        }

        xx += frameX[frameSequence[sequenceIndex]];
        return xx;
    }

    /**
     * Returns the top edge of the collision area as a sheet y coordinate, built the same way as
     * getTransformedX.
     */
    private int getTransformedY(int stx, int sty, int srx, int sby)
    {
        int yy = 0;

        switch(transform)
        {
        case 0:
        case 2:
            yy = sty - y;
            break;
        case 1:
        case 3:
            yy = (y + height) - sby;
            break;
        case 4:
        case 6:
            yy = stx - x;
            break;
        case 5:
        case 7:
            yy = (x + width) - srx;
            break;
        default:
            break;
        }

        yy += frameY[frameSequence[sequenceIndex]];

        return yy;
    }

    private void applyTransform(int trans)
    {
        // The anchor is kept at the same screen point: the old transformed anchor offset is added
        // back and the new one is subtracted. An invalid trans makes transformX throw before x is
        // assigned, so nothing changes.
        this.x = this.x + transformX(anchorX, anchorY, transform) - transformX(anchorX, anchorY,
                trans);
        this.y = this.y + transformY(anchorX, anchorY, transform) - transformY(anchorX, anchorY,
                trans);

        updateBounds(trans);
        // transform is stored last, because the lines above still need its old value.
        transform = trans;
    }

    /**
     * Mirrors or swaps the clip rectangle into bounds for the given transform. For example, clip x
     * 2 and width 10 in a 16-wide frame under transform 2 give boundsX = 16 - 12 = 4.
     */
    private void updateBounds(int trans)
    {
        switch(trans)
        {
        case 0:
        {
            boundsX = clipX;
            boundsY = clipY;
            boundsWidth = clipWidth;
            boundsHeight = clipHeight;

            width = frameWidth;
            height = frameHeight;
            break;
        }

        case 1:
        {
            boundsY = frameHeight - (clipY + clipHeight);
            boundsX = clipX;
            boundsWidth = clipWidth;
            boundsHeight = clipHeight;

            width = frameWidth;
            height = frameHeight;
            break;
        }

        case 2:
        {
            boundsX = frameWidth - (clipX + clipWidth);
            boundsY = clipY;
            boundsWidth = clipWidth;
            boundsHeight = clipHeight;

            width = frameWidth;
            height = frameHeight;
            break;
        }

        case 3:
        {
            boundsX = frameWidth - (clipWidth + clipX);
            boundsY = frameHeight - (clipHeight + clipY);
            boundsWidth = clipWidth;
            boundsHeight = clipHeight;

            width = frameWidth;
            height = frameHeight;
            break;
        }

        case 4:
        {
            boundsY = clipX;
            boundsX = clipY;
            boundsHeight = clipWidth;
            boundsWidth = clipHeight;

            // Transforms 4..7 swap the axes, so width and height trade places.
            width = frameHeight;
            height = frameWidth;
            break;
        }

        case 5:
        {
            boundsX = frameHeight - (clipHeight + clipY);
            boundsY = clipX;
            boundsHeight = clipWidth;
            boundsWidth = clipHeight;

            width = frameHeight;
            height = frameWidth;
            break;
        }

        case 6:
        {
            boundsX = clipY;

            boundsY = frameWidth - (clipWidth + clipX);
            boundsHeight = clipWidth;
            boundsWidth = clipHeight;

            width = frameHeight;
            height = frameWidth;
            break;
        }

        case 7:
        {
            boundsX = frameHeight - (clipHeight + clipY);
            boundsY = frameWidth - (clipWidth + clipX);
            boundsHeight = clipWidth;
            boundsWidth = clipHeight;

            width = frameHeight;
            height = frameWidth;
            break;
        }

        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Przelicza punkt {@code (sx, sy)} nieprzeksztalconej klatki na wspolrzedna X po
     * transformacji {@code transform}. Wynik zalezy od szerokosci i wysokosci klatek.
     * @param sx wspolrzedna X w nieprzeksztalconej klatce
     * @param sy wspolrzedna Y w nieprzeksztalconej klatce
     * @param transform wartosc transform danej warstwy
     */
    public final int transformX(int sx, int sy, int transform)
    {
        int dx = 0;

        switch(transform)
        {
        case 0:
            dx = sx;
            break;

        case 1:
            dx = sx;
            break;

        case 2:
            // The -1 is there because the last pixel index is frameWidth - 1. With a 16-wide
            // frame, sx 0 maps to 15 and sx 15 maps to 0.
            dx = (frameWidth - sx) - 1;
            break;

        case 3:
            dx = (frameWidth - sx) - 1;
            break;

        case 4:
            dx = sy;
            break;

        case 5:
            dx = (frameHeight - sy) - 1;
            break;

        case 6:
            dx = sy;
            break;

        case 7:
            dx = (frameHeight - sy) - 1;
            break;

        default:
            throw new IllegalArgumentException();
        }
        return dx;
    }

    /**
     * Przelicza punkt {@code (sx, sy)} nieprzeksztalconej klatki na wspolrzedna Y po
     * transformacji {@code transform}. Wynik zalezy od szerokosci i wysokosci klatek.
     * @param sx wspolrzedna X w nieprzeksztalconej klatce
     * @param sy wspolrzedna Y w nieprzeksztalconej klatce
     * @param transform wartosc transform danej warstwy
     */
    public final int transformY(int sx, int sy, int transform)
    {
        int dy = 0;

        switch(transform)
        {
        case 0:
            dy = sy;
            break;

        case 1:
            dy = (frameHeight - sy) - 1;
            break;

        case 2:
            dy = sy;
            break;

        case 3:
            dy = (frameHeight - sy) - 1;
            break;

        case 4:
            dy = sx;
            break;

        case 5:
            dy = sx;
            break;

        case 6:
            dy = (frameWidth - sx) - 1;
            break;

        case 7:
            dy = (frameWidth - sx) - 1;
            break;

        default:
            throw new IllegalArgumentException();
        }
        return dy;
    }

}
