/*
 * Plays the game the way a user would, one test per feature. Each test starts the MIDlet in the
 * emulator, presses keys through Phone and reads or sets the game's static and board fields by
 * reflection. The helpers read fields as ints, walk the menu, wait for a move to end, write a
 * board with known runs and end a game at a chosen score. Most tests begin with Phone.toMenu. The
 * @After method stops the game, so each test gets its own start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game offers, each from a start of the MIDlet Init in MicroEmulator,
 * driven by keys on its canvas.
 */
public class JobsTest {
    /**
     * These are GameScene state codes, typed short because waitFor compares with equals and a
     * boxed Integer would never equal the Short the field holds.
     */
    private static final short PLAYING = 1, MATCH = 5, FILLING = 6, WAIT = 4, WAIT_KEY = 10;

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /**
     * The value comes back through Number, so byte, short and int fields of MainCanvas all read as
     * int; loaded and soundOff, for example, are bytes.
     */
    private static int mainInt(String name) throws Exception {
        return ((Number) Phone.get("MainCanvas", name)).intValue();
    }

    private static int sceneInt(String name) throws Exception {
        return ((Number) Phone.get("GameScene", name)).intValue();
    }

    private static int boardInt(String name) throws Exception {
        return ((Number) Phone.get(Phone.board(), name)).intValue();
    }

    private static short[] cells() throws Exception {
        return (short[]) Phone.get(Phone.board(), "board");
    }

    /**
     * Returns one entry of MainCanvas.scoreTables; the tests read index 0 after a mode-0 game and
     * expect ten rows in each table after a fresh start.
     */
    private static Object table(int index) throws Exception {
        return ((Object[]) Phone.get("MainCanvas", "scoreTables"))[index];
    }

    private static void menuTo(int entry) throws Exception {
        // The menu test shows the cursor running 1 to 6 and wrapping back to 1, so pressing DOWN
        // reaches any entry in that range.
        while (mainInt("menuCursor") != entry) {
            Phone.key(Phone.DOWN);
        }
    }

    /** Waits until a move, its slide and every cascade it set off are over. */
    private static void waitMove() throws Exception {
        // State PLAYING alone is not enough, because moveStarted must also be cleared before the
        // move counts as over.
        Phone.waitUntil("the move to end", () -> sceneInt("state") == PLAYING
                && !((Boolean) Phone.get("GameScene", "moveStarted")).booleanValue());
    }

    /**
     * Writes a board with no run where shifting column 0 up makes a run of three in each of the
     * first rows: cell (r, c) holds (r + c) % 3 + 4, and rows 0 to rows - 1 get a pair in columns 1
     * and 2 whose colour stands one row lower in column 0.
     */
    private static void design(int rows) throws Exception {
        // The board is a short[64] read row by row, 8 cells to a row, so cell (r, c) sits at r * 8
        // + c.
        short[] b = cells();
        for (int i = 0; i < 64; i++) {
            // Neighbours along a row or a column differ by one step of (r + c) % 3, so colours 4
            // to 6 never form a run of three; row 0 reads 4 5 6 4 5 6 4 5.
            b[i] = (short) ((i / 8 + i % 8) % 3 + 4);
        }
        for (int r = 0; r < rows; r++) {
            // Colours 1 to 3 are never in the background. For r = 0, cells 1, 2 and 8 all get
            // colour 1, and shifting column 0 up moves cell 8 to cell 0, which makes 1 1 1.
            // Consecutive rows get different colours, so no run exists before the shift.
            b[r * 8 + 1] = b[r * 8 + 2] = b[(r + 1) * 8] = (short) (r % 3 + 1);
        }
        // The cells were written straight into the array, so the board's own checkDeadlock is run
        // over them again.
        Phone.call(Phone.board(), "checkDeadlock");
    }

    private static void endWithScore(int score) throws Exception {
        Phone.set(Phone.board(), "score", score);
        // Waits for the scene's score to take the new value before noMoves ends the game.
        Phone.waitUntil("the score", () -> sceneInt("score") == score);
        Phone.set(Phone.board(), "noMoves", true);
    }

    @Test
    public void splashShowsBothLogosAndLastsASecondOnceLoaded() throws Exception {
        Phone.start(true);
        assertNotNull(Phone.get("MainCanvas", "logoTop"));
        assertNotNull(Phone.get("MainCanvas", "logoBottom"));
        // Progress reads 100 once loaded is set.
        assertEquals(100, mainInt("progress"));
        long loaded = System.currentTimeMillis();
        assertEquals(0, Phone.state());
        Phone.waitFor("picture", "MainCanvas", "state", 1);
        // The clock starts only after loading is seen done, so the splash must still last at least
        // 900 ms from then on.
        assertTrue(System.currentTimeMillis() - loaded >= 900);
    }

    @Test
    public void rightSoftKeyQuitsWhileLoading() throws Exception {
        // launch does not wait for loading, so the soft key arrives while loading is still
        // running; loaded still being 0 afterwards shows loading never finished.
        Phone.launch(true);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitUntil("the game to end", Phone::ended);
        assertEquals(0, mainInt("loaded"));
    }

    @Test
    public void pictureFollowsWithStripesAndItsJingleForFourSeconds() throws Exception {
        Phone.start(true);
        Phone.key(Phone.FIRE);
        Phone.waitFor("picture", "MainCanvas", "state", 1);
        // The picture shows with a transition type below 4, while the restart below expects 4 or
        // above on the way to the menu.
        assertTrue(mainInt("transitionType") < 4);
        assertTrue(mainInt("bgMusic") >= 0);
        long shown = System.currentTimeMillis();
        Phone.waitFor("language picker", "MainCanvas", "state", 2);
        // The picture is expected to last four seconds; 3500 ms measured from when the test saw it
        // gives room for polling.
        assertTrue(System.currentTimeMillis() - shown >= 3500);
    }

    @Test
    public void languageChoiceSwitchesTextsIsSavedAndTheNextStartGoesToTheMenu() throws Exception {
        Phone.toPicker();
        assertEquals(0, mainInt("selectedLang"));
        Phone.key(Phone.DOWN);
        // DOWN then FIRE picks the second language, Deutsch.
        Phone.key(Phone.FIRE);
        Phone.waitFor("menu", "MainCanvas", "state", 3);
        assertEquals("Deutsch", Phone.call("Localizer", "getLanguage"));
        assertEquals("Hilfe", Phone.call("Localizer", "get", "mhe"));

        // A restart that is not fresh keeps the records. Because a language was saved, FIRE on the
        // picture leads to the menu instead of the picker.
        Phone.start(false);
        Phone.key(Phone.FIRE);
        Phone.waitFor("picture", "MainCanvas", "state", 1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("menu", "MainCanvas", "state", 3);
        assertTrue(mainInt("transitionType") >= 4);
        assertEquals("Deutsch", Phone.call("Localizer", "getLanguage"));
        // Menu entry 5 opens the language picker again.
        menuTo(5);
        Phone.key(Phone.FIRE);
        Phone.waitFor("language picker", "MainCanvas", "state", 2);
    }

    @Test
    public void menuStepsThroughItsEntriesOverTheAnimatedBackground() throws Exception {
        Phone.toMenu();
        assertEquals(1, mainInt("menuCursor"));
        // The cursor starts on 1, DOWN steps through 2 to 6 and then wraps to 1.
        for (int entry : new int[] { 2, 3, 4, 5, 6, 1 }) {
            Phone.key(Phone.DOWN);
            assertEquals(entry, mainInt("menuCursor"));
        }
        // UP from 1 wraps to 6, and LEFT and RIGHT step back and forward like UP and DOWN.
        Phone.key(Phone.UP);
        assertEquals(6, mainInt("menuCursor"));
        Phone.key(Phone.LEFT);
        assertEquals(5, mainInt("menuCursor"));
        Phone.key(Phone.RIGHT);
        assertEquals(6, mainInt("menuCursor"));
        // The fish and sHeader belong to GameScene, which draws the animated background behind the
        // menu.
        Phone.waitFor("a fish", "GameScene", "fishActive", true);
        assertNotNull(Phone.get("GameScene", "sHeader"));
    }

    @Test
    public void startOffersModesAndBackThenTheBoardFallsInWithTheLevelMessage() throws Exception {
        Phone.toMenu();
        Phone.key(Phone.FIRE);
        assertEquals(1, mainInt("subMenu"));
        // UP from the first mode wraps to mode 3, and FIRE on it goes back out of the submenu
        // while the canvas stays in the menu state 3.
        Phone.key(Phone.UP);
        assertEquals(3, mainInt("pendingMode"));
        Phone.key(Phone.FIRE);
        assertEquals(0, mainInt("subMenu"));
        assertEquals(3, Phone.state());
        // The first FIRE opens the submenu again and the second starts the highlighted mode.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the board to fall", "GameScene", "state", FILLING);
        // Between filling and play the scene waits with messageStarted at 1 while it shows the
        // level message.
        Phone.waitUntil("the level message", () -> sceneInt("state") == WAIT && sceneInt("messageStarted") == 1);
        Phone.waitFor("play", "GameScene", "state", PLAYING);
        assertEquals(5, Phone.state());
        for (short cell : cells()) {
            // A fresh board holds only kinds 1 to 6.
            assertTrue(cell >= 1 && cell <= 6);
        }
    }

    @Test
    public void aShiftThatMakesARunClearsItAndRaisesScoreAndProgress() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        // design(1) leaves exactly one run to be made: shifting column 0 up completes 1 1 1 in row
        // 0.
        design(1);
        // The cursor starts at row 0, column 0, so FIRE grabs column 0 and UP shifts it.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        waitMove();
        // The bounds are lower bounds because cells falling in after the clear may make further
        // runs.
        assertTrue(boardInt("score") >= 30);
        assertTrue(boardInt("progress") >= 1);
        short[] b = cells();
        // The run in row 0 has been cleared.
        assertFalse(b[0] == b[1] && b[1] == b[2]);
        assertEquals(7, sceneInt("currentRow"));
    }

    @Test
    public void cursorWrapsAndAShiftWithoutARunSlidesBack() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        // LEFT from column 0 wraps to 7 and UP from row 0 wraps to 7.
        Phone.key(Phone.LEFT);
        assertEquals(7, sceneInt("currentCol"));
        Phone.key(Phone.UP);
        assertEquals(7, sceneInt("currentRow"));
        int col = 0;
        // Takes the first column for which isHinted(col, 2) is false; a shift of that column is
        // then expected to make no run.
        while ((Boolean) Phone.call(Phone.board(), "isHinted", col, 2)) {
            col++;
        }
        while (sceneInt("currentCol") != col) {
            Phone.key(Phone.RIGHT);
        }
        short[] before = cells().clone();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        waitMove();
        // No run was made, so the column slid back and every cell is as before.
        assertArrayEquals(before, cells());
        assertEquals(0, boardInt("score"));
    }

    @Test
    public void aCascadeOfFiveRunsShowsPerfectAndAddsItsBonus() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        // design(5) sets up runs in rows 0 to 4 that a single upward shift of column 0 completes.
        design(5);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        // The perfect message shows in the MATCH state with messageStarted set to 1.
        Phone.waitUntil("the perfect message", () -> sceneInt("state") == MATCH && sceneInt("messageStarted") == 1);
        waitMove();
        // The minimum is 5 × 30 for five runs plus 5 × 150, 900 in all.
        assertTrue(boardInt("score") >= 5 * 30 + 5 * 150);
    }

    @Test
    public void fullProgressGivesTheTimeBonusThenTheNextLevelWithASeventhKindAtLevelThree() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        for (int level = 2; level <= 3; level++) {
            // Progress 30 fills a level.
            Phone.set(Phone.board(), "progress", 30);
            Phone.waitFor("press a key", "GameScene", "state", WAIT_KEY);
            // FIRE is pressed only once inputEnabled is true as well as the state, so the key
            // reaches a scene that takes input.
            Phone.waitFor("keys", "GameScene", "inputEnabled", true);
            Phone.key(Phone.FIRE);
            Phone.waitFor("play", "GameScene", "state", PLAYING);
            assertEquals(level, sceneInt("level"));
            assertEquals(0, boardInt("progress"));
        }
        // No move was made and the score started at 0, so all 2000 points come from the two
        // completed levels.
        assertEquals(2000, boardInt("score"));
        // From level 3 the board deals seven kinds of tile.
        assertEquals(7, sceneInt("tileKinds"));
    }

    @Test
    public void timedModeDrainsATickAtATimeAndEndsBelowZeroStraightToTheList() throws Exception {
        Phone.toMenu();
        Phone.startGame(1);
        // Mode 1 starts with 15 in progress, which acts as the time left.
        assertEquals(15, boardInt("progress"));
        Phone.key(Phone.LEFT);
        // Setting nextTick to 0 makes the next tick due at once, so progress drops from 15 to 14
        // without waiting.
        Phone.set("GameScene", "nextTick", 0L);
        Phone.waitUntil("a tick", () -> boardInt("progress") == 14);
        Phone.set(Phone.board(), "progress", 0);
        Phone.set("GameScene", "nextTick", 0L);
        // A tick from 0 takes progress below zero, which gives the time-out state 11, and the game
        // goes straight to the score list in state 7.
        Phone.waitFor("the time-out", "GameScene", "state", (short) 11);
        Phone.waitFor("the score list", "MainCanvas", "state", 7);
    }

    @Test
    public void noMoveLeftEndsModeZero() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        Phone.set(Phone.board(), "noMoves", true);
        // In mode 0, no move left shows the message in state 9 and then the score list;
        // canContinue 0 means the game cannot be resumed.
        Phone.waitFor("the no-moves message", "GameScene", "state", (short) 9);
        Phone.waitFor("the score list", "MainCanvas", "state", 7);
        assertEquals(0, mainInt("canContinue"));
    }

    @Test
    public void noMoveLeftReshufflesTheOtherModesKeepingScoreAndProgress() throws Exception {
        Phone.toMenu();
        Phone.startGame(2);
        Phone.set(Phone.board(), "progress", 7);
        short[] before = cells().clone();
        // endWithScore sets the score to 300 and then sets noMoves.
        endWithScore(300);
        Phone.waitFor("the no-moves message", "GameScene", "state", (short) 9);
        Phone.waitFor("play", "GameScene", "state", PLAYING);
        assertEquals(300, boardInt("score"));
        assertEquals(7, boardInt("progress"));
        // Play resumes with the same score and progress but a different arrangement of cells.
        assertFalse(java.util.Arrays.equals(before, cells()));
        assertEquals(5, Phone.state());
    }

    @Test
    public void keys333666969FillTheProgress() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        // Typing the digits 3 3 3 6 6 6 9 6 9 in play fills progress to 30 and completes the
        // level.
        for (int code : new int[] { '3', '3', '3', '6', '6', '6', '9', '6', '9' }) {
            Phone.key(code);
        }
        Phone.waitFor("level complete", "GameScene", "levelComplete", true);
        assertEquals(30, boardInt("progress"));
    }

    @Test
    public void rightSoftKeyOrAHiddenScreenPausesAndResumeContinuesTheSameGame() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        Object board = Phone.board();
        short[] before = cells().clone();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("menu", "MainCanvas", "state", 3);
        // The pause menu opens on entry 0, and FIRE on it resumes the game.
        assertEquals(0, mainInt("menuCursor"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("game", "MainCanvas", "state", 5);
        Phone.waitFor("play", "GameScene", "state", PLAYING);
        // The board object and every cell are the same as before the pause.
        assertEquals(board, Phone.board());
        assertArrayEquals(before, cells());

        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // hideNotify on the shown canvas pauses the game; showNotify then lands on the menu, state
        // 3.
        Phone.call(canvas, "hideNotify");
        assertEquals(1, mainInt("paused"));
        Phone.call(canvas, "showNotify");
        assertEquals(3, Phone.state());
    }

    @Test
    public void aScoreThatMakesTheTableAsksForANameAndListsItHighlighted() throws Exception {
        Phone.toMenu();
        Phone.startGame(0);
        // 99999 ranks into the mode-0 table, so the name entry screen follows.
        endWithScore(99999);
        Phone.waitFor("name entry", "MainCanvas", "state", 6);
        Phone.waitUntil("its letters", () -> Phone.get("MainCanvas", "alphabet") != null);
        Phone.key(Phone.UP);
        // UP changes the first letter to 'U'. RIGHT moves to the next letter, UP changes it, and
        // FIRE accepts the name.
        assertEquals('U', ((char[]) Phone.get("MainCanvas", "nameChars"))[0]);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the score list", "MainCanvas", "state", 7);
        String name = (String) Phone.get("MainCanvas", "playerName");
        assertEquals("UJNA!", name);
        // The table keeps the name with surrounding spaces trimmed at rank 1, and highlightRow 0
        // marks that row on the list.
        assertEquals(name.trim(), Phone.call(table(0), "getName", 1));
        assertEquals(99999, Phone.call(table(0), "getScore", 1));
        assertEquals(0, mainInt("highlightRow"));
    }

    @Test
    public void scoreListsHoldTenMadeUpEntriesAndSwitchWithLeftAndRight() throws Exception {
        // a screen on which the list fits: it scrolls up to the top and stays there
        Phone.toMenu("--resizableDevice", "240", "400");
        menuTo(4);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the score list", "MainCanvas", "state", 7);
        // A fresh start fills both tables with ten rows.
        assertEquals(10, Phone.call(table(0), "getCount"));
        assertEquals(10, Phone.call(table(1), "getCount"));
        Phone.waitUntil("the list", () -> Phone.get("MainCanvas", "scoreLines") != null);
        int scrollY = mainInt("scrollY");
        // The list is drawn and then moves on its own.
        Phone.waitUntil("the list to scroll", () -> mainInt("scrollY") != scrollY);
        Phone.key(Phone.RIGHT);
        assertEquals(table(1), Phone.get("MainCanvas", "currentScores"));
        // RIGHT on the last table does not wrap, so the index stays at 1.
        Phone.key(Phone.RIGHT);
        assertEquals(1, mainInt("selectedIndex"));
        Phone.key(Phone.LEFT);
        assertEquals(table(0), Phone.get("MainCanvas", "currentScores"));
        // While scrollDir is 0, scrollY is put at 1; the wait ends once scrollDir turns 1, the
        // list having reached the top.
        Phone.waitUntil("the list at the top", () -> {
            if (mainInt("scrollDir") == 0) {
                Phone.set("MainCanvas", "scrollY", 1);
            }
            return mainInt("scrollDir") == 1;
        });
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.state());
        menuTo(4);
        Phone.key(Phone.FIRE);
        Phone.waitUntil("the list", () -> Phone.get("MainCanvas", "scoreLines") != null);
        // A reopened list starts again from below and scrolls up into view.
        Phone.waitUntil("the list to scroll up again", () -> mainInt("scrollY") < mainInt("viewHeight"));
    }

    @Test
    public void helpScrollsByLineAndPageAndAnyOtherKeyGoesBack() throws Exception {
        Phone.toMenu();
        menuTo(2);
        Phone.key(Phone.FIRE);
        // needRedraw drops to 0 once the help text has been drawn.
        Phone.waitFor("the help text", "MainCanvas", "needRedraw", (byte) 0);
        Object view = Phone.get("MainCanvas", "aboutView");
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.get(view, "scrollPos"));
        Phone.key(Phone.RIGHT);
        int page = (Integer) Phone.get(view, "scrollPos") - 1;
        assertTrue(page > 1);
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.get(view, "scrollPos"));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // LEFT goes back one page, to 1; the second UP finds scrollPos already at 0, where it
        // stops.
        assertEquals(0, Phone.get(view, "scrollPos"));
        // Any key that does not scroll, here '7', returns to the menu.
        Phone.key('7');
        assertEquals(3, Phone.state());
    }

    @Test
    public void soundEntryTogglesAndTheGameMusicStopsOnPause() throws Exception {
        Phone.toMenu();
        menuTo(3);
        Phone.key(Phone.FIRE);
        // The same entry toggles soundOff and the sound object's muted flag in step.
        assertEquals(1, mainInt("soundOff"));
        assertEquals(true, Phone.get(Phone.get("MainCanvas", "sound"), "muted"));
        Phone.key(Phone.FIRE);
        assertEquals(0, mainInt("soundOff"));
        assertEquals(false, Phone.get(Phone.get("MainCanvas", "sound"), "muted"));
        menuTo(1);
        Phone.startGame(0);
        assertEquals(1, sceneInt("musicPlaying"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("menu", "MainCanvas", "state", 3);
        // The pause stops the game music, so musicPlaying returns to 0.
        assertEquals(0, sceneInt("musicPlaying"));
    }

    @Test
    public void quitRunsTheExitTransitionAndEndsTheMIDlet() throws Exception {
        Phone.toMenu();
        // UP from entry 1 wraps to 6, the quit entry, and state 8 is the exit transition that runs
        // before the MIDlet ends.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(8, Phone.state());
        Phone.waitUntil("the game to end", Phone::ended);
    }

    @Test
    public void soundNameAndScoresLastAcrossARestart() throws Exception {
        Phone.toMenu();
        menuTo(3);
        Phone.key(Phone.FIRE);
        menuTo(1);
        Phone.startGame(0);
        endWithScore(88888);
        Phone.waitFor("name entry", "MainCanvas", "state", 6);
        Phone.waitUntil("its letters", () -> Phone.get("MainCanvas", "alphabet") != null);
        // DOWN changes the first letter before FIRE accepts the name, so the name differs from any
        // default.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the score list", "MainCanvas", "state", 7);
        String name = (String) Phone.get("MainCanvas", "playerName");

        // After the restart the saved config restores soundOff and playerName, and table 0 has the
        // new score at rank 1 while table 1 still has its ten rows.
        Phone.start(false);
        assertEquals(1, mainInt("soundOff"));
        assertEquals(name, Phone.get("MainCanvas", "playerName"));
        assertEquals(name.trim(), Phone.call(table(0), "getName", 1));
        assertEquals(88888, Phone.call(table(0), "getScore", 1));
        assertEquals(10, Phone.call(table(1), "getCount"));
    }
}
