/*
 * Checks GameBoard's matching, line shifting, deadlock, refill and generation rules on 8x8 boards.
 * Most tests start from a filler board with set cells overwritten, and reach private fields and
 * methods through reflection. The phone is started once before all tests and stopped after them,
 * so every board here is built while it runs. GameScene statics changed by a test are put back in
 * a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameBoard on an 8x8 board; filler cell (r, c) is (r + c) % 3 + 4, so no run and no equal neighbours. */
public class GameBoardTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(true);
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        Phone.stop();
    }

    /** Filler board with cells given as index, colour pairs. */
    private static GameBoard board(int... cells) {
        GameBoard b = new GameBoard(8, 8, null);
        for (int i = 0; i < 64; i++) {
            b.board[i] = (short) ((i / 8 + i % 8) % 3 + 4);
        }
        // Pairs are applied in order, so a later pair for the same index wins.
        for (int i = 0; i < cells.length; i += 2) {
            b.board[cells[i]] = (short) cells[i + 1];
        }
        return b;
    }

    /**
     * A null value makes this a pure read; otherwise the field is set first and the new value
     * returned.
     */
    private static Object field(GameBoard b, String name, Object value) throws Exception {
        Field f = GameBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(b, value);
        }
        return f.get(b);
    }

    private static boolean checkDeadlock(GameBoard b) throws Exception {
        Method m = GameBoard.class.getDeclaredMethod("checkDeadlock");
        m.setAccessible(true);
        return (Boolean) m.invoke(b);
    }

    @Test
    public void findMatchesReportsEachRunOnceButNotAcrossRowEnds() throws Exception {
        // The filler board alone has no run.
        assertFalse(board().findMatches());
        // a run of four in row 2, a vertical run of four down to the bottom, cells 6, 7, 8 across a row end
        GameBoard b = board(19, 1, 20, 1, 21, 1, 22, 1, 32, 2, 40, 2, 48, 2, 56, 2, 6, 3, 7, 3, 8, 3);
        field(b, "initialized", true);
        assertTrue(b.findMatches());
        // Each run is stored as -1, its colour, then its cell indices: row 2 cells 19 to 22 in
        // colour 1, then column 0 rows 4 to 7 in colour 2. Cells 6, 7, 8 are absent because 7 ends
        // row 0 and 8 starts row 1.
        assertArrayEquals(new short[] {-1, 1, 19, 20, 21, 22, -1, 2, 32, 40, 48, 56}, b.matchRuns);
        assertEquals(80, b.score);
        assertEquals(2, b.progress);
    }

    @Test
    public void shiftLineRotatesOneLineWithWrapAround() {
        // start, direction, step along the line, offset of the cell that moves in
        int[][] cases = {{2, 2, 8, 1}, {2, 3, 8, 7}, {8, 4, 1, 1}, {8, 5, 1, 7}};
        for (int[] c : cases) {
            GameBoard b = new GameBoard(8, 8, null);
            for (int i = 0; i < 64; i++) {
                // Each cell holds its own index, so a moved value shows where it came from.
                b.board[i] = (short) i;
            }
            short[] expected = b.board.clone();
            for (int k = 0; k < 8; k++) {
                // For direction 2, k = 7 gives expected[58] = 2: the top cell wraps to the bottom.
                expected[c[0] + k * c[2]] = (short) (c[0] + (k + c[3]) % 8 * c[2]);
            }
            b.shiftLine((short) c[0], c[1]);
            assertArrayEquals("direction " + c[1], expected, b.board);
        }
    }

    @Test
    public void checkDeadlockFindsMovesAcrossTheEdgeAndIsHintedReadsThem() throws Exception {
        GameBoard b = board();
        // With no move available checkDeadlock returns true and noMoves is set.
        assertTrue(checkDeadlock(b));
        assertTrue(b.noMoves);
        // row 3 holds 1 at columns 7, 0, 1: moving it right; row 5 holds 3 at columns 6, 7, 0: moving it left
        b = board(31, 1, 24, 1, 25, 1, 46, 3, 47, 3, 40, 3);
        assertFalse(checkDeadlock(b));
        // Hints are cell, direction pairs: cell 31 (row 3) moving right, cell 40 (row 5) moving
        // left.
        assertArrayEquals(new short[] {31, 5, 40, 4}, (short[]) field(b, "hintMoves", null));
        // Any cell of a hinted line with that direction counts: 27 shares row 3 with 31, while 19
        // in row 2 does not.
        assertTrue(b.isHinted(27, 5));
        assertFalse(b.isHinted(27, 4) || b.isHinted(19, 5) || b.isHinted(7, 2) || b.isHinted(7, 3));
        // 2 at (7, 4), (7, 6), (0, 5): moving column 5 up; 3 in column 1 at rows 7, 0, 1: moving it down;
        // 1 in column 3 at rows 6, 7, 0: moving it up
        b = board(60, 2, 62, 2, 5, 2, 57, 3, 1, 3, 9, 3, 51, 1, 59, 1, 3, 1);
        assertFalse(checkDeadlock(b));
        // Column 1 down, column 5 up, column 3 up; 21 lies in column 5 and 17 in column 1.
        assertArrayEquals(new short[] {57, 3, 5, 2, 3, 2}, (short[]) field(b, "hintMoves", null));
        assertTrue(b.isHinted(21, 2) && b.isHinted(17, 3));
        assertFalse(b.isHinted(21, 3) || b.isHinted(17, 2) || b.isHinted(20, 2));
    }

    @Test
    public void dropAndRefillClosesGapsAndMarksRefilledCells() throws Exception {
        // Cells 26 and 42 are rows 3 and 5 of column 2; emptyTile 9 makes them the gaps.
        GameBoard b = board(26, 9, 42, 9);
        short[] expected = board().board;
        // Rows 0, 1, 2, 4, 6, 7 survive and settle on rows 2 to 7 in order; row 4 lands on row 5
        // with (4 + 2) % 3 + 4 = 4.
        int[] from = {0, 1, 2, 4, 6, 7};
        for (int k = 0; k < 6; k++) {
            expected[(k + 2) * 8 + 2] = (short) ((from[k] + 2) % 3 + 4);
        }
        field(b, "emptyTile", (short) 9);
        field(b, "colorCount", (short) 6);
        b.fillCounts = new short[64];
        java.util.Arrays.fill(b.fillCounts, (short) 7);
        b.dropAndRefill();
        // Only the two refilled cells keep a mark, 1 at row 0 and 2 at row 1; every other count,
        // set to 7 above, must be 0.
        short[] marks = new short[64];
        for (int row = 0; row < 2; row++) {
            short cell = b.board[row * 8 + 2];
            assertTrue("refilled " + cell, cell >= 1 && cell <= 6);
            expected[row * 8 + 2] = cell;
            marks[row * 8 + 2] = (short) (row + 1);
        }
        assertArrayEquals(expected, b.board);
        assertArrayEquals(marks, b.fillCounts);
    }

    @Test
    public void generateSetsProgressScoreAndColoursPerMode() throws Exception {
        short kinds = GameScene.tileKinds;
        short max = GameScene.progressMax;
        try {
            GameScene.tileKinds = 5;
            GameScene.progressMax = 40;
            GameBoard b = new GameBoard(8, 8, null);
            b.start();
            b.score = 123;
            // In mode 0 the progress given is kept and the score left alone unless nonzero; mode 1
            // keeps progress 0, and mode 2 turns 0 into 20 with progressMax at 40.
            b.generate(0, 7);
            assertEquals(7, b.progress);
            assertEquals(123, b.score);
            b.generate(500, 0);
            assertEquals(0, b.progress);
            assertEquals(500, b.score);
            assertColoursWithoutRuns(b, 5);
            b.mode = 1;
            GameScene.tileKinds = 4;
            b.generate(0, 7);
            assertEquals(0, b.progress);
            assertColoursWithoutRuns(b, 4);
            b.mode = 2;
            b.generate(0, 0);
            assertEquals(20, b.progress);
            b.generate(0, 7);
            assertEquals(7, b.progress);
        } finally {
            GameScene.tileKinds = kinds;
            GameScene.progressMax = max;
        }
    }

    private static void assertColoursWithoutRuns(GameBoard b, int colours) {
        for (short cell : b.board) {
            assertTrue("colour " + cell, cell >= 1 && cell <= colours);
        }
        assertFalse(b.findMatches());
    }
}
