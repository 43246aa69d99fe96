/*
 * Runs the sliding-tile puzzle on an 8x8 board and the animated menu background, with all state
 * held in static fields shared by every method. loadAssets must run before startGame, because it
 * creates the tile image, block size, TileLayer and GameBoard that startGame binds together.
 * handleInput turns keys into cursor moves and slide requests. updateState syncs score and
 * progress from the board and runs the timed countdown. paint drives the state machine: a slide
 * leads to MATCH, then CLEARING, DROPPING and FILLING, and back to MATCH until no runs remain,
 * then PLAYING. Level end passes through BONUS and WAIT_KEY; running out of time or moves ends the
 * game or reshuffles.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Haupt-Spielszene: Initialisierung, Eingabe, Spiellogik, Zeichnen und
 * Übergänge zwischen den Zuständen (Spielen, Wertung, Level‑Übergang, Pause).
 */
public final class GameScene {

    // Spielzustände
    private final static short PLAYING = 1;

    /**
     * After a completed level, shows the time-bonus message and then switches to WAIT_KEY.
     */
    private final static short BONUS = 3;

    /**
     * Entered from startGame, nextLevel and reshuffle; paint moves on to FILLING or, once the
     * level message is done, to PLAYING.
     */
    private final static short WAIT = 4;

    /**
     * Checks the board for runs after every finished slide and every refill, so cascades loop
     * through CLEARING, DROPPING and FILLING until no run is left.
     */
    private final static short MATCH = 5;

    /**
     * New tiles fall in from above; at a new level the whole board falls in.
     */
    private final static short FILLING = 6;

    /**
     * Plays the dissolve animation of the runs found in MATCH, then erases them on the board.
     */
    private final static short CLEARING = 7;

    /**
     * Animates the remaining tiles sliding down into the gaps before the board itself drops and
     * refills them.
     */
    private final static short DROPPING = 8;

    /**
     * Shows the no-moves message, then reshuffles in modes that allow it or ends the game.
     */
    private final static short NO_MOVES_LEFT = 9;

    /**
     * Waits for a key after the bonus message; the key starts the next level.
     */
    private final static short WAIT_KEY = 10;

    /**
     * Shown after timed-mode progress has fallen below zero; ends the game after its message.
     */
    private final static short OUT_OF_TIME = 11;

    /**
     * Set by the constructor; used for load progress and for handing the final score back in
     * finishGame.
     */
    private static MainCanvas canvas;

    private static HighScores scores;

    private static Localizer texts;

    private static SoundPlayer sound;

    private static Gfx util;

    /**
     * The panel shared from MainCanvas; initMessageBox and showMessage overwrite its text and
     * bounds for in-game messages.
     */
    private static TextPanel messageView;

    /**
     * Shared by the high-score seeding and by every random choice of the menu animations.
     */
    private static Random rand = new Random();

    private static int width;

    private static int height;

    public static int frameDelay = 70;

    private static int phase;

    /**
     * Bit masks compared one after another against KeyState.keyFlags; filled in loadAssets.
     */
    private static int[] cheatKeys;

    /**
     * How many masks of cheatKeys have matched in a row; reset on a miss, in startGame, nextLevel
     * and resume.
     */
    private static short cheatIndex = 0;

    /**
     * When false, WAIT sets levelIntro at once, so play starts with the level message over the
     * painted map and skips the fill-in animation.
     */
    private static boolean introEnabled = true;

    /**
     * Draws the board cells from the tile image; built in loadAssets with the block size and bound
     * to the board array in startGame.
     */
    private static TileLayer map;

    private static GameBoard board;

    /**
     * Cuts the tile image into blockWidth by blockHeight frames; a cell value v is drawn as frame
     * v - 1 in the slide, clear, drop and fill animations.
     */
    private static Sprite sprite;

    /**
     * Holds one of the state constants; paint reads it to choose what to draw and which state
     * follows.
     */
    private static short state;

    public static Image menuBg;

    /**
     * Released by unloadGame and reloaded by startGame or reloadGame.
     */
    private static Image gameBg;

    /**
     * Top-left corner of the game background, centred horizontally; bgY turns negative when the
     * image is taller than the screen.
     */
    private static int bgX;

    private static int bgY;

    /**
     * Top-left corner of the menu background centred on the screen; negative when the image is
     * larger than the screen.
     */
    public static int xBg;

    public static int yBg;

    /**
     * blockWidth is a ninth of this image's width and blockHeight a third of its height.
     */
    public static Image tiles;

    /**
     * Set to 6 in startGame and raised by one when leaving levels 2 and 4 in the mode that sets
     * moreKinds.
     */
    public static short tileKinds;

    private static short blockWidth;

    private static short blockHeight;

    private static Image imgCrab;

    private static Sprite sCrab;

    private static Image grass;

    private static Image imgHeader;

    private static Sprite sHeader;

    private static Image imgBubbles;

    private static Sprite sBubbles;

    private static Sprite sCleaner;

    private static Image imgCleaner;

    private static String scoreLabel;

    private static String levelLabel;

    /**
     * Bold medium system font for the header; its height also sets how far below the background
     * top the board and panel begin.
     */
    private static Font font = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Cursor column and row, each kept in 0..7 by moveCursor, which wraps them around.
     */
    private static int currentCol;

    private static int currentRow;

    /**
     * Grey-to-white ramp stepped every 125 ms to make the cursor cross blink.
     */
    private static int[] selectColors = new int[] {
        0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0,
        0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0
    };

    private static int selectColorIndex;

    // 2 = oben, 3 = unten, 4 = links, 5 = rechts
    private static int direction = 0;

    private static boolean showCursor = true;

    /**
     * The board's own cell array, not a copy, so board changes show up in the map and in the
     * animations.
     */
    private static short[] cells;

    /**
     * Whether a full repaint draws the tiles; cleared while a message ends so the board area is
     * first wiped.
     */
    private static boolean drawMap;

    /**
     * Screen rectangle of the 8x8 board, set in startGame.
     */
    private static int boardX;

    private static int boardY;

    private static int boardWidth;

    private static int boardHeight;

    /**
     * Copied from board.progress by updateState; reaching progressMax completes the level and a
     * negative value means time ran out.
     */
    public static int progress;

    public static short progressMax = 30;

    /**
     * The board's match list for the current CLEARING pass; its group layout is read by
     * paintClear.
     */
    private static short[] clearList;

    private static int barWidth = 3;

    /**
     * Taken from progressMax when the class is initialised; paintProgress scales the crab position
     * by it.
     */
    private static int barLength = progressMax;

    private static int barPadX = 1;

    private static int barPadY = 1;

    private static int panelX;

    private static int panelY;

    private static int barX;

    private static int barY;

    private static int barOuterWidth;

    private static int barOuterHeight;

    /**
     * Set when a timed tick lowers progress, so the next paint redraws the crab.
     */
    private static boolean progressChanged = false;

    /**
     * Set by paintSlide when a slide, or its slide back, has finished; paint then switches to
     * MATCH.
     */
    private static boolean moveDone = false;

    /**
     * Completion flags of the clear, drop and fill animations; paint reads and resets each one
     * when it leaves the state.
     */
    private static boolean clearDone = false;

    private static boolean dropDone = false;

    private static boolean fillDone = false;

    /**
     * Set by showMessage once a message has run its course; each state that shows a message clears
     * it again before moving on.
     */
    private static boolean messageDone = false;

    /**
     * True while WAIT should show the level message instead of starting the fill-in.
     */
    private static boolean levelIntro = false;

    /**
     * Per-frame step of the fill and drop animations; each grows by 2 every frame and is reset to
     * 1 when the animation ends.
     */
    private static short fillSpeed;

    private static short dropSpeed;

    /**
     * Half a block, used as the slide step, so a slide over one block takes about three frames.
     */
    private static short halfBlockWidth;

    private static short halfBlockHeight;

    private static short slideStep;

    /**
     * Pixel distance of the longest drop; starting at 1 makes it at least one block once
     * multiplied by blockHeight.
     */
    private static int dropMax;

    /**
     * Keeps the shared dropOffset while it is clamped for a single tile with a shorter drop.
     */
    private static int dropSaved;

    private static int fillMax;

    /**
     * Frames of one dissolve; paintClear shows the four-frame sequence twice within these eight.
     */
    private static int clearFrames;

    private static int slideOffset;

    private static int clearFrame;

    private static int dropOffset;

    private static int fillOffset;

    /**
     * Per cell, how many rows a tile drops or falls in; copied from the board on the first frame
     * of each animation.
     */
    private static short[] dropCounts;

    private static short[] fillCounts;

    /**
     * Set by tryShift; while it is true, PLAYING runs paintSlide every frame.
     */
    private static boolean moveStarted = false;

    /**
     * Shades cycled by showMessage; each is ORed with 0xff0000, so the red channel is always full.
     */
    private static int[] messageColors = new int[] {
        0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0,
        0xcccccc, 0xa0a0a0, 0x808080, 0x606060, 0x204040
    };

    private static int messageColorIndex;

    /**
     * Calls of showMessage for the current message; the message ends when it reaches
     * messageDuration.
     */
    private static short messageTicks;

    /**
     * 10 colours times 4, so 40 calls per message unless a key skips ahead.
     */
    private static short messageDuration = (short) (messageColors.length * 4);

    /**
     * Milliseconds between progress drops in timed mode; 6000 on level 1, then 6000 - level *
     * intervalStep, but never below 1000.
     */
    private static int tickInterval;

    /**
     * While set, updateState does no timed tick; the next key in PLAYING clears it and restarts
     * the countdown.
     */
    private static boolean resetTimer;

    private static boolean timedMode;

    private static long nextTick = 0L;

    private static int intervalStep = 500;

    /**
     * Next time the seconds counter advances; seconds only counts in timed mode and feeds
     * bonusForTime.
     */
    private static long nextSecond;

    private static int seconds;

    /**
     * Time before which WAIT_KEY keeps input disabled.
     */
    private static long bonusWaitUntil;

    /**
     * Progress gained by one move, over its whole cascade, that earns the perfect message and 150
     * points per point gained.
     */
    private static int perfectThreshold = 5;

    /**
     * Progress before the current move, taken during the slide so MATCH can measure the gain.
     */
    private static int lastProgress;

    private static int timeBonus;

    private static boolean levelComplete;

    private static boolean gameOver;

    private static boolean noMoves;

    private static boolean canReshuffle;

    private static boolean newLevel;

    /**
     * Result of board.isHinted for the pending slide; while true, handleInput ignores keys in
     * PLAYING.
     */
    private static boolean shiftValid = false;

    /**
     * Copy of board.score, which holds the actual total.
     */
    private static int score;

    private static int level;

    private static int musicId = 0;

    public static int playerCount = 1;

    /**
     * Board index chosen with fire, or -1 when none is chosen.
     */
    private static int selectedIndex;

    /**
     * Direction components of the current slide, each -1, 0 or 1, with only one of the four
     * non-zero.
     */
    private static int dirUp;

    private static int dirDown;

    private static int dirLeft;

    private static int dirRight;

    /**
     * Board indexes of the row or column being slid, in board order.
     */
    private static short[] slideLine = new short[8];

    /**
     * Forces the next paint to clear the screen and redraw background, tiles, header and crab.
     */
    private static boolean fullRepaint = false;

    /**
     * Fire was pressed and the next direction key slides the line of the chosen cell.
     */
    private static boolean selecting;

    public static boolean inputEnabled;

    /**
     * Sticky switches to the short header labels, set by paintHeader when the long ones do not fit
     * and reset by startGame and nextLevel.
     */
    private static boolean shortLev;

    private static boolean shortScore;

    private static boolean timeOut;

    private static boolean resumed = false;

    private static boolean moreKinds;

    public static byte musicPlaying = 0;

    /**
     * Ten names that initScores enters with random scores.
     */
    private static final String[] names = {
        "Ada", "Bert", "Cleo", "Dirk", "Emma",
        "Finn", "Greta", "Hugo", "Ida", "Jonas"
    };

    /**
     * Lets startGame load the music only once per run.
     */
    private static byte musicLoaded = 0;

    /**
     * While false, paint asks for a full repaint and draws nothing.
     */
    private static boolean gameLoaded = false;

    private static int headerX;

    private static int headerY;

    /**
     * Header drift per step in x and y; x is 0 or ±1 after each vertical bounce.
     */
    private static int headerDX;

    private static int headerDY;

    private static long nextHeaderMove;

    /**
     * Makes loadMenu run its loading only once until unloadMenu clears it.
     */
    private static boolean menuLoaded = false;

    private static Image fishImage = null;

    private static Sprite fishSprite = null;

    private static boolean fishActive = false;

    /**
     * Which creature image loadFish uses, 0 to 4; 2 and 3 only appear alone.
     */
    private static int fishType;

    private static int fishX;

    private static int fishY;

    /**
     * 1 swims left to right, 0 right to left; toggled at the start of every pass.
     */
    private static int fishDirection = 0;

    private static boolean fishEnabled = true;

    // Versatz der Fische eines Schwarms (x, y)
    private static int[] swarmOffsets = new int[] { 0, 0, 30, 15, 75, 25, 5, 30 };

    /**
     * 0 draws a swarm of four at swarmOffsets, 1 a single creature.
     */
    private static int fishSingle;

    private static long nextFishFrame;

    /**
     * Creature speed; fishDX starts each pass at 3 and changes near the top and bottom limits.
     */
    private static int fishDY;

    private static int fishDX;

    /**
     * Fixed bubble column position; x is taken relative to xBg.
     */
    private static int bubblesX = 59;

    private static int bubblesY = 75;

    /**
     * Current cleaner-fish step in x and y, picked anew whenever cleanerMoving is false.
     */
    private static int cleanerDY = 2;

    private static int cleanerDX = 2;

    private static boolean cleanerMoving = false;

    private static int cleanerY;

    private static int cleanerX;

    /**
     * Reset when a game starts or resumes; paintInfoBox slides the info box out 7.5 s after it.
     */
    private static long startTime;

    /**
     * 1 after the info box was drawn, so it is erased once more while it slides away.
     */
    private static byte infoDrawn;

    /**
     * Board index where the cursor was last drawn; paintCursor erases its row and column before
     * drawing the new one.
     */
    private static int lastCursor;

    /**
     * When false outside PLAYING, paintCursor erases the last cursor once and sets it true again.
     */
    private static boolean cursorDrawn;

    private static long nextBlink;

    /**
     * True while an invalid slide is animating back to where it started.
     */
    private static boolean slideBack = false;

    /**
     * First board index of the slid line: the column number for vertical slides, the row start for
     * horizontal ones; handed to board.shiftLine.
     */
    public static short slideStart;

    /**
     * Pixel distance the slide offset must pass before the slide ends.
     */
    public static short slideLength = 0;

    /**
     * 0 until showMessage has set the text of the current message; back to 0 when the message
     * ends.
     */
    private static byte messageStarted;


    /**
     * Konstruktor.
     */
    public GameScene(MainCanvas main, int w, int h) {
        // The constructor writes static fields, so every instance shares the same canvas and
        // screen size.
        canvas = main;
        width = w;
        height = h;
    }

    private static void collectGarbage() {
        // Runs the collector and sleeps 50 ms to give it time; an interrupt is ignored.
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static void initScores() {
        // Seeds the high-score table with one random entry per name and saves it.
        scores = MainCanvas.currentScores;
        for (int i = 0; i < names.length; i++) {
            // Math.abs of the remainder lies in 0..7499 and / 100 * 100 rounds it down to
            // hundreds, for example 4371 becomes 4300.
            scores.insert(names[i],
                            Math.abs(rand.nextInt() % 7500) / 100 * 100);
        }
        scores.save();
    }

    /**
     * Lädt die Spiel-Assets (Kacheln, Karte, Spielbrett).
     */
    public final void loadAssets() {
        // Takes the shared services from MainCanvas; they must exist before this call.
        scores = MainCanvas.currentScores;
        sound = MainCanvas.sound;
        texts = MainCanvas.texts;
        util = MainCanvas.util;
        messageView = MainCanvas.aboutView;

        // Bitmasken der Tastenfolge für den Cheat
        cheatKeys = new int[] { 256, 256, 256, 2048, 2048, 2048, 16384, 2048, 16384 };

        canvas.setProgress(95, "[init Map]");

        tiles = Gfx.loadImage("/i.png");

        // If the image cannot be loaded, blockWidth and blockHeight stay 0.
        if (tiles != null) {
            // For example a 270 px wide image gives 270 / 9 = 30 with no rest, so blockWidth is
            // 30.
            blockWidth = (short) divide(tiles.getWidth(), 9);
            blockHeight = (short) (tiles.getHeight() / 3);
        }

        map = new TileLayer(blockWidth, blockHeight, 1, 27, 1);

        // 8 by 8 board that keeps this scene as a reference.
        board = new GameBoard(8, 8, this);

        collectGarbage();
    }

    /**
     * Lädt die Bilder des Menühintergrunds.
     */
    private static void loadMenu() {
        // Repeated calls do nothing until unloadMenu clears menuLoaded.
        if (menuLoaded) {
            return;
        }

        if (menuBg == null) {
            menuBg = Gfx.loadImage("/m.jpg");
        }

        if (menuBg != null) {
            // For example a 240 px wide screen and a 176 px image give xBg = 32.
            xBg = (width - menuBg.getWidth()) / 2;
            yBg = (height - menuBg.getHeight()) / 2;
        }

        if (grass == null) {
            grass = Gfx.loadImage("/grass.png");
        }

        if (imgHeader == null) {
            imgHeader = Gfx.loadImage("/header.png");
        }

        // paintFish flips this before each pass, so the first creature swims left to right.
        fishDirection = 0;

        if (imgHeader != null) {
            // The header image holds three frames stacked vertically; the sequence plays them
            // forwards and back, each twice in a row.
            sHeader = new Sprite(imgHeader, imgHeader.getWidth(), imgHeader.getHeight() / 3);

            int[] seq = new int[] { 0, 0, 1, 1, 2, 2, 1, 1 };
            sHeader.setSequence(seq);
        }

        if (imgHeader != null) {
            // Centres the header horizontally over the menu background.
            headerX = xBg + (menuBg.getWidth() - imgHeader.getWidth()) / 2;
        }

        if (imgBubbles == null) {
            imgBubbles = Gfx.loadImage("/bubbles.png");
        }

        if (imgBubbles != null && sBubbles == null) {
            // The bubble image holds seven frames side by side.
            sBubbles = new Sprite(imgBubbles, imgBubbles.getWidth() / 7, imgBubbles.getHeight());
        }

        if (imgCleaner == null) {
            imgCleaner = Gfx.loadImage("/cleaner.png");
        }

        if (imgCleaner != null && sCleaner == null) {
            // The cleaner image holds two frames side by side.
            sCleaner = new Sprite(imgCleaner, imgCleaner.getWidth() / 2, imgCleaner.getHeight());
        }

        // The cleaner starts 10 px right of and 50 px below the background's top-left corner.
        cleanerY = yBg + 50;
        cleanerX = xBg + 10;

        menuLoaded = true;
    }

    /**
     * Entlädt speicherintensive Bilder des Menüs.
     */
    private static void unloadMenu() {
        // Speicher freigeben
        menuLoaded = false;
        // Drops the large menu images so the collector can reclaim them before game images are
        // loaded.
        menuBg = null;
        imgBubbles = null;
        imgHeader = null;
        fishImage = null;
        fishSprite = null;

        System.gc();
        try {
            // Waits 200 ms after the collector request; an interrupt is ignored.
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    /**
     * Startet ein neues Spiel und setzt alle Spielparameter.
     */
    public static void startGame(int mode) {
        // Frees the menu images before loading the game background, so both are not held at once.
        phase = 0;

        unloadMenu();

        // The music is loaded once and its id kept for every later play.
        if (musicLoaded == 0) {
            musicId = sound.load("/s.mid");
            musicLoaded = 1;
        }

        if (gameBg == null) {
            gameBg = Gfx.loadImage("/b.jpg");
        }

        if (grass == null) {
            grass = Gfx.loadImage("/grass.png");
        }

        if (sCrab == null) {
            imgCrab = Gfx.loadImage("/crab.png");

            if (imgCrab != null) {
                sCrab = new Sprite(imgCrab, imgCrab.getWidth() / 2, imgCrab.getHeight());
            }
        }

        // Resets all per-game state; the game starts in WAIT, so the board falls in before the
        // first level message.
        level = 1;
        score = 0;
        timeBonus = 0;
        progress = 0;
        newLevel = false;
        gameOver = false;
        levelComplete = false;
        noMoves = false;
        canReshuffle = false;
        timedMode = false;
        inputEnabled = true;
        selecting = false;
        messageStarted = 0;
        cheatIndex = 0;
        levelIntro = false;
        drawMap = false;
        state = WAIT;
        tickInterval = 6000;
        selectedIndex = -1;
        fillSpeed = 1;
        dropSpeed = 1;
        // Half a block is the slide step per frame.
        halfBlockWidth = (short) (blockWidth / 2);
        halfBlockHeight = (short) (blockHeight / 2);
        messageTicks = 0;
        dropOffset = 0;
        // dropMax and fillMax start at 1 so the animations' maximum search yields at least one
        // block.
        dropMax = 1;
        fillOffset = 0;
        fillMax = 1;
        slideOffset = 0;
        clearFrame = 0;
        clearFrames = 8;

        // Takes the current canvas size, which may differ from the size given to the constructor.
        width = MainCanvas.width;
        height = MainCanvas.height;

        if (gameBg != null) {
            // Centres the background horizontally on the screen.
            bgX = (width - gameBg.getWidth()) / 2;
        }

        // A screen taller than the background centres it vertically; otherwise the background is
        // bottom-aligned and bgY is negative, for example a 160 px screen and a 208 px image give
        // -48.
        if (height > gameBg.getHeight()) {
            bgY = (height - gameBg.getHeight()) / 2;
        } else {
            bgY = height - gameBg.getHeight();
        }

        panelX = bgX;

        // The panel and the board start one header line below the background top, or below the
        // screen top when the background starts above it.
        if (bgY < 0) {
            panelY = font.getHeight();
        } else {
            panelY = bgY + font.getHeight();
        }

        // Spielfeld
        boardX = (width - 8 * blockWidth) / 2;

        // The board sits one text line down, leaving room for paintHeader's score and level line.
        if (bgY < 0) {
            boardY = font.getHeight();
        } else {
            boardY = bgY + font.getHeight();
        }

        boardWidth = 8 * blockWidth;
        boardHeight = 8 * blockHeight;

        // Outer bar size includes one pixel of padding on each side; the bar sits 2 px left of the
        // panel.
        barOuterWidth = barWidth + 2 * barPadX;
        barOuterHeight = barLength + 2 * barPadY;

        barX = panelX - barOuterWidth - 2;
        barY = panelY;

        // Must follow the board geometry, because the message box bounds are taken from it.
        initMessageBox();

        shortLev = false;
        shortScore = false;
        moreKinds = false;

        resetCursor();

        // Menu mode numbers map to different board modes: 2 allows reshuffles, 0 adds tile kinds
        // at levels 3 and 5, 1 is timed and allows reshuffles.
        if (mode == 2) {
            board.mode = 0;
            canReshuffle = true;
            resetTimer = true;
        } else if (mode == 0) {
            board.mode = 1;
            moreKinds = true;
            resetTimer = true;
        } else if (mode == 1) {
            board.mode = 2;
            seconds = 0;
            resetTimer = true;
            canReshuffle = true;
            timedMode = true;
        }

        tileKinds = 6;

        // Fills the board; cells below then refers to its array.
        board.start();

        sprite = new Sprite(tiles, blockWidth, blockHeight);

        // Shares the board's array so the map shows board changes without copying.
        cells = board.board;

        if (tiles != null) {
            map.setImage(0, tiles);
        }

        map.setCells(cells, 8, 8);

        // The map draws only inside the board rectangle.
        map.setViewport(boardX, boardY, boardWidth, boardHeight);

        timeOut = false;
        gameLoaded = true;

        if (sound != null) {
            sound.setVolume(100);
            sound.play(musicId, 0);
            musicPlaying = 1;
        }

        // Pauses one second before play starts; an interrupt is ignored.
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }

        setPhase(phase + 1);

        collectGarbage();

        // Clears key flags so keys pressed while loading do not count towards the key sequence.
        KeyState.keyFlags = 0;

        // Restarts the info-box timer for paintInfoBox.
        startTime = System.currentTimeMillis();
    }

    /**
     * Entlädt das Spielfeldbild und die Krabbe (vor dem Menü).
     */
    private static void unloadGame() {
        // With gameLoaded false, paint returns at once and asks for a full repaint.
        gameLoaded = false;
        gameBg = null;
        sCrab = null;

        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    /**
     * Lädt Spielfeld- und Krabbenbild wieder (nach Pause/Reaktivierung).
     */
    private static void reloadGame() {
        // Reloads only what unloadGame released; the tiles and the board stay in memory.
        if (gameBg == null) {
            gameBg = Gfx.loadImage("/b.jpg");
        }

        if (sCrab == null) {
            imgCrab = Gfx.loadImage("/crab.png");

            if (imgCrab != null) {
                sCrab = new Sprite(imgCrab, imgCrab.getWidth() / 2, imgCrab.getHeight());
            }
        }

        // A new sprite starts without a frame sequence.
        sprite = new Sprite(tiles, blockWidth, blockHeight);

        gameLoaded = true;
    }

    /**
     * Pausiert das Spiel.
     */
    public static void pause() {
        // Sets resetTimer so paused time does not count towards the next timed tick.
        resetTimer = true;
        inputEnabled = false;

        // Stops the music only if it is playing and notes that it stopped.
        if (sound != null && musicPlaying == 1) {
            musicPlaying = 0;
            sound.stop();
        }

        collectGarbage();
    }

    /**
     * Setzt das Spiel nach einer Pause fort.
     */
    public static void resume() {
        // Frees menu images shown during the pause and reloads the game images.
        unloadMenu();

        reloadGame();

        cheatIndex = 0;
        // Makes the next paint abandon a running drop or fill animation while still finishing the
        // board work behind it.
        resumed = true;
        inputEnabled = true;
        selecting = false;

        // Restores the message panel's text and bounds, which the menu may have changed.
        initMessageBox();

        fullRepaint = true;

        if (sound != null) {
            sound.play(musicId, 0);
            musicPlaying = 1;
        }

        // Clears key flags so the key that ended the pause is not taken as a move.
        KeyState.keyFlags = 0;

        startTime = System.currentTimeMillis();
    }

    /**
     * Bereitet das nächste Level vor.
     */
    private static void nextLevel() {
        // Sets resetTimer so the countdown only starts with the first key of the new level.
        resetTimer = true;
        newLevel = true;

        // Runs before level++, so leaving level 2 or 4 gives 7 kinds from level 3 and 8 from level
        // 5.
        if (moreKinds && (level == 2 || level == 4)) {
            tileKinds++;
        }

        cheatIndex = 0;

        // Generates the new board; progress is then read back from the board.
        board.generate(score, 0);

        progress = board.progress;

        level++;

        state = WAIT;
        fullRepaint = true;
        seconds = 0;
        timeBonus = 0;

        // Uses the new level, for example level 2 gives 6000 - 2 * 500 = 5000 ms.
        updateInterval();

        drawMap = false;
        shortLev = false;
        shortScore = false;
        selecting = false;
        messageDone = false;
        messageStarted = 0;
    }

    /**
     * Mischt das Spielfeld neu, wenn keine Züge mehr möglich sind.
     */
    private static void reshuffle() {
        // Builds a new board that keeps the current score and progress.
        board.generate(score, progress);
        state = WAIT;
        resetTimer = true;
        fullRepaint = true;
        noMoves = false;
        // Clears the board flag too, or the next updateState would flag no moves again.
        board.noMoves = false;
    }

    private static void setPhase(int value) {
        // Runs the collector after each phase change.
        phase = value;
        collectGarbage();
    }

    /**
     * Zeichnet den Menühintergrund mit den Animationen.
     */
    public static int paintMenu(Graphics g, boolean reset) {
        // reset is passed when the menu is entered from the game; it frees the game images and
        // restarts the header and creature animations.
        if (reset) {
            unloadGame();

            if (yBg < 0) {
                // The header starts 6 px below the background top, or below the screen top when
                // the background starts above it.
                headerY = 6;
            } else {
                headerY = yBg + 6;
            }

            headerDX = 1;
            headerDY = 1;
            nextHeaderMove = 0L;
            fishEnabled = true;
            fishDirection = 0;
            fishActive = false;
        }

        // Loads the menu images the first time, or again after unloadMenu.
        if (!menuLoaded) {
            loadMenu();
        }

        // Clips to the menu background so creatures outside it are cut off.
        g.setClip(xBg, yBg, menuBg.getWidth(), menuBg.getHeight());

        if (menuBg != null) {
            Gfx.drawImage(g, menuBg, xBg, yBg, 0);
        }

        // Drawn back to front: background, bubbles, creatures, header, cleaner.
        paintBubbles(g);

        paintFish(g);

        if (sHeader != null && imgHeader != null) {
            // Überschrift schwebt innerhalb des Hintergrunds hin und her
            if (headerX < xBg - 2 && headerDX < 0) {
                headerDX *= -1;
            } else if (headerX > xBg + menuBg.getWidth() - imgHeader.getWidth() + 2 && headerDX > 0) {
                headerDX *= -1;
            }

            // The header bobs between 4 px above and 26 px below the background top, or the screen
            // top when yBg is negative; each vertical bounce picks a new x drift of 0, 1 or -1.
            if (yBg >= 0 && headerY < yBg - 4 && headerDY < 0) {
                headerDY *= -1;
                headerDX = rand.nextInt() & 1;

                if ((rand.nextInt() & 1) == 0) {
                    headerDX *= -1;
                }
            } else if (yBg >= 0 && headerY > yBg + 26 && headerDY > 0) {
                headerDY *= -1;
                headerDX = rand.nextInt() & 1;

                if ((rand.nextInt() & 1) == 0) {
                    headerDX *= -1;
                }
            } else if (yBg < 0 && headerY < -4 && headerDY < 0) {
                headerDY *= -1;
                headerDX = rand.nextInt() & 1;

                if ((rand.nextInt() & 1) == 0) {
                    headerDX *= -1;
                }
            } else if (yBg < 0 && headerY > 26 && headerDY > 0) {
                headerDY *= -1;
                headerDX = rand.nextInt() & 1;

                if ((rand.nextInt() & 1) == 0) {
                    headerDX *= -1;
                }
            }

            // Moves the header one step per 125 ms, whatever the frame rate.
            if (nextHeaderMove < System.currentTimeMillis()) {
                nextHeaderMove = System.currentTimeMillis() + 125L;
                headerX += headerDX;
                headerY += headerDY;
            }

            sHeader.setPosition(headerX, headerY);
            sHeader.paint(g);
            sHeader.nextFrame();
        }

        paintCleaner(g);

        // Restores the full-screen clip.
        g.setClip(0, 0, width, height);

        return 0;
    }

    /**
     * Wertet Eingaben aus und passt den Spielzustand/Cursor an.
     */
    public static void handleInput(int keyCode) {
        if (inputEnabled) {
            // Slide input is only taken while playing and while no valid slide is pending.
            if (state == PLAYING && !shiftValid) {
                // Tastenfolge prüfen, die den Fortschritt füllt
                if ((KeyState.keyFlags & cheatKeys[cheatIndex]) != 0 && cheatIndex < cheatKeys.length) {
                    if (++cheatIndex == cheatKeys.length) {
                        progress = progressMax;
                        cheatIndex = 0;
                    }
                } else {
                    cheatIndex = 0;
                }

                // The first key after a level start, pause or reshuffle starts the timed
                // countdown.
                if (resetTimer) {
                    resetTimer = false;
                    nextTick = System.currentTimeMillis() + tickInterval;
                }

                // Fire chooses the cell under the cursor and waits for a direction.
                if (KeyState.isFire(keyCode)) {
                    selecting = true;
                    selectedIndex = board.index(currentRow, currentCol);
                    return;
                }

                // A direction key moves the cursor; if a cell was chosen, the same direction also
                // starts a slide of its line.
                if (KeyState.isRight(keyCode)) {
                    direction = 5;
                    moveCursor();

                    if (selecting) {
                        tryShift();
                        selecting = false;
                        return;
                    }
                } else if (KeyState.isLeft(keyCode)) {
                    direction = 4;
                    moveCursor();

                    if (selecting) {
                        tryShift();
                        selecting = false;
                        return;
                    }
                } else if (KeyState.isDown(keyCode)) {
                    direction = 3;
                    moveCursor();

                    if (selecting) {
                        tryShift();
                        selecting = false;
                        return;
                    }
                } else if (KeyState.isUp(keyCode)) {
                    direction = 2;
                    moveCursor();

                    if (selecting) {
                        tryShift();
                        selecting = false;
                        return;
                    }
                }
            } else {
                // Outside PLAYING, any key in WAIT_KEY after a completed level starts the next
                // level.
                if (levelComplete && state == WAIT_KEY) {
                    levelComplete = false;
                    nextLevel();
                    return;
                }

                // Skips the level message: messageTicks at messageDuration makes the next
                // showMessage call finish it.
                if (state == WAIT && levelIntro) {
                    messageTicks = messageDuration;
                    return;
                }

                // Skips the perfect message the same way.
                if (state == MATCH && !messageDone) {
                    messageTicks = messageDuration;
                }
            }
        }
    }

    /**
     * Aktualisiert den Spielzustand (Fortschritt, Zeit).
     */
    public static void updateState() {
        // Adds nothing and only copies board.score into score.
        addScore(0);

        // Checked in order: level complete, out of time, no moves, then the timed tick, so at most
        // one applies per call.
        if (progress >= progressMax) {
            // Clamps the board's progress so a value above the maximum is not kept.
            board.progress = progressMax;
            levelComplete = true;
            inputEnabled = false;
        } else if (progress < 0) {
            // Only a negative progress ends the game on time; paint then switches PLAYING to
            // OUT_OF_TIME.
            timeOut = true;
        } else if (board.noMoves) {
            noMoves = true;
        } else if (timedMode && state == PLAYING && !resetTimer
                && System.currentTimeMillis() >= nextTick) {
            // Every tickInterval ms while playing, progress drops by one, for example from 0 to -1
            // after 6 s on level 1.
            nextTick = System.currentTimeMillis() + tickInterval;
            board.progress--;
            progressChanged = true;
        }

        progress = board.progress;

        // Zeit
        if (timedMode && System.currentTimeMillis() >= nextSecond) {
            // Counts whole seconds in timed mode, whatever the state.
            nextSecond = System.currentTimeMillis() + 1000L;
            seconds++;
        }
    }

    /**
     * Lädt das Bild und die Frames eines Meerestiers für das Menü.
     */
    private static boolean loadFish(int type, int dir) {
        // Releases the previous image before loading the next, so only one creature image is held.
        fishImage = null;
        System.gc();

        switch (type) {
            case 0:
                fishImage = Gfx.loadImage("/yellowfish.png");
                break;
            case 1:
                fishImage = Gfx.loadImage("/dolphin.png");
                break;
            case 2:
                fishImage = Gfx.loadImage("/sub.png");
                break;
            case 3:
                fishImage = Gfx.loadImage("/crab.png");
                break;
            case 4:
                // The ray has one image per direction; the other types share one image for both.
                if (dir == 0) {
                    fishImage = Gfx.loadImage("/rayleft.png");
                    break;
                }
                fishImage = Gfx.loadImage("/rayright.png");
                break;
            default:
                break;
        }

        // Without an image there is no sprite change and paintFish returns without drawing.
        if (fishImage == null) {
            return false;
        }

        // One sprite object is reused for every pass.
        if (fishSprite == null) {
            fishSprite = new Sprite();
        }

        try {
            // For types 0 to 2 the two directions take different frame regions of the same image;
            // types 3 and 4 cut the image the same way for both, two frames side by side for 3 and
            // nine stacked frames for 4.
            if (dir == 1) {
                switch (type) {
                    case 0:
                        fishSprite.setFrames(fishImage, 0, 24, 29, 24, 4);

                        if (fishSprite != null) {
                            // Type 0 plays its four frames forwards and back.
                            int[] seq = { 0, 1, 2, 3, 2, 1, 0 };
                            fishSprite.setSequence(seq);
                        }
                        break;
                    case 1:
                        fishSprite.setFrames(fishImage, 0, 0, 76, 35, 2);
                        break;
                    case 2:
                        fishSprite.setFrames(fishImage, 0, 0, 102, 16, 2);
                        break;
                    case 3:
                        fishSprite.setFrames(fishImage, fishImage.getWidth() / 2, fishImage.getHeight());
                        break;
                    case 4:
                        fishSprite.setFrames(fishImage, fishImage.getWidth(), fishImage.getHeight() / 9);
                        break;
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        fishSprite.setFrames(fishImage, 0, 0, 29, 24, 4);

                        if (fishSprite != null) {
                            int[] seq = { 0, 1, 2, 3, 2, 1, 0 };
                            fishSprite.setSequence(seq);
                        }
                        break;
                    case 1:
                        fishSprite.setFrames(fishImage, 0, 35, 76, 35, 2);
                        break;
                    case 2:
                        fishSprite.setFrames(fishImage, 0, 16, 102, 16, 2);
                        break;
                    case 3:
                        fishSprite.setFrames(fishImage, fishImage.getWidth() / 2, fishImage.getHeight());
                        break;
                    case 4:
                        fishSprite.setFrames(fishImage, fishImage.getWidth(), fishImage.getHeight() / 9);
                        break;
                    default:
                        break;
                }
            }

            // An exception while cutting frames is reported as false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Zeichnet das vorbeischwimmende Meerestier (einzeln oder als Schwarm).
     */
    private static final void paintFish(Graphics g) {
        if (fishEnabled) {
            if (!fishActive) {
                // Picks a swarm or a single creature and switches direction for this pass.
                fishSingle = rand.nextInt() & 1;
                fishDirection ^= 1;

                do {
                    // rand & 7 gives 0..7; values 5 to 7 are drawn again, and types 2 and 3 are
                    // drawn again unless the creature is single.
                    fishType = rand.nextInt() & 7;
                } while (fishType >= 5 || fishType == 2 && fishSingle == 0 || fishType == 3 && fishSingle == 0);

                if (!loadFish(fishType, fishDirection)) {
                    return;
                }

                fishDX = 3;

                // fishDY keeps its size from the last pass; 0 is replaced by 2 first.
                if (fishDY == 0) {
                    fishDY = 2;
                }

                // Multiplying by -1 or 0 either flips the vertical drift or stops it, for example
                // 2 becomes -2 or 0.
                fishDY *= -1 * (rand.nextInt() & 1);

                // The crab walks at a fixed height 126 px below the background top.
                if (fishType == 3) {
                    if (yBg < 0) {
                        fishY = 126;
                    } else {
                        fishY = yBg + 126;
                    }
                } else if (fishSprite != null) {
                    // Draws random heights in 0..255 until the creature, and for a swarm its
                    // lowest member 30 px further down, stays above 111.
                    if (fishSingle == 0) {
                        do {
                            fishY = rand.nextInt() & 0xff;
                        } while (fishY >= 111 - fishSprite.height - swarmOffsets[7]);
                    } else {
                        do {
                            fishY = rand.nextInt() & 0xff;
                        } while (fishY >= 111 - fishSprite.height);
                    }
                }

                // Starts just outside the left edge; a swarm starts further out by its widest
                // offset of 75 so all four begin off screen.
                if (fishDirection == 1) {
                    if (fishSingle == 0) {
                        if (fishSprite != null) {
                            fishX = xBg - (fishSprite.width + swarmOffsets[4]);
                        }
                    } else if (fishSprite != null) {
                        fishX = xBg - fishSprite.width;
                    }
                } else {
                    // Right-to-left passes start at the background's right edge.
                    fishX = xBg + menuBg.getWidth();
                }

                fishActive = true;
            }

            // The pass ends once the creature has crossed the far edge; the next paint then starts
            // a new one.
            if (fishDirection == 1) {
                fishX += fishDX;

                if (fishX > xBg + menuBg.getWidth()) {
                    fishActive = false;
                }
            } else {
                fishX -= fishDX;

                if (fishSingle == 0) {
                    if (fishSprite != null && fishX < xBg - (fishSprite.width + swarmOffsets[4])) {
                        fishActive = false;
                    }
                } else if (fishSprite != null && fishX < xBg - fishSprite.width) {
                    fishActive = false;
                }
            }

            // The crab keeps its height; others drift vertically and turn at the top and bottom
            // limits.
            if (fishType != 3) {
                // Near the top while rising, the horizontal speed grows by 2 each frame and the
                // drift turns at 0; while sinking away it shrinks by 2.
                if (fishY < 4 && fishDY < 0) {
                    fishDX += 2;

                    if (fishY <= 0) {
                        fishDY *= -1;
                    }
                } else if (fishY < 4 && fishDY > 0) {
                    fishDX -= 2;
                }

                if (fishSprite != null) {
                    // Near the bottom limit the same happens: faster while sinking, turning at
                    // 111, slower while rising.
                    if (fishDY > 0 && (fishSingle == 0 && fishY + fishSprite.height + swarmOffsets[7] > 107
                            || fishY + fishSprite.height > 107)) {
                        fishDX += 2;

                        if (fishSingle == 0 && fishY + fishSprite.height + swarmOffsets[7] >= 111
                                || fishY + fishSprite.height >= 111) {
                            fishDY *= -1;
                        }
                    } else if (fishDY < 0 && (fishSingle == 0 && fishY + fishSprite.height + swarmOffsets[7] > 107
                            || fishY + fishSprite.height > 107)) {
                        fishDX -= 2;
                    }
                }

                fishY += fishDY;
            }

            if (fishSingle == 0) {
                // Draws the one sprite four times at the swarmOffsets pairs, advancing the frame
                // before each so the four are not in step.
                for (int i = 0; i < swarmOffsets.length; i += 2) {
                    if (fishSprite != null) {
                        if (yBg < 0) {
                            fishSprite.setPosition(fishX + swarmOffsets[i], fishY + swarmOffsets[i + 1]);
                        } else {
                            fishSprite.setPosition(fishX + swarmOffsets[i], yBg + fishY + swarmOffsets[i + 1]);
                        }

                        fishSprite.nextFrame();
                        fishSprite.paint(g);
                    }
                }

                if (fishType == 1) {
                    // The dolphin swarm advances one extra frame every 250 ms.
                    if (nextFishFrame < System.currentTimeMillis()) {
                        nextFishFrame = System.currentTimeMillis() + 250L;

                        if (fishSprite != null) {
                            fishSprite.nextFrame();
                            return;
                        }
                    }
                } else if (fishType == 4) {
                    if (fishSprite != null) {
                        // The ray steps back three frames, wrapping within nine: frame 1 becomes 1
                        // - 3 + 9 = 7.
                        if (fishSprite.frame - 3 < 0) {
                            fishSprite.setFrame(9 + (fishSprite.frame - 3));
                            return;
                        }

                        fishSprite.setFrame(fishSprite.frame - 3);
                        return;
                    }
                } else {
                    // Other swarm types advance one extra frame every call.
                    nextFishFrame = System.currentTimeMillis() + 250L;

                    if (fishSprite != null) {
                        fishSprite.nextFrame();
                        return;
                    }
                }
            } else {
                if (fishSprite != null) {
                    // The crab's fishY already holds the background offset.
                    if (yBg < 0 || fishType == 3) {
                        fishSprite.setPosition(fishX, fishY);
                    } else {
                        fishSprite.setPosition(fishX, yBg + fishY);
                    }
                    fishSprite.paint(g);
                }

                if (fishType == 1) {
                    // A single dolphin advances a frame every 500 ms, others on every call.
                    if (nextFishFrame < System.currentTimeMillis()) {
                        nextFishFrame = System.currentTimeMillis() + 500L;

                        if (fishSprite != null) {
                            fishSprite.nextFrame();
                            return;
                        }
                    }
                } else {
                    nextFishFrame = System.currentTimeMillis() + 500L;

                    if (fishSprite != null) {
                        fishSprite.nextFrame();
                    }
                }
            }
        }
    }

    private static final void paintBubbles(Graphics g) {
        // Nothing is drawn until the bubble sprite exists.
        if (sBubbles == null) {
            return;
        }

        // Stacks ten bubbles upward from bubblesY with a second column half a sprite left and up,
        // advancing the frame between rows so rows show different frames.
        for (int i = 0; i < 10; ++i) {
            sBubbles.setPosition(xBg + bubblesX, bubblesY - i * sBubbles.height);
            sBubbles.paint(g);

            sBubbles.setPosition(xBg + bubblesX - sBubbles.width / 2,
                                 bubblesY - i * sBubbles.height - sBubbles.height / 2);
            sBubbles.paint(g);

            sBubbles.nextFrame();
        }
    }

    /**
     * Bewegt den Putzerfisch zufällig innerhalb des Menühintergrunds.
     */
    private static void paintCleaner(Graphics g) {
        if (sCleaner == null) {
            return;
        }

        // A new heading has x and y steps in 0..3, with y made non-zero when x is 0 so the cleaner
        // never stands still.
        if (!cleanerMoving) {
            cleanerDX = rand.nextInt() & 3;

            if (cleanerDX == 0) {
                do {
                    cleanerDY = rand.nextInt() & 3;
                } while (cleanerDY == 0);
            } else {
                cleanerDY = rand.nextInt() & 3;
            }

            // rand & 0x0f <= 7 holds for 8 of 16 values, so each sign flips with even chance.
            if ((rand.nextInt() & 0x0f) <= 7) {
                cleanerDX *= -1;
            }

            if ((rand.nextInt() & 0x0f) > 7) {
                cleanerDY *= -1;
            }

            cleanerMoving = true;
        }

        // Moves only while the next step keeps it at least 10 px inside the background; otherwise
        // it stays put and picks a new heading next frame.
        if (cleanerX + cleanerDX + 10 <= xBg + menuBg.getWidth() - sCleaner.width
                && cleanerX + cleanerDX >= xBg + 10
                && cleanerY + cleanerDY + 10 <= yBg + menuBg.getHeight() - sCleaner.height
                && cleanerY + cleanerDY >= yBg + 10) {
            cleanerX += cleanerDX;
            cleanerY += cleanerDY;
        } else {
            cleanerMoving = false;
        }

        sCleaner.setPosition(cleanerX, cleanerY);
        sCleaner.nextFrame();
        sCleaner.paint(g);
    }

    /**
     * Zeichnet alle Spielfeld-Elemente und schaltet die Zustände weiter.
     */
    public static boolean paint(Graphics g, boolean repaintAll) {
        // Returns true only in this case; every other path returns false.
        if (!gameLoaded) {
            fullRepaint = true;
            return true;
        }

        // Redraws the crab after a timed tick.
        if (progressChanged) {
            paintProgress(g);
            progressChanged = false;
        }

        if (resumed) {
            // After a resume a running drop or fill is not animated further: the flags make the
            // next frames finish the board work and go on to MATCH.
            if (state == DROPPING) {
                board.clearRunList();
                dropDone = true;
                fillDone = true;
                dropOffset = 0;
                dropMax = 1;
            } else if (state == FILLING) {
                drawMap = true;
                fillDone = true;
                fillOffset = 0;
                fillMax = 1;
            }

            resumed = false;
        }

        // A full repaint clears to black and draws background, tiles if drawMap is set, header and
        // crab.
        if (repaintAll || fullRepaint) {
            g.setClip(0, 0, width, height);

            Gfx.setColor(g, 0);
            Gfx.fillRect(g, 0, 0, width, height);

            if (gameBg != null) {
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);
            }

            fullRepaint = false;

            map.refresh();

            if (drawMap) {
                map.paint(g);
            }

            paintHeader(g);
            paintProgress(g);
        }

        // The cursor returns to the top-left corner at each WAIT.
        if (state == WAIT) {
            resetCursor();

            if (!introEnabled) {
                newLevel = true;
                levelIntro = true;
                map.paint(g);
            }

            // On first entry the board falls in via FILLING, which comes back to WAIT with
            // levelIntro set; then the level message shows and play starts.
            if (!levelIntro) {
                newLevel = true;
                state = FILLING;
            } else {
                if (!messageDone) {
                    showMessage(g, Localizer.get("game_level_num") + " " + level);
                } else {
                    state = PLAYING;
                    messageDone = false;
                    levelIntro = false;
                    showCursor = true;
                    drawMap = true;
                }

                // Cleared so later refills return to MATCH instead of WAIT.
                newLevel = false;
            }
        }

        if (state == PLAYING) {
            map.paint(g);

            // moveStarted is set by tryShift. lastProgress is taken while sliding so MATCH can
            // measure the gain over the whole cascade.
            if (!moveDone) {
                // Level end, time-out and no moves are only acted on between moves; otherwise a
                // started move is animated.
                if (levelComplete) {
                    state = BONUS;
                    cursorDrawn = false;
                    timeBonus = bonusForTime(seconds);
                    addScore(timeBonus);
                } else if (timeOut) {
                    state = OUT_OF_TIME;
                } else if (noMoves) {
                    state = NO_MOVES_LEFT;
                } else if (!levelComplete && !gameOver && moveStarted) {
                    inputEnabled = false;
                    showCursor = false;
                    paintSlide(g);
                    lastProgress = progress;
                }
            } else {
                // The finished slide is checked for runs next.
                moveStarted = false;
                moveDone = false;
                state = MATCH;
                showCursor = true;
                direction = 0;
                drawMap = true;
                map.refresh();
                map.paint(g);
            }
        } else if (state == MATCH) {
            // Runs found are cleared; otherwise a gain of at least perfectThreshold earns a
            // message and bonus, for example 10 to 16 gives 6 * 150 = 900 points.
            if (board.findMatches()) {
                clearList = board.matchRuns;
                state = CLEARING;
            } else if (progress - lastProgress >= perfectThreshold) {
                if (!messageDone) {
                    showMessage(g, Localizer.get("game_perfect"));
                } else {
                    messageDone = false;
                    addScore((progress - lastProgress) * 150);
                    paintHeader(g);
                    // Resets the base so the same gain is not paid twice.
                    lastProgress = progress;
                    state = PLAYING;
                }
            } else {
                state = PLAYING;
            }
        } else if (state == CLEARING) {
            if (!clearDone) {
                paintClear(g);
            } else {
                paintHeader(g);
                paintProgress(g);
                // The board works out how far each tile drops; it closes the gaps and refills only
                // after the drop animation.
                board.computeDropCounts();
                clearDone = false;
                state = DROPPING;
            }
        } else if (state == DROPPING) {
            // The board drops and refills only after the animation, which needs the old cell
            // values.
            if (!dropDone) {
                paintDrop(g);
            } else {
                board.clearRunList();
                dropDone = false;
                board.dropAndRefill();
                state = FILLING;
            }
        } else if (state == FILLING) {
            // After the fill, MATCH checks for cascades, or WAIT shows the message of a new level.
            if (!fillDone) {
                paintFill(g);
            } else {
                map.paint(g);
                drawMap = true;

                if (!newLevel) {
                    levelIntro = false;
                    state = MATCH;
                } else {
                    state = WAIT;
                    levelIntro = true;
                }

                fillDone = false;
            }
        } else if (state == BONUS) {
            if (!messageDone) {
                showMessage(g, Localizer.get("game_bonus"));
            } else {
                timeBonus = 0;
                paintHeader(g);
                messageDone = false;
                // inputEnabled was cleared by updateState at level end. Keys stay ignored for one
                // second after the bonus message.
                bonusWaitUntil = System.currentTimeMillis() + 1000L;
                state = WAIT_KEY;
                drawMap = true;
            }
        } else if (state == OUT_OF_TIME) {
            // The game ends after the time-out message.
            if (!messageDone) {
                showMessage(g, Localizer.get("game_time_out"));
            } else {
                messageDone = false;
                finishGame();
            }
        } else if (state == NO_MOVES_LEFT) {
            if (!messageDone) {
                showMessage(g, Localizer.get("game_no_moves"));
            } else {
                // Modes that allow reshuffles get a new board with the same score and progress;
                // otherwise the game ends.
                if (canReshuffle) {
                    reshuffle();
                } else {
                    gameOver = true;
                    finishGame();
                }

                messageDone = false;
            }
        } else if (state == WAIT_KEY) {
            // messageDone is not checked here, so the message keeps cycling until a key is
            // accepted.
            showMessage(g, Localizer.get("game_press_button"));

            // Input returns one second after the bonus message ended.
            if (System.currentTimeMillis() >= bonusWaitUntil) {
                inputEnabled = true;
            }
        }

        // Cursor and info box are drawn last so they sit above the board.
        paintCursor(g);
        paintInfoBox(g);

        return false;
    }

    /**
     * Zeichnet die Infobox, die nach einiger Zeit nach unten herausfährt.
     */
    private static void paintInfoBox(Graphics g) {
        int offset = 0;
        long elapsed;

        // After 7.5 s the box moves down 1 px per 125 ms, for example 10 px at 8.75 s.
        if ((elapsed = System.currentTimeMillis() - startTime) > 7500L) {
            offset = (int) ((elapsed - 7500L) / 125L);
        }

        g.setClip(0, 0, width, height);

        if (offset != 0) {
            // Erases the box area with the background while it slides, and once more after it was
            // last drawn.
            if (offset < MainCanvas.smallFontHeight || infoDrawn == 1) {
                infoDrawn = 0;
                g.setClip(MainCanvas.menuX, MainCanvas.menuY,
                          MainCanvas.labelWidth + MainCanvas.charWidth, MainCanvas.smallFontHeight);
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);
            }

            // Once the offset passes the small-font height the box is gone and nothing more is
            // drawn.
            if (offset > MainCanvas.smallFontHeight) {
                return;
            }
        }

        Gfx.setFont(g, MainCanvas.smallFont);
        Gfx.setColor(g, 0xff0000);
        g.fillRoundRect(MainCanvas.menuX, MainCanvas.menuY + offset,
                        MainCanvas.labelWidth + MainCanvas.charWidth, MainCanvas.smallFontHeight, 5, 5);
        Gfx.setColor(g, 0xffffff);
        Gfx.drawString(g, MainCanvas.softKeyLabel,
                       width - MainCanvas.labelWidth - MainCanvas.charWidth / 2,
                       height - MainCanvas.smallFontHeight + offset, 0);

        infoDrawn = 1;

        g.setClip(0, 0, width, height);
    }

    private static void finishGame() {
        // Stops the music before handing the score back to the canvas.
        sound.stop();
        canvas.endGame(true, score);
    }

    private static void resetCursor() {
        currentCol = 0;
        currentRow = 0;
        // Marking the cursor as drawn at index 0 avoids erasing an old position.
        cursorDrawn = true;
        lastCursor = 0;
    }

    /**
     * Zeichnet den blinkenden Cursor (Zeile und Spalte).
     */
    private static void paintCursor(Graphics g) {
        short index = board.index(currentRow, currentCol);

        // Redraws when the cursor moved, or once after leaving PLAYING to remove the last cursor.
        if (lastCursor != index || state != PLAYING && !cursorDrawn) {
            // Splits the old index into row and column, for example 27 gives row 3 and column 3.
            int row = lastCursor / 8;
            int col = lastCursor - row * 8;

            // Erases the old row strip, the old column strip, or both when the cell did not
            // change, by drawing the background clipped to them.
            if (row != currentRow) {
                g.setClip(boardX, row * blockHeight + boardY, blockWidth * 8 + 1, blockHeight + 1);
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);
            } else if (col != currentCol) {
                g.setClip(col * blockWidth + boardX, boardY, blockWidth + 1, blockHeight * 8 + 1);
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);
            } else {
                g.setClip(boardX, row * blockHeight + boardY, blockWidth * 8 + 1, blockHeight + 1);
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);
                g.setClip(col * blockWidth + boardX, boardY, blockWidth + 1, blockHeight * 8 + 1);
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);
            }

            g.setClip(0, 0, width, height);

            // Repaints the tiles over the erased strips.
            map.refresh();
            map.paint(g);

            lastCursor = index;
            cursorDrawn = true;
        }

        if (state != PLAYING) {
            return;
        }

        // Steps the blink colour every 125 ms.
        if (nextBlink < System.currentTimeMillis()) {
            if (++selectColorIndex >= selectColors.length) {
                selectColorIndex = 0;
            }

            nextBlink = System.currentTimeMillis() + 125L;
        }

        if (showCursor) {
            Gfx.setColor(g, selectColors[selectColorIndex]);
            // The cursor is a cross: the full column and the full row through the current cell.
            drawRect(g, currentCol * blockWidth + boardX, boardY, blockWidth - 1, blockHeight * 8 - 1);
            drawRect(g, boardX, currentRow * blockHeight + boardY, blockWidth * 8 - 1, blockHeight - 1);
            // Tells the next non-PLAYING frame that a cursor is on screen to be erased.
            cursorDrawn = false;
        }
    }

    private static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /**
     * Bewegt den Cursor; am Rand geht es auf der anderen Seite weiter.
     */
    private static void moveCursor() {
        // Codes 2 to 5 are up, down, left and right; only one coordinate changes per call, so at
        // most one wrap is needed.
        if (direction == 2) {
            currentRow--;
        } else if (direction == 3) {
            currentRow++;
        } else if (direction == 4) {
            currentCol--;
        } else if (direction == 5) {
            currentCol++;
        }

        // Leaving the board wraps to the other side, for example column 7 moving right becomes 0.
        if (currentCol > 7) {
            currentCol = 0;
            return;
        }

        if (currentCol < 0) {
            currentCol = 7;
            return;
        }

        if (currentRow > 7) {
            currentRow = 0;
            return;
        }

        if (currentRow < 0) {
            currentRow = 7;
        }
    }

    private static void tryShift() {
        // The board decides if the slide is valid; the slide starts either way and an invalid one
        // is animated back.
        shiftValid = board.isHinted(selectedIndex, direction);
        moveStarted = true;
    }

    /**
     * Animiert das Verschieben einer Zeile oder Spalte; ungültige Züge
     * werden zurückgeschoben.
     */
    private static void paintSlide(Graphics g) {
        // Set up on the first frame of a slide only.
        if (slideOffset == 0 && !slideBack) {
            dirUp = 0;
            dirDown = 0;
            dirLeft = 0;
            dirRight = 0;

            switch (direction) {
                case 2:
                    dirUp = -1;
                    // A vertical slide takes the column: selectedIndex 19 gives column 3 and
                    // indexes 3, 11, ..., 59.
                    slideStart = (short) (selectedIndex - selectedIndex / 8 * 8);

                    for (short n = 0; n < 8; n++) {
                        slideLine[n] = (short) (slideStart + n * 8);
                    }

                    slideLength = blockWidth;
                    slideStep = halfBlockHeight;
                    break;
                case 3:
                    dirDown = 1;
                    slideStart = (short) (selectedIndex - selectedIndex / 8 * 8);

                    for (short n = 0; n < 8; n++) {
                        slideLine[n] = (short) (slideStart + n * 8);
                    }

                    slideLength = blockWidth;
                    slideStep = halfBlockHeight;
                    break;
                case 4:
                    dirLeft = -1;
                    // A horizontal slide takes the row: selectedIndex 19 gives start 16 and
                    // indexes 16 to 23.
                    slideStart = (short) (selectedIndex / 8 * 8);

                    for (short n = 0; n < 8; n++) {
                        slideLine[n] = (short) (slideStart + n);
                    }

                    slideLength = blockHeight;
                    slideStep = halfBlockWidth;
                    break;
                case 5:
                    dirRight = 1;
                    slideStart = (short) (selectedIndex / 8 * 8);

                    for (short n = 0; n < 8; n++) {
                        slideLine[n] = (short) (slideStart + n);
                    }

                    slideLength = blockHeight;
                    slideStep = halfBlockWidth;
                    break;
                default:
                    break;
            }
        }

        // Clips to the slid row or column, eight blocks long along the slide direction.
        if (selectedIndex >= 0) {
            g.setClip((slideLine[0] - slideLine[0] / 8 * 8) * blockWidth + boardX,
                      slideLine[0] / 8 * blockHeight + boardY,
                      blockWidth + Math.abs(dirLeft + dirRight) * (blockWidth * 7),
                      blockHeight + Math.abs(dirUp + dirDown) * (blockHeight * 7));

            if (gameBg != null) {
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);
            }

            // Draws every tile of the line shifted by slideOffset along the slide direction.
            for (int n = 0; n < slideLine.length; n++) {
                sprite.setFrame(board.board[slideLine[n]] - 1);
                sprite.setPosition((slideLine[n] - slideLine[n] / 8 * 8) * blockWidth
                                   + (dirLeft + dirRight) * slideOffset + boardX,
                                   slideLine[n] / 8 * blockHeight + (dirUp + dirDown) * slideOffset + boardY);
                sprite.paint(g);
            }

            // Kachel, die auf der gegenüberliegenden Seite wieder hereinkommt
            switch (direction) {
                // The tile leaving at the top is drawn entering from the bottom.
                case 2:
                    sprite.setFrame(board.board[slideLine[0]] - 1);
                    sprite.setPosition((slideLine[0] - slideLine[0] / 8 * 8) * blockWidth
                                       + (dirLeft + dirRight) * slideOffset + boardX,
                                       slideLine[0] / 8 * blockHeight + (dirUp + dirDown) * slideOffset
                                       + blockHeight * 8 + boardY);
                    sprite.paint(g);
                    break;
                // The last tile of the column is drawn entering from above the first.
                case 3:
                    sprite.setFrame(board.board[slideLine[7]] - 1);
                    sprite.setPosition((slideLine[0] - slideLine[0] / 8 * 8) * blockWidth
                                       + (dirLeft + dirRight) * slideOffset + boardX,
                                       slideLine[0] / 8 * blockHeight + (dirUp + dirDown) * slideOffset
                                       - blockHeight + boardY);
                    sprite.paint(g);
                    break;
                // The tile leaving at the left is drawn entering from the right.
                case 4:
                    sprite.setFrame(board.board[slideLine[0]] - 1);
                    sprite.setPosition((slideLine[0] - slideLine[0] / 8 * 8) * blockWidth
                                       + (dirLeft + dirRight) * slideOffset + boardX + blockWidth * 8,
                                       slideLine[0] / 8 * blockHeight + (dirUp + dirDown) * slideOffset + boardY);
                    sprite.paint(g);
                    break;
                // The last tile of the row is drawn entering from the left.
                case 5:
                    sprite.setFrame(board.board[slideLine[7]] - 1);
                    sprite.setPosition((slideLine[0] - slideLine[0] / 8 * 8) * blockWidth
                                       + (dirLeft + dirRight) * slideOffset + boardX - blockWidth,
                                       slideLine[0] / 8 * blockHeight + (dirUp + dirDown) * slideOffset + boardY);
                    sprite.paint(g);
                    break;
                default:
                    break;
            }

            g.setClip(0, 0, width, height);

            // Moves forward, or back while an invalid slide returns.
            if (slideBack) {
                slideOffset -= slideStep;
            } else {
                slideOffset += slideStep;
            }

            // Snaps an offset one pixel short of a block, for example with blockHeight 15 and step
            // 7 the offsets 7, 14 become 7, 15.
            if (slideOffset - blockHeight == -1) {
                slideOffset = blockHeight;
            }
        }

        // Ends once the offset passes the slide length, or falls below 0 on the way back.
        if (slideOffset > slideLength || slideBack && slideOffset < 0) {
            if (shiftValid) {
                // A valid slide changes the board only now, after the animation.
                board.shiftLine(slideStart, direction);
                selectedIndex = -1;
                moveDone = true;
                shiftValid = false;
                slideOffset = 0;
                inputEnabled = true;
            } else if (!slideBack) {
                // An invalid slide starts back one step from the start, having gone one block out.
                slideBack = true;
                slideOffset = slideStep;
            } else {
                // After the slide back the board is unchanged, but moveDone still sends paint
                // through MATCH.
                selectedIndex = -1;
                slideBack = false;
                moveDone = true;
                slideOffset = 0;
                inputEnabled = true;
            }

            g.setClip(0, 0, width, height);
        }
    }

    /**
     * Animiert das Auflösen der gefundenen Reihen.
     * Die Liste enthält je Gruppe -1, die Kachelart und die Positionen.
     */
    private static void paintClear(Graphics g) {
        // Walks the list group by group: an opening -1, the kind, then board indexes up to the
        // next -1; for example -1, 3, 10, 11, 12 clears cells 10 to 12 with kind 2.
        int i = 0;

        while (i < clearList.length) {
            // Skips the −1 that opens each group.
            if (clearList[i] == -1) {
                i++;
            }

            int kind = clearList[i] - 1;

            i++;

            while (clearList[i] != -1) {
                // Wipes the cell with the background before drawing its dissolve frame.
                g.setClip((clearList[i] - clearList[i] / 8 * 8) * blockWidth + boardX,
                          clearList[i] / 8 * blockHeight + boardY, blockWidth, blockHeight);
                Gfx.drawImage(g, gameBg, bgX, bgY, 0);

                // Each cell gets its own sequence, so the clear frame selects a sequence step.
                int[] seq = new int[] { kind, kind + 9, kind + 18, 8 };
                sprite.setSequence(seq);

                // Eight clear frames show the four steps twice.
                if (clearFrame < 4) {
                    sprite.setFrame(clearFrame);
                } else {
                    sprite.setFrame(clearFrame - 4);
                }

                sprite.setPosition((clearList[i] - clearList[i] / 8 * 8) * blockWidth + boardX,
                                   clearList[i] / 8 * blockHeight + boardY);
                sprite.paint(g);

                i++;

                // Stops at the end of the list, which has no closing -1.
                if (i >= clearList.length) {
                    break;
                }
            }
        }

        clearFrame++;

        if (clearFrame >= clearFrames) {
            // The board loses the runs only after the last frame; the sequence is cleared so later
            // frame numbers refer to the plain tiles again.
            board.eraseRuns();
            clearFrame = 0;
            clearDone = true;
            sprite.setSequence(null);
        }
    }

    /**
     * Animiert das Nachrutschen der Kacheln.
     */
    private static void paintDrop(Graphics g) {
        // On the first frame takes the drop counts and turns the longest drop into pixels, at
        // least one block.
        if (dropOffset == 0) {
            dropCounts = board.dropCounts;

            for (int i = 0; i < dropCounts.length; i++) {
                if (dropCounts[i] > dropMax) {
                    dropMax = dropCounts[i];
                }
            }

            dropMax *= blockHeight;
        }

        // All tiles share one offset; with the speed growing by 2 each frame it grows as 1, 4, 9,
        // 16, so a 40 px drop takes 7 frames.
        dropOffset += dropSpeed;

        // Works from the bottom row up, one pass per falling tile.
        for (int i = dropCounts.length - 1; i >= 0; i--) {
            if (dropCounts[i] != 0) {
                dropSaved = dropOffset;

                // Clamps a tile with a shorter drop to its own distance, then restores the shared
                // offset afterwards.
                if (dropOffset > dropCounts[i] * blockHeight) {
                    dropOffset = dropCounts[i] * blockHeight;
                }

                if (dropOffset <= dropCounts[i] * blockHeight) {
                    int frame = cells[i] - 1;

                    g.setClip((i - i / 8 * 8) * blockWidth + boardX,
                              i / 8 * blockHeight + boardY + dropOffset, blockWidth, blockHeight);
                    Gfx.drawImage(g, gameBg, bgX, bgY, 0);

                    // Spur über der fallenden Kachel löschen
                    if (i >= 8) {
                        if (dropCounts[i - 8] == 0) {
                            g.setClip((i - i / 8 * 8) * blockWidth + boardX,
                                      i / 8 * blockHeight + boardY + dropOffset - dropSpeed,
                                      blockWidth, dropSpeed);
                            Gfx.drawImage(g, gameBg, bgX, bgY, 0);
                        }
                    } else if (i < 8) {
                        g.setClip((i - i / 8 * 8) * blockWidth + boardX,
                                  i / 8 * blockHeight + boardY + dropOffset - dropSpeed,
                                  blockWidth, dropSpeed);
                        Gfx.drawImage(g, gameBg, bgX, bgY, 0);
                    }

                    g.setClip((i - i / 8 * 8) * blockWidth + boardX,
                              i / 8 * blockHeight + boardY + dropOffset, blockWidth, blockHeight);

                    sprite.setFrame(frame);
                    sprite.setPosition((i - i / 8 * 8) * blockWidth + boardX,
                                       i / 8 * blockHeight + boardY + dropOffset);
                    sprite.paint(g);
                }

                dropOffset = dropSaved;
            }
        }

        dropSpeed += 2;

        // Ends once the shared offset covers the longest drop.
        if (dropOffset >= dropMax) {
            dropCounts = null;
            dropDone = true;
            dropSpeed = 1;
            dropOffset = 0;
            dropMax = 1;
        }
    }

    /**
     * Animiert das Einfliegen neuer Kacheln von oben.
     */
    private static void paintFill(Graphics g) {
        if (fillOffset == 0) {
            // The board's fill counts are used and, at a new level, overwritten.
            fillCounts = board.fillCounts;

            // Bei neuem Level fällt das ganze Feld herein
            if (newLevel) {
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        short index = board.index(row, col);
                        fillCounts[index] = (short) (row + 1);
                    }
                }
            }

            // Finds the longest fall and turns it into pixels, at least one block.
            for (int i = 0; i < fillCounts.length; i++) {
                if (fillCounts[i] > fillMax) {
                    fillMax = fillCounts[i];
                }
            }

            fillMax *= blockHeight;
        }

        // The speed rises before it is added, so offsets run 3, 8, 15, 24; a new level with 20 px
        // blocks falls 160 px in 12 frames.
        fillOffset += fillSpeed += 2;

        // Snaps one pixel short to the end and clamps any overshoot.
        if (fillOffset - fillMax == -1) {
            fillOffset = fillMax;
        }

        if (fillOffset >= fillMax) {
            fillOffset = fillMax;
        }

        // Each new tile is drawn fillMax - fillOffset above its final place and lands when the
        // offset reaches fillMax.
        for (int i = 0; i < fillCounts.length; i++) {
            if (fillCounts[i] != 0) {
                int frame = cells[i] - 1;

                // Tiles are drawn only once their top is below the panel top, so they do not cover
                // the header.
                if (panelY <= i / 8 * blockHeight + boardY + fillOffset - fillMax) {
                    g.setClip((i - i / 8 * 8) * blockWidth + boardX,
                              i / 8 * blockHeight + boardY + fillOffset - fillMax, blockWidth, blockHeight);
                    Gfx.drawImage(g, gameBg, bgX, bgY, 0);

                    g.setClip(boardX, boardY, boardWidth, boardHeight);

                    sprite.setFrame(frame);
                    sprite.setPosition((i - i / 8 * 8) * blockWidth + boardX,
                                       i / 8 * blockHeight + boardY + fillOffset - fillMax);
                    sprite.paint(g);
                }
            }
        }

        // Ends the fill and resets its offset, speed and distance for the next one.
        if (fillOffset >= fillMax) {
            drawMap = true;
            fillDone = true;
            fillOffset = 0;
            fillSpeed = 1;
            fillMax = 1;
        }
    }

    /**
     * Zeitbonus abhängig von den benötigten Sekunden.
     */
    private static int bonusForTime(int secs) {
        // Four-minute bands: under 240 s gives 1000, 300 s gives 750, 960 s or more gives 0.
        int bonus = 0;

        if (secs < 240) {
            bonus = 1000;
        } else if (secs < 480 && secs >= 240) {
            bonus = 750;
        } else if (secs < 720 && secs >= 480) {
            bonus = 500;
        } else if (secs < 960 && secs >= 720) {
            bonus = 250;
        } else if (secs >= 960) {
            bonus = 0;
        }

        return bonus;
    }

    private static void updateInterval() {
        // Shortens the tick by intervalStep per level, with 1000 ms as the lower limit.
        tickInterval = 6000 - level * intervalStep;

        if (tickInterval <= 1000) {
            tickInterval = 1000;
        }
    }

    private static void addScore(int points) {
        // board.score holds the total; score is only its copy for drawing and the end of the game.
        if (points != 0) {
            board.score += points;
        }

        score = board.score;
    }

    /**
     * Zeichnet die Kopfzeile mit Punktestand und Level; bei Platzmangel
     * werden die kurzen Texte verwendet.
     */
    private static void paintHeader(Graphics g) {
        // Erases the header strip with the background before writing the labels.
        Gfx.setFont(g, font);
        Gfx.setColor(g, 0);

        int textHeight = font.getHeight();

        if (bgY < 0) {
            g.setClip(bgX, 0, gameBg.getWidth(), textHeight - 1);
        } else {
            g.setClip(bgX, bgY, gameBg.getWidth(), textHeight - 1);
        }

        Gfx.drawImage(g, gameBg, bgX, bgY, 0);

        scoreLabel = Localizer.get("game_score") + " " + score;
        levelLabel = Localizer.get("game_level") + " " + level;

        int scoreX;

        if (bgX >= 0) {
            scoreX = bgX;
        } else {
            scoreX = 0;
        }

        int levelX = 0;

        // Switches to the short level label if the score and one text height would reach the level
        // label.
        if (!shortLev) {
            if (bgX >= 0) {
                levelX = bgX + gameBg.getWidth() - Gfx.currentFont(g).stringWidth(levelLabel);
            } else {
                levelX = width - Gfx.currentFont(g).stringWidth(levelLabel);
            }

            if (Gfx.currentFont(g).stringWidth(scoreLabel) + textHeight > levelX) {
                shortLev = true;
            }
        }

        // With the short level label, switches the score label too if both still need width - 3 or
        // more.
        if (shortLev) {
            levelLabel = Localizer.get("game_level_s") + " " + level;

            if (bgX >= 0) {
                levelX = bgX + gameBg.getWidth() - Gfx.currentFont(g).stringWidth(levelLabel);
            } else {
                levelX = width - Gfx.currentFont(g).stringWidth(levelLabel);
            }

            if (Gfx.currentFont(g).stringWidth(scoreLabel) + Gfx.currentFont(g).stringWidth(levelLabel) >= width - 3) {
                shortScore = true;
            }
        }

        if (shortScore) {
            scoreLabel = Localizer.get("game_score_s") + " " + score;
            levelLabel = Localizer.get("game_level_s") + " " + level;

            if (bgX >= 0) {
                levelX = bgX + gameBg.getWidth() - Gfx.currentFont(g).stringWidth(levelLabel);
            } else {
                levelX = width - Gfx.currentFont(g).stringWidth(levelLabel);
            }
        }

        Gfx.setColor(g, 0xdb9b41);

        // When the background starts above the screen the header is drawn at the screen top.
        if (bgY < 0) {
            Gfx.drawString(g, scoreLabel, scoreX, 0, 0);
            Gfx.drawString(g, levelLabel, levelX, 0, 0);
            return;
        }

        Gfx.drawString(g, scoreLabel, scoreX, bgY, 0);
        Gfx.drawString(g, levelLabel, levelX, bgY, 0);
    }

    /**
     * Zeichnet die Krabbe als Fortschrittsanzeige.
     */
    private static void paintProgress(Graphics g) {
        short pos;

        // With barLength equal to progressMax, pos is 2 * progress, for example 24 at progress 12;
        // nothing is drawn past 60.
        if ((pos = (short) (barLength / progressMax * progress * 2)) <= barLength * 2) {
            g.setClip(bgX, 146 + bgY, gameBg.getWidth(), sCrab.height);
            Gfx.drawImage(g, gameBg, bgX, bgY, 0);

            // The crab moves 2 px per progress point from bgX + 8 towards bgX + 68.
            sCrab.setPosition(bgX + 68 - barLength * 2 + pos, 146 + bgY);

            // Clips the crab so nothing right of bgX + 68 is drawn.
            g.setClip(bgX + 68 - barLength * 2 + pos, 146 + bgY,
                      68 - (68 - barLength * 2 + pos), sCrab.height);

            sCrab.paint(g);
            sCrab.nextFrame();

            g.setClip(bgX, bgY, gameBg.getWidth(), gameBg.getHeight());

            // Grass is centred on the crab's start and bottom-aligned with it.
            Gfx.drawImage(g, grass, bgX + 68 - barLength * 2 - grass.getWidth() / 2,
                          146 + bgY - (grass.getHeight() - sCrab.height), 0);
        }
    }

    /**
     * Zeigt eine Meldung über dem Spielfeld an, bis sie abgelaufen ist.
     */
    private static void showMessage(Graphics g, String text) {
        // The text is set only on the first call of a message.
        if (messageStarted == 0) {
            messageStarted = 1;
            messageView.clear();
            messageView.setText(text);
        }

        // The colour index advances twice per call, once for the shadow pass and once for the
        // text.
        if (++messageColorIndex >= messageColors.length) {
            messageColorIndex = 0;
        }

        // Schatten
        Gfx.setColor(g, 0xffffff);

        // The first pass draws a white shadow one pixel up and left; the font grows with the
        // screen size.
        if (width <= 100) {
            messageView.setBounds(boardX - 1, boardY - 1, boardX + boardWidth - 1, boardY + boardHeight - 1,
                                  Font.SIZE_SMALL);
        } else if (height > 128 && width > 128) {
            if (height > 230 && width > 230) {
                messageView.setBounds(boardX - 1, boardY - 1, boardX + boardWidth - 1, boardY + boardHeight - 1,
                                      Font.SIZE_LARGE);
            } else {
                messageView.setBounds(boardX - 1, boardY - 1, boardX + boardWidth - 1, boardY + boardHeight - 1,
                                      Font.SIZE_LARGE);
            }
        } else {
            messageView.setBounds(boardX - 1, boardY - 1, boardX + boardWidth - 1, boardY + boardHeight - 1,
                                  Font.SIZE_MEDIUM);
        }

        messageView.paint(g, true, true);

        if (width <= 100) {
            messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_SMALL);
        } else if (height > 128 && width > 128) {
            if (height > 230 && width > 230) {
                messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_LARGE);
            } else {
                messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_LARGE);
            }
        } else {
            messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_MEDIUM);
        }

        if (++messageColorIndex >= messageColors.length) {
            messageColorIndex = 0;
        }

        // The second pass draws the text in the cycling colour at the board position.
        Gfx.setColor(g, messageColors[messageColorIndex] | 0xff0000);

        messageView.paint(g, true, true);

        drawMap = true;

        // A message lasts messageDuration calls: 10 colours * 4 = 40 frames, fewer if handleInput
        // skips it.
        messageTicks++;

        // After messageDuration calls the board area is wiped, the tiles redrawn and messageDone
        // set for paint.
        if (messageTicks >= messageDuration) {
            messageStarted = 0;
            messageColorIndex = 0;
            drawMap = false;

            g.setClip(boardX, boardY, boardWidth, boardHeight);
            Gfx.drawImage(g, gameBg, bgX, bgY, 0);
            g.setClip(0, 0, width, height);

            messageTicks = 0;
            messageDone = true;

            map.refresh();
            map.paint(g);
        }
    }

    private static void initMessageBox() {
        // Restores the default text; board geometry must be set first, as the bounds follow it.
        messageView.clear();
        messageView.setText(Localizer.get("game_press_button"));

        // The font is large above 128 px on both sides, medium above 100 px, otherwise small.
        if (height > 100 && width > 100) {
            if (height > 128 && width > 128) {
                if (height > 230 && width > 230) {
                    messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_LARGE);
                    return;
                }

                messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_LARGE);
                return;
            }

            messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_MEDIUM);
            return;
        }

        messageView.setBounds(boardX, boardY, boardX + boardWidth, boardY + boardHeight, Font.SIZE_SMALL);
    }

    private static int divide(int value, int divisor) {
        // For example 270 and 9 give quotient 30 and no rest, so the result is 30.
        int quotient = value / divisor;
        int rest;
        int result;

        if ((rest = value - quotient * divisor) == 0) {
            result = quotient;
        } else {
            result = quotient + rest / divisor;
        }

        return result;
    }
}
