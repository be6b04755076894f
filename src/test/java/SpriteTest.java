/*
 * Checks the Sprite rules on copies of the canvas's loaded sprites: collisions against visibility
 * and a narrowed collision rectangle, and one-shot versus looping animation as animate is fed
 * elapsed milliseconds. It also checks painting by reference point within the Graphics clip, by
 * reading pixels back from an image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sprite rules the stages rest on, on the game's own loaded sprites. */
public class SpriteTest {
    @Test
    public void collisionsHonourVisibilityAndCollisionBoxes() throws Exception {
        Sprite a = new Sprite(Phone.canvas().dropSprite);   // 10 x 10 about its centre
        Sprite b = new Sprite(a);
        a.setPosition(50, 50);
        // At x 58 the boxes are 45..54 and 53..62, which overlap in columns 53 and 54.
        b.setPosition(58, 50);
        assertTrue(a.collidesWith(b, false));
        b.setVisible(false);
        // A hidden sprite must not collide from either side.
        assertFalse(a.collidesWith(b, false));
        assertFalse(b.collidesWith(a, false));
        b.setVisible(true);
        a.setCollisionRect(0, 0, 4, 10);                    // x 45..48 only
        // The narrowed box 45..48 no longer reaches b's 53..62.
        assertFalse(a.collidesWith(b, false));
        b.setPosition(53, 50);                              // x 48..57
        // The box 48..57 meets a's narrowed box at column 48 alone.
        assertTrue(b.collidesWith(a, false));
        b.setPosition(53, 60);                              // just below
        // At y 60, b spans rows 55..64 while a spans 45..54, so they do not touch.
        assertFalse(b.collidesWith(a, false));
    }

    @Test
    public void oneShotAnimationsEndWhileLoopsGoOn() throws Exception {
        Sprite splash = new Sprite(Phone.canvas().dropSprite);
        splash.setAnimation(1);                             // one-shot: 3 frames of 80 ms
        // 160 ms covers two 80 ms frames, which lands on frame 2 without yet finishing it.
        splash.animate(160);
        assertEquals(2, splash.getFrame());
        assertFalse(splash.isAnimationDone());
        // The total reaches 240 ms, the end of the third frame, so the one-shot is done.
        splash.animate(80);
        assertTrue(splash.isAnimationDone());
        assertEquals("stays on its last frame", 2, splash.getFrame());
        splash.setFrame(0);
        // Setting a frame must clear the done state.
        assertFalse("restarted", splash.isAnimationDone());

        Sprite wheel = new Sprite(Phone.canvas().wheelSprite);
        wheel.setAnimation(1);                              // loops: 2 frames of 100 ms
        // 250 ms covers two whole 100 ms frames, and 2 mod 2 wraps back to frame 0.
        wheel.animate(250);
        assertEquals(0, wheel.getFrame());
        assertFalse(wheel.isAnimationDone());
    }

    @Test
    public void paintDrawsTheFrameByItsReferencePointInsideTheClip() throws Exception {
        Sprite paddle = new Sprite(Phone.canvas().paddle);  // 24 x 24 by its bottom centre
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, 176, 185);
        // With its reference point at the bottom centre, y 190 puts the 24-pixel frame on rows
        // 166..189, but the clip stops before row 185.
        paddle.setPosition(88, 190);
        paddle.paint(g);
        // Painting must leave the caller's clip unchanged.
        assertEquals(185, g.getClipHeight());
        int[] column = new int[30];
        // Reads a one-pixel column at x 88 from y 162, so index i is row 162 + i: index 4 is row
        // 166 and index 23 is row 185.
        screen.getRGB(column, 0, 1, 88, 162, 1, 30);
        assertEquals("white above", 0xffffff, column[3] & 0xffffff);
        assertTrue("painted from y 166", (column[4] & 0xffffff) != 0xffffff);
        assertTrue("to the clip", (column[22] & 0xffffff) != 0xffffff);
        assertEquals("not past it", 0xffffff, column[23] & 0xffffff);
    }
}
