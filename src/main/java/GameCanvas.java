/*
 * Runs a three-stage arcade game on a fixed 176 × 208 canvas, with its loading screen, LCDUI menus
 * and forms, saved options and a pooled set of MMAPI players. setState switches screens: it clears
 * the thread fields so running loops stop, shows the chosen Displayable and, for loading or play,
 * starts a thread that run routes by identity to the loader or to gameLoop. Each frame gameLoop
 * calls updateGame, which advances the phase state machine, then repaints synchronously so
 * paintGame draws the phase just handled. Key events become bit masks read by the update.
 * drawTiles and drawScaled are separate blitters into a 16-bit frame buffer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One run method serves three threads: the load thread and the game thread go to runLoadOrGame,
 * and the transition thread made by startTransition applies a deferred setState.
 */
public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    /**
     * State numbers used by setState: 1 and 8 build and show the main menu (1 also swaps
     * exitCommand for backCommand when an exit command exists), 2 plays, 3 shows scores, 4 the
     * instructions form, 5 about, 6 options, 7 the loading screen and 9 a splash image followed by
     * loading.
     */
    protected static final int STATE_LOADING = 7;

    public ResourceLoader loader;

    /**
     * Row-major, one 16-bit colour per pixel, bufferWidth × bufferHeight entries, created on first
     * use by ensureBuffers. The blitters never write a palette value of 0, so 0 acts as
     * transparent.
     */
    public short[] frameBuffer;

    public short[] lineBuffer;

    public int bufferWidth;

    public int bufferHeight;

    /**
     * Scroll origin: subtracted from the clip rectangle in both blitters and from the destination
     * point in drawTiles.
     */
    public int offsetX;

    public int offsetY;

    /**
     * Set by every blit that reaches its copy loops; a fully clipped blit returns before setting
     * it.
     */
    public boolean dirty;

    public boolean useLineBuffer = true;

    /** Bit assigned to each entry of keyMapA */
    private static final int[] bitMasks = {
        1 << 0,  (1 << 1),   (1 << 2),   (1 << 3),   (1 << 4),   (1 << 5),
        1 << 6,  (1 << 7),   (1 << 8),   (1 << 9),   (1 << 10),  (1 << 11),
        1 << 12, (1 << 13),  (1 << 14),  (1 << 15),  (1 << 16),  (1 << 17),
        1 << 18, (1 << 19),  (1 << 20),  (1 << 21),  (1 << 22),  (1 << 23),
        (1 << 24)
    };

    /**
     * gameLoop keeps running only while the current thread is this one, so nulling or replacing
     * the field (stopThreads, startThread) ends a running loop after its current frame.
     */
    protected Thread gameThread;
    /**
     * Target frame time in milliseconds from setFrameRate; 0 makes the loop only yield between
     * frames.
     */
    private int frameDelay;
    /**
     * Static; set by requestExit(true) and consumed by gameLoop, which submits the score and
     * changes state on its next frame.
     */
    public static boolean exitRequested;
    /**
     * Read when the game thread restarts after an interruption: unless it is set, gameLoop returns
     * to the menu instead of continuing play.
     */
    public static boolean resumeGame;
    public byte[] splashData;

    /* ------------------------------------------------------------------ */
    /*  Loading screen                                                    */
    /* ------------------------------------------------------------------ */

    Thread loadThread;
    /**
     * splash is drawn once and then dropped; splashBar and buttonImage are crops of the second
     * splash picture covering the progress bar and soft-key areas, used to repaint just those
     * areas after loading.
     */
    public Image splash;
    public Image splashBar;
    public Image buttonImage;
    public int loadProgress;
    /**
     * Becomes true only if initAll finished without an exception; handleKeys leaves the loading
     * screen only when it is set.
     */
    boolean loaded;
    /**
     * lastState is where ok, cancel and resume return to; setState records the previous state in
     * it before switching.
     */
    int state = STATE_LOADING;
    int lastState = STATE_LOADING;
    /**
     * True once a game has been started. setState(2) skips level setup when it is set, and
     * initMenu uses it to label the play entry and to show the new-game entry.
     */
    boolean firstRun;

    /**
     * Progress bar and colours, set in init: a 126 × 6 bar at (36, 173) filled with barColor and
     * outlined with borderColor.
     */
    protected int barColor;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int borderColor;

    /**
     * Soft-key hint rectangle in the bottom-right corner, 10 × 7 pixels, placed by init.
     */
    int softKeyX;
    int softKeyY;
    int softKeyW;
    int softKeyH;
    /**
     * Flashing state: flipped every 250 ms by the load thread, and recomputed from accumTime by
     * gameLoop.
     */
    boolean blink;

    /* ------------------------------------------------------------------ */
    /*  Key mapping                                                       */
    /* ------------------------------------------------------------------ */

    private int[] keyMapA = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        '*', '#', 0, -12, 0, 0, -3, -4, -1, -2, -5, -5,
        '*', '0', '#'
    };

    /** Extra bits set for the first entries of keyMapA */
    private int[] keyMapB = {
        8388608, 327680, 262144, 393216,
        65536, 1048576, 131072, 589824,
        524288, 655360, 4194304, 16777216
    };

    /**
     * onCommand treats either command as the key bit 0x4000, the same bit handleKeys uses to leave
     * a game.
     */
    Command backCommand;
    Command exitCommand;

    /* ------------------------------------------------------------------ */
    /*  Options                                                           */
    /* ------------------------------------------------------------------ */

    protected int soundOnIndex = -1;
    /**
     * Option slots: initOptions gives soundOnIndex 0 and soundOffIndex 1 and leaves vibrateIndex
     * and extraIndex at -1; showOptions lists no row for a slot that is -1.
     */
    protected int soundOffIndex = -1;
    protected int vibrateIndex = -1;
    protected int extraIndex = -1;

    /**
     * optionNames holds extra option labels listed after the built-in rows; optionValues holds one
     * flag per slot, sized by initOptions as 2 plus the number of extra names.
     */
    String[] optionNames;
    boolean[] optionValues;

    private Vector pendingSounds = new Vector();

    /* ------------------------------------------------------------------ */
    /*  Timing & input state                                              */
    /* ------------------------------------------------------------------ */

    long accumTime;
    long lastTime;
    /**
     * True while this canvas is the current Displayable according to show; hideNotify uses it to
     * tell an outside interruption apart from the canvas switching to one of its own forms.
     */
    boolean onScreen;
    Displayable currentDisplay;
    /**
     * keysPressed holds bits of keys currently down and is cleared per key on release. keysHeld
     * collects presses; after every updateGame the bits it began with are cleared, so it holds
     * only presses since the previous frame.
     */
    protected long keysPressed;
    protected long keysHeld;
    /**
     * State saved by hideNotify when the canvas is hidden while current; showNotify uses it to
     * restart the load or game thread, and showNotify or gameLoop sets it back to -1.
     */
    int pendingState;

    /* ------------------------------------------------------------------ */
    /*  MIDP player pool                                                  */
    /* ------------------------------------------------------------------ */

    static final String[] audioExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3" };
    /**
     * Parallel to audioExtensions: a file found with extension k is played with mimeTypes[k], and
     * mimeIndex stores k per slot.
     */
    static final String[] mimeTypes = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
    };

    /**
     * Player pool as parallel arrays indexed by slot; slots 0 to playerCount - 1 have been handed
     * out, and a soundIds value of 0 marks a slot that freeSlot may reuse.
     */
    Player[] players;
    InputStream[] streams;
    int[] mimeIndex;
    short[] soundIds;
    short[] playCounts;
    boolean[] loopFlags;
    /**
     * playerCapacity is the length of the pool arrays; playerCount is one past the highest slot
     * handed out and only shrinks when the last slot is released.
     */
    int playerCapacity;
    int playerCount;
    /**
     * Cap on players held prefetched or started; activePlayers counts them, raised by
     * prefetchPlayer and lowered by closePlayer.
     */
    public int maxPlayers;
    public int activePlayers;
    /**
     * Byte budget for cached sound data; while cachedBytes exceeds it, closePlayer closes players
     * outright and drops their streams.
     */
    public int maxCacheBytes;
    public int cachedBytes;
    /**
     * When true, evicted players are only stopped and deallocated so they can be restarted, unless
     * the byte budget is exceeded.
     */
    boolean keepPlayers;
    boolean playing;

    /* ------------------------------------------------------------------ */
    /*  Menu labels, forms & commands                                     */
    /* ------------------------------------------------------------------ */

    String playLabel;
    String newGameLabel;
    String continueLabel;
    String instructionsLabel;
    String aboutLabel;
    String scoresLabel;
    String optionsLabel;
    String exitLabel;

    public Command okCommand;
    public Command yesCommand;
    public Command cancelCommand;
    public Command selectCommand;
    Form aboutForm;
    Form messageForm;
    Form newGameForm;
    List optionsList;
    public List mainMenu;
    /**
     * Seven icons loaded from images 6 to 12; entries 5 and 6 double as the off and on markers in
     * the options list.
     */
    Image[] menuIcons;

    /**
     * runThread only calls setState(runState) away from the command callback; run recognises it by
     * identity.
     */
    Thread runThread;
    int runState;
    int score;

    /**
     * The last three per-frame rates; updateGame averages them every third frame into fps.
     */
    int[] fpsHistory = new int[3];
    int fps;
    int fpsIndex;
    /**
     * Recent new key presses, one 4-bit code per frame with a press, newest in the low nibble,
     * compared against fixed sequences at the end of updateGame.
     */
    int keyHistory;
    /**
     * dropBlock takes a landing height from the first threshold above the drop x. Example: x = 100
     * is below 134, 146 and 176; the loop runs downward so 134 is assigned last, giving xLimits[2]
     * = 181 and a landing y of 155 plus random(26).
     */
    static final int[] xThresholds = { 23, 56, 134, 146, 176 };
    static final int[] xLimits = { 166, 173, 181, 162, 180 };
    /**
     * Loading progress: each asset adds one to loadDone and shows 100 × loadDone / loadTotal
     * percent. loadPercent is the value paintGame uses for its own bar while it is above 0.
     */
    int loadTotal;
    int loadDone;
    int loadPercent;
    Image fontImage;
    /**
     * Advance width of each glyph in the font string, one decimal digit per character of text 251.
     */
    int[] charWidths;
    /**
     * level runs 0 to 4 and picks backgrounds and texts. Phase codes in updateGame: 1 start level,
     * 2 level intro, 3 catching, 4 to 9 catching results, 10 shooting, 11 to 13 shooting results,
     * 14 block grid, 15 and 16 its results.
     */
    int level;
    int phase;
    /**
     * prevPhase is what paintGame draws: each update case sets it to the phase it just handled.
     * lastPhase is the phase of the previous update, so a difference marks the first frame of a
     * new phase.
     */
    int prevPhase;
    int lastPhase;

    /* ------------------------------------------------------------------ */
    /*  Game difficulty & scoring                                         */
    /* ------------------------------------------------------------------ */

    boolean levelDone;
    boolean allClear;
    boolean roundDone;
    /**
     * Set after clearing level 4; levels restart from 0 and drops fall at 160 instead of 100 per
     * cent speed.
     */
    boolean hardMode;

    int lives;
    int spawnGap;
    int trackLen;
    int passPercent;
    int targetCount;
    int hitCount;
    int dropsMade;
    int speed;
    int difficulty;
    int hitSize;
    int totalRounds;
    int roundHits;
    int missCount;
    /**
     * Remaining time of the shooting stage in milliseconds, counted down by updateGame.
     */
    long timeLeftMs;

    /** Image index of the message screen shown for each phase */
    static final int[] frameMap = { 0, 0, 0, 0, 1, 2, 3, 3, 4, 4, 0, 5, 6, 7, 0, 5, 6 };
    /**
     * Eight message screens loaded from images 32 to 39, chosen per phase through frameMap.
     */
    Image[] messageImages;
    Image messageImage;

    /* ------------------------------------------------------------------ */
    /*  Message screen animation                                          */
    /* ------------------------------------------------------------------ */

    String menuText;
    boolean textDirty;
    boolean bgDirty;
    boolean cheatUnlocked;
    int bgWidth;
    int bgHeight;
    int bgCenterY;
    int lineCount;
    /**
     * Percentage of the message image height used to space text lines; 75 on the retry and
     * game-over screens, 100 otherwise.
     */
    int textScale;
    /**
     * introTime drives the opening of the message box and is capped at 800 ms; introTimer paces
     * the appearance of text lines.
     */
    int introTime;
    int introTimer;
    int visibleLines;
    /**
     * Clip rectangle of the message box, growing from the point (88, bgCenterY) to the full image
     * size.
     */
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    Image frameImage;

    /**
     * Five level backgrounds, loaded from images 49 to 53 and indexed by level.
     */
    Image[] levelImages;
    Image levelBg;
    int levelBgHeight;
    /**
     * redrawAll asks the message-screen paint for one full background repaint; needRedraw asks for
     * the HUD to be repainted.
     */
    boolean redrawAll;
    Sprite hud;
    int hudHeight;
    boolean needRedraw;
    boolean showFps;

    /* ------------------------------------------------------------------ */
    /*  Catching stage                                                    */
    /* ------------------------------------------------------------------ */

    Sprite paddle;
    int paddleWidth;
    int paddleHeight;
    /**
     * Sub-pixel movement left over from the last step, in hundredths of a pixel.
     */
    int paddleRemainder;
    Sprite slider;
    int consecutiveHits;
    int sliderHeight;
    int sliderWidth;
    Sprite wheelSprite;
    /**
     * Four wheel sprites that move horizontally through the top band and release the falling
     * blocks. Per wheel: wheelDir is -1 or 1, wheelOffset a random shift of its start, wheelNextX
     * the x at which it drops, wheelFrac its sub-pixel remainder.
     */
    Sprite[] wheels;
    int wheelWidth;
    int wheelHeight;
    int[] wheelDir;
    int[] wheelOffset;
    int[] wheelNextX;
    int[] wheelFrac;
    /**
     * Ring index 0 to 4 of the next drop sprite to launch, shared by the catching and block-grid
     * stages.
     */
    int nextBlock;
    /**
     * Ring index into dropX and dropY, which remember up to 40 landed blocks for painting.
     */
    int dropCount;
    Sprite dropSprite;
    Sprite[] dropBlocks;
    Sprite[] splashBlocks;
    Sprite stackBlock;
    int[] dropX;
    int[] dropY;
    int[] dropLimitY;
    int blockWidth;
    int blockHeight;
    int targetX;
    int targetY;
    /**
     * Direction of the wheel that released the current drop, read by addScore.
     */
    int targetSide;
    int[] blockFrac;
    /**
     * True while a block released by a wheel is falling; updateWheels releases no other block
     * until it lands or is caught.
     */
    boolean dropping;

    /* ------------------------------------------------------------------ */
    /*  Shooting stage                                                    */
    /* ------------------------------------------------------------------ */

    Sprite gauge;
    int gaugeHeight;
    Sprite cursor;
    int cursorDir;
    int cursorWidth;
    int cursorHeight;
    /**
     * Time in ms for the cursor to cross from one side to the other; swingTime is the time spent
     * so far on the current pass.
     */
    int swingPeriod;
    int swingTime;
    int fallFrac;
    boolean cursorFalling;
    Sprite ghost;
    int ghostHeight;
    int ghostWidth;
    int ghostX;
    int ghostY;
    int ghostDirX;
    int ghostDirY;
    boolean ghostHit;
    /**
     * Muzzle offset from (88, 190) for each gauge animation: 0 aims left, 1 straight up, 2 right.
     */
    static final int[] gaugeXOffsets = { -11, -2, 11 };
    static final int[] gaugeYOffsets = { -29, -38, -29 };
    Sprite shot;
    Sprite splashSprite;
    int shotWidth;
    int shotHeight;
    int targetShotX;
    int targetShotY;
    int startShotX;
    int startShotY;
    /**
     * shotT is the time since firing and shotDur the flight time to the target, both in ms; the
     * position is interpolated between start and target by their ratio.
     */
    int shotT;
    int shotDur;
    /**
     * Whether the current shot can hit, fixed from ghostHit when it is fired.
     */
    boolean shotHits;
    boolean shotFlip;

    /* ------------------------------------------------------------------ */
    /*  Block grid stage                                                  */
    /* ------------------------------------------------------------------ */

    Sprite blockSprite;
    Sprite[] blocks;
    int blocksLeft;
    int gridBlockWidth;
    int gridBlockHeight;
    /**
     * Grid speed as a percentage, 100 at the start and raised as the grid moves down.
     */
    int dropSpeed;
    int gridX;
    int moveAccum;
    int gridMinX;
    int gridMaxX;
    int gridMaxY;
    int gridY;
    /**
     * Horizontal direction of the 3 × 3 grid, -1 left or 1 right; the grid turns and steps down at
     * gridMinX and gridMaxX.
     */
    int gridDir;
    int[] blockDelay;

    /**
     * Two shields copied from the slider sprite, at x 58 and 117; falling blocks that touch them
     * are stopped and damage them.
     */
    Sprite leftPaddle;
    Sprite rightPaddle;
    int paddleWidthPx;
    int paddleHeightPx;
    Sprite catcher;
    int catcherWidth;
    int catcherHeight;
    /**
     * Lives in the block-grid stage, starting at 3.
     */
    int livesLeft;
    int catcherFrac;
    /**
     * catcherReset is true while the hit animation plays after a block lands on the catcher;
     * finished is set when the stage is lost and the banner is blinking.
     */
    boolean catcherReset;
    int textTimer;
    boolean blinkOn;
    boolean finished;

    public void setLoader(ResourceLoader l) {
        loader = l;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the caller continues only after
     * the frame is drawn; the game loop's frame timing therefore includes painting.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * The clip is reset to the full screen before painting, and any exception is logged instead of
     * propagated, so one failed frame does not stop later paint callbacks.
     */
    public void paint(Graphics g) {
        try {
            g.setClip(0, 0, getWidth(), getHeight());
            paintAll(g);
        } catch (Exception e) {
            loader.log("paintFrame: " + e);
        }
    }

    /**
     * Allocates once; later changes to bufferWidth or bufferHeight do not resize the arrays
     * because of the null check.
     */
    public void ensureBuffers() {
        if (frameBuffer == null) {
            frameBuffer = new short[bufferWidth * bufferHeight];
            if (useLineBuffer) lineBuffer = new short[bufferWidth];
        }
    }

    /**
     * Copies a width × height indexed image to (dx, dy) in frameBuffer, clipped to the given
     * rectangle and to the buffer. With nibbles each byte holds two pixels, high nibble first, and
     * the high nibble is looked up at palette[b & 0xf0], so its colour must sit at index 16 ×
     * value. Without nibbles each byte is one signed index, so 8-bit data can only use indices 0
     * to 127.
     */
    public void drawTiles(Graphics g, byte[] data, boolean nibbles, int width, int height, short[] palette, int dx, int dy, boolean flipX, boolean flipY, int clipX0, int clipY0, int clipX1, int clipY1) {
        int sx = 0;
        int sy = 0;
        int w = width;
        int h = height;
        int x = dx - offsetX;
        int y = dy - offsetY;
        int cx0 = clipX0 - offsetX;
        int cy0 = clipY0 - offsetY;
        int cx1 = clipX1 - offsetX;
        int cy1 = clipY1 - offsetY;
        if (cx0 < 0) {
            cx0 = 0;
        }
        if (cx1 > bufferWidth) {
            cx1 = bufferWidth;
        }
        if (cy0 < 0) {
            cy0 = 0;
        }
        if (cy1 > bufferHeight) {
            cy1 = bufferHeight;
        }
        // Top clip: rows above cy0 are skipped in the source. Example: y = -3, cy0 = 0, h = 10
        // gives h = 7, sy = 3 and y = 0.
        if (y < cy0) {
            h += y - cy0;
            if (h <= 0) return;
            sy = -(y - cy0);
            y = cy0;
        }
        if (y + h > cy1) {
            h = cy1 - y;
            if (h <= 0) return;
        }
        if (x < cx0) {
            w += x - cx0;
            if (w <= 0) return;
            sx = -(x - cx0);
            x = cx0;
        }
        if (x + w > cx1) {
            w = cx1 - x;
            if (w <= 0) return;
        }
        // bufSkip moves from the end of one clipped row to the start of the next: the inner loop
        // advances w entries, and bufferWidth - w completes one full row.
        int bufIndex = y * bufferWidth + x;
        int bufSkip = bufferWidth - w;
        ensureBuffers();
        // Mirroring changes only where reading starts: a flipped image is read from its mirrored
        // row or column, and srcSkip then walks backwards.
        if (flipY) {
            sy = height - 1 - sy;
        }
        if (flipX) {
            sx = width - 1 - sx;
        }
        if (nibbles) {
            boolean oddStart = (sx & 1) == 1;
            boolean oddEnd = ((sx + w) & 1) == 1;
            // Bytes per source row; odd widths pad the last byte. Example: width 5 uses 3 bytes.
            int rowBytes = width + 1 >> 1;
            int srcSkip;
            int byteCount;
            if (!flipX) {
                // byteCount first counts every byte the row touches, including half-used bytes at
                // either end, and srcSkip is based on that count. Example: sx = 1, w = 4 touches
                // (1 + 4 + 1) >> 1 = 3 bytes.
                byteCount = ((sx & 1) + w + 1) >> 1;
                if (!flipY) {
                    srcSkip = rowBytes - byteCount;
                } else {
                    // After reading byteCount bytes forwards, adding -rowBytes - byteCount lands
                    // on the same column one row up.
                    srcSkip = -rowBytes - byteCount;
                }
            } else {
                // Reading right to left, a start pixel in a low nibble (odd sx) uses both halves
                // of its byte, so the half-byte flags are inverted below and the count is taken
                // from the other side.
                byteCount = ((1 - (sx & 1) + w) + 1) >> 1;
                if (!flipY) {
                    srcSkip = rowBytes + byteCount;
                } else {
                    srcSkip = -rowBytes + byteCount;
                }
                oddStart = !oddStart;
                oddEnd = !oddEnd;
            }
            // First source byte: the row start plus sx / 2, since each byte holds two pixels.
            int offset = sy * rowBytes + (sx >> 1);
            int pixel;
            int rowsLeft;
            // Half-used edge bytes are drawn outside the inner loop, so they are removed from the
            // full-byte count. In the sx = 1, w = 4 example: low nibble of byte 0, one full byte (2
            // pixels), high nibble of byte 2 = 4 pixels.
            if (oddStart) byteCount--;
            if (oddEnd) byteCount--;
            if (!flipX) {
                for (rowsLeft = h; rowsLeft > 0; rowsLeft--) {
                    if (oddStart) {
                        // Odd start column: only the low nibble of the first byte belongs to the
                        // clipped row.
                        if ((pixel = palette[data[offset++] & 0xf]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    for (int i = byteCount; i > 0; i--) {
                        byte b = data[offset++];
                        if ((pixel = palette[b & 0xf0]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                        if ((pixel = palette[b & 0xf]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    if (oddEnd) {
                        if ((pixel = palette[data[offset++] & 0xf0]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    bufIndex += bufSkip;
                    offset += srcSkip;
                }
            } else {
                for (rowsLeft = h; rowsLeft > 0; rowsLeft--) {
                    if (oddStart) {
                        // Mirrored partial start: the first pixel is a high nibble, so only that
                        // half is used before stepping to the previous byte.
                        if ((pixel = palette[data[offset--] & 0xf0]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    for (int i = byteCount; i > 0; i--) {
                        byte b = data[offset--];
                        if ((pixel = palette[b & 0xf]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                        if ((pixel = palette[b & 0xf0]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    if (oddEnd) {
                        if ((pixel = palette[data[offset--] & 0xf]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    bufIndex += bufSkip;
                    offset += srcSkip;
                }
            }
        } else {
            int srcSkip;
            if (!flipX) {
                if (!flipY) {
                    // After w bytes, width - w reaches the same start column in the next row; with
                    // flipY, -width - w reaches it in the row above.
                    srcSkip = width - w;
                } else {
                    srcSkip = -width - w;
                }
            } else {
                // When mirrored, the row is read backwards, so adding w returns to the row's right
                // edge and adding width moves one row down (or subtracting it one row up).
                if (!flipY) {
                    srcSkip = width + w;
                } else {
                    srcSkip = -width + w;
                }
            }
            // Index of the first source pixel after clipping and mirroring.
            int offset = sy * width + sx;
            int pixel;
            int rowsLeft;
            if (!flipX) {
                for (rowsLeft = h; rowsLeft > 0; rowsLeft--) {
                    for (int i = w; i > 0; i--) {
                        if ((pixel = palette[data[offset++]]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    bufIndex += bufSkip;
                    offset += srcSkip;
                }
            } else {
                for (rowsLeft = h; rowsLeft > 0; rowsLeft--) {
                    for (int i = w; i > 0; i--) {
                        if ((pixel = palette[data[offset--]]) != 0) {
                            frameBuffer[bufIndex] = (short) pixel;
                        }
                        bufIndex++;
                    }
                    bufIndex += bufSkip;
                    offset += srcSkip;
                }
            }
        }
        dirty = true;
    }

    /**
     * Scaled copy of a width × height image to a dw × dh area in 16.16 fixed point: each
     * destination step advances the source by width × 65536 / dw. Example: width 16 into dw 32
     * gives xStep 32768, so each source pixel fills two destination pixels. Unlike drawTiles, dx
     * and dy are used as buffer coordinates directly; only the clip rectangle is shifted by
     * offsetX and offsetY. A zero target size returns at once.
     */
    public void drawScaled(Graphics g, byte[] data, boolean nibbles, int width, int height, short[] palette, int dx, int dy, int dw, int dh, boolean flipX, boolean flipY, int clipX0, int clipY0, int clipX1, int clipY1) {
        int sy = 0;
        int sx = 0;
        if (dw == 0 || dh == 0) return;
        int fx;
        int rowOffset;
        int pixel;
        int rowsLeft;
        int yStep = height * 65536 / dh;
        int xStep = width * 65536 / dw;
        int cx0 = clipX0 - offsetX;
        int cy0 = clipY0 - offsetY;
        int cx1 = clipX1 - offsetX;
        int cy1 = clipY1 - offsetY;
        if (cx0 < 0) {
            cx0 = 0;
        }
        if (cx1 > bufferWidth) {
            cx1 = bufferWidth;
        }
        if (cy0 < 0) {
            cy0 = 0;
        }
        if (cy1 > bufferHeight) {
            cy1 = bufferHeight;
        }
        // Top clip advances the source row accumulator by one yStep per skipped destination row.
        if (dy < cy0) {
            dh += dy - cy0;
            if (dh <= 0) return;
            sy += (cy0 - dy) * yStep;
            dy = cy0;
        }
        if (dy + dh > cy1) {
            dh = cy1 - dy;
            if (dh <= 0) return;
        }
        if (dx < cx0) {
            dw += dx - cx0;
            if (dw <= 0) return;
            sx += (cx0 - dx) * xStep;
            dx = cx0;
        }
        if (dx + dw > cx1) {
            dw = cx1 - dx;
            if (dw <= 0) return;
        }
        int bufIndex = dy * bufferWidth + dx;
        int bufSkip = bufferWidth - dw;
        // Mirroring starts at the last fraction of the last source column or row and steps
        // backwards.
        if (flipX) {
            sx = (width - 1 << 16) + 65535 - sx;
            xStep = -xStep;
        } else if (flipY) {
            sy = (height - 1 << 16) + 65535 - sy;
            yStep = -yStep;
        }
        ensureBuffers();
        if (nibbles) {
            // In nibble mode width becomes bytes per row; fx >> 17 is the byte (pixel / 2) and bit
            // 16 the pixel's parity. Example: fx = 3 << 16 reads byte 1, low nibble. High nibbles
            // again use palette[b & 0xf0].
            width = width + 1 >> 1;
            for (rowsLeft = dh; rowsLeft > 0; rowsLeft--) {
                rowOffset = (sy >> 16) * width;
                fx = sx;
                for (int i = dw; i > 0; i--) {
                    if ((fx & 0x10000) == 0) {
                        pixel = palette[data[rowOffset + (fx >> 17)] & 0xf0];
                    } else {
                        pixel = palette[data[rowOffset + (fx >> 17)] & 0xf];
                    }
                    if (pixel != 0) frameBuffer[bufIndex] = (short) pixel;
                    bufIndex++;
                    fx += xStep;
                }
                sy += yStep;
                bufIndex += bufSkip;
            }
        } else {
            for (rowsLeft = dh; rowsLeft > 0; rowsLeft--) {
                rowOffset = (sy >> 16) * width;
                fx = sx;
                for (int i = dw; i > 0; i--) {
                    if ((pixel = palette[data[rowOffset + (fx >> 16)]]) != 0) {
                        frameBuffer[bufIndex] = (short) pixel;
                    }
                    bufIndex++;
                    fx += xStep;
                }
                sy += yStep;
                bufIndex += bufSkip;
            }
        }
        dirty = true;
    }

    /**
     * Height is fixed at 208 pixels; the layout code throughout uses 176 × 208 constants rather
     * than the device size.
     */
    public int getHeight() {
        return 208;
    }

    public void paintAll(Graphics g) {
        paintGame(g);
    }

    /**
     * Hook with no body here; setOption calls it with the new value of the extra option.
     */
    public void onFrame(int frame, boolean visible) {
    }

    /**
     * Stores the percentage drawn by drawLoading and repaints at once.
     */
    public void setProgress(int percent) {
        loadProgress = percent;
        refresh();
    }

    private final void drawSplash(Graphics g) {
        g.setColor(barColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (splash != null) {
            g.drawImage(splash, (getWidth() - splash.getWidth()) / 2,
                    (getHeight() - splash.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Synchronised on the canvas, the same lock runLoadOrGame holds while dropping buttonImage and
     * splashBar, so those images do not vanish partway through this paint. The splash is painted
     * once and nulled; later paints redraw only the bar or soft-key area.
     */
    public synchronized void drawLoading(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (state == STATE_LOADING) {
            if (splash != null) {
                drawSplash(g);
                splash = null;
            }
            if (loaded) {
                if (splashBar != null) {
                    g.drawImage(splashBar, barX, barY, Graphics.LEFT | Graphics.TOP);
                }
                drawSoftKey(g);
            } else if (loadProgress > 0) {
                g.setColor(barColor);
                // Bar length is (loadProgress - 1) × barWidth / 100: 1 % gives 0 pixels and 100 %
                // gives 124 of the 126.
                g.fillRect(barX, barY, (loadProgress - 1) * barWidth / 100, barHeight);
                g.setColor(borderColor);
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        } else {
            drawExtra(g);
        }
    }

    /**
     * When blinking and no back command exists, draws a five-row downward triangle with a
     * one-pixel borderColor shadow; otherwise restores that corner from the buttonImage crop.
     */
    public void drawSoftKey(Graphics g) {
        if (blink && backCommand == null) {
            for (int i = 0; i < 5; i++) {
                g.setColor(borderColor);
                g.drawLine(softKeyX + i + 1, softKeyY + i + 1, softKeyX + 9 - i, softKeyY + i + 1);
                g.setColor(barColor);
                g.drawLine(softKeyX + i, softKeyY + i, softKeyX + 8 - i, softKeyY + i);
            }
        } else if (buttonImage != null) {
            g.drawImage(buttonImage, softKeyX, softKeyY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Shows image 0 for two seconds, then loads image 2 and cuts the bar and soft-key regions from
     * it by drawing it shifted so each region's corner lands at (0, 0). Failures are swallowed and
     * leave the images null, which the draw methods skip.
     */
    public void loadSplash() {
        try {
            splash = loadImage(0);
            refresh();
            Thread.sleep(2000);
        } catch (Exception e) { }
        try {
            splash = loadImage(2);
            splashBar = Image.createImage(barWidth, barHeight);
            splashBar.getGraphics().drawImage(splash,
                    (getWidth() - splash.getWidth()) / 2 - barX,
                    (getHeight() - splash.getHeight()) / 2 - barY,
                    Graphics.LEFT | Graphics.TOP);
            buttonImage = Image.createImage(softKeyW, softKeyH);
            buttonImage.getGraphics().drawImage(splash,
                    (getWidth() - splash.getWidth()) / 2 - softKeyX,
                    (getHeight() - splash.getHeight()) / 2 - softKeyY,
                    Graphics.LEFT | Graphics.TOP);
            refresh();
        } catch (Exception e) { }
    }

    /**
     * The loader's return value is used as the next state by gameLoop.
     */
    public int submitScore() { return loader.submitScore(getScore()); }

    // GAME MAIN LOOP
    public void gameLoop() {
        // Restarting the clock keeps the first delta from including time spent before the loop.
        lastTime = System.currentTimeMillis();
        // Game thread restarted by showNotify after an interruption: pendingState is cleared and,
        // unless resumeGame is set, control returns to the menu.
        if (pendingState == 2) {
            pendingState = -1;
            if (!resumeGame) {
                setState(8);
                return;
            }
            resumeGame = false;
        }
        // The loop condition is the thread-identity check, so stopThreads or a new startThread
        // ends it.
        while (Thread.currentThread() == gameThread) {
            long now = System.currentTimeMillis();
            long delta = now - lastTime;
            lastTime = now;
            accumTime += delta;
            // Alternates on each 250 ms window: accumTime 0 to 249 gives true, 250 to 499 false.
            blink = (accumTime / 250 & 1) == 0;
            // An exit request submits the score and switches to the state returned by the loader.
            if (exitRequested) {
                setState(submitScore());
                lastState = 1;
                return;
            }
            long held = keysHeld;
            try {
                // Any exception from the update ends the loop and with it the game thread, leaving
                // the current screen as it is.
                updateGame(delta);
            } catch (Exception e) { return; }
            // Only the presses held when the update began are cleared, so a press made during the
            // update is kept for the next frame.
            keysHeld &= ~held;
            refresh();
            try {
                if (frameDelay > 0) {
                    // Sleeps for the rest of the frame, never less than 5 ms. Example: frameDelay
                    // 40 and a 30 ms frame sleep 10 ms; a 50 ms frame still sleeps 5.
                    Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - now)));
                } else {
                    Thread.yield();
                }
            } catch (Exception e) { }
        }
    }

    public int getState() { return state; }

    /**
     * onScreen is set before setCurrent, so a hideNotify caused by showing a form already sees
     * false.
     */
    public void show(Displayable d) {
        Display display = Display.getDisplay(loader);
        currentDisplay = d;
        onScreen = (d == this);
        if (display != null) {
            display.setCurrent(d);
        }
    }

    public void setState(int newState) {
        lastState = state;
        // Both thread fields are nulled first, so a running game or load loop stops at its next
        // check while this switch builds the new screen.
        stopThreads();
        // Clearing both masks keeps a key pressed on the previous screen from acting on the new
        // one.
        keysHeld = 0;
        keysPressed = 0;
        exitRequested = false;
        switch (newState) {
            // No break: case 1 falls into case 8 so both build and show the main menu.
            case 1: {
                if (exitCommand != null) {
                    removeCommand(exitCommand);
                    addCommand(backCommand);
                }
            }
            case 8: {
                splash = null;
                initMenu();
                showMenu();
                break;
            }
            case 2: {
                // A game not yet started gets resetLevel, or onStart when initFlags reports a
                // saved game; lastState 8 makes ok, cancel and resume return to the menu.
                if (!firstRun) {
                    if (!initFlags()) resetLevel();
                    else onStart();
                }
                lastState = 8;
                showGame();
                firstRun = true;
                startThread();
                break;
            }
            case 3: {
                showScores();
                break;
            }
            case 4: {
                showMessageForm();
                break;
            }
            case 5: {
                showAbout();
                break;
            }
            case 6: {
                showOptions();
                break;
            }
            // No break: after painting the splash image it falls into the loading case, which
            // shows the canvas and starts the load thread.
            case 9: {
                try { splash = loadImage(-1); } catch (Exception e) { }
                state = newState;
                refresh();
            }
            case STATE_LOADING: {
                show(this);
                loadThread = new Thread(this);
                loadThread.start();
                break;
            }
            default:
                break;
        }
        // state changes after the switch, so the methods called above still see the previous
        // state, except in case 9, which sets it early to paint the splash.
        state = newState;
    }

    public void onStart() { }

    /**
     * Each new mapped press is passed on to handleKeys.
     */
    public void onHeld(long keys) {
        handleKeys(keys);
    }

    public void onReleased(long keys) { }

    /**
     * 0x4000 and 0x2000 are the bits of keyMapA entries 14 and 13, key codes -7 and -12. On the
     * loading screen any mapped key opens the menu, but only once loading has finished.
     */
    public void handleKeys(long keys) {
        if (state == STATE_LOADING) { if (loaded) setState(1); }
        else if (state == 2
                && ((keys & 0x4000L) > 0 || (keys & 0x2000L) > 0)) {
            setState(8);
        }
    }

    /**
     * Example: 25 fps gives 40 ms; fps must be positive.
     */
    public void setFrameRate(int fps) { frameDelay = 1000 / fps; }

    public long getKeysPressed() { return keysPressed; }
    public long getKeysHeld() { return keysHeld; }

    /**
     * ORs the bits of every keyMapA entry equal to the code, plus keyMapB's extra bit for entries
     * 0 to 11. Example: '5' matches entry 5 only and gives 0x20 | 0x100000 = 0x100020; codes
     * listed twice, such as '*', '0', '#' and -5, collect both bits.
     */
    int mapKey(int keyCode) {
        int mapped = 0;
        int loopIdx;
        for (loopIdx = 0; loopIdx < keyMapA.length; loopIdx++) {
            if (keyCode == keyMapA[loopIdx]) mapped |= bitMasks[loopIdx];
        }
        for (loopIdx = 0; loopIdx < keyMapB.length; loopIdx++) {
            if (keyCode == keyMapA[loopIdx]) mapped |= keyMapB[loopIdx];
        }
        return mapped;
    }

    // Nokia UI key Codes mapping
    public void keyPressed(int keyCode) {
        // A press sets the bit in keysPressed (down now) and in keysHeld (pressed since the last
        // frame).
        int mapped = mapKey(keyCode);
        keysHeld |= mapped;
        keysPressed |= mapped;
        if (mapped != 0) onHeld(mapped);
    }

    /**
     * Release clears only keysPressed; keysHeld is cleared by the game loop after the frame that
     * saw the press.
     */
    public void keyReleased(int keyCode) {
        int mapped = mapKey(keyCode);
        keysPressed &= ~mapped;
        if (mapped != 0) onReleased(mapped);
    }

    /**
     * Repeats add nothing, so holding a key registers one press in keysHeld.
     */
    public void keyRepeated(int keyCode) { }

    /**
     * Starts gameLoop on a new minimum-priority thread; replacing gameThread also ends any loop
     * still running on an older one.
     */
    void startThread() {
        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MIN_PRIORITY);
        gameThread.start();
    }

    public void resume() { setState(lastState); }

    public boolean[] getOptions() { return optionValues; }

    /**
     * The setting is a string with one '1' or '0' per option; when none is stored, "1111" turns
     * every option on. Only the first min(length, slots) characters are applied, and setOptions
     * then runs each option's side effects.
     */
    void loadOptions() {
        String cfg = loader.loadSetting("cfg");
        if (cfg == null) cfg = "1111";
        for (int i = 0; i < Math.min(cfg.length(), optionValues.length); i++) {
            optionValues[i] = cfg.charAt(i) == '1';
        }
        setOptions(optionValues);
    }

    /**
     * Writes the same one-character-per-option format that loadOptions reads.
     */
    void saveOptions() {
        String cfg = "";
        for (int i = 0; i < optionValues.length; i++) {
            cfg = cfg + (optionValues[i] ? '1' : '0');
        }
        loader.saveSetting("cfg", cfg, true);
    }

    /**
     * Returns the number of option slots, 2 plus the extra names.
     */
    int initOptions() {
        int idx = 0;
        soundOnIndex = idx++;
        soundOffIndex = idx++;
        if (optionNames != null) idx += optionNames.length;
        optionValues = new boolean[idx];
        return idx;
    }

    /**
     * Tries the resource file /_<HEX>.png first, for example id 49 gives /_31.png, then falls back
     * to the loader's data for the id; IOException when neither yields an image.
     */
    public Image loadImage(int id) throws IOException {
        try {
            String fileName = "/_" + Integer.toHexString(id).toUpperCase() + ".png";
            return Image.createImage(fileName);
        } catch (Exception e) {
            byte[] data = ResourceLoader.readResource(id);
            if (data != null) return Image.createImage(data, 0, data.length);
            throw new IOException();
        }
    }

    /**
     * Applied from the last slot to the first, so sound slot 0 is decided last. Example: values
     * {true, true}: slot 1 turns music on, then slot 0 turns sound on and, because music is on,
     * switches slot 1 back off, leaving sound on and music off.
     */
    public void setOptions(boolean[] values) {
        for (int i = values.length - 1; i >= 0; i--) { setOptionAndUpdate(i, values[i]); }
    }

    /**
     * Slots 0 and 1 exclude each other: turning one on while the other's loader flag is set
     * switches the other off through setOptionAndUpdate, and turning either off stops every
     * player.
     */
    public void setOption(int idx, boolean on) {
        optionValues[idx] = on;
        if (idx == soundOnIndex) {
            loader.soundEnabled = on;
            if (on && soundOffIndex != -1 && loader.musicEnabled) {
                setOptionAndUpdate(soundOffIndex, false);
            }
            if (!on) stopSounds(1);
        }
        else if (idx == soundOffIndex) {
            loader.musicEnabled = on;
            if (on && soundOnIndex != -1 && loader.soundEnabled) {
                setOptionAndUpdate(soundOnIndex, false);
            }
            if (!on) stopSounds(0);
        }
        else if (idx == vibrateIndex) { loader.vibrationEnabled = on; }
        else if (idx == extraIndex) {
            loader.extraEnabled = on;
            onFrame(0, on);
        }
    }

    /**
     * The list row index must equal the option slot; showOptions appends rows in slot order. Icons
     * 6 and 5 mark on and off.
     */
    public void setOptionAndUpdate(int idx, boolean on) {
        setOption(idx, on);
        if (optionsList != null) {
            String label = optionsList.getString(idx);
            optionsList.set(idx, label, on ? menuIcons[6] : menuIcons[5]);
        }
    }

    public boolean isOption(int idx) { return optionValues[idx]; }

    /**
     * Load thread: performs the one-time load, adds exitCommand if one exists, then keeps flipping
     * blink every 250 ms so the soft-key hint flashes until setState replaces loadThread. Game
     * thread: frees the loading-screen crops under the canvas lock, then runs gameLoop.
     */
    public void runLoadOrGame() {
        Thread currentThread = Thread.currentThread();
        if (currentThread == loadThread) {
            // If initAll throws, loaded stays false and the loading screen keeps waiting.
            if (!loaded) {
                loadSplash();
                try {
                    initAll();
                    loaded = true;
                } catch (Exception e) { }
                if (exitCommand != null) {
                    addCommand(exitCommand);
                }
            }
            while (Thread.currentThread() == loadThread) {
                try { Thread.sleep(250); } catch (Exception e) { }
                blink = !blink;
                refresh();
            }
        } else if (currentThread == gameThread) {
            synchronized (this) {
                buttonImage = null;
                splashBar = null;
                System.gc();
            }
            gameLoop();
        }
    }

    /**
     * Stopping is cooperative: each loop compares the current thread with these fields and exits
     * on its next check; nothing waits for it.
     */
    public void stopThreads() {
        gameThread = null;
        loadThread = null;
    }

    /**
     * Restarts the thread that hideNotify stopped: the load thread for states 7 and 9, or the game
     * thread for 2 when none is running. pendingState 2 is left for gameLoop to read.
     */
    public void showNotify() {
        if (pendingState == STATE_LOADING || pendingState == 9) {
            loadThread = new Thread(this);
            loadThread.start();
            pendingState = -1;
        } else if (pendingState == 2 && gameThread == null) {
            startThread();
        }
    }

    /**
     * Records the interruption only when the canvas itself was current; show sets onScreen false
     * before switching to a form, so opening a form does not mark the game as paused.
     */
    public void hideNotify() {
        if (onScreen) {
            stopThreads();
            pendingState = state;
            onScreen = false;
        }
    }

    public String getText(int id) { return loader.getText(id); }

    /**
     * With ask set, the game loop handles the exit on its next frame through the exitRequested
     * flag. Either way firstRun is cleared, so the next game starts from resetLevel.
     */
    public void requestExit(boolean ask) {
        firstRun = false;
        if (ask) {
            exitRequested = true;
        } else {
            setState(1);
        }
    }

    public void drawExtra(Graphics g) { }
    public void onMessage(String info) { }

    public int getScore() { return score; }

    /**
     * A value of 0 also resets loadDone so the next load sequence counts from zero, and makes
     * paintGame stop drawing its bar.
     */
    void setLoadProgress(int percent) {
        setProgress(percent);
        loadPercent = percent;
        if (percent == 0) { loadDone = 0; }
        refresh();
    }

    /**
     * Loads one group of assets per type, adding one to loadDone per image and updating the bar.
     * IOException and IllegalArgumentException are swallowed, leaving that step's fields unset; a
     * bad width digit lands here too, since NumberFormatException is an IllegalArgumentException.
     */
    void loadStep(int type) {
        try {
            switch (type) {
                case 0: {
                    fontImage = loadImage(15);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    // Each character of text 251 must be one decimal digit, the width in pixels of
                    // the glyph at the same position in the font string.
                    String charStr = getText(251);
                    charWidths = new int[charStr.length()];
                    for (int i = 0; i < charStr.length(); i++) {
                        charWidths[i] = Integer.valueOf(charStr.substring(i, i + 1)).intValue();
                    }
                    break;
                }
                case 1: {
                    // Type 1 loads only the current phase's message image, chosen through
                    // frameMap.
                    messageImage = loadImage(32 + frameMap[phase]);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    bgWidth = messageImage.getWidth();
                    bgHeight = messageImage.getHeight();
                    break;
                }
                case 2: {
                    // Eight screens, images 32 to 39, one bar step each.
                    messageImages = new Image[8];
                    for (int i = 0; i < messageImages.length; i++) {
                        messageImages[i] = loadImage(32 + i);
                        setLoadProgress(100 * ++loadDone / loadTotal);
                    }
                    break;
                }
                case 3: {
                    frameImage = loadImage(48);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    break;
                }
                case 4: {
                    levelImages = new Image[5];
                    for (int i = 0; i < levelImages.length; i++) {
                        levelImages[i] = loadImage(49 + i);
                        setLoadProgress(100 * ++loadDone / loadTotal);
                    }
                    levelBgHeight = levelImages[0].getHeight();
                    break;
                }
                case 5: {
                    // Type 5 loads only the current level's background, image 49 + level % 5.
                    levelBg = loadImage(49 + level % 5);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    levelBgHeight = levelBg.getHeight();
                    break;
                }
                case 6: {
                    hud = Sprite.load(this, 56);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    hudHeight = hud.getHeight();
                    showFps = false;
                    needRedraw = true;
                    break;
                }
                case 7: {
                    paddle = Sprite.load(this, 64);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    break;
                }
                case 8: {
                    slider = Sprite.load(this, 68);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    sliderWidth = slider.getWidth();
                    sliderHeight = slider.getHeight();
                    break;
                }
                case 9: {
                    wheelSprite = Sprite.load(this, 72);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    wheelWidth = wheelSprite.getWidth();
                    wheelHeight = wheelSprite.getHeight();
                    // Four wheels are copies of wheelSprite, each with its own position and
                    // movement arrays.
                    wheelDir = new int[4];
                    wheelOffset = new int[4];
                    wheelNextX = new int[4];
                    wheelFrac = new int[4];
                    wheels = new Sprite[4];
                    for (int i = 0; i < 4; i++) {
                        wheels[i] = new Sprite(wheelSprite);
                    }
                    break;
                }
                case 10: {
                    dropSprite = Sprite.load(this, 76);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    blockWidth = dropSprite.getWidth();
                    blockHeight = dropSprite.getHeight();
                    // Five drop and five splash sprites form the ring used by nextBlock; dropX and
                    // dropY hold 40 landed positions.
                    dropBlocks = new Sprite[5];
                    splashBlocks = new Sprite[5];
                    for (int i = 0; i < 5; i++) {
                        dropBlocks[i] = new Sprite(dropSprite);
                        splashBlocks[i] = new Sprite(dropSprite);
                    }
                    stackBlock = new Sprite(dropSprite);
                    dropLimitY = new int[5];
                    blockFrac = new int[5];
                    dropX = new int[40];
                    dropY = new int[40];
                    break;
                }
                case 11: {
                    gauge = Sprite.load(this, 80);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    gaugeHeight = gauge.getHeight();
                    break;
                }
                case 12: {
                    cursor = Sprite.load(this, 84);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    cursorWidth = cursor.getWidth();
                    cursorHeight = cursor.getHeight();
                    break;
                }
                case 13: {
                    ghost = Sprite.load(this, 88);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    ghostWidth = ghost.getWidth();
                    ghostHeight = ghost.getHeight();
                    break;
                }
                case 14: {
                    shot = Sprite.load(this, 92);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    shotWidth = shot.getWidth();
                    shotHeight = shot.getHeight();
                    // The hit effect is a second copy of the shot sprite.
                    splashSprite = new Sprite(shot);
                    break;
                }
                case 15: {
                    blockSprite = Sprite.load(this, 96);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    gridBlockWidth = blockSprite.getWidth();
                    gridBlockHeight = blockSprite.getHeight();
                    blockDelay = new int[9];
                    blocks = new Sprite[9];
                    for (int i = 0; i < 9; i++) {
                        blocks[i] = new Sprite(blockSprite);
                        // Only the middle fifth of each block's width collides. Example: width 25
                        // gives a rectangle starting at x 10, 5 wide.
                        blocks[i].setCollisionRect(gridBlockWidth * 2 / 5, 0, gridBlockWidth / 5, gridBlockHeight);
                    }
                    break;
                }
                case 16: {
                    catcher = Sprite.load(this, 100);
                    setLoadProgress(100 * ++loadDone / loadTotal);
                    catcherHeight = catcher.getHeight();
                    catcherWidth = catcher.getWidth();
                    // The catcher collides over its middle three fifths.
                    catcher.setCollisionRect(catcherWidth / 5, 0, catcherWidth * 3 / 5, catcherHeight);
                    break;
                }
                case 17: {
                    // Must run after types 8 and 16: the shields copy the slider sprite and are
                    // placed using catcherHeight.
                    leftPaddle = new Sprite(slider);
                    rightPaddle = new Sprite(slider);
                    paddleHeightPx = leftPaddle.getHeight();
                    paddleWidthPx = leftPaddle.getWidth();
                    leftPaddle.setAnimation(16);
                    rightPaddle.setAnimation(17);
                    leftPaddle.setPosition(58, 190 - catcherHeight / 2);
                    rightPaddle.setPosition(117, 190 - catcherHeight / 2);
                    break;
                }
                default:
                    break;
            }
        } catch (IOException ex) { } catch (IllegalArgumentException ex) { }
    }

    /**
     * Sets the loading-screen geometry, fills keyMapA entries 14 and 15 with codes -7 and -6, and
     * sizes the option arrays. It runs first during construction, before commands and forms exist.
     */
    public void init(ResourceLoader res) throws IOException {
        setLoader(res);
        splashData = ResourceLoader.readResource(5);
        barX = 36;
        barY = 173;
        barWidth = 126;
        barHeight = 6;
        // Evaluates to 0xFFFF00, the same colour paintGame uses for its own bar.
        barColor = 0 | (255 << 16) | (255 << 8) | 0;
        borderColor = 0;
        softKeyW = 10;
        softKeyH = 7;
        softKeyX = getWidth() - softKeyW;
        softKeyY = getHeight() - softKeyH;
        keyMapA[14] = -7;
        keyMapA[15] = -6;
        initOptions();
    }

    /**
     * The transition thread runs setState(runState); every other thread goes to runLoadOrGame,
     * which chooses by identity.
     */
    public void run() {
        if (Thread.currentThread() != runThread) {
            runLoadOrGame();
        } else {
            setState(runState);
        }
    }

    /**
     * Back and exit act like the key with bit 0x4000.
     */
    public void onCommand(Command cmd, Displayable d) {
        if (cmd == backCommand || cmd == exitCommand) {
            handleKeys(16384L);
        }
    }

    public void commandAction(Command cmd, Displayable d) {
        onCommand(cmd, d);
        // ok and cancel return to lastState on a transition thread.
        if (cmd == okCommand || cmd == cancelCommand) {
            startTransition(lastState);
        } else if (cmd == yesCommand) {
            // Yes on the new-game form starts a fresh game. Yes on any other screen goes to the
            // menu.
            if (d == newGameForm) {
                resetLevel();
                firstRun = true;
                startTransition(2);
            } else {
                setState(1);
            }
        }
        // Selecting an option row toggles that slot.
        if (d == optionsList && cmd == List.SELECT_COMMAND) {
            int idx = optionsList.getSelectedIndex();
            setOptionAndUpdate(idx, !isOption(idx));
        } else if (d == mainMenu) {
            // Reference comparison: a row matches a label only when that exact String object was
            // appended. Rows matching no label field go to onMessage.
            String selected = mainMenu.getString(mainMenu.getSelectedIndex());
            if (selected == playLabel) {
                startTransition(2);
            } else if (selected == newGameLabel) {
                lastState = 1;
                show(newGameForm);
            } else if (selected == instructionsLabel) {
                startTransition(4);
            } else if (selected == scoresLabel) {
                startTransition(3);
            } else if (selected == aboutLabel) {
                startTransition(5);
            } else if (selected == optionsLabel) {
                startTransition(6);
            } else if (selected == exitLabel) {
                loader.destroyApp(true);
            } else {
                onMessage(selected);
            }
        }
    }

    /**
     * setState runs on a new thread rather than inside the command callback; runState hands it the
     * target.
     */
    void startTransition(int nextState) {
        runState = nextState;
        runThread = new Thread(this);
        runThread.start();
    }

    /**
     * Defaults: play once, not flagged for release, full volume.
     */
    public void playSound(int soundType, int soundRes) { playSound(soundType, soundRes, 1, false); }
    public void playSound(int soundType, int soundRes, int count, boolean forceLoop) {
        playSound(soundType, soundRes, count, forceLoop, 100);
    }

    /**
     * Every player is stopped before the new one starts. Type 0 needs music enabled, types 1 and
     * above need sound enabled, and negative types pass if either is on. A forceLoop sound is
     * flagged so playerUpdate releases its player when it ends. Loop count -1, used for stage
     * music, repeats without end under MMAPI. Any failure is swallowed.
     */
    public void playSound(int soundType, int soundRes, int loops, boolean forceLoop, int volume) {
        if ((soundType == 0 && !loader.musicEnabled)
                || (soundType >= 1 && !loader.soundEnabled)
                || (!loader.musicEnabled && !loader.soundEnabled)) {
            return;
        }
        try {
            stopPlayers();
            int slot = openPlayer(soundRes);
            loopFlags[slot] = forceLoop;
            players[slot].setLoopCount(loops);
            try {
                // VolumeControl is optional in MMAPI; a missing control is ignored and the sound
                // plays at its default level.
                VolumeControl vc = (VolumeControl) players[slot].getControl("VolumeControl");
                vc.setLevel(volume);
            } catch (Exception e) { }
            // Rewinds a reused player; MediaException from a player that cannot seek is ignored.
            try { players[slot].setMediaTime(0); } catch (MediaException e) { }
            players[slot].start();
            playCounts[slot]++;
            playing = true;
        } catch (Exception e) { }
    }

    public void loadData(ResourceLoader res) throws IOException {
        loadResources(res);
    }

    /**
     * Construction order: init and the player pool, then commands, labels and forms, then icons 6
     * to 12, the instructions form with text 200, and the about form with text 42 plus the
     * MIDlet-Version property.
     */
    public void loadResources(ResourceLoader res) throws IOException {
        initGame(res);
        // Commands must exist before initForms adds them to the new-game form.
        initCommands();
        continueLabel = res.getText(0);
        instructionsLabel = res.getText(2);
        optionsLabel = res.getText(19);
        scoresLabel = res.getText(1);
        exitLabel = res.getText(9);
        newGameLabel = res.getText(40);
        initForms();
        menuIcons = new Image[7];
        int iconIdx = 0;
        while (iconIdx < menuIcons.length) {
            menuIcons[iconIdx] = loadImageSafe(6 + iconIdx);
            iconIdx++;
        }
        showMessage(res.getText(200));
        aboutLabel = res.getText(10);
        aboutForm = new Form(res.getText(10));
        aboutForm.append(res.getText(42) + res.getAppProperty("MIDlet-Version") + "\n(2004/10/08 11:43h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(okCommand);
    }

    public void loadAll(ResourceLoader res) throws IOException { loadData(res); }

    public void stopPlayers() { stopSounds(0); }

    // this traps the end messages for sounds
    public void playerUpdate(Player player, String eventName, Object eventData) {
        // Any end-type event marks playback stopped. The slot is found by identity; idx equals
        // playerCount when the player is no longer in the pool.
        if (eventName.equals("endOfMedia") || eventName.equals("stopped")
                || eventName.equals("deviceUnavailable") || eventName.equals("closed")) {
            int idx;
            for (idx = 0; idx < playerCount; idx++) {
                if (players[idx] == player) break;
            }
            // one-shot sounds are released once they stop
            if (idx < playerCount && loopFlags[idx]) {
                loopFlags[idx] = false;
                releasePlayer(soundIds[idx]);
            }
            playing = false;
        }
    }

    /**
     * Stops every pooled player but keeps slots and streams, so the sounds can be restarted.
     */
    public void stopSounds(int param) {
        for (int idx = 0; idx < playerCount; idx++) {
            if (players[idx] == null) continue;
            try {
                players[idx].stop();
            } catch (MediaException e) { }
        }
        playing = false;
    }

    /**
     * Returns the slot for sound id, reusing an existing slot and cached data when present, and
     * leaves the player prefetched if prefetchPlayer found room.
     */
    public int openPlayer(int id) throws MediaException, IOException {
        int result = findPlayer(id);
        int type;
        byte[] data;
        if (result == -1) {
            result = freeSlot();
            soundIds[result] = (short) id;
            playCounts[result] = 0;
        }
        // Data is loaded once per slot: first from the loader's resource table, whose format code
        // minus 3 gives the MIME index; otherwise from files /_<HEX>.<ext>, trying extensions in
        // audioExtensions order. cachedBytes grows by the data length.
        if (streams[result] == null) {
            data = ResourceLoader.readResource(id);
            if (data == null) {
                type = 0;
                while (type < audioExtensions.length) {
                    data = ResourceLoader.readFile("/_" + Integer.toHexString(id).toUpperCase() + "." + audioExtensions[type]);
                    if (data != null) break;
                    type++;
                }
                if (data == null) throw new IOException();
            } else {
                type = loader.getResourceFormat() - 3;
            }
            cachedBytes += data.length;
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            streams[result] = is;
            mimeIndex[result] = type;
        }
        // Rewinds the byte stream to its start so a new player reads the sound from the first
        // byte.
        streams[result].reset();
        // A player is created once per slot and registers this canvas as its listener.
        if (players[result] == null) {
            players[result] = Manager.createPlayer(streams[result], mimeTypes[mimeIndex[result]]);
            players[result].addPlayerListener(this);
        }
        prefetchPlayer(result);
        return result;
    }

    /**
     * Closes the sound's player and frees its slot for reuse by setting its id to 0; the pool
     * shrinks only when the freed slot is the last one.
     */
    public void releasePlayer(int id) {
        int result = findPlayer(id);
        if (result != -1) {
            try {
                closePlayer(result, false);
                streams[result] = null;
                soundIds[result] = 0;
                if (result == playerCount - 1) playerCount--;
            } catch (Exception e) { }
        }
    }

    /**
     * The pool starts at 5 slots and grows by 5; at most 6 players are kept prefetched and cached
     * sound data is capped at 32000 bytes.
     */
    public void initGame(ResourceLoader res) throws IOException {
        init(res);
        loader = res;
        growPlayers(5);
        maxPlayers = 6;
        keepPlayers = false;
        maxCacheBytes = 32000;
    }

    /**
     * Replaces the six parallel arrays with longer ones, copying the first playerCount entries; on
     * the first call there is nothing to copy.
     */
    private void growPlayers(int newCapacity) {
        Player[] oldPlayers = players;
        boolean[] oldLoopFlags = loopFlags;
        short[] oldSoundIds = soundIds;
        short[] oldPlayCounts = playCounts;
        InputStream[] oldStreams = streams;
        int[] oldMimeIndex = mimeIndex;
        players = new Player[newCapacity];
        soundIds = new short[newCapacity];
        loopFlags = new boolean[newCapacity];
        playCounts = new short[newCapacity];
        streams = new InputStream[newCapacity];
        mimeIndex = new int[newCapacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldLoopFlags, 0, loopFlags, 0, playerCount);
            System.arraycopy(oldSoundIds, 0, soundIds, 0, playerCount);
            System.arraycopy(oldPlayCounts, 0, playCounts, 0, playerCount);
            System.arraycopy(oldStreams, 0, streams, 0, playerCount);
            System.arraycopy(oldMimeIndex, 0, mimeIndex, 0, playerCount);
        }
        playerCapacity = newCapacity;
    }

    /** Returns the slot index of the Player for sound {@code id}, or -1 if not opened. */
    private int findPlayer(int id) {
        int idx;
        // Ids are stored as shorts, so a sound id must fit in a short to be found again.
        for (idx = 0; idx < playerCount; idx++) {
            if (soundIds[idx] == id) break;
        }
        if (idx < playerCount) return idx;
        return -1;
    }

    /**
     * Returns the first slot whose id is 0 or below, or appends one. Example: playerCount 5 and
     * capacity 5 grows the arrays to 10 and returns slot 5.
     */
    private int freeSlot() {
        int idx;
        for (idx = 0; idx < playerCount; idx++) {
            if (soundIds[idx] <= 0) break;
        }
        if (idx == playerCount) {
            if (playerCount == playerCapacity) growPlayers(playerCapacity + 5);
            playerCount++;
        }
        return idx;
    }

    /**
     * Returns at once if the player is already prefetched or started. Otherwise evicts other
     * players, fewest plays first, while the prefetch cap or byte budget is exceeded; if nothing
     * can be evicted the prefetch is skipped, and start realises the player later.
     */
    private void prefetchPlayer(int idx) {
        int state = players[idx].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) return;
        // evict the least played players until there is room
        while (activePlayers >= maxPlayers || cachedBytes > maxCacheBytes) {
            int j;
            int minIdx = -1;
            int minPlays = Integer.MAX_VALUE;
            for (j = 0; j < playerCount; j++) {
                if (idx == j || players[j] == null) continue;
                state = players[j].getState();
                // Under the prefetch cap only prefetched or started players qualify; while over
                // the byte budget any open player does.
                if ((state == Player.PREFETCHED || state == Player.STARTED || cachedBytes > maxCacheBytes)
                        && playCounts[j] < minPlays) {
                    minPlays = playCounts[j];
                    minIdx = j;
                }
            }
            // No candidate left: return without prefetching.
            if (minIdx == -1) return;
            closePlayer(minIdx, keepPlayers);
        }
        try {
            players[idx].prefetch();
            activePlayers++;
        } catch (Exception e) { }
    }

    /**
     * activePlayers drops only for a player that counted as prefetched or started. Over the byte
     * budget the player is always closed and its stream dropped.
     */
    private void closePlayer(int idx, boolean keepAlive) {
        int state = players[idx].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) activePlayers--;
        if (cachedBytes > maxCacheBytes) keepAlive = false;
        if (keepAlive) {
            try {
                players[idx].stop();
                players[idx].deallocate();
            } catch (Exception e) { }
        } else {
            players[idx].close();
            players[idx] = null;
        }
        if (cachedBytes > maxCacheBytes) {
            try {
                // After reset, available() of a byte-array stream is its whole length, so this
                // subtracts the full sound size.
                streams[idx].reset();
                cachedBytes -= streams[idx].available();
                streams[idx] = null;
            } catch (Exception e) { }
        }
    }

    public void initForms() {
        newGameForm = new Form(loader.getText(40));
        newGameForm.append(loader.getText(41));
        newGameForm.addCommand(yesCommand);
        newGameForm.addCommand(cancelCommand);
        newGameForm.setCommandListener(this);
    }

    /**
     * ok and cancel share text 12 and the BACK type; commandAction handles them identically.
     */
    public void initCommands() {
        yesCommand = new Command(loader.getText(35), Command.OK, 0);
        cancelCommand = new Command(loader.getText(12), Command.BACK, 0);
        okCommand = new Command(loader.getText(12), Command.BACK, 0);
    }

    /**
     * Rebuilt on every menu visit. The first entry reads text 0 once a game has started, else 13
     * or 31 depending on initFlags. Extra items from getMenuItems come as triples of label, icon
     * and Integer flags: bit 1 shows the item before the first game, bit 2 after.
     */
    public void initMenu() {
        boolean savedGame = initFlags();
        mainMenu = new List(loader.getText(201), List.IMPLICIT);
        playLabel = loader.getText(firstRun ? 0 : (savedGame ? 13 : 31));
        mainMenu.append(playLabel, menuIcons[0]);
        // The new-game entry appears only after a game has been started.
        if (savedGame || firstRun) {
            mainMenu.append(newGameLabel, menuIcons[0]);
        }
        Vector extra = getMenuItems();
        int idx;
        if (extra != null) {
            for (idx = 0; idx < extra.size() / 3; idx++) {
                int flags = ((Integer) extra.elementAt(idx * 3 + 2)).intValue();
                if ((!firstRun && (flags & 1) == 1) || (firstRun && (flags & 2) == 2)) {
                    mainMenu.append((String) extra.elementAt(idx * 3), (Image) extra.elementAt(idx * 3 + 1));
                }
            }
        }
        mainMenu.append(instructionsLabel, menuIcons[1]);
        mainMenu.append(optionsLabel, menuIcons[2]);
        mainMenu.append(scoresLabel, menuIcons[3]);
        mainMenu.append(aboutLabel, menuIcons[1]);
        mainMenu.append(exitLabel, menuIcons[4]);
        mainMenu.setCommandListener(this);
        if (selectCommand != null) {
            mainMenu.addCommand(selectCommand);
        }
    }

    /**
     * Hook for extra menu entries; none here.
     */
    public Vector getMenuItems() { return null; }

    /**
     * Returns null on any failure; List rows accept a null icon.
     */
    Image loadImageSafe(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) { }
        return null;
    }

    /**
     * One line per entry, for example "1. NAME 1200".
     */
    public void showScores() {
        Form form = new Form(loader.getText(1));
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < loader.scoreCount; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(loader.scoreNames[i]);
            buffer.append(" ");
            buffer.append(loader.scoreValues[i]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(okCommand);
        form.setCommandListener(this);
        show(form);
    }

    /**
     * Builds the instructions form only; setState(4) shows it.
     */
    public void showMessage(String text) {
        messageForm = new Form(loader.getText(2));
        messageForm.append(text);
        messageForm.setCommandListener(this);
        messageForm.addCommand(okCommand);
    }

    public void showMenu() {
        show(mainMenu);
    }

    public void showGame() {
        show(this);
    }

    public void showMessageForm() {
        show(messageForm);
    }

    public void showAbout() {
        show(aboutForm);
    }

    /**
     * Rows are appended in slot order so the row index equals the option slot. setOptions redraws
     * every row's icon and also repeats each option's side effects.
     */
    public void showOptions() {
        optionsList = new List(loader.getText(19), List.IMPLICIT);
        if (soundOnIndex != -1) {
            optionsList.append(loader.getText(3), null);
        }
        if (soundOffIndex != -1) {
            optionsList.append(loader.getText(4), null);
        }
        if (vibrateIndex != -1) {
            optionsList.append(loader.getText(5), null);
        }
        if (extraIndex != -1) {
            optionsList.append(loader.getText(6), null);
        }
        if (optionNames != null) {
            for (int i = 0; i < optionNames.length; i++) {
                optionsList.append(optionNames[i], null);
            }
        }
        optionsList.setCommandListener(this);
        optionsList.addCommand(okCommand);
        setOptions(optionValues);
        show(optionsList);
    }

    /** Always reports no saved game; marks the whole screen for redraw. */
    public boolean initFlags() {
        needRedraw = true;
        redrawAll = true;
        textDirty = true;
        bgDirty = true;
        return false;
    }

    /**
     * Plays sound 242, then requestExit; with result true the game loop submits the score on its
     * next frame.
     */
    public void endRound(boolean result) {
        playSound(-1, 242, 1, true);
        requestExit(result);
    }

    public void initAll() throws IOException {
        initStage();
    }

    /**
     * Steps must keep this order: type 17 needs the slider (8) and the catcher (16). loadTotal 26
     * equals the images loaded here: 1 + 1 + 8 + 1 + 5 plus ten single sprites. Progress starts at
     * 1 % and is reset to 0 at the end, which hides the in-game bar.
     */
    public void initStage() throws IOException {
        setFrameRate(25);
        keyHistory = 0;
        loadTotal = 26;
        setLoadProgress(1);
        loadStep(0);
        loadStep(6);
        loadStep(2);
        loadStep(3);
        loadStep(4);
        loadStep(7);
        loadStep(8);
        loadStep(9);
        loadStep(10);
        loadStep(11);
        loadStep(12);
        loadStep(13);
        loadStep(14);
        loadStep(15);
        loadStep(16);
        loadStep(17);
        setLoadProgress(0);
        playSound(-1, 240, 1, true);
    }

    /**
     * New game: level 0, 2 lives, normal mode, phase 1 so the first update sets up the level.
     */
    public void resetLevel() {
        level = 0;
        lives = 2;
        hardMode = false;
        missCount = 0;
        score = 0;
        phase = 1;
        lastPhase = 0;
        prevPhase = 0;
        cheatUnlocked = false;
    }

    /**
     * Outside state 2 the loading screen is drawn. In play the layers depend on prevPhase: 0 draws
     * nothing, 1 background, frame and HUD, 3, 10 and 14 their stages, anything else a message
     * screen. Stage paints clip to the area above the HUD, which is repainted only when needRedraw
     * asks, except in phase 1.
     */
    public void paintGame(Graphics g) {
        if (getState() != 2) {
            drawLoading(g);
            return;
        }
        switch (prevPhase) {
            case 0: {
                break;
            }
            case 1: {
                g.setClip(0, 0, 176, 208 - hudHeight);
                g.drawImage(levelBg, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(frameImage, 0, levelBgHeight, Graphics.LEFT | Graphics.TOP);
                drawHud(g);
                needRedraw = false;
                break;
            }
            case 3: {
                g.setClip(0, 0, 176, 208 - hudHeight);
                g.drawImage(levelBg, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(frameImage, 0, levelBgHeight, Graphics.LEFT | Graphics.TOP);
                int i;
                // Back to front: falling and splash sprites, landed blocks, wheels, slider,
                // paddle.
                for (i = 4; i >= 0; i--) {
                    dropBlocks[i].paint(g);
                    splashBlocks[i].paint(g);
                }
                for (i = dropCount - 1; i >= 0; i--) {
                    // Landed blocks cycle through six looks, animations 2 to 7, by ring index.
                    stackBlock.setAnimation(2 + (i % 6));
                    stackBlock.setPosition(dropX[i], dropY[i]);
                    stackBlock.paint(g);
                }
                for (i = 3; i >= 0; i--) {
                    wheels[i].paint(g);
                }
                slider.paint(g);
                paddle.paint(g);
                if (needRedraw) {
                    drawHud(g);
                    needRedraw = false;
                }
                break;
            }
            case 10: {
                g.setClip(0, 0, 176, 208 - hudHeight);
                g.drawImage(levelBg, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(frameImage, 0, levelBgHeight, Graphics.LEFT | Graphics.TOP);
                gauge.paint(g);
                cursor.paint(g);
                // The cursor marker is drawn only while the cursor is swinging.
                if (!cursorFalling) {
                    drawCursor(g);
                }
                shot.paint(g);
                splashSprite.paint(g);
                ghost.paint(g);
                if (needRedraw) {
                    drawHud(g);
                    needRedraw = false;
                }
                break;
            }
            case 14: {
                g.setClip(0, 0, 176, 208 - hudHeight);
                g.drawImage(levelBg, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(frameImage, 0, levelBgHeight, Graphics.LEFT | Graphics.TOP);
                leftPaddle.paint(g);
                rightPaddle.paint(g);
                int i;
                for (i = 4; i >= 0; i--) {
                    dropBlocks[i].paint(g);
                    splashBlocks[i].paint(g);
                }
                for (i = 8; i >= 0; i--) {
                    blocks[i].paint(g);
                }
                catcher.paint(g);
                shot.paint(g);
                splashSprite.paint(g);
                if (blinkOn) {
                    drawBanner(g);
                }
                if (needRedraw) {
                    drawHud(g);
                    needRedraw = false;
                }
                break;
            }
            default: {
                // Message screens repaint the background once per redrawAll; drawIntro then
                // redraws the box inside its growing clip.
                if (redrawAll) {
                    g.setClip(0, 0, 176, 208 - hudHeight);
                    g.drawImage(levelBg, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(frameImage, 0, levelBgHeight, Graphics.LEFT | Graphics.TOP);
                    redrawAll = false;
                }
                if (needRedraw) {
                    drawHud(g);
                    needRedraw = false;
                }
                drawIntro(g);
                break;
            }
        }
        // A bar in the same place as the loading bar is drawn while an in-game load reports
        // progress, 124 × percent / 100 pixels wide.
        if (loadPercent > 0) {
            g.setClip(36, 173, 127, 7);
            g.setColor(16776960);
            g.fillRect(36, 173, 124 * loadPercent / 100, 6);
            g.setColor(0);
            g.drawRect(36, 173, 126, 6);
        }
    }

    /**
     * Stage tuning from level, misses and mode. Level 0: spawnGap 100, 20 targets, pass 50 %,
     * difficulty 100, hitSize 15, 35 s. Level 4: 160, 40, 80 %, 120, 11, 75 s. trackLen shrinks
     * with the last shooting misses: 704 with none, 352 with 8, never below 176 + wheelWidth.
     */
    void updateDifficulty() {
        spawnGap = Math.min(100 + 15 * level, 160);
        trackLen = Math.max(5632 / (8 + missCount), 176 + wheelWidth);
        targetCount = Math.min(20 + 5 * level, 40);
        passPercent = Math.min(50 + 15 * level / 2, 80);
        difficulty = Math.min(100 + 5 * level, 125);
        hitSize = Math.max(15 - level, 7);
        timeLeftMs = Math.min(35000 + 10000 * level, 99000);
        speed = 100;
        if (hardMode) {
            speed = 160;
        }
        needRedraw = true;
    }

    /**
     * One frame of the phase state machine: optional FPS sampling, delta clamping, the current
     * phase's setup on its first frame plus its per-frame work, then the key-sequence shortcuts. A
     * phase change takes effect on the next call.
     */
    public void updateGame(long delta) {
        if (showFps && delta > 0) {
            int i;
            // Per-frame rate from the frame time: 40 ms gives 25. Every third sample the three are
            // averaged, and the HUD is redrawn only if the average changes.
            int sample = 1000 / (int) delta;
            int sum = 0;
            fpsIndex = (fpsIndex + 1) % fpsHistory.length;
            fpsHistory[fpsIndex] = sample;
            if (fpsIndex == 0) {
                for (i = fpsHistory.length - 1; i >= 0; i--) {
                    sum += fpsHistory[i];
                }
                i = sum / fpsHistory.length;
                if (i != fps) {
                    fps = i;
                    needRedraw = true;
                }
            }
        }
        // Frames over 400 ms count as 200 ms so objects do not jump far after a stall.
        if (delta > 400) {
            delta = 200;
        }
        int firstFrame = 0;
        // firstFrame is 1 only on the first frame of a phase, which is when each phase runs its
        // setup.
        if (phase != lastPhase) {
            firstFrame = 1;
            needRedraw = true;
        }
        lastPhase = phase;
        switch (phase) {
            // Phase 1 only picks the level background and passes straight to the level intro.
            case 1: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    levelBg = levelImages[level];
                }
                prevPhase = phase;
                phase = 2;
                break;
            }
            case 2: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    updateDifficulty();
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                }
                prevPhase = phase;
                updateIntro(delta);
                prevPhase = phase;
                // Message screens wait for the full 800 ms opening and then for a new press of
                // '5', code -5 or code -6 (bits 0x108020).
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    phase = 3;
                }
                break;
            }
            case 3: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    resetRound();
                    playSound(0, 241, -1, false);
                }
                prevPhase = phase;
                // Movement reads keysPressed, so it continues while the key stays down: 0x20040 is
                // '6' or code -4 (animation 0), 0x10010 is '4' or code -3 (animation 1).
                int anim = paddle.getAnimation();
                if ((getKeysPressed() & 0x20040L) != 0) {
                    anim = 0;
                    movePaddle(1, delta);
                    paddle.animate(delta);
                } else if ((getKeysPressed() & 0x10010L) != 0) {
                    anim = 1;
                    movePaddle(-1, delta);
                    paddle.animate(delta);
                } else {
                    paddle.setFrame(0);
                }
                if (anim != paddle.getAnimation()) {
                    paddle.setAnimation(anim);
                    // The slider adds the catch streak to the paddle's animation: 2 × hits, from 3
                    // hits 2 × ((hits + 3) / 2), capped at 14. Example: 1, 2, 3, 4, 5 hits give 2,
                    // 4, 6, 6, 8. The bonus is even, so the direction parity is kept.
                    int add = Math.min(2 * consecutiveHits, 14);
                    if (consecutiveHits >= 3) {
                        add = Math.min(2 * ((consecutiveHits + 3) / 2), 14);
                    }
                    slider.setAnimation(anim + add);
                }
                slider.setPosition(paddle.getX(), paddle.getY());
                slider.setFrame(paddle.getFrame() % 4);
                int i;
                for (i = 3; i >= 0; i--) {
                    // Each wheel animates slightly faster than the one before: with 40 ms, wheel 3
                    // advances 40 + (40 × 3 / 4) / 8 = 43 ms.
                    wheels[i].animate(delta + (delta * i / 4) / 8);
                }
                updateWheels(delta);
                for (i = 4; i >= 0; i--) {
                    dropBlocks[i].animate(delta);
                    splashBlocks[i].animate(delta);
                }
                updateDrops(delta);
                // Round result from hits against targets. Example with 20 targets and pass 50 %:
                // 11 hits (55 %) go to phase 4, 10 hits (50 %) to the near-miss phase 5, 9 hits
                // cost a life and go to 8, or to 9 when none remain. Passing level 4 leads to 6,
                // or 7 in hard mode.
                if (levelDone && allClear && roundDone) {
                    int pct = 100;
                    if (targetCount != 0) {
                        pct = hitCount * 100 / targetCount;
                    }
                    if (pct < passPercent) {
                        lives--;
                        if (lives > 0) {
                            phase = 8;
                        } else {
                            phase = 9;
                        }
                    } else if (level >= 4) {
                        if (hardMode) {
                            phase = 7;
                        } else {
                            phase = 6;
                        }
                    } else if (pct < passPercent + 5) {
                        phase = 5;
                    } else {
                        phase = 4;
                    }
                }
                break;
            }
            case 4: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 244, 1, false);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    phase = 10;
                }
                break;
            }
            case 5: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 243, 1, false);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    phase = 10;
                }
                break;
            }
            case 6: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 244, 1, true);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    // After level 4 in normal mode the game restarts from level 0 in hard mode.
                    hardMode = true;
                    level = 0;
                    phase = 1;
                }
                break;
            }
            case 7: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 244, 1, true);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    // Final screens end the game; requestExit(true) lets gameLoop submit the
                    // score.
                    endRound(true);
                }
                break;
            }
            case 8: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 243, 1, true);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    phase = 1;
                }
                break;
            }
            case 9: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 243, 1, true);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    endRound(true);
                }
                break;
            }
            case 10: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    resetShooting();
                    playSound(0, 241, -1, false);
                }
                prevPhase = phase;
                // Firing reads keysHeld, so one press fires once: '5' or code -5 (0x100020).
                if ((getKeysHeld() & 0x100020L) != 0) {
                    fireShot();
                }
                shot.animate(delta);
                splashSprite.animate(delta);
                updateShot(delta);
                cursor.animate(delta);
                updateCursor(delta);
                gauge.animate(delta);
                updateGauge();
                updateGhost(delta);
                // The HUD is redrawn when the whole-second value changes. Example: 35000 to 34960
                // ms changes 35 to 34.
                timeLeftMs -= delta;
                if (timeLeftMs / 1000 < (timeLeftMs + delta) / 1000) {
                    needRedraw = true;
                }
                if (timeLeftMs <= 0) {
                    // totalRounds is at least 1 here because resetShooting calls resetCursor, which
                    // counts the first pass.
                    int pct = 100 * roundHits / totalRounds;
                    // missCount carries into the next level, where updateDifficulty shortens
                    // trackLen with it. Odd levels with more than 50 % go to the bonus grid (13);
                    // otherwise at most 4 misses and at least 50 % give 11, else 12. Phases 11 and
                    // 12 both advance the level.
                    missCount = totalRounds - roundHits;
                    if (pct > 50 && level % 2 == 1) {
                        phase = 13;
                    } else if (missCount <= 4 && pct >= 50) {
                        phase = 11;
                    } else {
                        phase = 12;
                    }
                }
                break;
            }
            case 11: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 244, 1, false);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    // Level is capped at 4.
                    level = Math.min(level + 1, 4);
                    phase = 1;
                }
                break;
            }
            case 12: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 243, 1, false);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    level = Math.min(level + 1, 4);
                    phase = 1;
                }
                break;
            }
            case 13: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 244, 1, false);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    phase = 14;
                }
                break;
            }
            case 14: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    resetBoard();
                    playSound(0, 241, -1, false);
                }
                prevPhase = phase;
                // While the hit animation plays, nothing else in the stage moves.
                if (catcherReset) {
                    updateCatch(delta);
                    break;
                }
                // After the stage is lost the banner blinks for 1.5 s, then phase 16 follows.
                if (finished) {
                    if (!updateTextBlink(delta)) {
                        phase = 16;
                    }
                    break;
                }
                updateGrid(delta);
                int anim = catcher.getAnimation();
                if ((getKeysPressed() & 0x20040L) != 0) {
                    anim = 0;
                    moveCatcher(1, delta);
                    catcher.animate(delta);
                } else if ((getKeysPressed() & 0x10010L) != 0) {
                    anim = 1;
                    moveCatcher(-1, delta);
                    catcher.animate(delta);
                } else {
                    catcher.setFrame(0);
                }
                if (anim != catcher.getAnimation()) {
                    catcher.setAnimation(anim);
                }
                int i;
                for (i = 4; i >= 0; i--) {
                    dropBlocks[i].animate(delta);
                    splashBlocks[i].animate(delta);
                }
                updateFalling(delta);
                if ((getKeysHeld() & 0x100020L) != 0) {
                    fireCatch();
                }
                shot.animate(delta);
                splashSprite.animate(delta);
                updateCatchShot(delta);
                // Running out of lives or the grid passing gridMaxY loses the stage; clearing
                // every block wins it (phase 15).
                if (livesLeft <= 0) {
                    finished = true;
                } else if (blocksLeft <= 0) {
                    phase = 15;
                } else if (gridY > gridMaxY) {
                    finished = true;
                }
                break;
            }
            case 15: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 244, 1, false);
                    // missCount is cleared before scoring; addScore gives 120 points per remaining
                    // catcher life in this phase.
                    missCount = 0;
                    addScore();
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    level = Math.min(level + 1, 4);
                    phase = 1;
                }
                break;
            }
            case 16: {
                if (firstFrame != 0) {
                    prevPhase = 0;
                    messageImage = messageImages[frameMap[phase]];
                    startStage(phase);
                    playSound(-1, 243, 1, false);
                }
                prevPhase = phase;
                updateIntro(delta);
                if ((getKeysHeld() & 0x108020L) != 0 && introTime >= 800) {
                    level = Math.min(level + 1, 4);
                    phase = 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // key sequences typed on the keypad trigger debug shortcuts
        if (getKeysHeld() != 0L) {
            // Codes per new press: '1' 1, '2' 2, '3' 3, '7' 7, '8' 8, '9' 9, '0' 10; any other
            // mapped key adds 0. Frames without a new press leave the history unchanged.
            int inputId = 0;
            if ((getKeysHeld() & 2L) != 0) inputId = 1;
            else if ((getKeysHeld() & 4L) != 0) inputId = 2;
            else if ((getKeysHeld() & 8L) != 0) inputId = 3;
            else if ((getKeysHeld() & 0x80L) != 0) inputId = 7;
            else if ((getKeysHeld() & 0x100L) != 0) inputId = 8;
            else if ((getKeysHeld() & 0x200L) != 0) inputId = 9;
            else if ((getKeysHeld() & 1L) != 0) inputId = 10;
            keyHistory = inputId | keyHistory << 4;
            // The upper nibbles are matched against two fixed sequences, and the newest nibble
            // chooses the action.
            if ((keyHistory & 0xFFFFF0) == 7895456) {
                // First sequence: 1 restarts the level, 2 jumps to shooting, 3 to the grid, 8 and
                // 9 step the level down or up across the normal and hard boundary, 10 shortens the
                // current stage. For 8, 9 and 10 the newest nibble is shifted out, so the prefix
                // stays armed and the last key can be repeated.
                if ((keyHistory & 0xF) == 1) {
                    phase = 1;
                } else if ((keyHistory & 0xF) == 2) {
                    phase = 10;
                } else if ((keyHistory & 0xF) == 3) {
                    phase = 14;
                } else if ((keyHistory & 0xF) == 8) {
                    --level;
                    if (level < 0) {
                        if (hardMode) {
                            level = 4;
                            hardMode = false;
                        }
                        else {
                            level = 0;
                        }
                    }
                    phase = 1;
                    keyHistory >>= 4;
                }
                else if ((keyHistory & 0xF) == 9) {
                    level++;
                    if (level > 4) {
                        if (hardMode) {
                            level = 4;
                        }
                        else {
                            level = 0;
                            hardMode = true;
                        }
                    }
                    phase = 1;
                    keyHistory >>= 4;
                }
                else if ((keyHistory & 0xF) == 10) {
                    if (phase == 3) {
                        // Cuts 10 targets but not below the drops already made, ending releases if
                        // that count is reached.
                        targetCount = Math.max(targetCount - 10, dropsMade);
                        if (dropsMade >= targetCount) {
                            levelDone = true;
                        }
                    }
                    else if (phase == 10) {
                        timeLeftMs = Math.max(timeLeftMs - 10000L, 0L);
                    }
                    needRedraw = true;
                    keyHistory >>= 4;
                }
            }
            else if ((keyHistory & 0xFFFF0) == 489376) {
                // Second sequence: 7 toggles the FPS counter, 1 jumps to the final hard-mode
                // screen, 2 sets cheatUnlocked, which replaces that screen's text.
                if ((keyHistory & 0xF) == 7) {
                    showFps = !showFps;
                }
                else if ((keyHistory & 0xF) == 1) {
                    phase = 7;
                }
                else if ((keyHistory & 0xF) == 2) {
                    keyHistory >>= 4;
                    cheatUnlocked = true;
                }
            }
        }
    }

    /**
     * Prepares the catching round: counters and flags cleared, paddle and slider at (88, 190),
     * four wheels spawned at staggered distances, drop and splash sprites hidden.
     */
    void resetRound() {
        hitCount = 0;
        dropsMade = 0;
        levelDone = false;
        allClear = false;
        roundDone = false;
        paddle.setPosition(88, 190);
        paddle.setAnimation(0);
        paddleHeight = paddle.getHeight();
        paddleWidth = paddle.getWidth();
        paddleRemainder = 0;
        slider.setPosition(88, 190);
        consecutiveHits = 0;
        slider.setAnimation(consecutiveHits);
        // The slider catches only in its top half, inset by half a block width on each side.
        slider.setCollisionRect(blockWidth / 2, 0, sliderWidth - blockWidth, sliderHeight / 2);
        int i;
        // Each wheel is respawned and pushed i quarter-tracks along its direction; then all are
        // moved back against their own direction by one shared distance computed from wheel 3.
        for (i = 0; i < 4; i++) {
            wheels[i].setPosition(0, 0);
            wheelDir[i] = 1;
            wheelOffset[i] = 0;
            wheelFrac[i] = 0;
            respawnWheel(i);
            wheels[i].setPosition(wheels[i].getX() + wheelDir[i] * (i * trackLen / 4), wheels[i].getY());
        }
        int dx = 88 + wheelDir[3] * (wheels[3].getX() - 88) + wheelWidth / 2;
        for (i = 0; i < 4; i++) {
            wheels[i].setPosition(wheels[i].getX() - wheelDir[i] * dx, wheels[i].getY());
        }
        nextBlock = 0;
        for (i = 0; i < 5; i++) {
            splashBlocks[i].setAnimation(1);
            dropBlocks[i].setVisible(false);
            splashBlocks[i].setVisible(false);
        }
        dropping = false;
        dropCount = 0;
        stackBlock.setFrame(0);
        for (i = 0; i < 40; i++) {
            dropX[i] = -blockWidth;
            dropX[i] = -blockHeight;
        }
        targetX = 0;
        targetY = 0;
        targetSide = 0;
    }

    /**
     * Paddle speed is 9 hundredths of a pixel per ms (90 px/s). Example: 40 ms gives 360, a
     * 3-pixel step with 60 carried over; Java's remainder keeps the sign, so a leftward carry
     * stays negative. The centre is held between paddleWidth / 2 and 176 - paddleWidth / 2.
     */
    void movePaddle(int dir, long dt) {
        int oldX = paddle.getX();
        int y = paddle.getY();
        int raw = (int) dt * dir * 900 / 100 + paddleRemainder;
        paddleRemainder = raw % 100;
        int newX = oldX + raw / 100;
        if (newX < paddleWidth / 2) {
            newX = paddleWidth / 2;
            paddle.setFrame(0);
        }
        if (newX > 176 - paddleWidth / 2) {
            newX = 176 - paddleWidth / 2;
            paddle.setFrame(0);
        }
        paddle.setPosition(newX, y);
    }

    /**
     * Puts wheel i back at the far end of its track with a new direction, start shift and row.
     * dist is how far it had passed the centre and is subtracted from trackLen. The row is drawn
     * from the top band and retried up to 101 times to avoid wheels moving the other way, the
     * exclusion band narrowing by 1 % of wheelHeight per try.
     */
    void respawnWheel(int i) {
        int offset = wheels[i].getX() - wheelOffset[i];
        int dist = wheelDir[i] * (offset - 88);
        wheelDir[i] = -1 + 2 * ResourceLoader.random(2);
        if (wheelDir[i] == -1) {
            wheels[i].setAnimation(0);
        } else {
            wheels[i].setAnimation(1);
        }
        int startX = 88 - wheelDir[i] * (trackLen - dist);
        int maxDist = Math.max(0, -wheelDir[i] * startX - 88 + wheelDir[i] * 88 - wheelWidth / 2);
        int range = trackLen / 4 - wheelWidth;
        wheelOffset[i] = wheelDir[i] * ResourceLoader.random(Math.min(range, maxDist));
        int x = startX + wheelOffset[i];
        int attempts = 0;
        int y;
        int yRange;
        boolean conflict;
        // pick a row that does not overlap a wheel moving the other way
        do {
            y = ResourceLoader.random(52) + wheelHeight / 2;
            conflict = false;
            for (int j = 3; j >= 0; j--) {
                yRange = wheelHeight * (100 - attempts) / 100;
                if (wheelDir[j] != wheelDir[i]
                        && wheels[j].getY() - yRange < y
                        && y < wheels[j].getY() + yRange) {
                    conflict = true;
                }
            }
            attempts++;
        } while (attempts <= 100 && conflict);
        wheels[i].setPosition(x, y);
        // A new random drop point is chosen from blockWidth onward, and the wheel stays hidden
        // until updateWheels sees it on screen.
        wheelNextX[i] = blockWidth + ResourceLoader.random(176 - blockWidth * 2);
        wheels[i].setVisible(false);
    }

    /**
     * Moves the wheels, shows them as they enter the screen, lets a wheel drop a block once it
     * passes its drop point, and respawns those that leave. allClear is set when no wheel is
     * visible after the last target.
     */
    void updateWheels(long dt) {
        int remaining = 0;
        int i;
        for (i = 3; i >= 0; i--) {
            int wx = wheels[i].getX();
            int wy = wheels[i].getY();
            // Speed in hundredths per ms: dt × spawnGap × 400 / 10000. Example: spawnGap 100 and
            // 40 ms give 160, so 1.6 px per frame (40 px/s).
            int delta = (int) dt * wheelDir[i] * spawnGap * 400 / 10000 + wheelFrac[i];
            wheelFrac[i] = delta % 100;
            int nx = wx + delta / 100;
            if (nx > -wheelWidth / 2 && nx < 176 + wheelWidth / 2
                    && !levelDone && !wheels[i].isVisible()) {
                wheels[i].setVisible(true);
            }
            // Passing the drop point is tested in the wheel's direction by multiplying both sides
            // by wheelDir. After a drop the point moves to 64000 × direction so the wheel does not
            // drop again this pass.
            if (nx * wheelDir[i] > wheelNextX[i] * wheelDir[i] && !levelDone && !dropping) {
                int blockX = nx - wheelWidth / 5 * wheelDir[i];
                if (blockWidth / 2 < blockX && blockX < 176 - blockWidth / 2) {
                    dropBlock(blockX, wy, wheelDir[i]);
                    wheelNextX[i] = 64000 * wheelDir[i];
                }
            }
            wheels[i].setPosition(nx, wy);
            // A wheel more than half its width past the edge it moves toward is respawned.
            if (wheelDir[i] == -1 && nx < -wheelWidth / 2
                    || wheelDir[i] == 1 && nx > 176 + wheelWidth / 2) {
                respawnWheel(i);
            }
            if (wheels[i].isVisible()) {
                remaining++;
            }
        }
        if (remaining == 0 && levelDone) {
            allClear = true;
        }
    }

    /**
     * Counts every release; only the first targetCount launch a sprite from the ring of five, and
     * reaching the target ends releases.
     */
    void dropBlock(int x, int y, int side) {
        dropsMade++;
        needRedraw = true;
        if (dropsMade <= targetCount) {
            dropping = true;
            dropBlocks[nextBlock].setPosition(x, y);
            targetX = x;
            targetY = y;
            targetSide = side;
            blockFrac[nextBlock] = 0;
            for (int k = xThresholds.length - 1; k >= 0; k--) {
                if (x < xThresholds[k]) {
                    dropLimitY[nextBlock] = 155 + ResourceLoader.random(xLimits[k] - 155);
                }
            }
            dropBlocks[nextBlock].setVisible(true);
            nextBlock = (nextBlock + 1) % 5;
        }
        if (dropsMade >= targetCount) {
            levelDone = true;
        }
    }

    /**
     * Moves falling drops by dt × 10 × speed / 100 hundredths (100 px/s at speed 100, 160 px/s in
     * hard mode). A drop touching the slider scores and extends the streak; one reaching its
     * landing height is stored in the landed ring. roundDone is set when nothing is active after
     * the last target.
     */
    void updateDrops(long dt) {
        int active = 0;
        for (int i = 4; i >= 0; i--) {
            if (dropBlocks[i].isVisible()) {
                int bx = dropBlocks[i].getX();
                int by = dropBlocks[i].getY();
                int delta = (int) dt * 1000 / 100 * speed / 100 + blockFrac[i];
                blockFrac[i] = delta % 100;
                by += delta / 100;
                dropBlocks[i].setPosition(bx, by);
                if (dropBlocks[i].collidesWith(slider, false)) {
                    hitCount++;
                    playSound(1, 225);
                    dropBlocks[i].setVisible(false);
                    dropping = false;
                    splashBlocks[i].setPosition(bx, by);
                    splashBlocks[i].setFrame(0);
                    splashBlocks[i].setVisible(true);
                    addScore();
                    consecutiveHits++;
                    int boost = Math.min(2 * consecutiveHits, 14);
                    if (consecutiveHits >= 3) {
                        boost = Math.min(2 * ((consecutiveHits + 3) / 2), 14);
                    }
                    slider.setAnimation(paddle.getAnimation() + boost);
                } else if (by >= dropLimitY[i]) {
                    playSound(1, 224);
                    dropBlocks[i].setVisible(false);
                    dropping = false;
                    int limitY = dropLimitY[i];
                    splashBlocks[i].setPosition(bx, limitY);
                    splashBlocks[i].setFrame(0);
                    splashBlocks[i].setVisible(true);
                    // Landed positions wrap after 40 entries.
                    dropX[dropCount] = bx;
                    dropY[dropCount] = limitY;
                    dropCount = (dropCount + 1) % 40;
                }
                active++;
            }
            if (splashBlocks[i].isVisible()) {
                if (splashBlocks[i].isAnimationDone()) {
                    splashBlocks[i].setVisible(false);
                } else {
                    active++;
                }
            }
        }
        if (active == 0 && levelDone) {
            roundDone = true;
        }
    }

    /**
     * Starts the opening animation of a message screen. menuText, messageImage and hudHeight must
     * already be set.
     */
    void startStage(int targetPhase) {
        buildMenuText(targetPhase);
        redrawAll = true;
        bgDirty = true;
        textDirty = true;
        bgWidth = messageImage.getWidth();
        bgHeight = messageImage.getHeight();
        // A full-height image is centred on the screen, a shorter one on the area above the HUD.
        if (bgHeight == 208) {
            bgCenterY = 104;
        } else {
            bgCenterY = 104 - hudHeight / 2;
        }
        clipX = 88;
        clipY = bgCenterY;
        clipW = 0;
        clipH = 0;
        introTime = 0;
        // On result screens introTimer starts at -1600, so the first line appears after 1800 ms
        // and later lines every 200 ms; the level intro reveals a line every frame regardless.
        introTimer = -800;
        if (targetPhase != 2) {
            introTimer -= 800;
        }
        visibleLines = 0;
    }

    /**
     * Builds the screen text for a phase from numbered texts and current figures, using a
     * backslash as line separator, then counts the lines. Example: 15 hits of 20 targets give
     * percent 75.
     */
    void buildMenuText(int targetPhase) {
        textScale = 100;
        int percent = 100;
        if (targetCount != 0) {
            percent = hitCount * 100 / targetCount;
        }
        switch (targetPhase) {
            case 2: {
                // Level intro: a blank first line, text 300, then the pass percentage.
                menuText = '\\' + getText(300) + '\\' + passPercent + " %";
                break;
            }
            case 4: {
                int idx1 = 340;
                int idx2 = 360;
                menuText = getText(idx1);
                menuText = menuText + percent + "%" + '\\';
                menuText = menuText + '\\';
                menuText = menuText + getText(idx2 + level % 5) + '\\';
                menuText = menuText + getText(idx1 + 1);
                break;
            }
            case 5: {
                int idx1 = 340;
                int idx2 = 350;
                menuText = getText(idx1);
                menuText = menuText + percent + "%" + '\\';
                menuText = menuText + '\\';
                menuText = menuText + getText(idx2 + level % 5) + '\\';
                menuText = menuText + getText(idx1 + 1);
                break;
            }
            case 6: {
                int idx1 = 330;
                menuText = getText(idx1) + percent + "%" + '\\';
                menuText = menuText + score + getText(idx1 + 1) + '\\';
                menuText = menuText + '\\';
                menuText = menuText + getText(idx1 + 2);
                break;
            }
            case 7: {
                int idx1 = 330;
                menuText = getText(idx1) + percent + "%" + '\\';
                menuText = menuText + score + getText(idx1 + 1) + '\\';
                menuText = menuText + '\\';
                menuText = menuText + getText(idx1 + 3);
                if (cheatUnlocked) {
                    menuText = "C0DED BY:\\J. DOE";
                }
                break;
            }
            case 8: {
                int idx1 = 310;
                menuText = getText(idx1);
                menuText = menuText + percent + "%" + '\\';
                menuText = menuText + '\\';
                menuText = menuText + getText(idx1 + 1 + level % 5) + '\\';
                textScale = 75;
                break;
            }
            case 9: {
                int idx1 = 320;
                menuText = getText(idx1);
                menuText = menuText + percent + "%" + '\\';
                menuText = menuText + '\\';
                menuText = menuText + getText(idx1 + 1);
                textScale = 75;
                break;
            }
            case 11:
            case 12: {
                int idx1 = 370;
                // Percentage of passes hit; texts 371 and 372 choose the singular or plural miss
                // wording.
                int pct = 100 * roundHits / totalRounds;
                menuText = getText(idx1) + pct + '%' + '\\';
                menuText = menuText + '\\';
                if (missCount == 1) {
                    menuText = menuText + missCount + getText(idx1 + 1);
                } else {
                    menuText = menuText + missCount + getText(idx1 + 2);
                }
                menuText = menuText + getText(idx1 + 3);
                break;
            }
            case 13: {
                int idx1 = 370;
                int idx2 = 380;
                int pct = 100 * roundHits / totalRounds;
                menuText = getText(idx1) + pct + '%' + '\\';
                menuText = menuText + getText(idx2);
                break;
            }
            case 15: {
                menuText = getText(400);
                break;
            }
            case 16: {
                int idx1 = 391;
                int idx2 = 370;
                menuText = getText(idx1) + '\\';
                menuText = menuText + '\\';
                if (missCount == 1) {
                    menuText = menuText + missCount + getText(idx2 + 1);
                } else {
                    menuText = menuText + missCount + getText(idx2 + 2);
                }
                menuText = menuText + getText(idx2 + 3);
                break;
            }
            default: {
                break;
            }
        }
        // lineCount is the number of newlines found from index 1 on, plus one, so a leading
        // separator is not counted. Example: a text with a leading newline and one more newline
        // gives 2, matching drawIntro, which skips the leading newline.
        menuText = menuText.replace('\\', '\n');
        lineCount = 0;
        int pos = 0;
        while (pos != -1) {
            pos = menuText.indexOf("\n", pos + 1);
            lineCount++;
            if (lineCount > 100) {
                break;
            }
        }
    }

    /**
     * Grows the message box linearly from its centre to full size over 800 ms. Example: bgWidth
     * 160 at 400 ms gives clipX 48 and clipW 80.
     */
    void updateIntro(long dt) {
        introTime = (int) (introTime + dt);
        if (introTime > 800) {
            introTime = 800;
        }
        introTimer = (int) (introTimer + dt);
        // The level intro reveals one line per frame; other screens wait for introTimer to pass
        // 200 ms.
        if (introTimer > 200 || phase == 2) {
            introTimer = 0;
            visibleLines = Math.min(visibleLines + 1, lineCount);
        }
        clipX = 88 - introTime * (bgWidth / 2) / 800;
        clipY = bgCenterY - introTime * (bgHeight / 2) / 800;
        clipW = (88 - clipX) * 2;
        clipH = (bgCenterY - clipY) * 2;
    }

    /**
     * The background image is redrawn inside the growing clip, then the visible text lines. Lines
     * are spaced bgHeight × textScale / 100 / (lineCount + 2): height 160, scale 100 and 3 lines
     * give 32 px, line k at baseY + 32 × (k + 1).
     */
    void drawIntro(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
        if (bgDirty) {
            g.drawImage(messageImage, 88 - bgWidth / 2, bgCenterY - bgHeight / 2, Graphics.LEFT | Graphics.TOP);
        }
        // bgDirty clears only once the clip covers the whole image, so the image is repainted on
        // every frame of the opening.
        if (clipW >= bgWidth && clipH >= bgHeight) {
            bgDirty = false;
        }
        String fontChars = getText(250);
        int cx = 88;
        int spacing = bgHeight * textScale / 100 / (lineCount + 2);
        // baseY starts half a glyph height below the image top.
        int baseY = bgCenterY - bgHeight / 2 + fontImage.getHeight() / fontChars.length() / 2;
        int lineStart = 0;
        int lineEnd;
        for (int line = 0; line < visibleLines; line++) {
            lineEnd = menuText.indexOf("\n", lineStart + 1);
            if (lineEnd == -1) {
                lineEnd = menuText.length();
            }
            // A line that starts at a newline skips it.
            if (menuText.charAt(lineStart) == '\n') {
                lineStart++;
            }
            drawText(menuText.substring(lineStart, lineEnd), g, cx, baseY + spacing * (line + 1), Graphics.TOP | Graphics.HCENTER, 1);
            lineStart = lineEnd;
        }
        g.setColor(0);
        // No outline is drawn on the level intro screen.
        if (lastPhase != 2) {
            g.drawRect(clipX, clipY, clipW - 1, clipH - 1);
        }
        if (visibleLines >= lineCount) {
            textDirty = false;
        }
    }

    /**
     * Points for the current phase. Catching: by where a drop was released relative to its wheel's
     * direction, 20, 15 or 10, plus 5 when targetY exceeds (52 + cursorHeight / 2) / 2. Shooting:
     * 80, 60 or 40 by the cursor's x against its direction. Grid: 35 per block. Grid cleared: 120
     * per life left.
     */
    void addScore() {
        int points = 0;
        switch (phase) {
            case 3: {
                int tx = targetX;
                // A right-moving wheel (side 1) releasing before x 58 gives 20 and before 117
                // gives 15; a left-moving one mirrors this with x above 117 and above 58.
                if (targetSide == 1 && tx < 58 || targetSide == -1 && tx > 117) {
                    points = 20;
                } else if (targetSide == 1 && tx < 117 || targetSide == -1 && tx > 58) {
                    points = 15;
                } else {
                    points = 10;
                }
                if (targetY > (52 + cursorHeight / 2) / 2) {
                    points += 5;
                }
                break;
            }
            case 10: {
                int sx = cursor.getX();
                if (cursorDir == 1 && sx < 58 || cursorDir == -1 && sx > 117) {
                    points = 80;
                } else if (cursorDir == 1 && sx < 117 || cursorDir == -1 && sx > 58) {
                    points = 60;
                } else {
                    points = 40;
                }
                break;
            }
            case 14: {
                points = 35;
                break;
            }
            case 15: {
                points = livesLeft * 120;
                break;
            }
            default:
                break;
        }
        score += points;
        needRedraw = true;
    }

    /**
     * Draws the HUD strip: sprite frame 0, then level, score and a stage value, then frame 1 on
     * top. The right field shows remaining drops before phase 10, seconds left in phases 10 to 13,
     * and catcher lives from 14.
     */
    void drawHud(Graphics g) {
        String rawText = "";
        int hy = 208 - hudHeight;
        g.setClip(0, hy, 176, hudHeight);
        hud.setPosition(0, 208 - hudHeight);
        hud.setFrame(0);
        hud.paint(g);
        int lvlNum = 0;
        if (hardMode) {
            lvlNum = 5;
        }
        // Level shown as 1 to 5, or 6 to 10 in hard mode, padded to two digits.
        if ((level + 1 + lvlNum) % 100 < 10) {
            rawText = rawText + '0';
        }
        drawText(rawText + String.valueOf((level + 1 + lvlNum) % 100), g, 41, hy + 10, Graphics.VCENTER | Graphics.HCENTER, 1);
        rawText = "";
        // Score is padded to four digits modulo 10000: 345 shows as 0345.
        if (score % 10000 < 1000) {
            rawText = rawText + '0';
        }
        if (score % 10000 < 100) {
            rawText = rawText + '0';
        }
        if (score % 10000 < 10) {
            rawText = rawText + '0';
        }
        drawText(rawText + String.valueOf(score % 10000), g, 98, hy + 10, Graphics.VCENTER | Graphics.HCENTER, 1);
        if (phase < 10) {
            rawText = "";
            if (targetCount - dropsMade < 10) {
                rawText = rawText + '0';
            }
            drawText(rawText + String.valueOf(targetCount - dropsMade), g, 144, hy + 10, Graphics.VCENTER | Graphics.HCENTER, 1);
            hud.setAnimation(0);
        } else if (phase < 14) {
            long seconds = timeLeftMs / 1000;
            rawText = "";
            if (seconds % 100 < 10) {
                rawText = rawText + '0';
            }
            drawText(rawText + String.valueOf(seconds % 100), g, 144, hy + 10, Graphics.VCENTER | Graphics.HCENTER, 1);
            hud.setAnimation(1);
        } else {
            // Lives are shown as 0 followed by the count.
            drawText("0" + livesLeft, g, 144, hy + 10, Graphics.VCENTER | Graphics.HCENTER, 1);
            hud.setAnimation(2);
        }
        hud.setFrame(1);
        hud.paint(g);
        if (showFps) {
            drawText(String.valueOf(fps), g, 1, hy + 10, Graphics.VCENTER | Graphics.LEFT, 1);
        }
    }

    /**
     * Draws text with the bitmap font: upper-cases it, finds each glyph's index in the font string
     * (text 250), and paints the whole font image shifted up so only that glyph's row falls inside
     * a one-glyph-high clip. The caller's clip is restored at the end.
     */
    void drawText(String text, Graphics g, int x, int y, int anchor, int spacing) {
        String uppered = text.toUpperCase();
        // Also maps ü, ä and ö to their capitals.
        for (int i = 0; i < uppered.length(); i++) {
            switch (uppered.charAt(i)) {
                case 252: {
                    uppered = uppered.replace('\u00fc', '\u00dc');
                    break;
                }
                case 228: {
                    uppered = uppered.replace('\u00e4', '\u00c4');
                    break;
                }
                case 246: {
                    uppered = uppered.replace('\u00f6', '\u00d6');
                    break;
                }
                default:
                    break;
            }
        }
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        String fontChars = getText(250);
        int totalW = 0;
        for (int j = 0; j < uppered.length(); j++) {
            // Characters missing from the font use the last width entry when measuring.
            int idx = fontChars.indexOf(uppered.charAt(j));
            if (idx == -1) {
                idx = charWidths.length - 1;
            }
            totalW = totalW + charWidths[idx];
        }
        // the font image holds one glyph per row
        int charH = fontImage.getHeight() / fontChars.length();
        int offsetY = 0;
        // The vertical anchor moves the glyph row up by half or a whole glyph height; horizontal
        // anchors centre or right-align using the summed widths plus spacing per character.
        if ((anchor & Graphics.VCENTER) != 0) {
            offsetY = charH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            offsetY = charH;
        }
        int textX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            textX = x - uppered.length() * spacing / 2 - totalW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            textX = x - uppered.length() * spacing - totalW;
        }
        // Clip to one glyph row intersected with the caller's clip. Example: VCENTER with charH 10
        // at y 100 gives rows 95 to 104.
        g.setClip(Math.max(0, savedX), Math.max(y - offsetY, savedY), Math.min(176, savedW), Math.min(y - offsetY + charH, savedY + savedH) - Math.max(y - offsetY, savedY));
        int pos = textX;
        int k = 0;
        while (k < uppered.length()) {
            // Glyph n is brought to the target row by drawing the image n × charH higher.
            int srcY = y - fontChars.indexOf(uppered.charAt(k)) * charH - offsetY;
            int srcX = fontChars.indexOf(uppered.charAt(k)) % charWidths.length;
            if (srcX == -1) srcX = charWidths.length - 1;
            int adv = spacing + charWidths[srcX];
            // Each advance is split in two halves, the first added before the glyph (except for
            // the first glyph) and the rest after it.
            if (k > 0) {
                pos += adv / 2;
            }
            g.drawImage(fontImage, pos, srcY, Graphics.LEFT | Graphics.TOP);
            pos += adv - adv / 2;
            k++;
        }
        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Resets the shooting stage. swingPeriod makes the cursor cross 176 + 2 × cursorWidth at 0.06
     * × difficulty / 100 px per ms. Example: cursorWidth 20 and difficulty 100 give 3600 ms for
     * 216 px. The hit square is hitSize wide, centred horizontally, from the cursor's mid height
     * down.
     */
    void resetShooting() {
        roundHits = 0;
        totalRounds = 0;
        missCount = 0;
        gauge.setPosition(88, 190);
        resetCursor();
        swingPeriod = 10000 * (176 + 2 * cursorWidth) * 100 / 600 / difficulty;
        cursor.setCollisionRect(cursorWidth / 2 - hitSize / 2, cursorHeight / 2, hitSize, hitSize);
        fallFrac = 0;
        ghost.setVisible(false);
        ghostX = 0;
        ghostY = 0;
        ghostDirX = 1;
        ghostDirY = 1;
        ghostHit = false;
        shotFlip = false;
        shot.setVisible(false);
        splashSprite.setAnimation(6);
        splashSprite.setVisible(false);
        targetShotX = 0;
        targetShotY = 0;
        startShotX = 0;
        startShotY = 0;
        shotT = 0;
        shotDur = 0;
        shotHits = false;
    }

    /**
     * Picks the gauge animation that points at where a shot would meet the cursor: 100 × (lead
     * plus offset from x 88) over the height difference, negative while the cursor is above the
     * gauge. Above 30 aims left (0), above -30 straight (1), else right (2). The lead uses shotDur
     * from the last shot, and the current frame is kept on a switch.
     */
    void updateGauge() {
        if (!cursorFalling) {
            int angle = 100 * (cursorDir * shotDur * difficulty / 100 * 600 / 10000 + cursor.getX() - 88) / (cursor.getY() - (190 - gaugeHeight / 2));
            int anim = 2;
            if (angle > 30) {
                anim = 0;
            } else if (angle > -30) {
                anim = 1;
            }
            if (anim != gauge.getAnimation()) {
                int frame = gauge.getFrame();
                gauge.setAnimation(anim);
                gauge.setFrame(frame);
            }
        }
    }

    /**
     * Target marker: a 10-pixel red ring with a white centre and a red cross, its top edge at the
     * cursor's y.
     */
    void drawCursor(Graphics g) {
        int size = 10;
        int half = size / 2;
        int x = cursor.getX();
        int y = cursor.getY();
        g.setColor(16711680);
        g.fillArc(x - half, y, size, size, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(x - half + 1, y + 1, size - 2, size - 2, 0, 360);
        g.setColor(0xFF0000);
        g.drawLine(x - half + 2, y + 2, x + half - 2, y + size - 2);
        g.drawLine(x - half + 2, y + size - 2, x + half - 2, y + 2);
    }

    /**
     * Starts a new pass from just outside the left or right edge at a random height in the top
     * band, and counts it in totalRounds.
     */
    void resetCursor() {
        swingTime = 0;
        cursorDir = -1 + 2 * ResourceLoader.random(2);
        int startX;
        if (cursorDir == -1) {
            cursor.setAnimation(0);
            startX = 176 + cursorWidth;
        } else {
            cursor.setAnimation(1);
            startX = -cursorWidth;
        }
        int startY = ResourceLoader.random(52) + cursorHeight / 2;
        cursor.setPosition(startX, startY);
        cursorFalling = false;
        totalRounds++;
    }

    /**
     * A falling cursor drops at 20 hundredths per ms (200 px/s) until it passes the HUD line by
     * wheelWidth, then a new pass starts. A swinging cursor is placed by swingTime / swingPeriod
     * along the crossing: with width 20 and period 3600, 1800 ms puts it at x 88.
     */
    void updateCursor(long dt) {
        int cx = cursor.getX();
        int cy = cursor.getY();
        if (cursorFalling) {
            int delta = (int) dt * 2000 / 100 + fallFrac;
            fallFrac = delta % 100;
            int newY = cy + delta / 100;
            cursor.setPosition(cx, newY);
            if (newY >= 208 - hudHeight + wheelWidth) {
                cursorFalling = false;
                resetCursor();
            }
        } else {
            swingTime = (int) (swingTime + dt);
            int newX;
            if (cursorDir == 1) {
                newX = -cursorWidth + swingTime * (176 + cursorWidth * 2) / swingPeriod;
            } else {
                newX = 176 + cursorWidth - swingTime * (176 + cursorWidth * 2) / swingPeriod;
            }
            cursor.setPosition(newX, cy);
            if (swingTime >= swingPeriod) {
                resetCursor();
            }
        }
    }

    /**
     * Falling animations are 2 or 3 for a leftward pass and 4 or 5 for a rightward one.
     */
    void startFall() {
        cursorFalling = true;
        if (cursorDir == -1) {
            cursor.setAnimation(2 + ResourceLoader.random(2));
        } else {
            cursor.setAnimation(4 + ResourceLoader.random(2));
        }
    }

    /**
     * While the cursor swings the ghost wanders around it; offsets are in hundredths of a pixel,
     * turned back at ±ghostWidth / 6 horizontally and ±ghostHeight / 2 vertically. ghostHit is set
     * while the ghost's point lies strictly inside the cursor's hit square.
     */
    void updateGhost(long dt) {
        if (!cursorFalling) {
            ghost.setVisible(true);
            int cx = cursor.getX();
            int cy = cursor.getY();
            ghostX = (int) (ghostX + ghostDirX * ResourceLoader.random(6) * dt * 1500 / 1000);
            if (ghostX > 100 * ghostWidth / 6) {
                ghostDirX = -1;
            }
            if (ghostX < -100 * ghostWidth / 6) {
                ghostDirX = 1;
            }
            ghostY = (int) (ghostY + ghostDirY * ResourceLoader.random(8) * dt * 1500 / 1000);
            if (ghostY > 100 * ghostHeight / 2) {
                ghostDirY = -1;
            }
            if (ghostY < -100 * ghostHeight / 2) {
                ghostDirY = 1;
            }
            int ghostPx = cx + ghostX / 100;
            int ghostPy = cy + ghostY / 100;
            ghost.setPosition(ghostPx, ghostPy);
            int bx0 = cx - hitSize / 2;
            int by0 = cy;
            int bx1 = cx - hitSize / 2 + hitSize;
            int by1 = cy + hitSize;
            if (bx0 < ghostPx && ghostPx < bx1
                    && by0 < ghostPy && ghostPy < by1) {
                setGhostHit(true);
            } else {
                setGhostHit(false);
            }
        } else {
            ghost.setVisible(false);
        }
    }

    void setGhostHit(boolean hit) {
        ghostHit = hit;
    }

    /**
     * One shot at a time, and none at a falling cursor. The flight time scales with the height to
     * climb. Example: muzzle y 152 and cursor y 40 give 10000 × 112 / 152 × 100 / 800 = 921 ms.
     * The target x leads the cursor by the distance it swings in that time, 55 px at difficulty
     * 100.
     */
    void fireShot() {
        if (!shot.isVisible() && !cursorFalling) {
            playSound(1, 226);
            gauge.setFrame(0);
            int cx = cursor.getX();
            int cy = cursor.getY();
            startShotX = 88 + gaugeXOffsets[gauge.getAnimation()];
            startShotY = 190 + gaugeYOffsets[gauge.getAnimation()];
            shotDur = 10000 * (startShotY - cy) / startShotY * 100 / 800;
            targetShotX = cx + cursorDir * shotDur * difficulty / 100 * 600 / 10000;
            targetShotY = cy;
            shotT = 0;
            shot.setPosition(88, 190 - gaugeHeight / 2);
            shot.setVisible(true);
            shot.setAnimation(2 * gauge.getAnimation());
            shotFlip = true;
            shot.setFrame(0);
            shotHits = ghostHit;
        }
    }

    /**
     * Moves the shot along the line from muzzle to target by shotT / shotDur, using the time
     * before this frame's increment, and carries on past the target until it leaves the screen.
     * When the first animation ends it switches once to the next. A hit needs shotHits and an
     * on-screen collision; it scores, counts the hit and drops the cursor.
     */
    void updateShot(long dt) {
        if (shot.isVisible()) {
            if (shot.isAnimationDone() && shotFlip) {
                shotFlip = false;
                shot.setAnimation(shot.getAnimation() + 1);
            }
            int nx = startShotX + (targetShotX - startShotX) * shotT / shotDur;
            int ny = startShotY + (targetShotY - startShotY) * shotT / shotDur;
            shotT = (int) (shotT + dt);
            shot.setPosition(nx, ny);
            if (ny <= -shotHeight || 176 + shotWidth <= nx || nx <= -shotWidth) {
                shot.setVisible(false);
            }
            if (0 <= ny && ny <= 208 && 0 <= nx && nx <= 176 && shotHits) {
                if (shot.collidesWith(cursor, false)) {
                    playSound(1, 227);
                    shot.setVisible(false);
                    splashSprite.setPosition(cursor.getX(), cursor.getY());
                    splashSprite.setFrame(0);
                    splashSprite.setVisible(true);
                    roundHits++;
                    addScore();
                    startFall();
                }
            }
        }
        if (splashSprite.isVisible() && splashSprite.isAnimationDone()) {
            splashSprite.setVisible(false);
        }
    }

    /**
     * Grid stage setup: grid at (52, 17) moving left at speed 100, nine blocks shown, catcher at
     * the left edge, 3 lives, shields undamaged. Vertical shots take 1000 ms to reach y 0.
     */
    void resetBoard() {
        nextBlock = 0;
        int i;
        for (i = 0; i < 5; i++) {
            splashBlocks[i].setAnimation(1);
            dropBlocks[i].setVisible(false);
            splashBlocks[i].setVisible(false);
            blockFrac[i] = 0;
        }
        shotFlip = false;
        shot.setVisible(false);
        splashSprite.setAnimation(6);
        splashSprite.setVisible(false);
        startShotX = 0;
        startShotY = 0;
        shotT = 0;
        shotDur = 1000;
        dropSpeed = 100;
        gridX = 52;
        gridY = 17;
        gridDir = -1;
        placeGrid();
        moveAccum = 0;
        blocksLeft = 9;
        for (i = 0; i < 9; i++) {
            blockDelay[i] = ResourceLoader.random(blocks[i].getX());
            blocks[i].setVisible(true);
        }
        recalcGrid();
        catcher.setPosition(catcherWidth / 2, 190);
        catcher.setAnimation(2);
        livesLeft = 3;
        catcherReset = false;
        catcherFrac = 0;
        leftPaddle.setFrame(0);
        rightPaddle.setFrame(0);
        leftPaddle.setVisible(true);
        rightPaddle.setVisible(true);
        textTimer = 0;
        blinkOn = false;
        finished = false;
    }

    /**
     * Recomputes the grid's travel limits from the visible blocks. With all columns present
     * gridMinX is gridBlockWidth / 2 and gridMaxX 71 + gridBlockWidth / 2; each empty outer column
     * widens the range by 35. gridMaxY keeps the lowest visible row above the shields.
     */
    void recalcGrid() {
        int minCol = 3;
        int maxCol = 0;
        int maxRow = 0;
        for (int i = 0; i < 9; i++) {
            int col = i % 3;
            if (blocks[i].isVisible() && col < minCol) {
                minCol = col;
            }
            if (blocks[i].isVisible() && col > maxCol) {
                maxCol = col;
            }
            if (blocks[i].isVisible() && i / 3 > maxRow) {
                maxRow = i / 3;
            }
        }
        gridMinX = gridBlockWidth / 2 - minCol * 35;
        gridMaxX = 71 + gridBlockWidth / 2 + (3 - maxCol - 1) * 35;
        gridMaxY = leftPaddle.getY() - paddleHeightPx - gridBlockHeight / 2 - maxRow * 35;
    }

    /**
     * Steps the grid a quarter block when moveAccum reaches step × 1000; moveAccum grows by dt ×
     * 18 × dropSpeed / 100. Example: width 24 (step 6), speed 100 and 40 ms frames add 720, so a
     * step every 9 frames. The overshoot is discarded on each step.
     */
    void updateGrid(long dt) {
        int step = gridBlockWidth / 4;
        moveAccum = (int) (moveAccum + dt * 1800 * dropSpeed / 10000);
        if (moveAccum >= step * 1000) {
            moveAccum = 0;
            gridX += gridDir * step;
            if (gridX < gridMinX) {
                gridDir = 1;
                gridX = gridMinX;
                gridY += gridBlockWidth / 4;
            }
            // At the right edge the speed is recomputed from depth: 100 + 300 × (gridY - 17) / the
            // free height, approaching 400 near the bottom of that range.
            if (gridX > gridMaxX) {
                gridDir = -1;
                gridX = gridMaxX;
                gridY += gridBlockWidth / 4;
                int minSpeed = 17;
                int maxSpeed = 208 - hudHeight - catcherHeight - gridBlockHeight;
                dropSpeed = 100 + 300 * (gridY - minSpeed) / maxSpeed;
            }
            placeGrid();
            dropFromGrid();
        }
    }

    void placeGrid() {
        // All blocks alternate between frames 0 and 1 on each step, following block 0.
        int flip = (blocks[0].getFrame() + 1) % 2;
        for (int i = 8; i >= 0; i--) {
            blocks[i].setPosition(gridX + 35 * (i % 3), gridY + 35 * (i / 3));
            blocks[i].setFrame(flip);
        }
    }

    void dropFromGrid() {
        // Draws a number in a range of 9 + 2 × blocksLeft; only a value equal to a visible block's
        // index drops it, so larger values or empty cells drop nothing.
        int pick = ResourceLoader.random(9 + 2 * blocksLeft);
        int i;
        for (i = 8; i >= 0; i--) {
            if (i == pick && blocks[i].isVisible()) {
                addDrop(blocks[i].getX(), blocks[i].getY(), gridDir);
            }
        }
    }

    /**
     * Catcher speed is 6 hundredths per ms (60 px/s), held inside the screen.
     */
    void moveCatcher(int dir, long dt) {
        int x = catcher.getX();
        int y = catcher.getY();
        int delta = (int) dt * dir * 600 / 100 + catcherFrac;
        catcherFrac = delta % 100;
        x += delta / 100;
        if (x < catcherWidth / 2) {
            x = catcherWidth / 2;
            catcher.setAnimation(0);
        }
        if (x > 176 - catcherWidth / 2) {
            x = 176 - catcherWidth / 2;
            catcher.setAnimation(0);
        }
        catcher.setPosition(x, y);
    }

    /**
     * Plays the catcher's hit animation; when it ends the catcher returns to the left edge.
     * Falling blocks are hidden on each of these frames.
     */
    void updateCatch(long dt) {
        int i;
        if (catcher.getAnimation() != 3) {
            catcher.setAnimation(3);
        }
        catcher.animate(dt);
        if (catcher.isAnimationDone()) {
            catcher.setPosition(catcherWidth / 2, 190);
            catcher.setAnimation(2);
            catcherReset = false;
        }
        for (i = 4; i >= 0; i--) {
            dropBlocks[i].setVisible(false);
        }
    }

    /**
     * One shot at a time, fired straight up from the catcher's top.
     */
    void fireCatch() {
        if (!shot.isVisible()) {
            playSound(1, 226);
            startShotX = catcher.getX();
            startShotY = 208 - hudHeight - catcherHeight;
            shotT = 0;
            shot.setPosition(startShotX, startShotY);
            shot.setVisible(true);
            shot.setAnimation(2);
            shotFlip = true;
            shot.setFrame(0);
        }
    }

    /**
     * The shot's y falls linearly from startShotY to 0 over shotDur (1000 ms) and keeps going
     * until above the screen. A visible shield in its path stops it with a splash; touching a
     * block removes it, recalculates the grid limits and scores.
     */
    void updateCatchShot(long dt) {
        int sx;
        int sy;
        if (shot.isVisible()) {
            sx = shot.getX();
            if (shot.isAnimationDone() && shotFlip) {
                shotFlip = false;
                shot.setAnimation(shot.getAnimation() + 1);
            }
            shotT = (int) (shotT + dt);
            sy = startShotY - startShotY * shotT / shotDur;
            shot.setPosition(sx, sy);
            if (sy <= -shotHeight) {
                shot.setVisible(false);
            }
            int lx = leftPaddle.getX();
            int rx = rightPaddle.getX();
            int hw = paddleWidthPx / 2;
            if ((lx - hw < sx && sx < lx + hw && leftPaddle.isVisible())
                    || (rx - hw < sx && sx < rx + hw && rightPaddle.isVisible())) {
                playSound(1, 225);
                shot.setVisible(false);
                splashSprite.setPosition(sx, sy);
                splashSprite.setFrame(0);
                splashSprite.setVisible(true);
            }
            for (int i = 8; i >= 0; i--) {
                if (shot.collidesWith(blocks[i], false)) {
                    playSound(1, 228);
                    shot.setVisible(false);
                    splashSprite.setPosition(blocks[i].getX(), blocks[i].getY());
                    splashSprite.setFrame(0);
                    splashSprite.setVisible(true);
                    blocks[i].setVisible(false);
                    blocksLeft--;
                    recalcGrid();
                    addScore();
                }
            }
        }
        if (splashSprite.isVisible() && splashSprite.isAnimationDone()) {
            splashSprite.setVisible(false);
        }
    }

    void addDrop(int x, int y, int side) {
        dropBlocks[nextBlock].setPosition(x, y);
        targetSide = side;
        blockFrac[nextBlock] = 0;
        dropBlocks[nextBlock].setVisible(true);
        nextBlock = (nextBlock + 1) % 5;
    }

    /**
     * Falling blocks move at 10 hundredths per ms (100 px/s). Touching the catcher costs a life
     * and starts the hit animation; reaching the HUD line removes the block; touching a shield
     * stops it with a splash near the shield top and damages that shield.
     */
    void updateFalling(long dt) {
        int side;
        int landY;
        for (int i = 4; i >= 0; i--) {
            if (dropBlocks[i].isVisible()) {
                int bx = dropBlocks[i].getX();
                int by = dropBlocks[i].getY();
                int delta = (int) dt * 1000 / 100 + blockFrac[i];
                blockFrac[i] = delta % 100;
                by += delta / 100;
                dropBlocks[i].setPosition(bx, by);
                if (dropBlocks[i].collidesWith(catcher, false)) {
                    playSound(1, 229);
                    dropBlocks[i].setVisible(false);
                    splashBlocks[i].setPosition(bx, by);
                    splashBlocks[i].setFrame(0);
                    splashBlocks[i].setVisible(true);
                    shot.setVisible(false);
                    catcherReset = true;
                    livesLeft--;
                    needRedraw = true;
                } else if (by >= 208 - hudHeight) {
                    dropBlocks[i].setVisible(false);
                }
                side = 0;
                if (dropBlocks[i].collidesWith(leftPaddle, false)) {
                    side = -1;
                }
                else if (dropBlocks[i].collidesWith(rightPaddle, false)) {
                    side = 1;
                }
                if (side != 0) {
                    playSound(1, 225);
                    dropBlocks[i].setVisible(false);
                    landY = leftPaddle.getY() - paddleHeightPx * 3 / 4 - ResourceLoader.random(paddleHeightPx / 4);
                    splashBlocks[i].setPosition(bx, landY);
                    splashBlocks[i].setFrame(0);
                    splashBlocks[i].setVisible(true);
                    if (side == -1) {
                        int lf = leftPaddle.getFrame();
                        // Each shield hit advances its frame up to 6; the shield is hidden once
                        // the frame reaches 4, so four hits from frame 0 remove it.
                        if (++lf < 7) {
                            leftPaddle.setFrame(lf);
                        }
                        if (lf >= 4) {
                            leftPaddle.setVisible(false);
                        }
                    } else {
                        int rf = rightPaddle.getFrame();
                        if (++rf < 7) {
                            rightPaddle.setFrame(rf);
                        }
                        if (rf >= 4) {
                            rightPaddle.setVisible(false);
                        }
                    }
                }
            }
            if (splashBlocks[i].isVisible() && splashBlocks[i].isAnimationDone()) {
                splashBlocks[i].setVisible(false);
            }
        }
    }

    /**
     * Blinks the banner for 1.5 s: off for the first 250 ms of each 500 ms and on for the rest,
     * then returns false. Example: 300 ms is on, 600 is off.
     */
    boolean updateTextBlink(long dt) {
        if (textTimer > 1500) {
            blinkOn = false;
            return false;
        }
        textTimer = (int) (textTimer + dt);
        if (textTimer % 500 > 250) {
            blinkOn = true;
        } else {
            blinkOn = false;
        }
        return true;
    }

    /**
     * Text 390 centred in the play area above the HUD.
     */
    void drawBanner(Graphics g) {
        drawText(getText(390), g, 88, (208 - hudHeight) / 2, Graphics.VCENTER | Graphics.HCENTER, 1);
    }

    /**
     * Everything is set up during construction through loadAll; an IOException from init ends
     * construction.
     */
    public GameCanvas(ResourceLoader res) throws IOException {
        loadAll(res);
    }
}
