/*
 * Stand-in for the Nokia UI API's full-screen canvas, which the emulator does not provide.
 * It is a plain MIDP Canvas switched to full-screen mode; only what GameCanvas uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
