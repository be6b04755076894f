/*
 * Stand-in for the phone's sound hardware: a silent Java Sound device for machines without a
 * sound card, where Java Sound offers no Clip and the emulator cannot create a player. Its mixer
 * hands out Clips that play nothing but keep time: a started clip runs for its length (and its
 * loops), then stops and sends a STOP event, which the emulator's player reports as endOfMedia.
 * Only what the emulator's player calls does real work. Registered in META-INF/services.
 */
package silentaudio;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Plays nothing, keeps time", "1.0") { };
    static final Line.Info CLIP_INFO = new Line.Info(Clip.class);
    static final Timer TIMER = new Timer(true);
    static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not this provider's mixer");
        return MIXER;
    }

    static class SilentMixer implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { CLIP_INFO }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(Clip.class);
        }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("only clips: " + info);
            return new SilentClip();
        }
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        /**
         * The mixer always reports itself open, and open and close do nothing, whereas a Java
         * Sound mixer stays closed until it is opened.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** A clip that keeps the time its sound would take, without a sound device. */
    static class SilentClip implements Clip {
        AudioFormat format;
        int frames;
        boolean open;
        boolean running;
        int loops;
        long position;
        long started;
        TimerTask task;
        Vector listeners = new Vector();

        /**
         * Reads the stream to its end but keeps only the byte count, where a real Clip loads the
         * data to play it.
         */
        public void open(AudioInputStream stream) {
            long bytes = 0;
            byte[] buffer = new byte[4096];
            try {
                int n;
                while ((n = stream.read(buffer)) > 0) bytes += n;
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e.toString());
            }
            open(stream.getFormat(), null, 0, (int) bytes);
        }

        /**
         * The data and offset are ignored and only the size sets the length, so a real Clip would
         * play these bytes but this one plays nothing.
         */
        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            this.format = format;
            frames = bufferSize / Math.max(1, format.getFrameSize());
            position = 0;
            open = true;
            send(LineEvent.Type.OPEN);
        }

        public void open() {
            throw new IllegalArgumentException("a clip opens with its data");
        }

        public void close() {
            synchronized (this) {
                if (!open) return;
                halt();
                open = false;
            }
            send(LineEvent.Type.CLOSE);
        }

        public boolean isOpen() { return open; }

        public void start() {
            if (open && !running) {
                loops = 0;
                play();
                send(LineEvent.Type.START);
            }
        }

        public void loop(int count) {
            if (!open) return;
            boolean wasRunning = running;
            loops = count;
            play();
            if (!wasRunning) send(LineEvent.Type.START);
        }

        public void stop() {
            if (!running) return;
            position = getLongFramePosition();
            halt();
            send(LineEvent.Type.STOP);
        }

        /** (Re)starts the timing from position; the clip stops by itself unless it loops forever. */
        synchronized void play() {
            halt();
            running = true;
            started = System.currentTimeMillis();
            if (loops == LOOP_CONTINUOUSLY) return;
            long remaining = frames - position + (long) loops * frames;
            final TimerTask mine = new TimerTask() {
                public void run() { finish(this); }
            };
            task = mine;
            TIMER.schedule(mine, Math.max(0, remaining * 1000 / (long) format.getFrameRate()));
        }

        synchronized void halt() {
            if (task != null) task.cancel();
            task = null;
            running = false;
        }

        void finish(TimerTask ended) {
            synchronized (this) {
                if (task != ended) return;
                task = null;
                running = false;
                position = frames;
            }
            send(LineEvent.Type.STOP);
        }

        void send(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, position);
            Object[] copy;
            synchronized (listeners) {
                copy = listeners.toArray();
            }
            for (int i = 0; i < copy.length; i++) ((LineListener) copy[i]).update(event);
        }

        public void addLineListener(LineListener listener) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) listeners.addElement(listener);
            }
        }

        public void removeLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.removeElement(listener);
            }
        }

        public int getFrameLength() { return frames; }

        public long getMicrosecondLength() {
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public synchronized void setFramePosition(int frame) {
            position = Math.max(0, Math.min(frame, frames));
            if (running) play();
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1000000L));
        }

        /**
         * Loop points are ignored, so loops always span the whole clip, unlike a real Clip, which
         * loops between the points set here.
         */
        public void setLoopPoints(int start, int end) { }

        /**
         * drain returns at once even while running, whereas a real Clip's drain blocks until its
         * queued data has played.
         */
        public void drain() { }
        public void flush() { }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return frames * format.getFrameSize(); }
        public int available() { return 0; }
        public int getFramePosition() { return (int) getLongFramePosition(); }

        public synchronized long getLongFramePosition() {
            if (!running || frames == 0) return position;
            long played = position + (System.currentTimeMillis() - started) * (long) format.getFrameRate() / 1000;
            return played % frames;
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
        }

        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return CLIP_INFO; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }
    }
}
