/*
 * Works the menus through Phone, which runs the MIDlet in a windowless emulator and feeds it keys
 * and list selections, then reads the screens and MIDlet fields. Several tests restart the MIDlet,
 * by Exit or destroyApp followed by Phone.midlet, to check what the record store carries over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and the menu screens, worked as a player does. */
public class MenuTest {
    static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void loadingEndsAndAKeyOpensTheMenu() throws Exception {
        // Phone.start returns once the canvas reports loaded, yet the state stays at loading until
        // a key arrives.
        GameCanvas c = Phone.start().canvas;
        assertEquals(GameCanvas.STATE_LOADING, c.state);
        Object[] loaded = { c.fontImage, c.hud, c.frameImage, c.paddle, c.slider, c.wheelSprite, c.dropSprite,
            c.gauge, c.cursor, c.ghost, c.shot, c.blockSprite, c.catcher, c.leftPaddle, c.menuIcons[6] };
        for (int i = 0; i < loaded.length; i++) assertNotNull("loaded " + i, loaded[i]);
        assertNotNull(c.messageImages[7]);
        assertNotNull(c.levelImages[4]);
        // Leaves the loading screen with a press and release of 5.
        List menu = Phone.menu();
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) entries[i] = menu.getString(i);
        assertArrayEquals(new String[] { "Play", "Instructions", "Options", "High scores", "About", "Exit" }, entries);
    }

    @Test
    public void instructionsShowAndBackReturns() throws Exception {
        Phone.menu();
        Phone.choose("Instructions");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals("Instructions", form.getTitle());
        // The body is text id 200 from the MIDlet's text table.
        assertEquals(Phone.midlet.getText(200), text(form));
        Phone.canvas().commandAction(Phone.canvas().okCommand, form);
        Phone.waitFor(() -> Phone.current() == Phone.midlet.canvas.mainMenu);
    }

    @Test
    public void effectsAndMusicExcludeEachOtherAndLastAcrossAStart() throws Exception {
        // startAfresh deletes the record store, so this is the default with no saved settings.
        assertTrue("effects on by default", Phone.startAfresh().soundEnabled);
        Phone.menu();
        Phone.choose("Options");
        Phone.waitFor(() -> Phone.current() == Phone.midlet.canvas.optionsList);
        Phone.choose("Music");
        assertTrue(Phone.midlet.musicEnabled);
        assertFalse(Phone.midlet.soundEnabled);
        Phone.choose("Sound effects");
        assertTrue(Phone.midlet.soundEnabled);
        assertFalse("effects switch music off", Phone.midlet.musicEnabled);
        Phone.choose("Music");
        assertFalse("music switches effects off", Phone.midlet.soundEnabled);

        Phone.menu();
        // Exit runs destroyApp, which has the canvas save its options; Phone.midlet then finds the
        // old instance gone and starts a new one, whose constructor reads the stored settings
        // back.
        Phone.choose("Exit");
        ResourceLoader again = Phone.midlet();
        assertTrue(again.musicEnabled);
        assertFalse(again.soundEnabled);
        assertArrayEquals(new boolean[] { false, true }, again.canvas.getOptions());
    }

    @Test
    public void highScoresAreEnteredBestFirstAndKept() throws Exception {
        ResourceLoader m = Phone.startAfresh();
        assertEquals(3, m.submitScore(100000));
        assertEquals(3, m.submitScore(100300));
        // With 100300 and 100000 held, 100100 passes only 100000 in the walk up from the end, so
        // it lands at index 1 and 100000 shifts down.
        assertEquals(3, m.submitScore(100100));
        assertEquals(3, m.submitScore(100400));
        assertEquals(3, m.submitScore(100200));
        // The table is full and 50 beats no entry, so pos stays 5, equal to MAX_SCORES, and
        // submitScore returns 1 without saving.
        assertEquals("lower than the whole table", 1, m.submitScore(50));
        Phone.midlet.destroyApp(true);
        m = Phone.midlet();
        assertEquals(5, m.scoreCount);
        assertArrayEquals(new int[] { 100400, 100300, 100200, 100100, 100000 }, m.scoreValues);
        Phone.menu();
        Phone.choose("High scores");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        // Each line reads rank, name and score; every entry is named PLAYER.
        assertTrue(text((Form) Phone.current()).startsWith("1. PLAYER 100400\n2. PLAYER 100300\n"));
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        // The version comes from the manifest the build produces, the same file Phone hands the
        // emulator.
        Manifest manifest = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF"));
        String version = manifest.getMainAttributes().getValue("MIDlet-Version");
        Phone.menu();
        Phone.choose("About");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertTrue(text((Form) Phone.current()).contains(version + "\n"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        ResourceLoader m = Phone.midlet();
        Phone.menu();
        Phone.choose("Exit");
        // After Exit the emulator has moved on from this instance and holds no context for it.
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
        assertSame(null, MIDletBridge.getMIDletContext(m));
    }
}
