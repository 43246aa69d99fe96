/*
 * Runs the grid logic of a match-three game in which a move rotates a whole row or column with
 * wrap-around. start resets the counters and calls generate, which fills the board with random
 * colours and plants near-matches. generate then repeats findMatches, eraseRuns and dropAndRefill
 * until no run of three is left, and lists the possible moves with checkDeadlock. The public steps
 * findMatches, computeDropCounts, eraseRuns, dropAndRefill and clearRunList all work on the shared
 * board, matchRuns and matchedCells arrays. Several methods hard-code 8, 10 and 64, and shiftLine
 * and isHinted use rows as the row width, so the code relies on a square 8 by 8 board.
 */
import java.util.Random;

public final class GameBoard {
    private GameScene game;
    private Random random;
    /**
     * Last value returned by nextRandom, which refuses to repeat it; fillRandom also sets it
     * directly to steer the next draw.
     */
    private short lastValue = 0;
    /**
     * Chooses how generate resets progress: 0, 1 or 2; any other value leaves progress as it was.
     */
    public short mode = 0;
    private short progressMax = 0;
    public int score;
    private boolean initialized = false;
    private short colorCount = 0;
    /**
     * Pairs of board index and direction (2 up, 3 down, 4 left, 5 right), rebuilt from empty by
     * each checkDeadlock call.
     */
    private short[] hintMoves = null;
    /**
     * Per cell, the 1-based row of a tile just placed by dropAndRefill, or 0 if it was not
     * refilled; allocated in start, so dropAndRefill needs start to have run first.
     */
    public short[] fillCounts = null;
    /**
     * Per cell, how many matched cells lie below it in its column, as counted by
     * computeDropCounts.
     */
    public short[] dropCounts = null;
    /**
     * Board indices in the current runs, each listed once even when a cell lies in both a row run
     * and a column run.
     */
    private short[] matchedCells = new short[0];
    private short emptyTile;
    private short rows;
    private short columns;
    public short[] board;
    public int progress = 0;
    private short patternCount = 5;
    /**
     * Runs appended by markRun as -1, then the colour, then the cell indices; kept until
     * clearRunList empties it.
     */
    public short[] matchRuns = new short[0];
    /**
     * Each shape is its width and height, then its cells row by row, with -1 ending a row. 0 is
     * ignored, 1 is a tile already in line, and a value from 2 to 5 marks the tile whose line a
     * move in that direction rotates (2 up, 3 down, 4 left, 5 right). Each shape has exactly one
     * such cell; the first twelve are 3 by 2 or 2 by 3, the last four 3 by 1 or 1 by 3.
     */
    private static final short[][] patterns = new short[][]{{3, 2, 0, 0, 3, -1, 1, 1, 0}, {3, 2, 1, 1, 0, -1, 0, 0, 2}, {3, 2, 0, 1, 1, -1, 2, 0, 0}, {3, 2, 3, 0, 0, -1, 0, 1, 1}, {3, 2, 0, 3, 0, -1, 1, 0, 1}, {3, 2, 1, 0, 1, -1, 0, 2, 0}, {2, 3, 0, 1, -1, 5, 0, -1, 0, 1}, {2, 3, 1, 0, -1, 0, 4, -1, 1, 0}, {2, 3, 0, 4, -1, 1, 0, -1, 1, 0}, {2, 3, 5, 0, -1, 0, 1, -1, 0, 1}, {2, 3, 1, 0, -1, 1, 0, -1, 0, 4}, {2, 3, 0, 1, -1, 0, 1, -1, 5, 0}, {3, 1, 5, 1, 1}, {3, 1, 1, 1, 4}, {1, 3, 3, -1, 1, -1, 1}, {1, 3, 1, -1, 1, -1, 2}};
    public boolean noMoves = false;
    /**
     * A 10 by 10 copy of the board with a ring of wrapped neighbours, used by checkDeadlock; its
     * four corners are never written or read.
     */
    public short[] borderCells = new short[100];

    /**
     * Only stores the size; the board stays all zero until start fills it.
     */
    public GameBoard(int columns, int rows, GameScene game) {
        this.game = game;
        this.rows = (short) rows;
        this.columns = (short) columns;
        this.board = new short[(this.rows * this.columns)];
        this.random = new Random();
    }

    /**
     * Reads GameScene.tileKinds and GameScene.progressMax, so those must be set before this is called.
     */
    public final void start() {
        // value that marks a cleared cell
        this.emptyTile = 9;
        // Colours drawn by nextRandom lie in 1 to colorCount.
        this.colorCount = GameScene.tileKinds;
        this.progressMax = GameScene.progressMax;
        this.fillCounts = new short[(this.rows * this.columns)];
        this.score = 0;
        this.progress = 0;
        // With zero arguments the score stays 0, and in mode 2 progress starts at half of
        // progressMax.
        generate(0, 0);
    }

    /**
     * Builds a fresh board. Mode 0 keeps startProgress, mode 1 restarts progress at 0 and reloads
     * colorCount, and mode 2 defaults progress to half of progressMax. A non-zero startScore
     * replaces the score; otherwise the score is left as it was.
     */
    public final void generate(int startScore, int startProgress) {
        if (this.mode == 0) {
            if (startProgress != 0) {
                this.progress = (short) startProgress;
            } else {
                this.progress = 0;
            }
        } else if (this.mode == 1) {
            this.progress = 0;
            this.colorCount = GameScene.tileKinds;
        } else if (this.mode == 2) {
            if (startProgress != 0) {
                this.progress = (short) startProgress;
            } else {
                this.progress = this.progressMax / 2;
            }
        }
        // 64 is the cell count of an 8 by 8 board.
        this.dropCounts = new short[64];
        // addScore ignores runs while initialized is false, so the runs cleared below earn no
        // score or progress.
        this.initialized = false;
        this.noMoves = false;
        if (startScore != 0) {
            this.score = startScore;
        }
        fillRandom();
        placePatterns(this.patternCount);
        // Planted shapes and refilled tiles can form runs, so erasing and refilling repeat until
        // none is left.
        while (findMatches()) {
            eraseRuns();
            dropAndRefill();
        }
        // computeDropCounts is not run in this loop, so matchedCells and then matchRuns are
        // emptied here before play.
        clearMatched();
        // Only the side effects on hintMoves and noMoves are needed here.
        checkDeadlock();
        clearRunList();
        this.initialized = true;
    }

    /**
     * Gives each cell a colour that differs from its left and upper neighbours, so no run of three
     * exists. The left neighbour is always the previous nextRandom result, which nextRandom will
     * not repeat; the loop redraws until the upper neighbour differs too. With colorCount below 3
     * a cell can have no allowed colour and the loop never ends.
     */
    private void fillRandom() {
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                short index = index(row, col);
                if (row == 0) {
                    this.board[index] = nextRandom(this.colorCount + 1);
                } else if (row <= 0 || col != 0) {
                    do {
                        this.board[index] = nextRandom(this.colorCount + 1);
                    } while (this.board[index] == this.board[index - this.columns]);
                } else {
                    // At column 0 the previous draw was the last cell of the row above, so
                    // lastValue is pointed at the cell above to keep it from repeating vertically.
                    this.lastValue = this.board[index - this.columns];
                    this.board[index] = nextRandom(this.colorCount + 1);
                }
            }
        }
    }

    /**
     * Plants count near-matches: each picks a random shape from the first twelve and a random
     * top-left cell, retries the same slot when the shape would cross the right or bottom edge,
     * and paints the shape's marked cells in one colour.
     */
    private void placePatterns(short count) {
        // the last four patterns are never placed
        short length = (short) (patterns.length - 4);
        for (int i = 0; i < count; i++) {
            // The unsigned shift clears the sign bit, so the remainder is never negative.
            short pattern = (short) ((this.random.nextInt() >>> 1) % length);
            short row = (short) ((this.random.nextInt() >>> 1) % this.rows);
            int index = index(row, (this.random.nextInt() >>> 1) % this.columns);
            // Example on 8 columns: a 3-wide shape at row 2, column 6 has index 22, and 22 + 3 - 1
            // = 24 reaches the next row's start at 24, so it is rejected.
            if (index + patterns[pattern][0] - 1 >= (row + 1) * this.columns || index + ((patterns[pattern][1] - 1) * this.columns) >= this.board.length) {
                i--;
            } else {
                short color = nextRandom(this.colorCount + 1);
                for (int j = 2; j < patterns[pattern].length; j++) {
                    if (patterns[pattern][j] > 0) {
                        this.board[index] = color;
                    } else if (patterns[pattern][j] == -1) {
                        // Moves from just past the shape's last cell in this row to its first
                        // column on the next row; with the index++ below it adds columns minus
                        // width.
                        index += (this.columns - patterns[pattern][0]) - 1;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Scans top to bottom; each empty cell shifts the cells above it in its column down by one, so
     * the empties gather at the top of the column while emptyCounts counts them. The top
     * emptyCounts[col] cells then get new colours and checkDeadlock refreshes hintMoves and
     * noMoves. Example: empties at rows 2 and 5 leave the other six tiles in rows 2 to 7, with new
     * tiles in rows 0 and 1 whose fillCounts are 1 and 2.
     */
    public final void dropAndRefill() {
        short[] emptyCounts = new short[this.columns];
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int cell = (row * this.columns) + col;
                if (this.board[cell] == this.emptyTile) {
                    emptyCounts[col] = (short) (emptyCounts[col] + 1);
                    // Row 0 keeps its old value after the shift, which is harmless because
                    // emptyCounts is now at least 1 and the refill overwrites it.
                    for (int r = row; r > 0; r--) {
                        int target = (r * this.columns) + col;
                        this.board[target] = this.board[target - this.columns];
                    }
                }
            }
        }
        // fillCounts describes only the latest refill.
        for (int i = 0; i < this.fillCounts.length; i++) {
            this.fillCounts[i] = 0;
        }
        for (int col = 0; col < emptyCounts.length; col++) {
            if (emptyCounts[col] != 0) {
                for (int row = 0; row < emptyCounts[col]; row++) {
                    short index = index(row, col);
                    this.board[index] = nextRandom(this.colorCount + 1);
                    this.fillCounts[index] = (short) (row + 1);
                }
                emptyCounts[col] = 0;
            }
        }
        this.noMoves = checkDeadlock();
    }

    /**
     * Records every run of three or more once, from its first cell: a cell that continues the run
     * of the cell before it starts none. Returns whether any run was found.
     */
    public final boolean findMatches() {
        boolean found = false;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int horizontal = 1;
                int vertical = 1;
                int index = index(row, col);
                // A vertical run is measured only from row 0 or below a different tile; comparing
                // row against columns relies on the board being square.
                if (row < this.columns - 1 && (row == 0 || this.board[index - this.columns] != this.board[index])) {
                    while (this.board[index] == this.board[index + this.columns]) {
                        vertical++;
                        index += this.columns;
                        // Stops before the next step would read past the last row.
                        if (index + this.columns >= this.columns * this.columns) {
                            break;
                        }
                    }
                    if (vertical >= 3) {
                        markRun(row, col, 0, vertical);
                        found = true;
                    }
                }
                int index2 = index(row, col);
                if (col < this.columns - 1 && (col == 0 || this.board[index2 - 1] != this.board[index2])) {
                    while (this.board[index2] == this.board[index2 + 1]) {
                        horizontal++;
                        index2++;
                        // Stops at the row's last cell, so a run never continues onto the next
                        // row.
                        if (index2 + 1 >= (row * this.columns) + this.columns) {
                            break;
                        }
                    }
                    // Example: in a row 1 2 2 2 2 3, the run is found at column 1 with length 4,
                    // and columns 2 to 4 start nothing.
                    if (horizontal >= 3) {
                        markRun(row, col, horizontal, 0);
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Adds one run of the given length from (row, col), horizontal when horizontal is 3 or more,
     * else vertical, scoring it and appending it to matchRuns. Each cell also goes into
     * matchedCells unless already there, so a cell where two runs cross appears twice in matchRuns
     * but once in matchedCells. Example on 8 columns: a row run of 3 at row 2, column 1 appends
     * -1, colour, 17, 18, 19.
     */
    private void markRun(int row, int col, int horizontal, int vertical) {
        short index = index(row, col);
        int isNew;
        int i;
        int j;
        if (horizontal >= 3) {
            addScore(horizontal);
            // a run is stored as -1, its colour, then its cells
            this.matchRuns = grow(this.matchRuns, horizontal + 2);
            int start = this.matchRuns.length - (horizontal + 2);
            isNew = 1;
            this.matchRuns[start] = -1;
            start++;
            this.matchRuns[start] = this.board[index];
            start++;
            for (i = start; i < horizontal + start; i++) {
                for (j = 0; j < this.matchedCells.length; j++) {
                    if (index == this.matchedCells[j]) {
                        isNew = 0;
                    }
                }
                if (isNew != 0) {
                    this.matchedCells = grow(this.matchedCells, 1);
                    this.matchedCells[this.matchedCells.length - 1] = index;
                }
                this.matchRuns[i] = index;
                index++;
                isNew = 1;
            }
        } else if (vertical >= 3) {
            addScore(vertical);
            this.matchRuns = grow(this.matchRuns, vertical + 2);
            int start = this.matchRuns.length - (vertical + 2);
            isNew = 1;
            this.matchRuns[start] = -1;
            start++;
            this.matchRuns[start] = this.board[index];
            start++;
            for (i = start; i < vertical + start; i++) {
                for (j = 0; j < this.matchedCells.length; j++) {
                    if (index == this.matchedCells[j]) {
                        isNew = 0;
                    }
                }
                if (isNew != 0) {
                    this.matchedCells = grow(this.matchedCells, 1);
                    this.matchedCells[this.matchedCells.length - 1] = index;
                }
                this.matchRuns[i] = index;
                // Cells of a vertical run are one full row apart.
                index += this.columns;
                isNew = 1;
            }
        }
    }

    // counts, for each remaining cell, the matched cells below it in its column
    public final void computeDropCounts() {
        // Reads matchedCells, so it must follow findMatches, and it empties matchedCells at the
        // end, so a second call finds nothing to count.
        this.dropCounts = new short[64];
        for (int col = 0; col < this.columns; col++) {
            for (int row = 0; row < this.rows; row++) {
                short index = index(row, col);
                int i = 0;
                while (i < this.matchedCells.length) {
                    if (index == this.matchedCells[i]) {
                        for (int above = row - 1; above >= 0; above--) {
                            short aboveIndex = index(above, col);
                            boolean kept = true;
                            int j = 0;
                            while (j < this.matchedCells.length) {
                                if (aboveIndex == this.matchedCells[j]) {
                                    kept = false;
                                }
                                j++;
                            }
                            if (kept) {
                                // Example: in a column with matched cells at rows 5 and 6, the
                                // tile at row 2 gets 2, while a matched cell above another gets
                                // nothing.
                                this.dropCounts[aboveIndex] = (short) (this.dropCounts[aboveIndex] + 1);
                            }
                        }
                    }
                    i++;
                }
            }
        }
        clearMatched();
    }

    /**
     * Walks matchRuns: at each -1 it skips the marker and the colour, then writes emptyTile into
     * each following cell up to the next -1 or the end. Colours are at least 1 and indices at
     * least 0, so -1 appears only as a marker; matchRuns itself is left for clearRunList to empty.
     */
    public final void eraseRuns() {
        int i = 0;
        while (i < this.matchRuns.length) {
            if (this.matchRuns[i] == -1) {
                i += 2;
            }
            while (this.matchRuns[i] != -1) {
                this.board[this.matchRuns[i]] = this.emptyTile;
                i++;
                if (i >= this.matchRuns.length) {
                    break;
                }
            }
        }
    }

    /**
     * Decides whether any move can make a run and records each such move in hintMoves. Because
     * shiftLine wraps lines around, the board is first copied into borderCells with a ring holding
     * the opposite edges. Every shape is then tried at every allowed grid position, and a shape
     * counts when all its marked cells share one colour. Returns true, and sets noMoves, when
     * nothing is found.
     */
    private boolean checkDeadlock() {
        // copy the board into a 10x10 grid whose outer ring wraps to the opposite edges
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (col == 0) {
                    if (row != 0 && row != 9) {
                        // The left ring takes the last cell of the same board row: grid row 3
                        // reads board[23], which is row 2, column 7.
                        this.borderCells[(row * 10)] = this.board[(row * 8) - 1];
                    }
                } else if (col == 9) {
                    if (row != 0 && row != 9) {
                        // The right ring takes the first cell of the same board row; the top ring
                        // below takes the bottom board row, and the bottom ring takes the top
                        // board row.
                        this.borderCells[((row + 1) * 10) - 1] = this.board[(row - 1) * this.columns];
                    }
                } else if (row == 0) {
                    this.borderCells[col] = this.board[(col + ((this.rows - 1) * this.columns)) - 1];
                } else if (row == 9) {
                    this.borderCells[(row * 10) + col] = this.board[col - 1];
                } else {
                    this.borderCells[(row * 10) + col] = this.board[((col + ((row - 1) * 8)) - 1)];
                }
            }
        }
        boolean stuck = true;
        short direction = 0;
        short hintCell = 0;
        int hintCount = 0;
        this.hintMoves = new short[0];
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                for (int p = 0; p < patterns.length; p++) {
                    // These bounds keep each shape inside the grid and off its corners; the 3 by 1
                    // and 1 by 3 shapes are tried only where their moving cell lands in the ring,
                    // at grid column 0 or 9 or grid row 0 or 9.
                    if ((patterns[p][0] == 3 && patterns[p][1] == 2 && col > 0 && col < 7 && row < 8) || ((patterns[p][0] == 2 && patterns[p][1] == 3 && row > 0 && row < 7 && col < 8) || ((patterns[p][0] == 3 && patterns[p][1] == 1 && row > 0 && row < 9 && col < 8 && ((patterns[p][2] != 1 && col == 0) || (patterns[p][4] != 1 && col == 7))) || (patterns[p][0] == 1 && patterns[p][1] == 3 && col > 0 && col < 9 && row < 8 && ((patterns[p][2] != 1 && row == 0) || (patterns[p][6] != 1 && row == 7)))))) {
                        int colors = 0;
                        short cell = (short) (row * 10 + col);
                        short lastColor = -1;
                        for (int k = 2; k < patterns[p].length; k++) {
                            if (patterns[p][k] > 0) {
                                // colors counts changes between consecutive marked cells, and the
                                // first cell always counts because lastColor starts at -1, so
                                // colors stays 1 only when every cell matches.
                                if (lastColor != this.borderCells[cell]) {
                                    colors++;
                                }
                                if (patterns[p][k] != 1) {
                                    direction = patterns[p][k];
                                    hintCell = cell;
                                }
                                lastColor = this.borderCells[cell];
                            } else if (patterns[p][k] == -1) {
                                // The same row step as in placePatterns, using the grid width of
                                // 10.
                                cell += 10 - patterns[p][0] - 1;
                            }
                            cell++;
                        }
                        // all marked cells share one colour, so a move is possible
                        if (colors < 2) {
                            stuck = false;
                            // Several shapes can point at the same move, so hintMoves may hold
                            // duplicate pairs.
                            this.hintMoves = grow(this.hintMoves, 2);
                            // Maps a ring cell back to the board cell it copies. Example: grid 93
                            // becomes index(8, 2) - 64 = 2 in the top row, and grid 39 becomes
                            // index(1, 8) = 16, which is row 2, column 0.
                            if (hintCell >= 90) {
                                hintCell = (short) (index(((hintCell / 10) - 1), ((hintCell - ((hintCell / 10) * 10)) - 1)) - 64);
                            } else if (hintCell < 10) {
                                hintCell = index(7, (hintCell - 1));
                            } else if (((hintCell / 10) * 10) + 9 == hintCell) {
                                hintCell = index((hintCell / 10) - 2, (hintCell - ((hintCell / 10) * 10)) - 1);
                            } else if ((hintCell / 10) * 10 == hintCell) {
                                hintCell = index((hintCell / 10) - 1, 7);
                            } else {
                                hintCell = index((hintCell / 10) - 1, (hintCell - ((hintCell / 10) * 10)) - 1);
                            }
                            this.hintMoves[hintCount] = hintCell;
                            this.hintMoves[hintCount + 1] = direction;
                            hintCount += 2;
                        }
                    }
                }
            }
        }
        this.noMoves = stuck;
        return stuck;
    }

    /**
     * Tells whether hintMoves holds a move in this direction anywhere on the cell's line. For 2
     * and 3 that line is the column starting at cell minus rows times cell / rows, stepped by
     * rows; for 4 and 5 it is the row starting at rows times cell / rows. Other directions give
     * false. Example on 8 by 8: cell 19 with direction 2 checks cells 3, 11, up to 59.
     */
    public final boolean isHinted(int cell, int direction) {
        boolean hinted = false;
        switch (direction) {
            case 2:
                for (int i = (short) (cell - (this.rows * (cell / this.rows))); i < this.board.length; i += this.rows) {
                    for (int j = 0; j < this.hintMoves.length; j += 2) {
                        if (i == this.hintMoves[j] && direction == this.hintMoves[j + 1]) {
                            hinted = true;
                        }
                    }
                }
                break;
            case 3:
                for (int i = (short) (cell - (this.rows * (cell / this.rows))); i < this.board.length; i += this.rows) {
                    for (int j = 0; j < this.hintMoves.length; j += 2) {
                        if (i == this.hintMoves[j] && direction == this.hintMoves[j + 1]) {
                            hinted = true;
                        }
                    }
                }
                break;
            case 4: {
                short start;
                for (int i = start = (short) (this.rows * (cell / this.rows)); i < start + this.rows; i++) {
                    for (int j = 0; j < this.hintMoves.length; j += 2) {
                        if (i == this.hintMoves[j] && direction == this.hintMoves[j + 1]) {
                            hinted = true;
                        }
                    }
                }
                break;
            }
            case 5: {
                short start;
                for (int i = start = (short) (this.rows * (cell / this.rows)); i < start + this.rows; i++) {
                    for (int j = 0; j < this.hintMoves.length; j += 2) {
                        if (i == this.hintMoves[j] && direction == this.hintMoves[j + 1]) {
                            hinted = true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return hinted;
    }

    /**
     * Rotates one line by one cell with wrap-around: 2 moves a column up, 3 down, 4 moves a row
     * left, 5 right, and other values do nothing. start must be the column's top cell or the row's
     * first cell. Example: a column holding a to h from the top becomes b to h, then a, after
     * direction 2.
     */
    public final void shiftLine(short start, int direction) {
        short wrapped;
        switch (direction) {
            case 2:
                wrapped = this.board[start];
                for (int i = start; i < this.board.length - this.rows; i += this.rows) {
                    this.board[i] = this.board[i + this.rows];
                }
                this.board[start + ((this.rows - 1) * this.rows)] = wrapped;
                return;
            case 3:
                wrapped = this.board[start + ((this.rows - 1) * this.rows)];
                for (int i = start + ((this.rows - 1) * this.rows); i > start; i -= this.rows) {
                    this.board[i] = this.board[i - this.rows];
                }
                this.board[start] = wrapped;
                return;
            case 4:
                wrapped = this.board[start];
                for (int i = start; i < (start + this.rows) - 1; i++) {
                    this.board[i] = this.board[i + 1];
                }
                this.board[(start + this.rows) - 1] = wrapped;
                return;
            case 5:
                wrapped = this.board[(start + this.rows) - 1];
                for (int i = start + (this.rows - 1); i > start; i--) {
                    this.board[i] = this.board[i - 1];
                }
                this.board[start] = wrapped;
                return;
            default:
                return;
        }
    }

    /**
     * Each run adds 10 per cell and one step of progress, so a run of 4 adds 40. Runs found while
     * generating are not counted.
     */
    private void addScore(int length) {
        if (this.initialized) {
            this.score += length * 10;
            this.progress++;
        }
    }

    // never returns 0 or the previously returned value
    private short nextRandom(int bound) {
        short value;
        do {
            // With bound colorCount + 1 the result lies in 1 to colorCount; if colorCount is 1,
            // every call after the first loops forever.
            value = (short) ((this.random.nextInt() >>> 1) % bound);
        } while (value == this.lastValue || value == 0);
        this.lastValue = value;
        return value;
    }

    /**
     * Row-major: on 8 columns, row 2, column 3 is 19.
     */
    public final short index(int row, int col) {
        return (short) ((row * this.columns) + col);
    }

    /**
     * The new slots come after the copied ones and start at 0, so every append reallocates the
     * array.
     */
    private static short[] grow(short[] array, int extra) {
        short[] grown = new short[array.length + extra];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    private void clearMatched() {
        this.matchedCells = new short[0];
    }

    /**
     * Until this runs, new runs from findMatches are appended after the old ones, and eraseRuns
     * clears those old cells again.
     */
    public final void clearRunList() {
        this.matchRuns = new short[0];
    }
}
