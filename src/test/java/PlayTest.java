/*
 * Plays the stages by hand: the setup seeds the random source and runs a new game to its first
 * intro, then the tests step the stopped loop themselves, 40 ms a frame. They either play a stage
 * as a player would or set phase and counters straight to a case and check the phase one frame
 * later; setting lastPhase with phase keeps that frame from treating the screen as new.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The stages as played: the test runs the game loop's frames itself, with keys pressed in them. */
public class PlayTest {
    GameCanvas c;

    @Before
    public void newGame() throws Exception {
        // Seeded before the game starts so ResourceLoader.random gives the same sequence each run.
        ResourceLoader.rnd = new Random(7);
        c = Phone.intro();
    }

    /** Catches like a player: steps towards the lowest falling block, or waits in the middle. */
    void catchFrame() {
        // Half of the 176-pixel range the paddle is held to, used when no block is falling.
        int target = 88;
        int lowest = -1000;
        for (int i = 0; i < 5; i++) {
            if (c.dropBlocks[i].isVisible() && c.dropBlocks[i].getY() > lowest) {
                lowest = c.dropBlocks[i].getY();
                target = c.dropBlocks[i].getX();
            }
        }
        // A 3-pixel dead zone each side keeps the paddle from stepping back and forth over its
        // target; 6 moves right and 4 left, as catchingStage shows.
        int key = target > c.paddle.getX() + 3 ? '6' : target < c.paddle.getX() - 3 ? '4' : 0;
        if (key != 0) c.keyPressed(key);
        c.updateGame(40);
        c.keysHeld = 0;
        if (key != 0) c.keyReleased(key);
    }

    @Test
    public void introShowsThePassMarkAndWaitsForItsOpening() {
        assertTrue(c.menuText, c.menuText.endsWith("\n50 %"));
        Phone.frame(c, '5', 40);
        assertEquals("5 during the opening does not skip", 2, c.phase);
        Phone.confirm(c);
        assertEquals(3, c.phase);
    }

    @Test
    public void catchingStage() {
        Phone.confirm(c);
        // Key code -4 is held across frames: the paddle runs to 176 - paddleWidth / 2, its
        // rightmost place, and one more frame must not move it.
        c.keyPressed(-4);
        Phone.frames(c, () -> c.paddle.getX() == 176 - c.paddleWidth / 2);
        Phone.frame(c, 0, 40);
        assertEquals("stays on screen", 176 - c.paddleWidth / 2, c.paddle.getX());
        c.keyReleased(-4);
        c.keyPressed('4');
        // Then 4 drives it to paddleWidth / 2, the left end, where it waits for a block to be
        // missed.
        Phone.frames(c, () -> c.paddle.getX() == c.paddleWidth / 2);
        c.keyReleased('4');
        Phone.frames(c, () -> c.dropCount > 0);
        boolean splashed = false;
        for (int i = 0; i < 5; i++) splashed |= c.splashBlocks[i].isVisible();
        assertTrue("a missed block splashes and stacks", splashed);

        // Up to 3000 frames, 120 s of game time, to land a first catch.
        for (int i = 0; i < 3000 && c.hitCount == 0; i++) catchFrame();
        assertTrue("a catch scores", c.hitCount > 0 && c.score > 0);
        assertTrue("and shows on the slider", c.slider.getAnimation() >= 2);
        for (int i = 0; i < 3000 && c.phase == 3; i++) catchFrame();
        assertEquals("every block dropped", c.targetCount, c.dropsMade);
        assertTrue("result " + c.phase, c.phase == 4 || c.phase == 5 || c.phase == 8);
    }

    @Test
    public void catchingResultBranches() {
        Phone.confirm(c);
        Phone.frame(c, 0, 40);
        int[][] cases = { // caught of 20 (50% to pass), level, hard mode, lives, result
            { 9, 0, 0, 2, 8 }, { 9, 0, 0, 1, 9 }, { 10, 0, 0, 2, 5 }, { 11, 0, 0, 2, 4 }, { 20, 4, 0, 2, 6 }, { 20, 4, 1, 2, 7 } };
        for (int i = 0; i < cases.length; i++) {
            c.phase = c.lastPhase = 3;
            c.hitCount = cases[i][0];
            c.level = cases[i][1];
            c.hardMode = cases[i][2] == 1;
            c.lives = cases[i][3];
            c.targetCount = 20;
            c.passPercent = 50;
            // With the end flags raised, one frame is expected to decide the result from these
            // counts.
            c.levelDone = c.allClear = c.roundDone = true;
            Phone.frame(c, 0, 40);
            assertEquals("case " + i, cases[i][4], c.phase);
            if (c.phase == 8) assertEquals("a life lost", 1, c.lives);
        }
    }

    @Test
    public void shootingStage() {
        // Jumps to the shooting stage; the first frame sets it up since lastPhase still differs.
        c.phase = 10;
        Phone.frame(c, 0, 40);
        int x = c.cursor.getX();
        long time = c.timeLeftMs;
        Phone.frame(c, 0, 40);
        assertTrue("the target crosses", c.cursor.getX() != x);
        assertEquals("the clock runs down", time - 40, c.timeLeftMs);
        for (int i = 0; i < 2000 && c.roundHits == 0; i++) {
            // Fires with -5 only while ghostHit is set and no shot is in flight.
            Phone.frame(c, c.ghostHit && !c.shot.isVisible() ? -5 : 0, 40);
        }
        assertEquals(1, c.roundHits);
        assertTrue("a hit scores", c.score >= 40);
        assertTrue("the target falls", c.cursorFalling);
        Phone.frames(c, () -> c.phase != 10);
        assertTrue(c.timeLeftMs <= 0);
        assertTrue("result " + c.phase, c.phase >= 11 && c.phase <= 13);
    }

    @Test
    public void shootingResultBranches() {
        c.phase = 10;
        Phone.frame(c, 0, 40);
        int[][] cases = { // level, rounds, hits, result
            { 1, 4, 3, 13 }, { 1, 2, 1, 11 }, { 0, 4, 3, 11 }, { 0, 10, 5, 12 }, { 0, 4, 1, 12 } };
        for (int i = 0; i < cases.length; i++) {
            c.phase = c.lastPhase = 10;
            c.level = cases[i][0];
            c.totalRounds = cases[i][1];
            c.roundHits = cases[i][2];
            // No swing time and 40 ms left, so the single 40 ms frame runs the clock out.
            c.swingTime = 0;
            c.timeLeftMs = 40;
            Phone.frame(c, 0, 40);
            assertEquals("case " + i, cases[i][3], c.phase);
        }
    }

    /** The grid stage, set up, with the grid held still so that it drops nothing by itself. */
    void stillGrid() {
        c.phase = 14;
        Phone.frame(c, 0, 40);
        c.dropSpeed = 0;
    }

    @Test
    public void gridStageSinksDropsAndIsShotFromBelow() {
        c.phase = 14;
        Phone.frame(c, 0, 40);
        int x = c.gridX;
        int y = c.gridY;
        Phone.frames(c, () -> c.gridX != x);
        assertEquals("steps sideways", y, c.gridY);
        Phone.frames(c, () -> c.gridY > y);
        boolean dropped = false;
        for (int i = 0; i < 1500 && !dropped; i++) {
            Phone.frame(c, 0, 40);
            for (int j = 0; j < 5; j++) dropped |= c.dropBlocks[j].isVisible();
        }
        assertTrue("drops blocks", dropped);

        c.keyPressed('6');
        int catcherX = c.catcher.getX();
        Phone.frames(c, () -> c.catcher.getX() > catcherX + 20 || c.catcherReset);
        c.keyReleased('6');
        // A shot is only tried once the catcher is back in play and no shot is on screen.
        Phone.frames(c, () -> !c.catcherReset && !c.shot.isVisible());
        Phone.frame(c, '5', 40);
        int shotY = c.shot.getY();
        Phone.frame(c, 0, 40);
        assertTrue("fires upwards", c.shot.getY() < shotY);
    }

    @Test
    public void eachShieldTakesFourBlocks() {
        stillGrid();
        for (int hit = 1; hit <= 4; hit++) {
            c.addDrop(c.leftPaddle.getX(), 90, -1);
            // (nextBlock + 4) % 5 is nextBlock - 1 wrapped into 0..4, and the wait ends when that
            // block is gone.
            Phone.frames(c, () -> !c.dropBlocks[(c.nextBlock + 4) % 5].isVisible());
            assertEquals(hit, c.leftPaddle.getFrame());
        }
        assertFalse(c.leftPaddle.isVisible());
        assertTrue(c.rightPaddle.isVisible());
    }

    @Test
    public void aBlockOnTheCatcherCostsALife() {
        stillGrid();
        c.keyPressed('6');
        Phone.frames(c, () -> c.catcher.getX() > 88);
        c.keyReleased('6');
        c.addDrop(c.catcher.getX(), 90, 1);
        Phone.frames(c, () -> c.catcherReset);
        assertEquals(2, c.livesLeft);
        Phone.frames(c, () -> !c.catcherReset);
        assertEquals("back at the start", c.catcherWidth / 2, c.catcher.getX());
        assertEquals(14, c.phase);
    }

    @Test
    public void clearingTheGridWins() {
        stillGrid();
        // Leaves block 7 as the only one of nine, with blocksLeft and recalcGrid brought in line.
        for (int i = 0; i < 9; i++) c.blocks[i].setVisible(i == 7);
        c.blocksLeft = 1;
        c.recalcGrid();
        c.keyPressed('6');
        Phone.frames(c, () -> c.catcher.getX() >= c.blocks[7].getX());
        c.keyReleased('6');
        int score = c.score;
        Phone.frame(c, '5', 40);
        Phone.frames(c, () -> c.phase != 14);
        assertEquals(15, c.phase);
        Phone.frame(c, 0, 40);
        // 35 for the block plus 120 for each of the 3 lives left: 395 more.
        assertEquals("the block and the lives left", score + 35 + 3 * 120, c.score);
    }

    @Test
    public void theGridIsLostWithTheLastLifeOrWhenItSinksTooLow() {
        stillGrid();
        c.livesLeft = 1;
        // On the last life a block onto the catcher ends the grid: finished is raised, blinkOn
        // comes on, then the phase becomes 16.
        c.addDrop(c.catcher.getX(), 120, 1);
        Phone.frames(c, () -> c.finished);
        Phone.frames(c, () -> c.blinkOn);
        Phone.frames(c, () -> c.phase != 14);
        assertEquals(16, c.phase);

        stillGrid();
        c.gridY = c.gridMaxY + 1;
        Phone.frame(c, 0, 40);
        assertTrue(c.finished);
        Phone.frames(c, () -> c.phase != 14);
        assertEquals(16, c.phase);
    }

    @Test
    public void fiveLevelsThenHardModeThenTheGameEndsInTheHighScores() throws Exception {
        c.phase = 11;
        // Confirming 11 moves to level 1; the following frame opens its intro, phase 2.
        Phone.confirm(c);
        assertEquals(1, c.level);
        Phone.frame(c, 0, 40);
        assertEquals("the next level's intro", 2, c.phase);

        // Level 4 is the last: after its 4 and 6 screens hard mode starts over at level 0 in phase
        // 1.
        c.level = 4;
        c.phase = 4;
        Phone.confirm(c);
        c.phase = 6;
        Phone.confirm(c);
        assertTrue(c.hardMode);
        assertEquals(0, c.level);
        assertEquals(1, c.phase);

        c.level = 4;
        // One above the lowest table slot, so submitScore places it whether or not the table is
        // full.
        int score = 1 + Phone.midlet.scoreValues[ResourceLoader.MAX_SCORES - 1];
        c.score = score;
        c.phase = 7;
        Phone.open(c);
        Phone.frame(c, '5', 40);
        assertTrue("the game ends", GameCanvas.exitRequested);
        // The loop is run on the test thread, with gameThread pointing at it, and must return with
        // the high-score state, 3.
        c.gameThread = Thread.currentThread();
        c.gameLoop();
        assertEquals("high scores", 3, c.state);
        int entered = 0;
        while (Phone.midlet.scoreValues[entered] != score) entered++;
        assertEquals("PLAYER", Phone.midlet.scoreNames[entered]);
    }

    @Test
    public void rightSoftKeyOpensTheMenuWhereContinueResumesAndNewGameAsks() throws Exception {
        Phone.confirm(c);
        Phone.frame(c, '6', 40);
        c.score = 345;
        c.level = 3;
        int x = c.paddle.getX();
        // -7, the right soft key, leaves the game for the menu, whose first entry becomes
        // Continue.
        c.keyPressed(-7);
        c.keyReleased(-7);
        Phone.waitFor(() -> Phone.current() == c.mainMenu);
        assertEquals("Continue", c.mainMenu.getString(0));
        Phone.choose("Continue");
        Phone.takeOver();
        assertEquals(3, c.phase);
        assertEquals(345, c.score);
        assertEquals(3, c.level);
        assertEquals(x, c.paddle.getX());

        c.keyPressed(-7);
        c.keyReleased(-7);
        Phone.waitFor(() -> Phone.current() == c.mainMenu);
        Phone.choose("New game");
        Phone.waitFor(() -> Phone.current() == c.newGameForm);
        // Cancel goes back to the menu; only Yes then resets score and level.
        c.commandAction(c.cancelCommand, c.newGameForm);
        Phone.waitFor(() -> Phone.current() == c.mainMenu);
        Phone.choose("New game");
        c.commandAction(c.yesCommand, c.newGameForm);
        Phone.takeOver();
        assertEquals(0, c.score);
        assertEquals(0, c.level);
    }

    @Test
    public void aHiddenCanvasStopsTheGameAndItsReturnShowsTheMenu() throws Exception {
        // takeOver stopped the loop, so it is restarted and seen running when introTime grows.
        c.startThread();
        Thread loop = c.gameThread;
        int opening = c.introTime;
        Phone.waitFor(() -> c.introTime > opening);
        Display display = Display.getDisplay(Phone.midlet);
        // Showing another screen hides the canvas; its loop is expected to end within 2 s.
        display.setCurrent(new Form("Incoming call"));
        loop.join(2000);
        assertFalse("stopped", loop.isAlive());
        display.setCurrent(c);
        Phone.waitFor(() -> Phone.current() == c.mainMenu);
        assertEquals("Continue", c.mainMenu.getString(0));
    }

    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) Phone.frame(c, keys.charAt(i), 40);
    }

    @Test
    public void keypadSequences() {
        // 787902, 787903 and 787901 jump to phases 10, 14 and 1.
        type("787902");
        assertEquals(10, c.phase);
        type("787903");
        assertEquals(14, c.phase);
        type("787901");
        assertEquals(1, c.phase);
        type("787909");
        assertEquals(1, c.level);
        // After 787909 a lone 9 raises the level again and 8 lowers it.
        type("9");
        assertEquals("the sequence stays armed", 2, c.level);
        type("8");
        assertEquals(1, c.level);
        Phone.frame(c, 0, 40);
        Phone.confirm(c);
        assertEquals(3, c.phase);
        type("787900");
        assertEquals("ten blocks fewer", 15, c.targetCount);
        type("77707");
        assertTrue(c.showFps);
        type("77702");
        assertTrue(c.cheatUnlocked);
        type("77701");
        assertEquals(7, c.phase);
    }
}
