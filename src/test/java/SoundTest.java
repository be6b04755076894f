/*
 * Tests the canvas's sound player pool. Each test gets a fresh canvas from newStart, drives it
 * through Phone frames or direct playSound calls, and then reads the canvas's per-slot arrays
 * (soundIds, playCounts, players, streams, loopFlags) together with playerCount, playerCapacity
 * and the byte budget. The slot helper maps a sound id back to its slot index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Sounds through the canvas's player pool, with the emulator's players on the silent device. Each
 * test starts the MIDlet afresh (effects on): its loading jingle, 240, plays in slot 0.
 */
public class SoundTest {
    /**
     * Eleven distinct ids. slotsGrowByFiveWhenFull uses only the first six, so no id there reuses
     * a slot.
     */
    static final int[] SOUNDS = { 224, 225, 226, 227, 228, 229, 240, 241, 242, 243, 244 };
    GameCanvas c;

    @Before
    public void newStart() throws Exception {
        c = Phone.startAfresh().canvas;
        // Effects must start on, because the first two tests depend on this starting state when
        // they switch options.
        assertTrue(Phone.midlet.soundEnabled);
    }

    int slot(int id) {
        // Scans only the first playerCount slots. A result of -1 means "never started" in some
        // tests and "released" in others.
        for (int i = 0; i < c.playerCount; i++) if (c.soundIds[i] == id) return i;
        return -1;
    }

    @Test
    public void effectsPlayWithEffectsOnAndNothingPlaysWithBothOff() throws Exception {
        c = Phone.intro();
        c.phase = 10;
        Phone.frame(c, 0, 40);
        // Key '5' fires, as the later visibility check confirms, so sound 226 must now hold a
        // slot.
        Phone.frame(c, '5', 40);
        int shot = slot(226);
        assertTrue("the shot's sound started", shot >= 0 && c.playing);

        // Turning option 0 off must silence both music and effects, as the next assert checks.
        c.setOptionAndUpdate(0, false);
        assertFalse(Phone.midlet.musicEnabled || Phone.midlet.soundEnabled);
        int plays = c.playCounts[shot];
        // Hiding the shot first means its visibility after the frame can only come from a new
        // shot.
        c.shot.setVisible(false);
        Phone.frame(c, '5', 40);
        assertTrue("fired", c.shot.isVisible());
        assertEquals("but silent", plays, c.playCounts[shot]);
        assertFalse(c.playing);
    }

    @Test
    public void stageMusicStartsWithMusicOn() throws Exception {
        // Option 1 on must still leave effects off, so this test sees music on its own.
        c.setOptionAndUpdate(1, true);
        assertFalse(Phone.midlet.soundEnabled);
        c = Phone.intro();
        Phone.confirm(c);
        Phone.frame(c, 0, 40);
        int music = slot(241);
        assertTrue("the stage music started", music >= 0 && c.playing);
        // Sleeping 1.5 s outlasts the one-second track, so still playing means it loops.
        Thread.sleep(1500);
        assertTrue("it loops past its one second", c.playing);
        c.stopSounds(0);
        assertFalse(c.playing);
    }

    @Test
    public void aSoundPlayedAgainKeepsItsSlot() {
        c.playSound(1, 224);
        int first = slot(224);
        int plays = c.playCounts[first];
        int count = c.playerCount;
        // A repeat of the same id must reuse its slot, bump its play count and leave playerCount
        // unchanged.
        c.playSound(1, 224);
        assertEquals(first, slot(224));
        assertEquals(plays + 1, c.playCounts[first]);
        assertEquals(count, c.playerCount);
    }

    @Test
    public void slotsGrowByFiveWhenFull() {
        // Six distinct ids must raise capacity from 5 to 10, and each id must still be found in
        // its own slot.
        for (int i = 0; i < 5; i++) c.playSound(1, SOUNDS[i]);
        assertEquals(5, c.playerCapacity);
        c.playSound(1, SOUNDS[5]);
        assertEquals(10, c.playerCapacity);
        assertEquals(6, c.playerCount);
        for (int i = 0; i < 6; i++) assertEquals(SOUNDS[i], c.soundIds[slot(SOUNDS[i])]);
    }

    @Test
    public void aForcedSlotIsReleasedWhenItsPlayerEnds() throws Exception {
        assertEquals(0, slot(240));
        assertTrue(c.loopFlags[0]);
        // Once the jingle's player ends, its slot must be emptied and the count must drop to zero.
        Phone.waitFor(() -> slot(240) == -1);
        assertNull(c.players[0]);
        assertEquals(0, c.playerCount);
    }

    @Test
    public void pastTheByteBudgetTheLeastPlayedPlayerIsClosed() throws Exception {
        // Waiting for the jingle's release means the cache holds only the sounds played below.
        Phone.waitFor(() -> c.playerCount == 0);
        c.playSound(1, 224);
        c.playSound(1, 224);
        // 224 has now played twice and 225 once, so 225 is the least played.
        c.playSound(1, 225);
        int rare = slot(225);
        // Setting the budget to exactly what is cached makes the next load go over it.
        c.maxCacheBytes = c.cachedBytes;
        c.playSound(1, 226);
        assertNull("closed", c.players[rare]);
        assertNull("its data dropped", c.streams[rare]);
        assertNotNull(c.players[slot(224)]);
        assertNotNull(c.players[slot(226)]);
    }
}
