/*
 * Drives the canvas's software drawing directly: each test takes the running canvas from Phone,
 * points it at a fresh 8 x 4 buffer, makes several calls, then compares the whole buffer with rows
 * spelled out by hand.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Before;
import org.junit.Test;

/** drawTiles and drawScaled on the running canvas's 8 x 4 frame buffer; 99 marks untouched pixels. */
public class FrameBufferTest {
    static final byte[] BYTES = { 1, 2, 0, 3, 4, 5 };       // 3 x 2, one palette index a byte
    static final byte[] NIBBLES = { 0x12, 0x30 };           // 4 x 1: pixels 1, 2, 3, 0
    short[] palette = new short[256];
    GameCanvas c;

    @Before
    public void blankBuffer() throws Exception {
        c = Phone.canvas();
        c.bufferWidth = 8;
        c.bufferHeight = 4;
        c.frameBuffer = new short[32];
        java.util.Arrays.fill(c.frameBuffer, (short) 99);
        // Entry 0 stays 0; the expected rows show index 0 leaving the pixel untouched.
        for (int i = 1; i < 16; i++) {
            palette[i] = (short) (20 + i);       // low nibbles and bytes
            palette[16 * i] = (short) (20 + i);  // high nibbles are looked up unshifted
        }
    }

    static short[] rows(int[][] rows) {
        short[] pixels = new short[32];
        for (int i = 0; i < 32; i++) pixels[i] = (short) rows[i / 8][i % 8];
        return pixels;
    }

    @Test
    public void bytesAreCopiedClippedAndZeroLeavesThePixel() {
        c.drawTiles(null, BYTES, false, 3, 2, palette, 2, 0, false, false, 0, 0, 8, 4);
        // The last four arguments bound the drawing: with width 7, column 7 keeps 99 instead of 22
        // and 24.
        c.drawTiles(null, BYTES, false, 3, 2, palette, 6, 1, false, false, 0, 0, 7, 4);
        // From x -1 the first byte is clipped, so row 3 begins with 22.
        c.drawTiles(null, BYTES, false, 3, 2, palette, -1, 3, false, false, 0, 0, 8, 4);
        assertArrayEquals(rows(new int[][] {
            { 99, 99, 21, 22, 99, 99, 99, 99 },
            { 99, 99, 23, 24, 25, 99, 21, 99 },
            { 99, 99, 99, 99, 99, 99, 23, 99 },
            { 22, 99, 99, 99, 99, 99, 99, 99 } }), c.frameBuffer);
    }

    @Test
    public void bytesAreMirrored() {
        c.drawTiles(null, BYTES, false, 3, 2, palette, 0, 0, true, false, 0, 0, 8, 4);
        c.drawTiles(null, BYTES, false, 3, 2, palette, 4, 2, false, true, 0, 0, 8, 4);
        c.drawTiles(null, BYTES, false, 3, 2, palette, 0, 2, true, true, 0, 0, 8, 4);
        assertArrayEquals(rows(new int[][] {
            { 99, 22, 21, 99, 99, 99, 99, 99 },
            { 25, 24, 23, 99, 99, 99, 99, 99 },
            { 25, 24, 23, 99, 23, 24, 25, 99 },
            { 99, 22, 21, 99, 21, 22, 99, 99 } }), c.frameBuffer);
    }

    @Test
    public void nibblesAreCopiedFromOddStartsAndMirrored() {
        c.drawTiles(null, NIBBLES, true, 4, 1, palette, 1, 0, false, false, 0, 0, 8, 4);
        // From x -1 the high nibble of byte 0 is clipped, so copying starts on a low nibble.
        c.drawTiles(null, NIBBLES, true, 4, 1, palette, -1, 1, false, false, 0, 0, 8, 4);
        c.drawTiles(null, NIBBLES, true, 4, 1, palette, 2, 2, true, false, 0, 0, 8, 4);
        // Read as 2 x 2 the nibbles are rows 1 2 and 3 0; flipped both ways they land as 0 3 over
        // 2 1.
        c.drawTiles(null, NIBBLES, true, 2, 2, palette, 6, 2, true, true, 0, 0, 8, 4);
        assertArrayEquals(rows(new int[][] {
            { 99, 21, 22, 23, 99, 99, 99, 99 },
            { 22, 23, 99, 99, 99, 99, 99, 99 },
            { 99, 99, 99, 23, 22, 21, 99, 23 },
            { 99, 99, 99, 99, 99, 99, 22, 21 } }), c.frameBuffer);
    }

    @Test
    public void scaledDrawsStretchClipAndMirror() {
        // A 2 x 2 source reads only the first four bytes, 1 2 0 3, each stretched into a 2 x 2
        // block.
        c.drawScaled(null, BYTES, false, 2, 2, palette, 0, 0, 4, 4, false, false, 0, 0, 8, 4);
        c.drawScaled(null, BYTES, false, 2, 2, palette, 4, 0, 4, 2, true, false, 0, 0, 8, 4);
        // Stretched to 8 wide from column 2, its last pair, past the buffer edge, is clipped.
        c.drawScaled(null, NIBBLES, true, 4, 1, palette, 2, 3, 8, 1, false, false, 0, 0, 8, 4);
        assertArrayEquals(rows(new int[][] {
            { 21, 21, 22, 22, 22, 22, 21, 21 },
            { 21, 21, 22, 22, 23, 23, 99, 99 },
            { 99, 99, 23, 23, 99, 99, 99, 99 },
            { 99, 99, 21, 21, 22, 22, 23, 23 } }), c.frameBuffer);
    }
}
