import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the emulator starts it from the built
 * manifest, and works its screens the way the emulator hands on keys and commands.
 */
class Phone {
    static ResourceLoader midlet;

    /** The running MIDlet with its loading done; started (again) when it is not running. */
    static ResourceLoader midlet() throws Exception {
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) start();
        return midlet;
    }

    /** A new start: the first one opens the emulator, later ones start the MIDlet in it again. */
    static ResourceLoader start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] { "--device", "device/phone-176x208.xml", "--appclassloader", "system",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "ResourceLoader" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.canvas.loaded);
        return midlet;
    }

    /** A new start with the record store deleted: default options, an empty high-score table. */
    static ResourceLoader startAfresh() throws Exception {
        midlet().destroyApp(true);
        RecordStore.deleteRecordStore(ResourceLoader.SETTINGS_STORE);
        return start();
    }

    static GameCanvas canvas() throws Exception {
        return midlet().canvas;
    }

    /** What the running MIDlet shows. */
    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The main menu, reached the way a player leaves the loading screen or a game. */
    static List menu() throws Exception {
        GameCanvas c = canvas();
        if (c.state == GameCanvas.STATE_LOADING) {
            c.keyPressed('5');
            c.keyReleased('5');
        } else if (current() != c.mainMenu) {
            c.setState(8);
        }
        waitFor(() -> midlet.canvas.mainMenu != null && current() == midlet.canvas.mainMenu);
        return c.mainMenu;
    }

    /** Selects the entry with this label in the list on screen, as the select key does. */
    static void choose(String label) throws Exception {
        List list = (List) current();
        int i = 0;
        while (!list.getString(i).equals(label)) i++;
        list.setSelectedIndex(i, true);
        midlet.canvas.commandAction(List.SELECT_COMMAND, list);
    }

    /** A new game from the menu: Play, or New game and Yes once a game has begun. */
    static GameCanvas play() throws Exception {
        menu();
        GameCanvas c = midlet.canvas;
        if (c.firstRun) {
            choose("New game");
            waitFor(() -> current() == c.newGameForm);
            c.commandAction(c.yesCommand, c.newGameForm);
        } else {
            choose("Play");
        }
        return takeOver();
    }

    /** A new game run up to its first stage's intro, set up for the level. */
    static GameCanvas intro() throws Exception {
        GameCanvas c = play();
        frames(c, () -> c.lastPhase == 2);
        return c;
    }

    /** Waits for the game to run, then stops its loop: the test runs the frames from here. */
    static GameCanvas takeOver() throws Exception {
        GameCanvas c = midlet.canvas;
        waitFor(() -> c.state == 2 && c.gameThread != null);
        Thread loop = c.gameThread;
        c.stopThreads();
        loop.join();
        return c;
    }

    /** One frame of the game loop with a key pressed in it (0 for none). */
    static void frame(GameCanvas c, int keyCode, long ms) {
        if (keyCode != 0) c.keyPressed(keyCode);
        c.updateGame(ms);
        c.keysHeld = 0;
        if (keyCode != 0) c.keyReleased(keyCode);
    }

    /** Frames without keys, until the condition holds or about a minute of game time is over. */
    static void frames(GameCanvas c, BooleanSupplier until) {
        for (int i = 0; i < 1500 && !until.getAsBoolean(); i++) frame(c, 0, 40);
        assertTrue("never happened", until.getAsBoolean());
    }

    /** Sets up a message screen if it is new and waits out its opening. */
    static void open(GameCanvas c) {
        if (c.lastPhase != c.phase) frame(c, 0, 40);
        frames(c, () -> c.introTime >= 800);
    }

    /** Waits out a message screen's opening, then confirms it with 5. */
    static void confirm(GameCanvas c) {
        int phase = c.phase;
        open(c);
        frame(c, '5', 40);
        assertTrue("message screen " + phase + " stayed", c.phase != phase);
    }
}
