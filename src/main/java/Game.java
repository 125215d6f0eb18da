/*
 * Runs the whole game as one static state machine. runLoop moves through loading, splash screens,
 * the menu, a level and the result screen. Each looping state calls beginFrame, polls keys,
 * updates and renders until it picks the next state through setState. paint draws whichever screen
 * is current; in a level it also advances the 3x3 pipe puzzle, whose timers and path marks update
 * from drawPuzzle. Level play runs through updateControls, which reads keys, drives the player's
 * action numbers and aiming, and moves the camera, while the public static fields are shared with
 * the canvas, world, actor and resource classes.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instance state: every field is static and is read and written directly by the other
 * classes, with resetGame setting the per-run values and resetLevel the per-level ones.
 */
public final class Game {

    /**
     * Set only by checkSecretCode once the whole key sequence is entered; updateControls then lets
     * a long hold of key 10 grant resources.
     */
    public static boolean secretUnlocked = false;

    private static GameCanvas2 canvas;
    public static boolean running;
    public static boolean inLevel;
    public static boolean needsRedraw;
    public static boolean needsClear;
    public static boolean paused;
    public static boolean letterbox;
    public static boolean showOverlay;
    public static boolean panelRequested;
    public static boolean dripping;
    public static boolean showWaitBar;
    /**
     * Bit set built from the fb masks below: fb1 marks movesLeft at zero, fb2 bombsLeft at zero,
     * fb64 the one-time out-of-score dialog, fb8 is set by event 6, and fb128 and fb256 are
     * cleared at every level start while the rest survive until resetGame.
     */
    public static short flags;
    /**
     * Selects the runLoop branch; it is assigned only inside setState, which keeps the old value
     * when passed -1.
     */
    public static int state;
    /**
     * Selects the paint branch; runLoop usually sets it together with state, but the logo states
     * pass -1 as the state to change only this value and needsRedraw.
     */
    public static int screen;
    public static int fadeTarget;
    /**
     * Reveal progress of the loading logo; paint raises it by one per frame until it reaches
     * fadeTarget, and the revealed height scales with it over 49 steps.
     */
    private static int fadeLevel = 0;
    public static Image logoImage;
    public static Image titleImage;
    public static Image moseImage;
    public static Image dmImage;
    public static Image foxImage;
    public static Image hintImage;
    public static byte startHealth;
    public static byte row;
    public static byte col;
    /**
     * Level-ending countdown in frames: while nonzero, updateControls runs no player actions and
     * paint narrows the view through drawFade, and the level loop ends on the frame it decrements
     * to 0.
     */
    public static short timer;
    public static short anchorX;
    public static short anchorY;
    /**
     * -1 when inactive. On level 0, runLoop sets it to 50 and updateControls counts it down to -1,
     * then shows hint 28; on other levels paint counts it up to 80 as a widening fade while
     * updateControls ignores input.
     */
    public static short introTimer;
    public static int temp;
    /**
     * Absolute System.currentTimeMillis limit for the level, or -1 for none; the pause menu and
     * resumeGame push it forward by the time spent paused.
     */
    public static long deadline;
    public static long pauseStart;
    /**
     * How the level ended, read by runLoop after the level loop: 0 advances, 1 and 4 restart the
     * level, 2, 3 and 6 go to the result screen, 5 returns to the menu and 7 leaves the
     * puzzle-only mode. While timer runs, 3 and 4 also spawn explosions.
     */
    public static int fadeState;
    /**
     * -1 when idle; level 5 sets it to 50 after the deadline passes, and paint counts it down,
     * showing text 1 while it is above 10 and message 35 when it reaches 0.
     */
    public static int countdown;
    public static short hintTimer;
    public static short hintType;
    public static Actor hintTarget;
    public static Actor cameraTarget;
    /**
     * Single-bit masks combined with | and & against flags; they are plain fields, not constants,
     * but no shown code changes them.
     */
    public static short fb1 = 1;
    public static short fb2 = 2;
    public static short fb4 = 4;
    public static short fb8 = 8;
    public static short fb16 = 16;
    public static short fb32 = 32;
    public static short fb64 = 64;
    public static short fb128 = 128;
    public static short fb256 = 256;
    public static byte level;
    /**
     * Passed as the second argument of hit on a locked target; resetLevel snapshots it and runLoop
     * restores the snapshot after any ending other than fadeState 0 or 7.
     */
    public static byte actionsPool;
    public static byte levelTimer;
    public static byte savedActionsPool;
    public static byte savedLevelTimer;
    public static short displayHealth;
    public static short cooldown;
    /**
     * Puzzle solves still owed in a level; hidePanel spends one per solved panel and sets fb1 when
     * it reaches zero.
     */
    public static byte movesLeft;
    /**
     * Decremented by useBomb, which sets fb2 at zero; once fb1 and fb2 are both set, updateIntro
     * moves on to the level's second message.
     */
    public static byte bombsLeft;
    public static byte tokens;
    public static byte grenades;
    /**
     * Spent one per shot by handleFire; firing needs it above zero, and every level start or
     * restart lifts it to at least 25.
     */
    public static short score;
    public static byte lives;
    /**
     * Frames key 0 has been held while grenades remain: 0 when idle, and once past 16 the player
     * switches to action 5.
     */
    public static byte chargeTicks;
    public static byte shotsLeft;
    public static byte savedShotsLeft;
    public static byte clipsLeft;
    public static byte savedClipsLeft;
    public static short damageCooldown;
    public static boolean bonusFound;
    public static boolean bonusCollected;
    public static boolean cameraUnlocked;
    public static short shotsFired;
    /**
     * Per-level counters reset by resetLevel and compared by isAchieved and describeAchievement
     * against fixed thresholds.
     */
    public static byte countRed;
    public static byte countGreen;
    public static byte countBlue;
    public static byte countYellow;
    public static byte countWhite;
    public static byte countBlack;
    public static byte countGrey;
    /**
     * A queued message waiting for key 13: paint blinks its indicator, and updateControls shows
     * message eventId on the press and clears the flag.
     */
    public static boolean eventPending;
    public static short eventId;
    public static byte hintCountdown;
    public static byte hintId;
    public static boolean showHealthBar;
    public static boolean aiming;
    public static int barValue;
    public static int barMax;
    public static Actor player = null;
    /**
     * Four bytes per level, read by resetLevel from index level * 4: bombsLeft, movesLeft,
     * shotsLeft and clipsLeft in that order.
     */
    private static final byte[] levelTable;
    /**
     * Frames key 10 has been held after the secret code; any new press or release sets it back to
     * 0.
     */
    private static int idleTicks;
    public static int targetX;
    public static int targetY;
    public static int aimX;
    public static int aimY;
    public static int lastTapX;
    public static int lastTapY;
    /**
     * Set when no actor is locked and the aim ray is blocked; handleFire then throws a type 9
     * actor to the blocked point.
     */
    public static boolean hasNoTarget;
    /**
     * Nearest qualifying actor found by selectTarget, or null; handleFire hits it directly and
     * drawSelector shows frame 25 instead of 24 while it is set.
     */
    public static Actor lockedTarget;
    static boolean dialogOpen;
    static boolean pauseMenuOpen;
    static boolean pauseToggle;
    /**
     * Puzzle panel geometry, computed by initPuzzle and read by drawPuzzle and drawCell.
     */
    private static int panelWidth;
    private static int panelHeight;
    private static int cellSize;
    private static int arrowOffset;
    private static int puzzleTime;
    private static int panelX;
    private static int panelY;
    private static int halfCell;
    private static int innerWidth;
    private static int cellSpacing;
    /**
     * Frames of result animation after a solve or timeout; grid input is ignored while it is
     * nonzero, and stars and path edges blink on its parity.
     */
    private static int resultTicks;
    private static int arrowFrame;
    private static int sideWidth;
    private static int starsX;
    private static int bottomTileWidth;
    /**
     * Number of marked cells in each grid column, changed by setMark and clearMark only on real
     * mark transitions.
     */
    private static int markedLeft;
    private static int markedMiddle;
    private static int markedRight;
    /**
     * Solves so far against solves needed for the current panel session; when solvedCount reaches
     * requiredCount the puzzle counts as won.
     */
    public static int solvedCount;
    public static int requiredCount;
    /**
     * Best puzzle-only time in seconds, mirrored into bestMinutes and bestSeconds; initPuzzle
     * falls back to 90 seconds when both are zero.
     */
    public static int bestTime;
    public static boolean puzzleActive;
    public static byte bestMinutes;
    public static byte bestSeconds;
    /**
     * Selected cell 0..8 in row-major order; it starts on the centre cell, 4.
     */
    private static short cursor;
    // 0..8: piece type of each cell, 9..17: whether the cell is on the current path
    private static byte[] cells;
    /**
     * Grid rows 0..2 where the path enters on the left and must leave on the right.
     */
    private static byte entryRow;
    private static byte exitRow;
    /**
     * Scratch points for the cell being drawn, as x,y pairs: centre, top, bottom, right and left.
     */
    private static int[] cellPoints;
    private static int[] cellXs;
    private static int[] cellYs;
    /**
     * Eight rows of four (entryRow, exitRow) pairs; randomizeLayout reads a pair starting at an
     * even index.
     */
    private static int[][] layouts;
    /**
     * Next millisecond at which updateTimers moves puzzleTime by one second.
     */
    private static long nextTick;
    static int blinkTicks;
    /**
     * Forces the static panel art to be redrawn; set by cursor moves, rotations, wins and new
     * panels, and cleared at the end of each drawPuzzle.
     */
    static boolean panelDirty;
    public static final byte[] levelFrames;
    public static byte[][] dialogs;
    /**
     * Step of the level's message script in updateIntro and its frame count; resetLevel sets both
     * back to 0.
     */
    private static byte introStep;
    private static short introTicks;
    /**
     * Two message ids per level for updateIntro, at level * 2 and level * 2 + 1; -1 means no
     * message.
     */
    private static final byte[] introMessages;
    /**
     * 8.8 fixed-point heights and speeds of the eleven drips; null until drawDrips first runs, and
     * cleared again by the result state.
     */
    public static int[] dripHeights;
    public static short[] dripSpeeds;
    /**
     * Achievement ids of the current level copied from levelAchievements by loadLevelData, -1 for
     * unused slots.
     */
    public static byte primaryAch;
    public static byte secondaryAch;
    public static byte tertiaryAch;
    public static byte achCount;
    /**
     * One to three achievement ids per level, indexed by level like levelTable and introMessages;
     * there are thirteen entries.
     */
    public static final byte[][] levelAchievements;
    /**
     * Key codes that checkSecretCode expects, in order.
     */
    public static final byte[] cheatSequence;
    /**
     * Position of the next expected key in cheatSequence.
     */
    private static byte cheatIndex;

    static {
        // Example: level 2 reads indices 8 to 11, giving 2 bombs, 2 moves, 2 shots and 1 clip;
        // level 0 reads 0 moves, so resetLevel sets fb1 at once.
        levelTable = new byte[]{2, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 3, 1, 2, 2, 2, 4, 3, 2,
                              10, 0, 3, 2, 1, 1, 3, 2, 2, 1, 3, 3, 2, 3, 4, 3,
                              6, 5, 4, 4, 0, 10, 5, 5, 6, 3, 5, 5, 1, 0, 6, 6};
        dialogOpen = false;
        pauseMenuOpen = false;
        pauseToggle = false;
        markedLeft = 0;
        markedMiddle = 0;
        markedRight = 0;
        puzzleActive = false;
        cursor = 4;
        // Starting grid before any layout is drawn; randomizeLayout overwrites all eighteen bytes,
        // the nine pieces and the nine marks.
        cells = new byte[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Example: row 2 read at pair 4 gives entryRow 1 and exitRow 1.
        layouts = new int[][]{
            {0, 1, 1, 1, 2, 0, 2, 2},
            {0, 2, 1, 1, 2, 2, 2, 2},
            {0, 0, 0, 2, 1, 1, 2, 1},
            {0, 0, 1, 1, 1, 2, 2, 0},
            {0, 2, 1, 1, 2, 1, 2, 1},
            {0, 0, 1, 1, 1, 2, 1, 2},
            {0, 1, 1, 1, 2, 0, 2, 2},
            {0, 2, 1, 1, 1, 0, 2, 2}
        };
        nextTick = 0L;
        blinkTicks = 0;
        panelDirty = true;
        levelFrames = new byte[]{57, 58, 59, 60, 62, 58, 57, 58, 58, 57, 57, 57, 57, 57, 58, 57};
        dialogs = new byte[][]{
            {-1, 67, -1, 1, 0},
            {1, 68, -1, 5, 0},
            {0, 69, -1, 0, 0},
            {1, 71, -1, 8, 0},
            {-1, 39, -1, 0, 48},
            {-1, 40, -1, 0, 48},
            {-1, 41, -1, 0, 48},
            {-1, 42, -1, 0, 48},
            {-1, 43, -1, 0, 48},
            {-1, 44, -1, 0, 48},
            {-1, 123, -1, 0, 48},
            {-1, 45, -1, 0, 48},
            {-1, 72, -1, 0, 0},
            {-1, 73, -1, 0, 0},
            {-1, 74, -1, 6, 0},
            {-1, -1, -1, -1, 0},
            {-1, -118, -1, -1, 0},
            {0, 75, -1, 0, 0},
            {0, 76, -1, 0, 0},
            {0, 108, -1, 0, 0},
            {-1, 77, -1, 1, 0},
            {-1, 78, -1, 1, 0},
            {0, 79, -1, 0, 0},
            {0, 80, -1, 0, 0},
            {-1, 46, -1, 0, 48},
            {1, 81, -1, 0, 0},
            {1, 82, -1, 9, 0},
            {0, 86, -1, 0, 0},
            {0, 87, -1, 0, 0},
            {1, 83, -1, 10, 0},
            {1, 84, -1, 11, 0},
            {1, 85, -1, 12, 0},
            {-1, 88, -1, 0, 0},
            {2, 81, -1, 0, 0},
            {0, 70, -1, 13, 0},
            {-1, 109, -1, 14, 0},
            {0, 113, -1, 15, 0},
            {0, 114, -1, 0, 0},
            {0, 115, -1, 0, 0},
            {0, 116, -1, 0, 0},
            {0, 117, -1, 0, 0},
            {-1, 118, -1, 0, 0}
        };
        // Example: level 2 queues message 27 after the opening delay and 28 once fb1 and fb2 are
        // both set.
        introMessages = new byte[]{-1, 17, 22, 23, 27, 28, 40, 37, 39, 28, -1, 19, 40, 37, 39, 28, 40, 37, 39, 28,
                -1, 28, 39, 38, -1, -1};
        levelAchievements = new byte[][]{
            {7},
            {8, 9, 7}, {11}, {4, 10, 12},
            {10, 13}, {9, 16}, {5, 18, 4}, {9, 17, 19},
            {14, 15, 20}, {21}, {17, 15}, {5, 18, 19},
            {19}
        };
        cheatSequence = new byte[]{3, 9, 6, 2, 6, 4, 8, 3};
        cheatIndex = 0;
    }

    // states: 0 loading, 1 and 7 splash, 2 and 3 logos, 4 menu, 5 level, 6 level result
    public static final void runLoop() {
        showWaitBar = false;
        canvas = GameMidlet.canvas;

        running = true;
        // Enters the loading state on screen 0; needsRedraw stays false until state 0 sets it
        // after the images load.
        setState(0, 0, false);

        while (running) {
            switch (state) {
            case 0: {
                // Load failures are ignored: paint draws titleImage only when it is not null, and
                // the menu screen has a logo-only layout for that case.
                try {
                    logoImage = Image.createImage("/logo.png");
                    titleImage = Image.createImage("/titlede.png");
                } catch (Exception ignored) {}

                needsRedraw = true;
                fadeTarget = 0;
                fadeLevel = 0;
                // canvas is run on its own thread at top priority so it can paint while loadAll
                // and Actor.init block this thread.
                Thread loader = new Thread(canvas);
                loader.setPriority(Thread.MAX_PRIORITY);
                loader.start();
                GameResources.loadAll();
                Actor.init();
                // col selects a group of six columns per value of settings[19]: a value of 1 gives
                // column 8. The byte found there becomes startHealth, the scale changeHealth uses
                // when it writes back into the same cell.
                row = GameResources.settings[18];
                col = (byte) (GameResources.settings[19] * 6 + 2);
                startHealth = GameResources.table[row][col];
                setState(1, 1, false);
                canvas.loading = false;

                // The thread started above is awaited with a busy loop, so the splash loop that
                // follows is the only one rendering.
                while (loader.isAlive()) {
                }

                continue;
            }
            case 1:
            case 7: {
                byte[] data = GameResources.loadBytes("fox.png");
                foxImage = Image.createImage(data, 0, data.length);
                long until;

                // State 7 shows the fox screen for 5 seconds and then ends runLoop; state 1 shows
                // it for 3 seconds and moves on to the first logo.
                if (state == 7) {
                    until = System.currentTimeMillis() + 5000L;
                } else {
                    until = System.currentTimeMillis() + 3000L;
                }

                needsRedraw = true;

                // The wait ends once canvas.currentTime passes a deadline built from
                // System.currentTimeMillis.
                while (canvas.currentTime < until) {
                    canvas.beginFrame();
                    canvas.render();
                }

                // The image is dropped and gc requested before the next state loads its own, so at
                // most one splash image is held at a time.
                foxImage = null;

                if (state == 7) {
                    inLevel = false;
                    running = false;
                } else {
                    setState(2, 2, false);
                }

                System.gc();
                continue;
            }
            case 2: {
                byte[] data = GameResources.loadBytes("mos.png");
                moseImage = Image.createImage(data, 0, data.length);
                long until = System.currentTimeMillis() + 2000L;
                // Passing -1 keeps state 2 and only sets screen and needsRedraw, which the earlier
                // setState(2, 2, false) had left false.
                setState(-1, 2, true);

                while (canvas.currentTime < until) {
                    canvas.beginFrame();
                    canvas.render();
                }

                setState(3, 3, false);
                moseImage = null;
                System.gc();
                continue;
            }
            case 3: {
                byte[] data = GameResources.loadBytes("dm.png");
                dmImage = Image.createImage(data, 0, data.length);
                long until = System.currentTimeMillis() + 2000L;
                setState(-1, 3, true);

                while (canvas.currentTime < until) {
                    canvas.beginFrame();
                    canvas.render();
                }

                setState(4, 4, false);
                dmImage = null;
                System.gc();
                continue;
            }
            case 4:
                // inLevel also serves as the menu's run flag; the loop below keeps running until
                // it turns false.
                inLevel = true;
                needsRedraw = true;
                GameResources.initMenu();
                GameResources.setMenu(0);
                GameResources.stopSounds();
                GameResources.playSound(0);

                while (inLevel) {
                    if (GameCanvas2.active) {
                        checkSecretCode();
                        canvas.beginFrame();
                        GameCanvas2.pollKeys();
                        GameResources.handleInput();
                        GameResources.resumeMusic();
                        canvas.render();
                    }
                }

                // One frame is painted with showWaitBar so paint draws only the bar from
                // drawMenuBar before the title images are released.
                showWaitBar = true;
                canvas.render();
                showWaitBar = false;
                // The title images are released once the menu is left; the wait-bar frame just
                // painted needs neither of them.
                GameResources.releaseImageNamed("title");
                GameResources.releaseImageNamed("titlehi");
                GameResources.stopSounds();
                continue;
            case 5:
                // Level 127 is the standalone puzzle: no world is loaded, and the first frame
                // opens the panel through panelRequested.
                if (level == 127) {
                    panelRequested = true;
                    inLevel = true;
                } else {
                    // World.load has to run before resetLevel, which takes the player from
                    // World.actors[0] and reads its health.
                    World.load(level);

                    if (level == 0) {
                        // A new run starts at level 0, so resetGame sets the starting resources
                        // before resetLevel snapshots them.
                        resetGame();
                    } else if (level == 1) {
                        clipsLeft = 1;
                    }

                    hintTimer = 0;
                    hintType = 0;
                    hintTarget = null;
                    cameraTarget = null;
                    // fb128 and fb256 are cleared per level; the other bits survive, with fb1 and
                    // fb2 recomputed by resetLevel.
                    flags &= ~(fb128 | fb256);
                    resetLevel();

                    if (level == 0) {
                        introTimer = 50;
                    }
                }

                // setState clears needsClear, so the first paint of the level only blanks the
                // screen.
                setState(5, 5, false);
                // No time limit and no countdown until onEvent 13 or 15 sets a deadline or level 5
                // starts the countdown.
                deadline = -1L;
                countdown = -1;

                while (inLevel) {
                    try {
                        // While the canvas is inactive the loop sleeps 100 ms per pass and skips
                        // all updates, so frames and input freeze; deadline is wall-clock time and
                        // keeps running.
                        if (!GameCanvas2.active) {
                            try {
                                Thread.sleep(100L);
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        }

                        canvas.beginFrame();
                        GameCanvas2.pollKeys();
                        if (!paused) {
                            // timer falls by one per unpaused frame; on reaching 0 the level loop
                            // ends at once, so that frame is neither updated nor painted.
                            if (timer > 0) {
                                if (--timer == 0) {
                                    inLevel = false;
                                    break;
                                }

                                // With fadeState 3 or 4, an explosion appears every 32 frames at a
                                // random offset from the player: up to 64 pixels either side
                                // horizontally and up to 64 below.
                                if ((fadeState == 3 || fadeState == 4) && (timer & 0x1f) == 0) {
                                    World.addExplosion(player.posX + GameResources.randomRange(-64, 64), player.posY + GameResources.randomRange(0, 64));
                                }
                            }

                            // The deadline acts only while no ending timer runs: level 5 starts
                            // the 50-frame countdown a single time, because after that countdown
                            // is no longer -1, and level 10 kills the player unless flag 0x40 is
                            // set on it.
                            if (timer == 0 && deadline != -1L && deadline < System.currentTimeMillis()) {
                                if (level == 5) {
                                    if (countdown == -1) {
                                        countdown = 50;
                                    }
                                } else if (level == 10 && (player.flags & 0x40) == 0) {
                                    player.setAction((byte) 10);
                                    player.health = 0;
                                }
                            }

                            // The panel opens here, at a fixed point in the frame, no matter where
                            // panelRequested was set earlier.
                            if (panelRequested) {
                                panelRequested = false;
                                showPanel();
                            }

                            // While the puzzle is up, the world, intro script and controls stop;
                            // only grid input runs here, and the puzzle timers advance in paint
                            // through drawPuzzle.
                            if (puzzleActive) {
                                handleGridInput();
                            } else {
                                if (!pauseMenuOpen) {
                                    updateIntro();
                                }

                                updateControls();
                                // The world stops behind a dialog unless it auto-closes, and it
                                // always stops behind the pause menu.
                                if ((!dialogOpen || GameResources.autoClose) && !pauseMenuOpen) {
                                    World.update();
                                }
                            }
                        } else {
                            // When paused, only the resource menu handles input, and paint draws
                            // that menu instead of the level.
                            GameResources.handleInput();
                        }

                        GameResources.resumeMusic();
                        needsRedraw = true;
                        paint(GameCanvas2.graphics);
                        canvas.flushGraphics();
                    } catch (Exception ignored) {
                    }
                }

                // Leaving level 0 paints one frame with only the wait bar before the world is
                // unloaded.
                if (level == 0) {
                    showWaitBar = true;
                    paint(GameCanvas2.graphics);
                    canvas.flushGraphics();
                    showWaitBar = false;
                }

                // Normal levels release the world and every actor reference so gc can reclaim
                // them; the puzzle-only mode loaded no world.
                if (level < 127) {
                    hintTarget = null;
                    cameraTarget = null;
                    GameResources.closeDialog();
                    World.unload();
                    lockedTarget = null;
                    player = null;
                    System.gc();
                }

                // Completion keeps the best percentage for the level, then plays the next level at
                // once if it reaches the furthest so far, otherwise returns to the menu. Example:
                // with furthestLevel 3, finishing level 2 gives 3 and plays it; replaying level 0
                // gives 1, below 3, and goes to the menu.
                if (fadeState == 0) {
                    GameResources.hasContinue = true;
                    byte levelScore = computeScore();
                    if (levelScore > GameResources.percents[level]) {
                        GameResources.percents[level] = levelScore;
                    }

                    level++;
                    System.out.println(level + " " + GameResources.furthestLevel);
                    if (level >= GameResources.furthestLevel) {
                        GameResources.furthestLevel = level;
                        setState(5, 5, false);
                    } else {
                        paused = false;
                        setState(4, 4, true);
                    }

                    GameResources.saveGame();
                } else if (fadeState != 1 && fadeState != 4) {
                    if (fadeState != 2 && fadeState != 3) {
                        if (fadeState == 5) {
                            paused = false;
                            setState(4, 4, true);
                        } else if (fadeState == 6) {
                            byte levelScore = computeScore();
                            if (levelScore > GameResources.percents[level]) {
                                GameResources.percents[level] = levelScore;
                            }

                            GameResources.saveGame();
                            setState(6, 6, false);
                        }
                    } else {
                        setState(6, 6, false);
                    }
                } else {
                    // A restart keeps the current level and lifts score to at least 25, as
                    // resetLevel does again on the next pass.
                    if (score < 25) {
                        score = 25;
                    }

                    setState(5, 5, false);
                }

                // Every ending other than completion and the puzzle-only exit restores the
                // resources resetLevel snapshotted, so anything spent in the failed attempt comes
                // back.
                if (fadeState != 0 && fadeState != 7) {
                    actionsPool = savedActionsPool;
                    levelTimer = savedLevelTimer;
                    clipsLeft = savedClipsLeft;
                    shotsLeft = savedShotsLeft;
                }

                // Leaving the puzzle-only mode sets level back from 127 to the furthest level
                // reached, saves and returns to the menu.
                if (fadeState == 7) {
                    level = GameResources.furthestLevel;
                    GameResources.saveGame();
                    GameResources.setMenu(0);
                    setState(4, 4, true);
                }
                continue;
            case 6: {
                // The result screen lasts 6 seconds; each fire press takes 3 seconds off the
                // remaining time.
                long until = System.currentTimeMillis() + 6000L;
                needsRedraw = true;

                while (canvas.currentTime < until) {
                    canvas.beginFrame();
                    canvas.render();
                    if (GameCanvas2.wasAnyPressed(GameCanvas2.keysFire)) {
                        until -= 3000L;
                    }
                }

                paused = false;
                // Dropping the drip arrays makes drawDrips build fresh ones with new random speeds
                // the next time it runs.
                dripSpeeds = null;
                dripHeights = null;
                setState(4, 4, false);
                continue;
            }
            default:
                continue;
            }
        }

        // Reached only after state 7 clears running; nothing more is drawn, and all resources are
        // released.
        needsRedraw = false;
        GameResources.releaseAll();
    }

    public static final void paint(Graphics graphics) {
        if (showWaitBar) {
            drawMenuBar(graphics, 96);
            return;
        }
        // Nothing is drawn without needsRedraw; setState takes it from its third argument, and the
        // level loop sets it every frame.
        if (needsRedraw) {
            switch (screen) {
            case 0: {
                graphics.setColor(-16777216);
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                // fadeLevel grows by one step per paint until it reaches fadeTarget.
                if (fadeLevel < fadeTarget) {
                    fadeLevel++;
                }

                // The logo image holds two halves of height half, stacked. The first draw is
                // shifted up one half and clipped to the band, so it shows the top half; the
                // second shows the bottom half, growing upward from the band's lower edge. With
                // half 40, top is (208 - 40) >> 1 = 84, and at fadeLevel 49 revealed is 10240 / 49
                // = 208, times 49 = 10192, >> 8 = 39 rows.
                int half = logoImage.getHeight() >> 1;
                int top = 208 - half >> 1;
                graphics.setClip(0, top, 176, half);
                graphics.drawImage(logoImage, 88, top - half, Graphics.HCENTER | Graphics.TOP);
                int revealed = (half << 8) / 49 * fadeLevel >> 8;
                graphics.setClip(0, top + (half - revealed), 176, revealed);
                graphics.drawImage(logoImage, 88, top, Graphics.HCENTER | Graphics.TOP);
                GameCanvas2.resetClip(graphics);
                if (titleImage != null) {
                    graphics.drawImage(titleImage, 88, top + half + 8, Graphics.HCENTER | Graphics.TOP);
                }

                if (GameResources.font != null) {
                    GameCanvas2.resetClip(graphics);
                    // Centred text: the left x is 176 minus the string width, halved, and the two
                    // lines sit four and three line heights above y 208.
                    GameResources.font.drawString(graphics, GameResources.texts[103], 176 - GameResources.font.stringWidth(GameResources.texts[103]) >> 1, 208 - (GameResources.font.lineHeight() << 2), 0);
                    GameResources.font.drawString(graphics, GameResources.texts[104], 176 - GameResources.font.stringWidth(GameResources.texts[104]) >> 1, 208 - GameResources.font.lineHeight() * 3, 0);
                    return;
                }
                break;
            }
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(foxImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas2.resetClip(graphics);
                GameResources.font.drawString(graphics, GameResources.texts[103], 176 - GameResources.font.stringWidth(GameResources.texts[103]) >> 1, 208 - (GameResources.font.lineHeight() << 2), 0);
                GameResources.font.drawString(graphics, GameResources.texts[104], 176 - GameResources.font.stringWidth(GameResources.texts[104]) >> 1, 208 - GameResources.font.lineHeight() * 3, 0);
                return;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(moseImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(dmImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 4:
                GameResources.drawMenu(graphics);
                if (titleImage == null) {
                    // The menu shows only the top half of the logo image, placed lower when no
                    // title image was loaded.
                    graphics.setClip(0, 137, 176, logoImage.getHeight() >> 1);
                    graphics.drawImage(logoImage, 88, 137, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.setClip(0, 124, 176, logoImage.getHeight() >> 1);
                    graphics.drawImage(logoImage, 88, 125, Graphics.HCENTER | Graphics.TOP);
                    GameCanvas2.resetClip(graphics);
                    graphics.drawImage(titleImage, 88, 140 + (logoImage.getHeight() >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
                }

                GameCanvas2.resetClip(graphics);
                GameResources.font.drawString(graphics, GameResources.texts[103], 176 - GameResources.font.stringWidth(GameResources.texts[103]) >> 1, 208 - ((GameResources.font.lineHeight() << 2) + 1), 0);
                return;
            case 5:
                // The first paint after setState only blacks out the whole area and sets
                // needsClear, so the previous screen's content is wiped once before level drawing
                // starts.
                if (!needsClear) {
                    DirectUtils.getDirectGraphics(graphics);
                    graphics.setColor(-16777216);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.fillRect(0, 0, 176, 220);
                    needsClear = true;
                    return;
                }

                // Blacks a 14-pixel band at the top and, after translating by 6, one from y 206
                // down. It then moves the origin down 8 more, so the game area starts below the
                // top band; both translations are undone at the end of this case.
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 176, 14);
                graphics.translate(0, 6);
                graphics.fillRect(0, 200, 176, 14);
                graphics.translate(0, 8);
                GameCanvas2.setGameClip(graphics);
                if (!paused) {
                    // On the last frame of an ending timer, the play area is blanked before the
                    // world is drawn over it.
                    if (timer == 1) {
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 0, 176, 192);
                    }

                    if (!puzzleActive) {
                        GameCanvas2.setGameClip(graphics);
                        World.draw(graphics);
                    } else {
                        drawPuzzle(graphics);
                    }

                    GameCanvas2.setGameClip(graphics);
                    if (level < 127) {
                        if (showHealthBar) {
                            // The gauge is 50 pixels wide, placed 25 pixels left of the player's
                            // screen x and 8 below its y, in world coordinates minus the camera.
                            drawGauge(graphics, player.posX - World.cameraX - 25, player.posY - World.cameraY + 8, 50, 7, barValue, barMax);
                        }

                        GameCanvas2.setGameClip(graphics);
                        if (dialogOpen) {
                            GameResources.drawDialog(graphics, 16, 64, (byte) 0);
                        }

                        if (pauseMenuOpen && !dialogOpen) {
                            GameResources.drawPanel(graphics);
                        }

                        GameResources.drawHud(graphics);
                        // A pending event turns off dialog auto-close and blinks frame 16 in the
                        // top right corner, shown while bit 4 of the frame counter is clear, so
                        // four frames on and four off.
                        if (eventPending && !dialogOpen) {
                            GameResources.autoClose = false;
                            GameResources.drawRightButton(graphics, 61);
                            if ((GameCanvas2.frame & 4) == 0) {
                                GameResources.drawFrame(graphics, 16, 0, 176 - (GameResources.frameWidth(16) + 16), 16);
                            }
                        }

                        if (aiming) {
                            drawSelector(graphics);
                        }

                        // Whole seconds left, floored at 0, are drawn at x 72; with y 0, drawTime
                        // always draws the minutes tens digit.
                        if (deadline != -1L && !pauseMenuOpen) {
                            temp = (int) (deadline - System.currentTimeMillis()) / 1000;
                            if (temp < 0) {
                                temp = 0;
                            }

                            drawTime(graphics, temp, 72, 0);
                        }
                    }
                } else {
                    GameResources.drawMenu(graphics);
                }

                if (level < 127) {
                    // These checks sit outside the paused test, so while paused the hint bubble
                    // keeps counting and the countdown keeps falling. hintTimer drops once per
                    // paint, so showHint's 64 lasts 64 painted frames.
                    if (hintTimer > 0 && !pauseMenuOpen) {
                        GameCanvas2.setGameClip(graphics);
                        hintTimer--;
                        GameResources.font.drawBubble(graphics, GameResources.texts[hintType], hintTarget.posX - World.cameraX, hintTarget.posY - World.cameraY - 48, 0, 0, 192);
                    }

                    if (countdown > 0) {
                        if (countdown > 10) {
                            GameCanvas2.setGameClip(graphics);
                            GameResources.font.drawString(graphics, GameResources.texts[1], 16, 16, 0);
                        }

                        if (--countdown == 0) {
                            GameResources.showMessage(35, 144, 72, 5);
                        }
                    }

                    if (showOverlay && hintImage != null) {
                        graphics.drawImage(hintImage, 88, 96, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    // The opening fade widens as introTimer climbs to 80, then switches off by
                    // setting it to -1. An ending timer instead narrows the view as it falls, but
                    // only while fadeState is 0; timer 40, for example, gives size 8 and a
                    // 16-pixel margin around the anchor.
                    if (introTimer > -1 && introTimer < 80 && level != 0) {
                        drawFade(graphics, introTimer - 16);
                        if (++introTimer == 80) {
                            introTimer = -1;
                        }
                    } else if (timer != 0 && fadeState == 0) {
                        drawFade(graphics, timer - 32);
                    }

                    // The bars cover 16 pixels at the top and everything from y 176 down, in the
                    // translated game area.
                    if (letterbox) {
                        GameCanvas2.setGameClip(graphics);
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 0, 176, 16);
                        graphics.fillRect(0, 176, 176, 192);
                    }

                    if (dripping) {
                        drawDrips(graphics);
                    }
                }

                graphics.translate(0, -8);
                graphics.translate(0, -6);
                return;
            case 6: {
                graphics.translate(0, 8);
                GameCanvas2.setGameClip(graphics);
                if (dripping) {
                    drawDrips(graphics);
                }

                // fadeState 6 shows text 133 at y 96; any other ending shows text 112, raised by
                // two line heights.
                temp = fadeState == 6 ? 133 : 112;
                int textY = 96;
                if (temp == 112) {
                    textY = 96 - (GameResources.font.lineHeight() << 1);
                }

                GameResources.font.drawString(graphics, GameResources.texts[temp], 176 - GameResources.font.stringWidth(GameResources.texts[temp]) >> 1, textY, 0);
                graphics.translate(0, -8);
                break;
            }
            case 7: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(foxImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                GameCanvas2.resetClip(graphics);
                GameResources.font.drawString(graphics, GameResources.texts[105], 176 - GameResources.font.stringWidth(GameResources.texts[105]) >> 1, 208 - (GameResources.font.lineHeight() << 2), 0);
                GameResources.font.drawString(graphics, GameResources.texts[106], 176 - GameResources.font.stringWidth(GameResources.texts[106]) >> 1, 208 - GameResources.font.lineHeight() * 3, 0);
                GameResources.font.drawString(graphics, GameResources.texts[107], 176 - GameResources.font.stringWidth(GameResources.texts[107]) >> 1, 208 - (GameResources.font.lineHeight() << 1), 0);
                return;
            }
            default:
                break;
            }
        }
    }

    private static void drawMenuBar(Graphics graphics, int y) {
        GameCanvas2.setGameClip(graphics);
        graphics.setColor(-16777216);
        // A black strip one line plus two pixels high starts just below y, framed by red lines
        // above and below it, with text 137 centred in it.
        graphics.fillRect(0, y + 1, 176, GameResources.font.lineHeight() + 2);
        graphics.setColor(-65536);
        graphics.drawLine(0, y, 176, y);
        graphics.drawLine(0, y + GameResources.font.lineHeight() + 3, 176, y + GameResources.font.lineHeight() + 3);
        GameResources.font.drawString(graphics, GameResources.texts[137], 176 - GameResources.font.stringWidth(GameResources.texts[137]) >> 1, y + 1, 0);
    }

    // Blacks out everything around the anchor rectangle, widening as size grows
    private static void drawFade(Graphics graphics, int size) {
        // Example: size 10 gives temp 20, so the open window runs from 20 pixels left of the
        // anchor to 20 past its 54-pixel width, and from 20 above it to 20 below its 83-pixel
        // height; a negative size leaves exactly 54 by 83.
        int left = anchorX - World.cameraX;
        int top = anchorY - World.cameraY;
        GameCanvas2.setGameClip(graphics);
        graphics.setColor(-16777216);
        temp = size;
        if (temp < 0) {
            temp = 0;
        }

        temp <<= 1;
        graphics.fillRect(0, 0, 176, anchorY - World.cameraY - temp);
        graphics.fillRect(0, top + 83 + temp, 176, 192 - (top + 83) - temp);
        graphics.fillRect(0, 0, left - temp, 192);
        graphics.fillRect(left + 54 + temp, 0, 176 - (left + 54) - temp, 192);
    }

    private static void drawSelector(Graphics graphics) {
        // In action 5 the marker snaps onto the target. Otherwise it moves half the remaining
        // distance each frame, since >> 1 applies to the whole sum, and on every fourth frame a
        // random -2..8 offset shakes it. Example: aimX 0 and targetX 20 give 10, then 15, then 17.
        if (player.action == 5) {
            aimX = targetX;
            aimY = targetY;
            GameResources.drawFrame(graphics, 25, 0, aimX - World.cameraX, aimY - World.cameraY);
            return;
        }
        GameResources.drawFrame(graphics, lockedTarget == null ? 24 : 25, 0, aimX - World.cameraX, aimY - World.cameraY);
        if ((GameCanvas2.frame & 3) == 0) {
            aimX += targetX + GameResources.randomRange(-2, 8) - aimX >> 1;
            aimY += targetY + GameResources.randomRange(-2, 8) - aimY >> 1;
            return;
        }
        aimX += targetX - aimX >> 1;
        aimY += targetY - aimY >> 1;
    }

    public static final void pauseGame() {
        // Records when the pause began so resumeGame can push deadline back; the guard stops a
        // second call from moving pauseStart.
        if (!paused) {
            pauseStart = System.currentTimeMillis();
            paused = true;
            GameResources.setMenu(7);
        }
    }

    public static final void resumeGame() {
        if (paused) {
            showOverlay = false;
            paused = false;
            // Example: a deadline of 100000 and a pause from 40000 to 55000 moves it to 115000.
            // nextTick restarts one second ahead, so the puzzle clock does not jump by the paused
            // seconds.
            if (deadline != -1L) {
                deadline += System.currentTimeMillis() - pauseStart;
            }

            nextTick = System.currentTimeMillis() + 1000L;
        }
    }

    public static final void setState(int newState, int newScreen, boolean redraw) {
        // Passing -1 for either number leaves that number unchanged. needsClear is always reset,
        // so the level screen blanks the display on its next paint.
        if (newScreen != -1) {
            screen = newScreen;
        }

        if (newState != -1) {
            state = newState;
        }

        needsRedraw = redraw;
        needsClear = false;
    }

    // Direction from the held keys: 0 up, clockwise to 7 up-left; -1 when none
    private static byte classifyInput() {
        // Up wins over down, and both combine with left or right before a lone left or right is
        // checked, so up, down and left held together give 7.
        if (GameCanvas2.isAnyHeld(GameCanvas2.keysUp)) {
            if (GameCanvas2.isAnyHeld(GameCanvas2.keysLeft)) {
                return 7;
            }
            if (GameCanvas2.isAnyHeld(GameCanvas2.keysRight)) {
                return 1;
            }
            return 0;
        }
        if (GameCanvas2.isAnyHeld(GameCanvas2.keysDown)) {
            if (GameCanvas2.isAnyHeld(GameCanvas2.keysLeft)) {
                return 5;
            }
            if (GameCanvas2.isAnyHeld(GameCanvas2.keysRight)) {
                return 3;
            }
            return 4;
        }
        if (GameCanvas2.isAnyHeld(GameCanvas2.keysLeft)) {
            return 6;
        }
        if (GameCanvas2.isAnyHeld(GameCanvas2.keysRight)) {
            return 2;
        }
        return -1;
    }

    public static final void changeHealth(int amount) {
        // Amount 0 is the per-frame easing call: displayHealth moves one eighth of the gap plus 1
        // toward player.health. Example: display 200 and health 120 give 200 - (80 >> 3) - 1 =
        // 189. The eased value, scaled by startHealth over 200, is then written into
        // GameResources.table at row and col.
        if (amount == 0) {
            if (displayHealth > player.health) {
                displayHealth -= (displayHealth - player.health >> 3) + 1;
            } else if (displayHealth < player.health) {
                displayHealth += (player.health - displayHealth >> 3) + 1;
            }

            GameResources.table[row][col] = (byte) (displayHealth * startHealth / 200);
            return;
        }
        // Nonzero amounts are ignored while flag 0x40 is set on the player; otherwise the result
        // is clamped to 0..200, and dropping below 0 also sets action 9.
        if ((player.flags & 0x40) == 0) {
            player.health += amount;
            if (player.health < 0) {
                player.health = 0;
                player.setAction((byte) 9);
            } else if (player.health > 200) {
                player.health = 200;
            }

            GameResources.setSlot(0, true);
        }
    }

    private static void resetLevel() {
        // Puts every per-level counter and mode back to its start. It runs after World.load
        // because it reads the player from World.actors[0].
        GameCanvas2.frame = 0;
        damageCooldown = 0;
        shotsFired = 0;
        countRed = 0;
        countGreen = 0;
        countBlue = 0;
        countYellow = 0;
        countBlack = 0;
        countWhite = 0;
        countGrey = 0;
        introStep = 0;
        introTicks = 0;
        cooldown = 0;
        Actor.focusIndex = -1;
        panelRequested = false;
        paused = false;
        dripping = false;
        inLevel = true;
        showOverlay = false;
        letterbox = false;
        timer = 0;
        player = World.actors[0];
        // displayHealth takes the loaded health before health is forced to 200, so later
        // changeHealth(0) calls ease displayHealth up to 200.
        displayHealth = player.health;
        cameraTarget = player;
        player.health = 200;
        tokens = 0;
        cameraUnlocked = false;
        idleTicks = 0;
        fadeState = 0;
        lastTapX = -1;
        lastTapY = -1;
        // The four values come from the level's row of levelTable, and the snapshot below is taken
        // from them together with actionsPool and levelTimer, so a restart returns to these start
        // values.
        movesLeft = levelTable[(level << 2) + 1];
        bombsLeft = levelTable[level << 2];
        shotsLeft = levelTable[(level << 2) + 2];
        clipsLeft = levelTable[(level << 2) + 3];
        savedActionsPool = actionsPool;
        savedLevelTimer = levelTimer;
        savedClipsLeft = clipsLeft;
        savedShotsLeft = shotsLeft;
        // A table value of zero sets the matching done bit at once, so a level with no moves or no
        // bombs counts them as spent for updateIntro.
        if (movesLeft == 0) {
            flags |= fb1;
        } else {
            flags &= ~fb1;
        }

        if (bombsLeft == 0) {
            flags |= fb2;
        } else {
            flags &= ~fb2;
        }

        showHealthBar = false;
        aiming = false;
        barMax = 100;
        barValue = -1;
        eventPending = false;
        chargeTicks = 0;
        hintCountdown = -1;
        hintId = 0;
        loadLevelData();
        bonusFound = false;
        if (score < 25) {
            score = 25;
        }
    }

    public static final void resetGame() {
        // runLoop calls this only when level 0 loads; resetLevel afterwards raises the score of 15
        // to 25.
        flags = 0;
        actionsPool = 25;
        levelTimer = 18;
        score = 15;
        lives = 3;
        tokens = 0;
        grenades = 0;
        bonusFound = false;
        shotsLeft = 0;
        clipsLeft = 0;
        bonusCollected = false;
    }

    public static final void updatePlayerState() {
        // Action 5 is skipped because the arrow keys move the throw target there. With no
        // direction, actions 1 and 4 fall back to 0 and 3. With the facing direction held, 0 and 3
        // switch to 1 and 4 and move. A new direction turns the player unless in action 2, and
        // moves it only outside actions 1 and 2.
        if (player.action != 5) {
            byte direction = classifyInput();
            if (direction == -1) {
                if (player.action == 1) {
                    player.upperAnim.play((byte) 7);
                    player.lowerAnim.play((byte) 0);
                    player.action = 0;
                    return;
                }
                if (player.action == 4) {
                    player.upperAnim.play((byte) 7);
                    player.action = 3;
                    return;
                }
            } else if (direction == player.direction) {
                if (player.action == 0) {
                    player.upperAnim.play((byte) 8);
                    player.lowerAnim.play((byte) 1);
                    player.action = 1;
                    player.move((short) 640, (short) 480);
                    return;
                }
                if (player.action == 3) {
                    player.upperAnim.play((byte) 8);
                    player.action = 4;
                    player.move((short) 640, (short) 480);
                    return;
                }
                if (player.action != 2 && player.action != 7) {
                    player.move((short) 640, (short) 480);
                    return;
                }
            } else {
                if (player.action != 2) {
                    player.direction = direction;
                }
                if (player.action != 1 && player.action != 2) {
                    player.move((short) 640, (short) 480);
                }
            }
        }
    }

    private static void handleFire() {
        // Retargets on every frame of a firing action, but only phase 1 fires, and setting phase
        // back to 0 stops the same phase from firing twice. A shot spends one score and spawns a
        // type 12 actor facing the player's way. It then hits the locked actor directly, or, when
        // the ray is blocked, throws a type 9 actor toward the blocked point at targetY + 12.
        selectTarget(80);
        if (player.phase == 1) {
            shotsFired++;
            GameResources.playSound(1);
            player.phase = 0;
            score--;
            GameResources.setSlot(2, false);
            Actor.spawnFlash(player.posX, player.posY);
            World.spawn(12, player.posX, player.posY, -1, -1, false).direction = player.direction;
            if (lockedTarget != null) {
                lockedTarget.hit((byte) 14, actionsPool, (byte) -1);
                return;
            }
            if (hasNoTarget) {
                Actor shell = World.spawn(9, targetX, targetY + 12, -1, -1, false);
                shell.direction = 0;
                player.recoil();
                shell.launch(Actor.throwX, Actor.throwY);
            }
        }
    }

    public static final void updateControls() {
        // damageCooldown falls once per level frame, even when the code below returns early.
        if (damageCooldown > 0) {
            damageCooldown--;
        }

        // On level 0 the controls run during the intro countdown; on other levels they wait until
        // paint's fade has set introTimer back to -1.
        if (level == 0) {
            if (introTimer >= 0) {
                introTimer--;
                if (introTimer == -1) {
                    showHint((byte) 28);
                }
            }
        } else if (introTimer != -1) {
            return;
        }

        // Flag 0x40 on the player turns off all control and camera handling below.
        if ((player.flags & 0x40) == 0) {
            // In letterboxed scenes, the camera follows cameraTarget and no input is read.
            if (letterbox) {
                World.follow(cameraTarget);
                return;
            }

            if (GameCanvas2.wasPressed(10)) {
                idleTicks = 0;
            }

            // holding key 10 long enough after the secret code unlocks everything
            if (GameCanvas2.isHeld(10)) {
                if (secretUnlocked) {
                    idleTicks++;
                }
            } else {
                // A release after more than 150 held frames grants the resources, and any release
                // resets the count. Example: a hold of 151 frames grants them, a hold of 150 does
                // not.
                if (idleTicks > 150) {
                    flags |= fb1;
                    flags |= fb2;
                    cameraUnlocked = true;
                    tokens = 5;
                    shotsLeft = 5;
                    clipsLeft = 5;
                    score = 100;
                    grenades = 15;
                }

                idleTicks = 0;
            }

            // While the pause menu is open, key 10 toggles pauseToggle and key 13 closes the menu,
            // moving deadline by the time since pauseStart; nothing else runs.
            if (pauseMenuOpen) {
                if (GameCanvas2.wasPressed(10)) {
                    pauseToggle = !pauseToggle;
                }

                if (GameCanvas2.wasPressed(13)) {
                    if (deadline != -1L) {
                        deadline += System.currentTimeMillis() - pauseStart;
                    }

                    pauseToggle = false;
                    pauseMenuOpen = false;
                }
                return;
            }

            // While up or down is held, the dialog scrolls on every eighth frame; keys 12 and 13
            // choose options 0 and 1.
            if (dialogOpen && !GameResources.autoClose) {
                if ((GameCanvas2.frame & 7) == 0) {
                    if (GameCanvas2.isAnyHeld(GameCanvas2.keysUp)) {
                        GameResources.scrollDialog((byte) 0);
                    } else if (GameCanvas2.isAnyHeld(GameCanvas2.keysDown)) {
                        GameResources.scrollDialog((byte) 1);
                    }
                }

                if (GameCanvas2.wasPressed(12)) {
                    GameResources.chooseOption((byte) 0);
                }

                if (GameCanvas2.wasPressed(13)) {
                    GameResources.chooseOption((byte) 1);
                }
                return;
            }

            if (eventPending && GameCanvas2.wasPressed(13)) {
                eventPending = false;
                GameResources.showMessage(eventId, 144, 72, 5);
                return;
            }

            // Key 13 opens the pause menu, stamps pauseStart for the deadline shift made on
            // closing, and clears slots 0 to 4.
            if (GameCanvas2.wasPressed(13)) {
                pauseStart = System.currentTimeMillis();
                pauseMenuOpen = true;
                GameResources.setSlot(3, false);
                GameResources.setSlot(4, false);
                GameResources.setSlot(2, false);
                GameResources.setSlot(1, false);
                GameResources.setSlot(0, false);
                return;
            }

            // Key 12 pauses fully and captures the world into hintImage; paint shows it over the
            // menu only when cameraUnlocked is set.
            if (GameCanvas2.wasPressed(12)) {
                pauseGame();
                hintImage = null;
                hintImage = World.captureScreen();
                if (cameraUnlocked) {
                    showOverlay = true;
                }
                return;
            }

            // -1 when idle; it counts down once per frame and shows message hintId on the frame it
            // reaches -1.
            if (hintCountdown >= 0) {
                hintCountdown--;
                if (hintCountdown == -1) {
                    GameResources.showMessage(hintId, 144, 72, 5);
                }
            }

            if (cooldown > 0) {
                cooldown--;
            }

            // Player actions run only while no ending timer is active.
            if (timer == 0) {
                updatePlayerState();
                switch (player.action) {
                case 0:
                    // In action 0, fire starts aiming if score remains. Otherwise the out-of-score
                    // dialog is shown, once, guarded by fb64, which only resetGame clears.
                    if (GameCanvas2.isAnyHeld(GameCanvas2.keysFire)) {
                        if (score > 0) {
                            player.setAction((byte) 3);
                            beginAim();
                            break;
                        }
                        if ((flags & fb64) == 0) {
                            flags |= fb64;
                            GameResources.showDialog(41, 144, 36, 5, true);
                        }
                        break;
                    }
                    // Grenade charge: pressing key 0 with grenades left starts the count. Holding
                    // it past 16 frames enters action 5 for manual aim; releasing sooner throws at
                    // once toward the target chosen by selectTarget (action 6).
                    if (chargeTicks != 0) {
                        if (GameCanvas2.isHeld(0)) {
                            chargeTicks++;
                            if (chargeTicks > 16) {
                                player.setAction((byte) 5);
                                chargeTicks = 0;
                            }
                            break;
                        }
                        player.setAction((byte) 6);
                        selectTarget(80);
                        lastTapX = targetX;
                        lastTapY = targetY;
                        chargeTicks = 0;
                        break;
                    }
                    if (GameCanvas2.wasPressed(0) && grenades > 0) {
                        chargeTicks++;
                    }
                    break;
                case 1:
                    // In action 1, fire switches to the moving firing action 4 and starts the
                    // marker only if aiming is not already on.
                    if (GameCanvas2.isAnyHeld(GameCanvas2.keysFire)) {
                        if (score > 0) {
                            player.setAction((byte) 4);
                            if (!aiming) {
                                beginAim();
                            }
                            selectTarget(80);
                            break;
                        }
                        if ((flags & fb64) == 0) {
                            flags |= fb64;
                            GameResources.showDialog(41, 144, 36, 5, true);
                        }
                    }
                    break;
                case 3:
                    // Phase 4 ends the firing action. In phase 2, releasing fire or running out of
                    // score moves to phase 3 and sets flag 0x20 on the player, after which
                    // handleFire is no longer called.
                    if (player.phase == 4) {
                        player.setAction((byte) 0);
                        break;
                    }
                    if (player.phase == 2 && (!GameCanvas2.isAnyHeld(GameCanvas2.keysFire) || score == 0)) {
                        player.phase = 3;
                        player.flags |= 0x20;
                    }
                    if (player.phase != 3) {
                        handleFire();
                        if (lockedTarget != null) {
                            player.aimAt(lockedTarget);
                        }
                    }
                    break;
                case 4:
                    if (player.phase == 4) {
                        player.setAction((byte) 1);
                        break;
                    }
                    if (player.phase == 2 && (!GameCanvas2.isAnyHeld(GameCanvas2.keysFire) || score == 0)) {
                        player.phase = 3;
                        player.flags |= 0x20;
                    }
                    if (player.phase != 3) {
                        handleFire();
                    }
                    break;
                case 5:
                    // Manual aim: the arrows move the target 4 pixels per frame, kept within 128
                    // of the player on each axis; fire throws at it and key 0 cancels.
                    player.lookAt(targetX, targetY);
                    if (GameCanvas2.wasAnyPressed(GameCanvas2.keysFire)) {
                        player.setAction((byte) 6);
                        lastTapX = targetX;
                        lastTapY = targetY;
                        break;
                    }
                    if (GameCanvas2.wasPressed(0)) {
                        chargeTicks = 0;
                        player.setAction((byte) 0);
                        break;
                    }
                    if (GameCanvas2.isAnyHeld(GameCanvas2.keysLeft)) {
                        targetX -= 4;
                        if (targetX < player.posX - 128) {
                            targetX = player.posX - 128;
                        }
                    }
                    if (GameCanvas2.isAnyHeld(GameCanvas2.keysRight)) {
                        targetX += 4;
                        if (targetX > player.posX + 128) {
                            targetX = player.posX + 128;
                        }
                    }
                    if (GameCanvas2.isAnyHeld(GameCanvas2.keysUp)) {
                        targetY -= 4;
                        if (targetY < player.posY - 128) {
                            targetY = player.posY - 128;
                        }
                    }
                    if (GameCanvas2.isAnyHeld(GameCanvas2.keysDown)) {
                        targetY += 4;
                        if (targetY > player.posY + 128) {
                            targetY = player.posY + 128;
                        }
                    }
                    break;
                case 6:
                    // At phase 1 the grenade leaves with one eighteenth of the offset, shifted
                    // left by 8, as its speed. Example: a target 90 pixels to the right gives 90 /
                    // 18 = 5 and 5 << 8 = 1280; integer division drops any remainder first.
                    if (player.phase == 1) {
                        grenades--;
                        GameResources.setSlot(1, true);
                        Actor grenade = World.spawn(11, player.posX, player.posY, -1, -1, false);
                        grenade.velX = grenade.speedX = (lastTapX - player.posX) / 18 << 8;
                        grenade.velY = grenade.speedY = (lastTapY - player.posY) / 18 << 8;
                        player.setAction((byte) 0);
                    }
                    break;
                case 7:
                    // At phase 1 the action ends in 0 if the player has stopped moving, otherwise
                    // in 1.
                    if (player.phase == 1) {
                        if (player.speedX == 0 && player.speedY == 0) {
                            player.setAction((byte) 0);
                            break;
                        }
                        player.setAction((byte) 1);
                    }
                    break;
                default:
                    break;
                }

                // In action 5 the view centres halfway between player and target. Once a throw has
                // set lastTapX, the view stays halfway between player and that point until
                // resetLevel clears it; otherwise it follows cameraTarget.
                if (player.action == 5) {
                    World.centerOn(player.posX + targetX >> 1, player.posY + targetY >> 1);
                    return;
                }
                if (lastTapX == -1) {
                    World.follow(cameraTarget);
                    return;
                }
                World.centerOn(player.posX + lastTapX >> 1, player.posY + lastTapY >> 1);
            }
        }
    }

    public static final void beginAim() {
        // Puts the marker right on the target, so drawSelector's easing starts from there.
        selectTarget(80);
        aimX = targetX;
        aimY = targetY;
        aiming = true;
    }

    public static final void selectTarget(int range) {
        // best starts at 10,000,000, so any candidate with a squared distance below that can win;
        // the strict comparison keeps the earlier actor on a tie.
        int best = 10000000;
        lockedTarget = null;
        player.computeAim(range);
        // The target starts at the ray end read from Actor.rayEndX and rayEndY after computeAim.
        targetX = Actor.rayEndX;
        targetY = Actor.rayEndY;

        for (int i = 0; i < World.actors.length; i++) {
            if (World.actors[i].alive && (World.actors[i].flags & 8) != 0 && World.actors[i].visible && (World.actors[i].flags & 0x40) == 0 && player.inRange(World.actors[i], 7)
                    && player.canSee(World.actors[i])) {
                // The squared distance uses Actor.deltaX and deltaY as they stand after the
                // inRange and canSee calls on this actor.
                temp = Actor.deltaX * Actor.deltaX + Actor.deltaY * Actor.deltaY;
                if (best > temp) {
                    lockedTarget = World.actors[i];
                    best = temp;
                }
            }
        }

        // With no lock, a blocked path moves the target to Actor.hitX and hitY and sets
        // hasNoTarget; a clear path keeps the ray end as the target and leaves hasNoTarget
        // unchanged.
        if (lockedTarget == null) {
            if (!player.hasClearPath(targetX, targetY)) {
                hasNoTarget = true;
                targetX = Actor.hitX;
                targetY = Actor.hitY;
                return;
            }
        } else {
            hasNoTarget = false;
            targetX = lockedTarget.posX;
            targetY = lockedTarget.posY;
        }
    }

    public static final void useBomb(byte messageId) {
        // Spends one bomb, shows the message, and sets fb2 when none are left.
        bombsLeft--;
        GameResources.showMessage(messageId, 144, 72, 5);
        if (bombsLeft == 0) {
            flags |= fb2;
        }
    }

    public static final void drawButton(Graphics graphics, int x, int y, int number, int frame) {
        // The number is drawn 16 pixels to the right of the frame; a negative number leaves only
        // the frame.
        GameResources.drawFrame(graphics, frame, 0, x, y);
        x += 16;
        if (number >= 0) {
            GameResources.drawNumber(graphics, x, y, number);
        }
    }

    public static final void drawGauge(Graphics graphics, int x, int y, int width, int height, int value, int max) {
        // fill is value over max on a 0..256 scale, so max must not be 0. Max 100 and value 50
        // give 65536 / 100 = 655, times 50 = 32750, >> 8 = 127, and a 50-wide bar fills 127 * 50
        // >> 8 = 24 pixels. The colour has red 256 - fill and green fill over a fixed blue: 129
        // and 127 here.
        int fill = 65536 / max * value >> 8;
        GameCanvas2.setGameClip(graphics);
        graphics.setColor(-16777216);
        graphics.drawRect(x - 1, y - 1, width, height + 1);
        graphics.setColor(0xff000020 | 256 - fill << 16 & 0xff0000 | fill << 8 & 0xff00);
        graphics.fillRect(x, y, fill * width >> 8, height);
    }

    public static final void handleGridInput() {
        // Input is ignored while resultTicks runs, so a solved or timed-out grid cannot change
        // during its animation.
        if (resultTicks == 0) {
            // Cursor moves are row-major: up and down step by 3 and stop at the edge rows, left
            // and right stay inside the row. Example: from 4, up goes to 1, and a second up stays
            // at 1.
            if (GameCanvas2.wasPressed(GameCanvas2.keyUp)) {
                if (cursor > 2) {
                    cursor -= 3;
                }

                panelDirty = true;
            } else if (GameCanvas2.wasPressed(GameCanvas2.keyDown)) {
                if (cursor < 6) {
                    cursor += 3;
                }

                panelDirty = true;
            }

            if (GameCanvas2.wasPressed(GameCanvas2.keyLeft)) {
                if (cursor % 3 > 0) {
                    cursor--;
                }

                panelDirty = true;
            } else if (GameCanvas2.wasPressed(GameCanvas2.keyRight)) {
                if (cursor != 2 && cursor != 5 && cursor != 8) {
                    cursor++;
                }

                panelDirty = true;
            }

            if (GameCanvas2.wasPressed(GameCanvas2.keyFire)) {
                cycleTile(cursor);
            }

            // Key codes 1 to 9 rotate cells 0 to 8 directly, whatever the cursor position.
            if (GameCanvas2.wasPressed(1)) {
                cycleTile(0);
            }

            if (GameCanvas2.wasPressed(2)) {
                cycleTile(1);
            }

            if (GameCanvas2.wasPressed(3)) {
                cycleTile(2);
            }

            if (GameCanvas2.wasPressed(4)) {
                cycleTile(3);
            }

            if (GameCanvas2.wasPressed(5)) {
                cycleTile(4);
            }

            if (GameCanvas2.wasPressed(6)) {
                cycleTile(5);
            }

            if (GameCanvas2.wasPressed(7)) {
                cycleTile(6);
            }

            if (GameCanvas2.wasPressed(8)) {
                cycleTile(7);
            }

            if (GameCanvas2.wasPressed(9)) {
                cycleTile(8);
            }
        }

        // Only the puzzle-only mode can be left with key 12, even during the result animation;
        // hidePanel then ends it with fadeState 7.
        if (level == 127 && GameCanvas2.wasPressed(12)) {
            resultTicks = 0;
            hidePanel();
        }
    }

    public static final void showPanel() {
        // The guard keeps a repeated request from reinitialising a puzzle that is already running.
        if (!puzzleActive) {
            initPuzzle();
            puzzleActive = true;
        }
    }

    public static final void hidePanel() {
        // Success in the puzzle-only mode ends it; in a level it spends one of movesLeft and sets
        // fb1 at zero. Failure also ends the puzzle-only mode, but in a level it kills the player
        // and shows message 16.
        if (puzzleActive) {
            puzzleActive = false;
            if (solvedCount >= requiredCount) {
                if (level >= 127) {
                    fadeState = 7;
                    inLevel = false;
                    return;
                }
                movesLeft--;
                if (movesLeft == 0) {
                    flags |= fb1;
                    return;
                }
            } else {
                if (level == 127) {
                    fadeState = 7;
                    inLevel = false;
                    return;
                }
                player.setAction((byte) 10);
                player.health = 0;
                GameResources.showMessage(16, 144, 72, 5);
            }
        }
    }

    private static void randomizeLayout() {
        // Values below 8 pick a row of layouts; any other value draws the rows at random. pair is
        // made even so that pair and pair + 1 form one (entryRow, exitRow) couple: a draw of 7
        // becomes 6, which keeps pair + 1 at most 7.
        int layout = GameResources.randomRange(0, 10);
        int pair = GameResources.randomRange(0, 7);
        if (layout < 8) {
            if (pair % 2 == 1) {
                pair--;
            }

            entryRow = (byte) layouts[layout][pair];
            exitRow = (byte) layouts[layout][pair + 1];
        } else {
            entryRow = (byte) GameResources.randomRange(0, 3);
            exitRow = (byte) GameResources.randomRange(0, 3);
        }

        int straightA;
        int straightB;
        // Each fixed layout names two cells that get straight pieces 4 or 5, while the rest get
        // corner pieces 0..3. Example: layout 2 with pair 4 gives entry and exit on row 1 and
        // straights at cells 6 and 4.
        switch (layout) {
        case 0:
            straightA = 0;
            straightB = 4;
            break;
        case 1:
            straightA = 2;
            straightB = 4;
            break;
        case 2:
            straightA = 6;
            straightB = 4;
            break;
        case 3:
            straightA = 8;
            straightB = 4;
            break;
        case 4:
            straightA = 1;
            straightB = 3;
            break;
        case 5:
            straightA = 1;
            straightB = 5;
            break;
        case 6:
            straightA = 3;
            straightB = 7;
            break;
        case 7:
            straightA = 5;
            straightB = 7;
            break;
        case 8:
            straightA = -1;
            straightB = -1;
            break;
        default:
            straightA = -1;
            straightB = -1;
            break;
        }

        for (int i = 0; i < 9; i++) {
            if (i != straightA && i != straightB) {
                cells[i] = (byte) GameResources.randomRange(0, 3);
            } else {
                cells[i] = (byte) GameResources.randomRange(4, 5);
            }

            // All path marks are wiped; updateTimers rebuilds them from the entry over the
            // following frames.
            cells[i + 9] = 0;
        }

        // Random rows are drawn again until entry and exit differ and are not rows 0 and 2 in
        // either order, which leaves only pairs one row apart.
        if (layout > 7) {
            while (entryRow == exitRow || entryRow == 0 && exitRow == 2 || entryRow == 2 && exitRow == 0) {
                exitRow = (byte) GameResources.randomRange(0, 3);
            }
        }
    }

    // Rotates a piece: corners cycle 0..3, straights swap 4 and 5
    public static final void cycleTile(int index) {
        // panelDirty makes the next drawPuzzle redraw the frame art along with the rotated cell.
        panelDirty = true;
        if (cells[index] == 4) {
            cells[index] = 5;
            return;
        }
        if (cells[index] == 5) {
            cells[index] = 4;
            return;
        }
        if (cells[index] == 3) {
            cells[index] = 0;
            return;
        }
        cells[index]++;
    }

    public static final void initPuzzle() {
        // The best time falls back to 1:30, 90 seconds, when none is stored.
        if (bestMinutes == 0 && bestSeconds == 0) {
            bestMinutes = 1;
            bestSeconds = 30;
        }

        bestTime = bestMinutes * 60 + bestSeconds;
        nextTick = System.currentTimeMillis() + 1000L;
        // The puzzle-only mode needs 7 solves and counts up from 0. Levels need 1 + level / 2
        // solves, with (31 - level) seconds for each, plus level * 10 below level 3, and level 1
        // is fixed at 59. Example: level 2 needs 2 and gets 29 * 2 + 20 = 78 seconds; level 6
        // needs 4 and gets 100.
        if (level == 127) {
            requiredCount = 7;
            puzzleTime = 0;
        } else {
            requiredCount = 1 + (level >> 1);
            puzzleTime = (31 - level) * requiredCount;
            if (level < 3) {
                puzzleTime += level * 10;
            }

            if (level == 1) {
                puzzleTime = 59;
            }
        }

        // Capped at 599, so drawTime needs at most one minutes digit, 9:59, in the puzzle.
        if (puzzleTime >= 600) {
            puzzleTime = 599;
        }

        cellSize = 22;
        arrowOffset = cellSize / 3;
        // Any exception from the random draw is swallowed, and the cells keep whatever had been
        // written.
        try {
            randomizeLayout();
        } catch (Exception ignored) {}
        // With these numbers panelX is 28 and panelY 52, cellSpacing is 98 >> 2 = 24, and the
        // cells sit at x 52, 76 and 100 and y 60, 84 and 108.
        panelWidth = 120;
        panelHeight = 104;
        panelX = 88 - (panelWidth >> 1);
        panelY = 104 - (panelHeight >> 1);
        halfCell = cellSize >> 1;
        innerWidth = panelWidth - (halfCell + halfCell);
        cellSpacing = innerWidth >> 2;
        cellXs = new int[3];
        cellYs = new int[3];
        cellPoints = new int[10];

        for (int i = 0; i < 3; i++) {
            cellXs[i] = panelX + halfCell + cellSpacing * (i + 1) - (cellSize >> 1);
            cellYs[i] = panelY + 8 + cellSpacing * i;
        }

        solvedCount = 0;
        resultTicks = 0;
        arrowFrame = 66;
        sideWidth = GameResources.frameWidth(63);
        // The stars are centred on x 90, which is (panelX + panelWidth + 32) >> 1, minus half
        // their total width.
        starsX = (panelX + (panelWidth + 32) >> 1) - (requiredCount * GameResources.frameWidth(64) >> 1);
        bottomTileWidth = GameResources.frameWidth(58);
        panelDirty = true;
    }

    public static final void drawPuzzle(Graphics graphics) {
        // Called every frame while the puzzle is up: the frame art only when panelDirty, the
        // cells, arrows, stars and time on every call. It ends by advancing the puzzle through
        // updateTimers, so the puzzle progresses only while it is painted.
        short cell = 0;
        if (panelDirty) {
            if (level == 127) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
            }

            GameResources.drawFrame(graphics, 59, 0, panelX, panelY - GameResources.frameHeight(59));
            GameResources.drawFrame(graphics, 59, 0, panelX + 24, panelY - GameResources.frameHeight(59));
            GameResources.drawFrame(graphics, 61, 0, panelX + panelWidth - GameResources.frameWidth(61), panelY - GameResources.frameHeight(61));
            GameResources.drawFrame(graphics, 61, 0, panelX + panelWidth - GameResources.frameWidth(61) - 24, panelY - GameResources.frameHeight(61));
            GameResources.drawFrame(graphics, 60, 0, panelX + (panelWidth >> 1) - (GameResources.frameWidth(60) >> 1), panelY - GameResources.frameHeight(60) + 1);
            graphics.setColor(2236962);
            graphics.setClip(panelX + 16, panelY, 88, 104);
            graphics.fillRect(panelX + 16, panelY, 88, 104);
            GameCanvas2.resetClip(graphics);

            for (int y = panelY; y < panelY + panelHeight; y++) {
                GameResources.drawFrame(graphics, 63, 0, panelX, y);
                GameResources.drawFrame(graphics, 63, 0, panelX + panelWidth - sideWidth, y);
            }
        }

        for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
            for (int colIndex = 0; colIndex < 3; colIndex++) {
                drawCell(graphics, cellXs[colIndex], cellYs[rowIndex], cellSize, cells[cell], cells[cell + 9], cell);
                cell++;
            }

            // The entry and exit arrows switch between frames 66 and 67 by the parity of the
            // current millisecond; other rows show 66.
            if (entryRow == rowIndex) {
                if (System.currentTimeMillis() % 2L == 1L) {
                    arrowFrame = 66;
                } else {
                    arrowFrame = 67;
                }
            } else {
                arrowFrame = 66;
            }

            if (panelDirty) {
                GameResources.drawFrame(graphics, 62, 0, panelX + 2 - 2, cellYs[rowIndex] + arrowOffset - 2);
            }

            GameResources.drawFrame(graphics, arrowFrame, 0, panelX + 2, cellYs[rowIndex] + arrowOffset);
            if (exitRow == rowIndex) {
                if (System.currentTimeMillis() % 2L == 1L) {
                    arrowFrame = 66;
                } else {
                    arrowFrame = 67;
                }
            } else {
                arrowFrame = 66;
            }

            if (panelDirty) {
                GameResources.drawFrame(graphics, 62, 0, panelX + panelWidth - sideWidth, cellYs[rowIndex] + arrowOffset - 2);
            }

            GameResources.drawFrame(graphics, arrowFrame, 0, panelX + panelWidth - sideWidth + 1, cellYs[rowIndex] + arrowOffset);
        }

        if (panelDirty) {
            for (int x = panelX; x < panelX + panelWidth - bottomTileWidth; x += bottomTileWidth) {
                GameResources.drawFrame(graphics, 58, 0, x, panelY + panelHeight);
            }

            GameResources.drawFrame(graphics, 58, 0, panelX + panelWidth - bottomTileWidth, panelY + panelHeight);
        }

        GameCanvas2.resetClip(graphics);

        // Frame 64 is drawn once per required solve and overlaid with 65 for each one solved;
        // during a result animation the solved marks show only on even ticks.
        for (int i = 0; i < requiredCount; i++) {
            GameResources.drawFrame(graphics, 64, 0, starsX + i * GameResources.frameWidth(64), 166);
            if (solvedCount > i) {
                if (resultTicks > 0) {
                    if (resultTicks % 2 == 0) {
                        GameResources.drawFrame(graphics, 65, 0, starsX + i * GameResources.frameWidth(65), 166);
                    }
                } else {
                    GameResources.drawFrame(graphics, 65, 0, starsX + i * GameResources.frameWidth(65), 166);
                }
            }
        }

        GameCanvas2.resetClip(graphics);
        // Time display: after a timeout it blinks on even ticks; after the final solve, blinkTicks
        // cycles 0 to 10 and shows it on 5 of every 11 frames; otherwise it stays on.
        if (resultTicks > 0) {
            if (puzzleTime <= 0) {
                if (resultTicks % 2 == 0) {
                    drawTime(graphics, puzzleTime, 73, 34);
                }
            } else if (solvedCount >= requiredCount) {
                if (blinkTicks < 5) {
                    drawTime(graphics, puzzleTime, 73, 34);
                }

                if (blinkTicks < 10) {
                    blinkTicks++;
                } else {
                    blinkTicks = 0;
                }
            } else {
                drawTime(graphics, puzzleTime, 73, 34);
            }
        } else {
            drawTime(graphics, puzzleTime, 73, 34);
        }

        GameCanvas2.resetClip(graphics);
        if (panelDirty) {
            panelDirty = false;
        }

        // The puzzle-only mode adds the best time at the top. After the seventh solve it shows 12
        // frames of verdict (133 when faster than the best, else 135) and 12 frames of the time
        // with text 136. It then stores a better best and leaves through hidePanel.
        if (level == 127) {
            GameCanvas2.resetClip(graphics);
            graphics.setColor(6710886);
            graphics.fillRect(2, 2, 174, 16);
            String bestText = GameResources.texts[134] + " " + formatTime(bestTime);
            GameResources.font.drawString(graphics, bestText, 88 - (GameResources.font.stringWidth(bestText) >> 1), 4, 0);
            if (solvedCount >= requiredCount) {
                if (resultTicks < 12) {
                    GameCanvas2.resetClip(graphics);
                    graphics.setColor(6710886);
                    graphics.fillRect(20, 60, 136, 40);
                    graphics.setColor(16777215);
                    if (puzzleTime < bestTime) {
                        GameResources.font.drawString(graphics, GameResources.texts[133], 88 - (GameResources.font.stringWidth(GameResources.texts[133]) >> 1), 64, 0);
                    } else {
                        GameResources.font.drawString(graphics, GameResources.texts[135], 88 - (GameResources.font.stringWidth(GameResources.texts[135]) >> 1), 64, 0);
                    }

                    resultTicks++;
                } else if (resultTicks >= 12 && resultTicks < 24) {
                    GameCanvas2.resetClip(graphics);
                    graphics.setColor(6710886);
                    graphics.fillRect(20, 60, 136, 40);
                    graphics.setColor(16777215);
                    String timeText = GameResources.texts[136] + " " + formatTime(puzzleTime);
                    GameResources.font.drawString(graphics, timeText, 88 - (GameResources.font.stringWidth(timeText) >> 1), 70, 0);
                    resultTicks++;
                } else if (resultTicks >= 24) {
                    resultTicks = 0;
                    if (puzzleTime < bestTime) {
                        bestTime = puzzleTime;
                        bestMinutes = (byte) (bestTime / 60);
                        bestSeconds = (byte) (bestTime % 60);
                    }

                    hidePanel();
                }
            }

            GameResources.font.drawString(graphics, GameResources.texts[50], 2, 192 - GameResources.font.lineHeight(), 0);
        }

        updateTimers();
    }

    private static void drawIcon(Graphics graphics, int digit, int x, int y) {
        // Digit frames run on from 48, so digit d uses frame 48 + d.
        GameResources.drawFrame(graphics, 48 + digit, 0, x, y);
    }

    private static void drawTime(Graphics graphics, int totalSeconds, int x, int y) {
        // Draws M:SS, with an extra tens digit to the left when minutes reach 10 or y is 0.
        // Example: 754 seconds is 12:34, drawn as 1 one digit width left of x, then 2, colon frame
        // 47, 3 and 4.
        byte[] secondDigits = new byte[2];
        int digitWidth = GameResources.frameWidth(48);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        for (int i = secondDigits.length - 1; i >= 0; i--) {
            secondDigits[i] = (byte) (seconds % 10);
            seconds /= 10;
        }

        if (minutes >= 10 || y == 0) {
            drawIcon(graphics, minutes / 10, x - digitWidth, y);
            if (minutes >= 10) {
                minutes -= 10;
            }
        }

        drawIcon(graphics, minutes, x, y);
        GameResources.drawFrame(graphics, 47, 0, x + digitWidth, y);
        drawIcon(graphics, secondDigits[0], x + (digitWidth + digitWidth), y);
        drawIcon(graphics, secondDigits[1], x + digitWidth * 3, y);
    }

    private static String formatTime(int totalSeconds) {
        // Example: 65 gives 1:05; seconds below 10 get a leading zero, minutes never do.
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String text = "" + minutes + ":" + seconds;
        if (seconds < 10) {
            text = "" + minutes + ":0" + seconds;
        }

        return text;
    }

    private static void drawCell(Graphics graphics, int x, int y, int size, byte piece, byte marked, short index) {
        graphics.setClip(0, 0, 176, 208);
        // The edge points lie one pixel outside the cell: with x 52, y 60 and size 22, the centre
        // is (63, 71), top y is 59, bottom y 83, right x 75 and left x 51.
        cellPoints[0] = x + (size >> 1);
        cellPoints[1] = y + (size >> 1);
        cellPoints[2] = x + (size >> 1);
        cellPoints[3] = y - 1;
        cellPoints[4] = x + (size >> 1);
        cellPoints[5] = y + size + 1;
        cellPoints[6] = x + size + 1;
        cellPoints[7] = y + (size >> 1);
        cellPoints[8] = x - 1;
        cellPoints[9] = y + (size >> 1);
        // The cursor cell gets background frame 174, the others 68.
        if (cursor == index) {
            GameResources.drawFrame(graphics, 174, 0, x + 2, y + 3);
        } else {
            GameResources.drawFrame(graphics, 68, 0, x + 2, y + 3);
        }

        GameCanvas2.resetClip(graphics);
        // Each piece draws its two open sides, matching the connects tests: 0 up and right, 1 down
        // and right, 2 down and left, 3 up and left, 4 up and down, 5 right and left.
        switch (piece) {
        case 0:
            drawEdge(graphics, x, y, (byte) 0, marked);
            drawEdge(graphics, x, y, (byte) 2, marked);
            break;
        case 1:
            drawEdge(graphics, x, y, (byte) 1, marked);
            drawEdge(graphics, x, y, (byte) 2, marked);
            break;
        case 2:
            drawEdge(graphics, x, y, (byte) 1, marked);
            drawEdge(graphics, x, y, (byte) 3, marked);
            break;
        case 3:
            drawEdge(graphics, x, y, (byte) 0, marked);
            drawEdge(graphics, x, y, (byte) 3, marked);
            break;
        case 4:
            drawEdge(graphics, x, y, (byte) 0, marked);
            drawEdge(graphics, x, y, (byte) 1, marked);
            break;
        case 5:
            drawEdge(graphics, x, y, (byte) 2, marked);
            drawEdge(graphics, x, y, (byte) 3, marked);
            break;
        default:
            break;
        }

        // Marked left-column cells that open left, and marked right-column cells that open right,
        // get a stub toward the arrow; drawWallMark draws it only on the entry or exit row.
        if ((index == 0 || index == 3 || index == 6) && isMarked(index) && connectsLeft(index)) {
            drawWallMark(graphics, cellPoints[8], cellPoints[9], index);
        }

        if ((index == 2 || index == 5 || index == 8) && isMarked(index) && connectsRight(index)) {
            drawWallMark(graphics, cellPoints[6], cellPoints[7], index);
        }

        // The 1-based cell number is drawn at the cell's top-left corner.
        String label = "" + (index + 1);
        GameResources.font.drawString(graphics, label, x, y, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    // Draws the connection from an edge cell to the entry or exit arrow
    private static void drawWallMark(Graphics graphics, int x, int y, short index) {
        // Entry stubs run 8 pixels left from the left point and exit stubs 8 pixels right from the
        // right point, drawn as three stacked one-pixel lines with a lighter middle.
        int visible = 0;
        int endX = x;
        switch (index) {
        case 0:
            if (entryRow == 0) {
                visible = 1;
                endX = x - 8;
            }
            break;
        case 2:
            if (exitRow == 0) {
                visible = 1;
                endX = x + 8;
            }
            break;
        case 3:
            if (entryRow == 1) {
                visible = 1;
                endX = x - 8;
            }
            break;
        case 5:
            if (exitRow == 1) {
                visible = 1;
                endX = x + 8;
            }
            break;
        case 6:
            if (entryRow == 2) {
                visible = 1;
                endX = x - 8;
            }
            break;
        case 8:
            if (exitRow == 2) {
                visible = 1;
                endX = x + 8;
            }
            break;
        default:
            visible = 0;
            break;
        }

        if (visible != 0) {
            graphics.setColor(6710886);
            graphics.drawLine(x, y, endX, y);
            graphics.drawLine(x, y + 2, endX, y + 2);
            graphics.setColor(13421772);
            graphics.drawLine(x, y + 1, endX, y + 1);
        }
    }

    // side: 0 up, 1 down, 2 right, 3 left
    private static void drawEdge(Graphics graphics, int x, int y, byte side, byte marked) {
        int drawX = x;
        int startY = y;
        int endY = y;
        int horizontalFrame = 178;
        int verticalFrame = 177;
        // Unmarked edges use frames 177 and 178, marked ones 179 and 180; during a win animation
        // with time left, odd ticks switch marked edges to 181 and 182, which makes them blink.
        if (marked > 0) {
            if (resultTicks > 0 && puzzleTime > 0) {
                if (resultTicks % 2 != 0 && resultTicks % 4 != 0) {
                    horizontalFrame = 182;
                    verticalFrame = 181;
                } else {
                    horizontalFrame = 180;
                    verticalFrame = 179;
                }
            } else {
                horizontalFrame = 180;
                verticalFrame = 179;
            }
        }

        switch (side) {
        case 0:
            drawX = cellPoints[0];
            startY = cellPoints[3];
            endY = cellPoints[1];
            break;
        case 1:
            drawX = cellPoints[0];
            startY = cellPoints[1];
            endY = cellPoints[5];
            break;
        case 2:
            drawX = cellPoints[0];
            startY = cellPoints[1];
            endY = cellPoints[1];
            break;
        case 3:
            drawX = cellPoints[8];
            startY = cellPoints[1];
            endY = cellPoints[1];
            break;
        default:
            break;
        }

        // A side whose start and end y are equal gets the horizontal frame; otherwise the vertical
        // frame is drawn from startY.
        if (startY == endY) {
            GameResources.drawFrame(graphics, horizontalFrame, 0, drawX, startY);
        } else {
            GameResources.drawFrame(graphics, verticalFrame, 0, drawX, startY);
        }

        GameCanvas2.setGameClip(graphics);
    }

    private static void updateTimers() {
        // Adding 1000 to nextTick, rather than resetting it to now, keeps seconds on schedule;
        // after a long gap it catches up by one second per frame.
        if (System.currentTimeMillis() > nextTick) {
            nextTick += 1000L;
            if (level < 127) {
                if (solvedCount < requiredCount) {
                    puzzleTime--;
                }
            } else if (solvedCount < requiredCount) {
                puzzleTime++;
            }
        }

        // Marks are recomputed in index order on every frame, so a cell that depends on a
        // higher-numbered cell sees that cell's new mark only on the next frame.
        for (int i = 0; i < 9; i++) {
            updateCell((short) i);
        }

        // A negative time is clamped to 0, and the win check is skipped for that frame.
        if (puzzleTime < 0) {
            puzzleTime = 0;
            return;
        }

        // A timeout in a level gives 13 more frames of result animation, then hidePanel, which
        // counts as failure unless enough panels were solved.
        if (puzzleTime == 0 && level < 127) {
            if (resultTicks > 12) {
                resultTicks = 0;
                hidePanel();
                return;
            }
            resultTicks++;
            return;
        }

        // A win counts once, on the frame when resultTicks is still 0; checkWin stays true while
        // the grid is unchanged, and input is locked meanwhile. After 12 frames a new layout
        // follows if more solves are needed, otherwise a level closes the panel, while drawPuzzle
        // finishes the puzzle-only mode.
        if (checkWin()) {
            panelDirty = true;
            if (resultTicks == 0) {
                solvedCount++;
            }

            if (resultTicks > 12) {
                if (solvedCount < requiredCount) {
                    resultTicks = 0;
                    randomizeLayout();
                    return;
                }
                if (level < 127) {
                    hidePanel();
                    return;
                }
            } else {
                resultTicks++;
            }
        }
    }

    private static boolean checkWin() {
        // The exit cell must be marked and open to the right: piece 1 or 5 on row 0, piece 0, 1 or
        // 5 on row 1, and piece 0 or 5 on row 2.
        if (exitRow == 0) {
            if (isMarked(2) && (isDownRight(2) || isHorizontal(2))) {
                return true;
            }
        } else if (exitRow == 1) {
            if (isMarked(5) && connectsRight(5)) {
                return true;
            }
        } else if (isMarked(8) && (isUpRight(8) || isHorizontal(8))) {
            return true;
        }

        return false;
    }

    public static final void setMark(int index) {
        // Only a change from 0 to 1 counts, so the repeated calls updateCell makes every frame
        // leave the column counters steady.
        if (cells[index + 9] == 0) {
            cells[index + 9] = 1;
            if (index == 0 || index == 3 || index == 6) {
                markedLeft++;
            }

            if (index == 1 || index == 4 || index == 7) {
                markedMiddle++;
            }

            if (index == 2 || index == 5 || index == 8) {
                markedRight++;
            }
        }
    }

    public static final void clearMark(int index) {
        if (cells[index + 9] == 1) {
            cells[index + 9] = 0;
            if (index == 0 || index == 3 || index == 6) {
                markedLeft--;
            }

            if (index == 1 || index == 4 || index == 7) {
                markedMiddle--;
            }

            if (index == 2 || index == 5 || index == 8) {
                markedRight--;
            }
        }
    }

    public static final boolean isMarked(int index) {
        if (cells[index + 9] == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isUpRight(int index) {
        // These tests check exact piece types; the connects tests below group the types by open
        // side.
        if (cells[index] == 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDownRight(int index) {
        if (cells[index] == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isDownLeft(int index) {
        if (cells[index] == 2) {
            return true;
        }
        return false;
    }

    public static final boolean isUpLeft(int index) {
        if (cells[index] == 3) {
            return true;
        }
        return false;
    }

    public static final boolean isHorizontal(int index) {
        if (cells[index] == 5) {
            return true;
        }
        return false;
    }

    public static final boolean isVertical(int index) {
        if (cells[index] == 4) {
            return true;
        }
        return false;
    }

    public static final boolean connectsUp(int index) {
        // Up is open for types 0, 3 and 4, down for 1, 2 and 4, right for 0, 1 and 5, and left for
        // 2, 3 and 5.
        if (cells[index] != 0 && cells[index] != 3 && cells[index] != 4) {
            return false;
        }
        return true;
    }

    public static final boolean connectsDown(int index) {
        if (cells[index] != 1 && cells[index] != 2 && cells[index] != 4) {
            return false;
        }
        return true;
    }

    public static final boolean connectsRight(int index) {
        if (cells[index] != 0 && cells[index] != 1 && cells[index] != 5) {
            return false;
        }
        return true;
    }

    public static final boolean connectsLeft(int index) {
        if (cells[index] != 3 && cells[index] != 2 && cells[index] != 5) {
            return false;
        }
        return true;
    }

    // Whether the path from the entry reaches the given column (1 middle, 2 right)
    private static boolean checkPattern(int column) {
        // Column 1 accepts only the listed left-column shapes starting from the entry row, for
        // example entry row 1 with cell 3 marked and horizontal. Column 2 needs a marked left cell
        // in some row with column 1 passing, then checks middle-column shapes from that row; with
        // cell 4 also marked and horizontal, the example above passes.
        switch (column) {
        case 1:
            if (entryRow == 0) {
                if (isMarked(0) && isHorizontal(0)) {
                    return true;
                }
                if (isMarked(0) && isDownLeft(0) && isMarked(3) && isUpRight(3)) {
                    return true;
                }
                if (isMarked(0) && isDownLeft(0) && isMarked(3) && connectsUp(3) && isMarked(6) && isUpRight(6)) {
                    return true;
                }
                break;
            }
            if (entryRow == 1) {
                if (isMarked(3) && isHorizontal(3)) {
                    return true;
                }
                if (isMarked(0) && isDownRight(0) && isMarked(3) && isUpLeft(3)) {
                    return true;
                }
                if (isMarked(3) && isDownLeft(3) && isMarked(6) && isUpRight(6)) {
                    return true;
                }
                break;
            }
            if (isMarked(6) && isHorizontal(6)) {
                return true;
            }
            if (isMarked(3) && (isDownRight(3) || isVertical(3)) && isMarked(6) && isUpLeft(6)) {
                return true;
            }
            break;
        case 2:
            if (isMarked(0) && checkPattern(1)) {
                if (isMarked(1) && isHorizontal(1)) {
                    return true;
                }
                if (isMarked(1) && isDownLeft(1) && isMarked(4) && isUpRight(4)) {
                    return true;
                }
                if (isMarked(1) && isDownLeft(1) && isMarked(4) && connectsUp(4) && isMarked(7) && isUpRight(7)) {
                    return true;
                }
            }
            if (isMarked(3) && checkPattern(1)) {
                if (isMarked(4) && isHorizontal(4)) {
                    return true;
                }
                if (isMarked(1) && isDownRight(1) && isMarked(4) && isUpLeft(4)) {
                    return true;
                }
                if (isMarked(4) && connectsDown(4) && isMarked(7) && isUpRight(7)) {
                    return true;
                }
            }
            if (isMarked(6) && checkPattern(1)) {
                if (isMarked(7) && isHorizontal(7)) {
                    return true;
                }
                if ((isMarked(4) && isDownRight(4) || isMarked(4) && isVertical(4)) && isMarked(7) && isUpLeft(7)) {
                    return true;
                }
            }
            break;
        default:
            break;
        }
        return false;
    }

    private static void updateCell(short index) {
        // Each case marks a cell when a marked neighbour opens toward it and the cell opens back;
        // middle and right cells also need checkPattern to pass. Otherwise the mark is cleared, so
        // breaking the path unmarks the cells beyond the break over the following frames.
        switch (index) {
        case 0:
            if (isMarked(3) && connectsUp(3)) {
                if (!isDownRight(0) && !isDownLeft(0) && !isVertical(0)) {
                    clearMark(0);
                    return;
                }
                setMark(0);
                return;
            }
            // Cell 0 starts the path only when the entry is on row 0 and it opens to the left.
            if (entryRow == 0) {
                if (connectsLeft(0)) {
                    setMark(0);
                    return;
                }
                clearMark(0);
                return;
            }
            clearMark(0);
            return;
        case 1:
            if (isMarked(0) && (isDownRight(0) || isHorizontal(0))) {
                if (connectsLeft(1) && checkPattern(1)) {
                    setMark(1);
                } else {
                    clearMark(1);
                }
            } else if (isMarked(4) && connectsUp(4)) {
                if (connectsDown(1) && checkPattern(1)) {
                    setMark(1);
                } else {
                    clearMark(1);
                }
            } else {
                clearMark(1);
            }
            // Middle cells lose their mark whenever column 1 fails, whichever branch set it.
            if (!checkPattern(1)) {
                clearMark(1);
                return;
            }
            break;
        case 2:
            if (isMarked(1) && connectsRight(1)) {
                if (connectsLeft(2) && checkPattern(2)) {
                    setMark(2);
                    return;
                }
                clearMark(2);
                return;
            }
            if (isMarked(5) && connectsUp(5)) {
                if (connectsDown(2) && checkPattern(2)) {
                    setMark(2);
                    return;
                }
                clearMark(2);
                return;
            }
            clearMark(2);
            return;
        case 3:
            // Cell 3 can be reached from cell 6 opening upward, from cell 0 turning down when the
            // entry is on row 0, or it starts the path when the entry is on row 1 and it opens
            // left.
            if (isMarked(6) && connectsUp(6)) {
                if (connectsDown(3)) {
                    setMark(3);
                    return;
                }
                clearMark(3);
                return;
            }
            if (isMarked(0) && isDownLeft(0) && entryRow == 0) {
                if (connectsUp(3)) {
                    setMark(3);
                    return;
                }
                clearMark(3);
                return;
            }
            if (entryRow == 1) {
                if (connectsLeft(3)) {
                    setMark(3);
                    return;
                }
                clearMark(3);
                return;
            }
            clearMark(3);
            return;
        case 4:
            if (isMarked(3) && connectsRight(3)) {
                if (connectsLeft(4) && checkPattern(1)) {
                    setMark(4);
                } else {
                    clearMark(4);
                }
            } else if (isMarked(7) && connectsUp(7)) {
                if (connectsDown(4) && checkPattern(1)) {
                    setMark(4);
                } else {
                    clearMark(4);
                }
            } else if (isMarked(0) && isMarked(1) && isDownLeft(1)) {
                if (connectsUp(4) && checkPattern(1)) {
                    setMark(4);
                } else {
                    clearMark(4);
                }
            } else {
                clearMark(4);
            }
            if (!checkPattern(1)) {
                clearMark(4);
                return;
            }
            break;
        case 5:
            if (isMarked(4) && connectsRight(4)) {
                if (connectsLeft(5) && checkPattern(2)) {
                    setMark(5);
                    return;
                }
                clearMark(5);
                return;
            }
            if (isMarked(8) && connectsUp(8)) {
                if (connectsDown(5) && checkPattern(2)) {
                    setMark(5);
                    return;
                }
                clearMark(5);
                return;
            }
            if (isMarked(2) && connectsDown(2)) {
                if (connectsUp(5) && checkPattern(2)) {
                    setMark(5);
                    return;
                }
                clearMark(5);
                return;
            }
            clearMark(5);
            return;
        case 6:
            // Cell 6 is reached down a vertical cell 3 from cell 0, from cell 3 turning down when
            // the entry is on row 1, or it starts the path when the entry is on row 2 and it opens
            // left.
            if (isMarked(0) && isDownLeft(0) && isMarked(3) && isVertical(3)) {
                if (connectsUp(6)) {
                    setMark(6);
                    return;
                }
                clearMark(6);
                return;
            }
            if (entryRow == 1) {
                if (isMarked(3) && isDownLeft(3) && connectsUp(6)) {
                    setMark(6);
                    return;
                }
                clearMark(6);
                return;
            }
            if (entryRow == 2) {
                if (connectsLeft(6)) {
                    setMark(6);
                    return;
                }
                clearMark(6);
                return;
            }
            clearMark(6);
            return;
        case 7:
            if (isMarked(6) && (isUpRight(6) || isHorizontal(6))) {
                if (connectsLeft(7) && checkPattern(1)) {
                    setMark(7);
                } else {
                    clearMark(7);
                }
            } else if (isMarked(4) && connectsDown(4)) {
                if (connectsUp(7) && checkPattern(1)) {
                    setMark(7);
                } else {
                    clearMark(7);
                }
            } else {
                clearMark(7);
            }
            if (!checkPattern(1)) {
                clearMark(7);
                return;
            }
            break;
        case 8:
            if (isMarked(7) && connectsRight(7)) {
                if (connectsLeft(8) && checkPattern(2)) {
                    setMark(8);
                    return;
                }
                clearMark(8);
                return;
            }
            if (isMarked(5) && connectsDown(5)) {
                if (connectsUp(8) && checkPattern(2)) {
                    setMark(8);
                    return;
                }
                clearMark(8);
                return;
            }
            clearMark(8);
            break;
        default:
            break;
        }
    }

    public static final void onEvent(int event) {
        // Handles a dialog choice id: 5 and 10 add a token, 8 and 12 a clip, 11 a shot; 9 unlocks
        // the camera view; 6 sets fb8 and requests the puzzle; 7 and 14 end the level with
        // fadeState 1; 13 and 15 start 5 and 15 minute deadlines; 2, 3 and 4 do nothing. Every
        // other case that acts closes the dialog.
        switch (event) {
        case 0:
            GameCanvas2.overlayColor = 1717986918;
            GameResources.closeDialog();
            return;
        case 1:
            GameResources.closeDialog();
            break;
        case 2:
        case 3:
        case 4:
            break;
        case 5:
        case 10:
            tokens++;
            GameResources.setSlot(3, false);
            GameResources.closeDialog();
            return;
        case 6:
            flags |= fb8;
            panelRequested = true;
            GameResources.closeDialog();
            return;
        case 7:
        case 14:
            GameResources.closeDialog();
            inLevel = false;
            fadeState = 1;
            return;
        case 8:
            clipsLeft++;
            GameResources.closeDialog();
            return;
        case 9:
            GameResources.closeDialog();
            cameraUnlocked = true;
            return;
        case 11:
            GameResources.closeDialog();
            shotsLeft++;
            return;
        case 12:
            GameResources.closeDialog();
            clipsLeft++;
            return;
        case 13:
            GameCanvas2.overlayColor = 1717986918;
            GameResources.closeDialog();
            deadline = System.currentTimeMillis() + 300000L;
            return;
        case 15:
            GameCanvas2.overlayColor = 1717986918;
            GameResources.closeDialog();
            deadline = System.currentTimeMillis() + 900000L;
        default:
            return;
        }
    }

    private static void updateIntro() {
        // Runs on unpaused frames outside the pause menu: it waits 256 frames, queues the level's
        // first message, waits until fb1 and fb2 are both set, waits 160 more frames and queues
        // the second message. From step 4 on it does nothing until resetLevel sets the step back
        // to 0.
        switch (introStep) {
        case 0:
            introStep++;
            introTicks = 256;
            return;
        case 1:
            if (--introTicks == 0) {
                introStep++;
                if (introMessages[level << 1] != -1) {
                    eventPending = true;
                    eventId = introMessages[level << 1];
                    return;
                }
            }
            break;
        case 2:
            if ((flags & (fb1 | fb2)) == (fb1 | fb2)) {
                introStep++;
                introTicks = 160;
                return;
            }
            break;
        case 3:
            if (--introTicks == 0) {
                introStep++;
                if (introMessages[(level << 1) + 1] != -1) {
                    eventPending = true;
                    eventId = introMessages[(level << 1) + 1];
                }
            }
            break;
        default:
            break;
        }
    }

    public static final void drawDrips(Graphics graphics) {
        GameCanvas2.setGameClip(graphics);
        // Built on first use. Heights start at -32768, which is -128 after >> 8, so a drip with
        // speed 256 reaches height 0 after 128 frames and then grows one pixel per frame; speeds
        // are drawn from 192 to 768.
        if (dripHeights == null) {
            dripHeights = new int[11];
            dripSpeeds = new short[11];
            for (int i = 0; i < 11; i++) {
                dripHeights[i] = -32768;
                dripSpeeds[i] = (short) GameResources.randomRange(192, 768);
            }
        }

        graphics.setColor(1607401472);

        // Eleven columns 16 pixels wide span x 0 to 176, each rect starting at y -16, and every
        // painted frame adds each column's speed to its height.
        for (int i = 0; i < 11; i++) {
            dripHeights[i] += dripSpeeds[i];
            graphics.fillRoundRect(i << 4, -16, 16, dripHeights[i] >> 8, 8, 8);
        }
    }

    public static final void showHint(byte type) {
        // The bubble shows text hintType above the player for 64 painted frames.
        hintTimer = 64;
        hintType = type;
        hintTarget = player;
    }

    public static final void loadLevelData() {
        // Slots the level does not fill stay -1, which isAchieved treats as met.
        achCount = (byte) levelAchievements[level].length;
        tertiaryAch = -1;
        secondaryAch = -1;
        primaryAch = -1;
        if (achCount != 0) {
            if (achCount >= 1) {
                primaryAch = levelAchievements[level][0];
            }

            if (achCount >= 2) {
                secondaryAch = levelAchievements[level][1];
            }

            if (achCount == 3) {
                tertiaryAch = levelAchievements[level][2];
            }
        }
    }

    public static final byte computeScore() {
        // The base is 70, set to 80 when the primary achievement is met, plus 10 each for the
        // other two. Since unused slots count as met, level 0, which lists only achievement 7,
        // scores 100 when countBlack reaches 2 and 90 otherwise.
        byte result = 70;
        if (isAchieved(primaryAch)) {
            result = 80;
        }

        if (isAchieved(secondaryAch)) {
            result += 10;
        }

        if (isAchieved(tertiaryAch)) {
            result += 10;
        }

        return result;
    }

    public static final boolean isAchieved(byte achievement) {
        // Each id compares one counter with a threshold: ids 0 and 1 need no white or grey, the
        // rest a minimum count; any other id, including -1, counts as met.
        switch (achievement) {
        case 0:
            if (countWhite == 0) {
                return true;
            }
            return false;
        case 1:
            if (countGrey == 0) {
                return true;
            }
            return false;
        case 2:
            if (countRed >= 5) {
                return true;
            }
            return false;
        case 3:
            if (countBlue >= 5) {
                return true;
            }
            return false;
        case 4:
            if (countYellow != 0) {
                return true;
            }
            return false;
        case 5:
            if (countBlack >= 10) {
                return true;
            }
            return false;
        case 6:
            if (countGreen >= 5) {
                return true;
            }
            return false;
        case 7:
            if (countBlack >= 2) {
                return true;
            }
            return false;
        case 8:
            if (countRed >= 3) {
                return true;
            }
            return false;
        case 9:
            if (countGreen >= 2) {
                return true;
            }
            return false;
        case 10:
            if (countGreen >= 3) {
                return true;
            }
            return false;
        case 11:
            if (countBlack >= 7) {
                return true;
            }
            return false;
        case 12:
            if (countBlue >= 3) {
                return true;
            }
            return false;
        case 13:
            if (countBlack >= 5) {
                return true;
            }
            return false;
        case 14:
            if (countBlack >= 6) {
                return true;
            }
            return false;
        case 15:
            if (countGreen >= 1) {
                return true;
            }
            return false;
        case 16:
            if (countRed >= 1) {
                return true;
            }
            return false;
        case 17:
            if (countRed >= 2) {
                return true;
            }
            return false;
        case 18:
            if (countRed >= 4) {
                return true;
            }
            return false;
        case 19:
            if (countBlue >= 1) {
                return true;
            }
            return false;
        case 20:
            if (countBlue >= 4) {
                return true;
            }
            return false;
        case 21:
            if (countBlack >= 12) {
                return true;
            }
            return false;
        default:
            return true;
        }
    }

    public static final String describeAchievement(byte achievement) {
        // Builds the text for an id: its label, a | separator, one of two marker characters by
        // whether it is met, and for counted ids the progress from formatRatio; unknown ids give
        // an empty string.
        switch (achievement) {
        case 0:
            return GameResources.texts[124] + "|" + (isAchieved(achievement) ? "{" : "}");
        case 1:
            return GameResources.texts[130] + "|" + (isAchieved(achievement) ? "{" : "}");
        case 2:
            return GameResources.texts[125] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countRed, 5);
        case 3:
            return GameResources.texts[126] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlue, 5);
        case 4:
            return GameResources.texts[129] + "|" + (isAchieved(achievement) ? "{" : "}");
        case 5:
            return GameResources.texts[131] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlack, 10);
        case 6:
            return GameResources.texts[127] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countGreen, 5);
        case 7:
            return GameResources.texts[131] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlack, 2);
        case 8:
            return GameResources.texts[125] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countRed, 3);
        case 9:
            return GameResources.texts[127] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countGreen, 2);
        case 10:
            return GameResources.texts[127] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countGreen, 3);
        case 11:
            return GameResources.texts[131] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlack, 7);
        case 12:
            return GameResources.texts[126] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlue, 3);
        case 13:
            return GameResources.texts[131] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlack, 5);
        case 14:
            return GameResources.texts[131] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlack, 6);
        case 15:
            return GameResources.texts[127] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countGreen, 1);
        case 16:
            return GameResources.texts[125] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countRed, 1);
        case 17:
            return GameResources.texts[125] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countRed, 2);
        case 18:
            return GameResources.texts[125] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countRed, 4);
        case 19:
            return GameResources.texts[126] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlue, 1);
        case 20:
            return GameResources.texts[126] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlue, 4);
        case 21:
            return GameResources.texts[131] + "|" + (isAchieved(achievement) ? "{" : "}") + " " + formatRatio(countBlack, 12);
        default:
            return "";
        }
    }

    public static final String formatRatio(int value, int max) {
        // Caps the shown progress at max: 7 of 5 shows 5/5.
        return value > max ? Integer.toString(max) + "/" + Integer.toString(max) : Integer.toString(value) + "/" + Integer.toString(max);
    }

    public static final void checkSecretCode() {
        // Counts the keys whose state has the 2 bit set; only on frames with such a key does the
        // sequence move on or restart. The expected key moves to the next code and a wrong one
        // goes back to the first; all 8 in order set allComplete and secretUnlocked and start
        // over.
        int pressed = 0;

        for (int i = 0; i < GameCanvas2.keyStates.length; i++) {
            if ((GameCanvas2.keyStates[i] & 2) != 0) {
                pressed++;
            }
        }

        if (pressed != 0) {
            if (GameCanvas2.wasPressed(cheatSequence[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex == cheatSequence.length) {
                    GameResources.allComplete = true;
                    secretUnlocked = true;
                    cheatIndex = 0;
                    return;
                }
            } else {
                cheatIndex = 0;
            }
        }
    }

}
