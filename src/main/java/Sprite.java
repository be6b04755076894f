import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated strip of equal frames cut from one image, placed by its reference point. The table
 * (a text line) reads "width,height,refX,refY" then, per animation, ";msPerFrame,loop,frame,...".
 * Frames are numbered across the image row by row.
 */
public class Sprite {
    Image image;
    int width;
    int height;
    int refX;
    int refY;
    int[] frameTimes;
    boolean[] loops;
    int[][] frames;

    int x;
    int y;
    int animation;
    int frame;
    int elapsed;
    boolean done;
    boolean visible = true;
    int colX;
    int colY;
    int colW;
    int colH;

    /** The image and table stored under id. */
    public static Sprite load(GameCanvas canvas, int id) throws IOException {
        return new Sprite(canvas.loadImage(id), canvas.getText(id));
    }

    Sprite(Image image, String table) {
        this.image = image;
        int[] head = parseInts(table.substring(0, table.indexOf(';')));
        width = head[0];
        height = head[1];
        refX = head[2];
        refY = head[3];
        int count = 0;
        for (int i = table.indexOf(';'); i != -1; i = table.indexOf(';', i + 1)) count++;
        frameTimes = new int[count];
        loops = new boolean[count];
        frames = new int[count][];
        int start = table.indexOf(';') + 1;
        for (int a = 0; a < count; a++) {
            int end = table.indexOf(';', start);
            if (end == -1) end = table.length();
            int[] values = parseInts(table.substring(start, end));
            frameTimes[a] = values[0];
            loops[a] = values[1] != 0;
            frames[a] = new int[values.length - 2];
            System.arraycopy(values, 2, frames[a], 0, frames[a].length);
            start = end + 1;
        }
        setCollisionRect(0, 0, width, height);
    }

    public Sprite(Sprite s) {
        image = s.image;
        width = s.width;
        height = s.height;
        refX = s.refX;
        refY = s.refY;
        frameTimes = s.frameTimes;
        loops = s.loops;
        frames = s.frames;
        x = s.x;
        y = s.y;
        animation = s.animation;
        frame = s.frame;
        elapsed = s.elapsed;
        done = s.done;
        visible = s.visible;
        setCollisionRect(s.colX, s.colY, s.colW, s.colH);
    }

    static int[] parseInts(String list) {
        int count = 1;
        for (int i = list.indexOf(','); i != -1; i = list.indexOf(',', i + 1)) count++;
        int[] values = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = list.indexOf(',', start);
            if (end == -1) end = list.length();
            values[i] = Integer.parseInt(list.substring(start, end).trim());
            start = end + 1;
        }
        return values;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() { return x; }
    public int getY() { return y; }

    /** Starts animation a from its first frame. */
    public void setAnimation(int a) {
        animation = a;
        setFrame(0);
    }

    public int getAnimation() { return animation; }

    /** Shows frame f of the current animation and restarts its timing. */
    public void setFrame(int f) {
        frame = f;
        elapsed = 0;
        done = false;
    }

    public int getFrame() { return frame; }

    /** Advances the animation by ms; a one-shot animation stops on its last frame. */
    public void animate(long ms) {
        int time = frameTimes[animation];
        if (done || time <= 0) return;
        elapsed += (int) ms;
        while (elapsed >= time) {
            elapsed -= time;
            if (frame + 1 < frames[animation].length) {
                frame++;
            } else if (loops[animation]) {
                frame = 0;
            } else {
                done = true;
                return;
            }
        }
    }

    /** True once a one-shot animation has passed its last frame. */
    public boolean isAnimationDone() { return done; }

    public void setVisible(boolean v) { visible = v; }
    public boolean isVisible() { return visible; }

    /** The box that collides, from the frame's top-left. */
    public void setCollisionRect(int cx, int cy, int cw, int ch) {
        colX = cx;
        colY = cy;
        colW = cw;
        colH = ch;
    }

    /** Whether the collision boxes overlap; hidden sprites never collide. */
    public boolean collidesWith(Sprite s, boolean pixelLevel) {
        if (!visible || !s.visible) return false;
        int left = x - refX + colX;
        int top = y - refY + colY;
        int sLeft = s.x - s.refX + s.colX;
        int sTop = s.y - s.refY + s.colY;
        return left < sLeft + s.colW && sLeft < left + colW && top < sTop + s.colH && sTop < top + colH;
    }

    /** Draws the current frame inside the caller's clip, which it leaves as it was. */
    public void paint(Graphics g) {
        if (!visible) return;
        int index = frames[animation][frame];
        int columns = image.getWidth() / width;
        int left = x - refX;
        int top = y - refY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(left, top, width, height);
        g.drawImage(image, left - index % columns * width, top - index / columns * height, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
