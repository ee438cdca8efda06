/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is only what
 * MainCanvas uses: an abstract Canvas that the phone shows full screen, with no soft-key labels.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
