/*
 * Models a crossword laid out on a PDF page as an interactive object: a grid of cells, each with a
 * type, optional user-entered content and unscaled bounds. Both constructors link every cell to
 * its four neighbours and give it a back-reference to the crossword. Those links drive the lazy,
 * shared word arrays and the rules that pick a typing direction, which is kept in one static field
 * shared by all cells. The grid layout is written by getSpecData and read back by the JSON
 * constructor, user content is written by getExtraData and applied by isValid, and computeHash
 * fingerprints the layout.
 */
package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crossword = Cell[][]
 */
public class Crossword extends InteractiveObject {
    public enum WORD_DIRECTION {
        HORIZONTAL, VERTICAL
    }

    /**
     * The grid constructor only ever picks SOLUTION_WORD or GENERIC; SUDOKU and INVALID come only
     * from the JSON constructor.
     */
    public enum CROSSWORD_TYPE {
        INVALID, GENERIC, SOLUTION_WORD, SUDOKU,
    }

    /**
     * INVALID is what an unrecognised "t" code in serialized cell data becomes.
     */
    public enum CELL_TYPE {
        INVALID, NON_EDITABLE, EDITABLE
    }


    /**
     * One grid square: unscaled bounds, a type, user content, neighbour links and cached word
     * arrays.
     */
    public static class Cell {
        /**
         * Static, so one direction is shared by every cell of every crossword;
         * setCurrentDirection, resolveDirection and chooseDirection on any cell change it for all
         * of them.
         */
        protected static WORD_DIRECTION currentDirection;

        /**
         * Set by both Crossword constructors; the pixel getters dereference it, so a cell not yet
         * placed in a Crossword throws NullPointerException there.
         */
        protected Crossword crossword;

        /**
         * row indexes the outer grid array and column the inner one.
         */
        protected int row, column;//index
        /**
         * Unscaled units; the *Px getters multiply them by the crossword's scaleX or scaleY and
         * round.
         */
        protected int leftBound, topBound, rightBound, bottomBound;

        /**
         * Null at the grid edges or where the adjacent slot is empty; a link can point at a
         * non-editable cell, which is why the hasEditable checks exist.
         */
        protected Cell up, down, left, right;
        /**
         * Lazy caches of the run of editable cells holding this cell; once set they are never
         * recomputed.
         */
        protected Cell[] horizontalWord, verticalWord;
        protected CELL_TYPE type;

        /* user data */
        protected String content;

        public String getContent() {
            return content;
        }

        /**
         * Reads "t" ("n" or "e", anything else gives INVALID), optional "c" and "b" as left, top,
         * right, bottom. A missing "t" or "b", or fewer than four bounds, throws JSONException.
         * Neighbour links and the back-reference are left to the caller.
         */
        public Cell(JSONObject data, int column, int row) throws JSONException {
            final String type = data.getString("t");
            this.type = "n".equals(type) ? CELL_TYPE.NON_EDITABLE :
                        "e".equals(type) ? CELL_TYPE.EDITABLE : CELL_TYPE.INVALID;
            this.column = column;
            this.row = row;

            // A null default keeps absent content as null, so isEmpty reports true.
            content = data.optString("c", null);

            JSONArray bnds = data.getJSONArray("b");
            leftBound = bnds.getInt(0);
            topBound = bnds.getInt(1);
            rightBound = bnds.getInt(2);
            bottomBound = bnds.getInt(3);
        }

        public Cell(CELL_TYPE type, int column, int row, int leftBound, int topBound, int rightBound, int bottomBound) {
            this.type = type;
            this.column = column;
            this.row = row;
            this.leftBound = leftBound;
            this.topBound = topBound;
            this.rightBound = rightBound;
            this.bottomBound = bottomBound;
        }

        public CELL_TYPE getType() {
            return type;
        }

        public int getLeftPx() {
            return (int) Math.round(crossword.scaleX * leftBound);
        }

        public int getTopPx() {
            return (int)Math.round(crossword.scaleY * topBound);
        }

        public int getRightPx() {
            return (int)Math.round(crossword.scaleX * rightBound);
        }

        public int getBottomPx() {
            return (int)Math.round(crossword.scaleY * bottomBound);
        }

        public int getHeight() {
            return getBottomPx() - getTopPx();
        }

        /**
         * Midpoint by a right shift, rounding down: left 10 and right 25 give 35 >> 1 = 17.
         */
        public int getCenterX() {
            return (getLeftPx() + getRightPx()) >> 1;
        }

        public int getCenterY() {
            return (getTopPx() + getBottomPx()) >> 1;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Cell getUp() {
            return up;
        }

        public Cell getDown() {
            return down;
        }

        /**
         * A missing or non-editable neighbour counts as the end of a word in all the direction
         * rules.
         */
        public boolean hasEditableDown() {
            return down != null && down.type == CELL_TYPE.EDITABLE;
        }

        public boolean hasEditableUp() {
            return up != null && up.type == CELL_TYPE.EDITABLE;
        }

        public Cell getLeft() {
            return left;
        }

        public boolean hasEditableLeft() {
            return left != null && left.type == CELL_TYPE.EDITABLE;
        }

        public Cell getRight() {
            return right;
        }

        public boolean hasEditableRight() {
            return right != null && right.type == CELL_TYPE.EDITABLE;
        }

        /**
         * Only a null content counts as empty.
         */
        public boolean isEmpty() {
            return content == null;
        }

        public boolean isFilled() {
            return content != null;
        }

        public Crossword getCrossword() {
            return crossword;
        }

        public WORD_DIRECTION getCurrentDirection() {
            return currentDirection;
        }

        /**
         * Walks left through editable neighbours to the first cell of the run, then counts
         * rightward, and finally copies the run into a new array. If any cell met on either walk
         * already has a cached word, that array is taken instead, so every cell of a word ends up
         * holding the same instance. For a row E E N, calling this on either E yields a two-cell
         * array.
         */
        public Cell[] getHorizontalWord() {
            if (horizontalWord != null)
                return horizontalWord;

            Cell firstCell = this;
            while (true) {
                Cell left = firstCell.left;
                if (left != null && left.type == CELL_TYPE.EDITABLE) {
                    // Sharing the neighbour's array keeps identity comparisons in indexOfCell
                    // consistent across the word's cells.
                    if (left.horizontalWord != null) {
                        this.horizontalWord = left.horizontalWord;
                        return horizontalWord;
                    } else {
                        firstCell = left;
                    }
                } else {
                    break;
                }
            }

            int length = 1;
            Cell right = firstCell;
            while (true) {
                right = right.right;
                if (right != null && right.type == CELL_TYPE.EDITABLE) {
                    length++;
                    // The count gathered so far is dropped here, because the cached array already
                    // covers the whole run.
                    if (right.horizontalWord != null) {
                        this.horizontalWord = right.horizontalWord;
                        return horizontalWord;
                    }
                } else {
                    break;
                }
            }

            // The copy follows right links exactly length times, the same run that was just
            // counted.
            this.horizontalWord = new Cell[length];
            int i = 0;
            Cell current = firstCell;
            while (i < horizontalWord.length) {
                horizontalWord[i] = current;
                current = current.right;
                i++;
            }
            return horizontalWord;
        }

        /**
         * Same procedure as getHorizontalWord, walking up to the first editable cell and then
         * down.
         */
        public Cell[] getVerticalWord() {
            if (verticalWord != null)
                return verticalWord;

            Cell firstCell = this;
            while (true) {
                Cell up = firstCell.up;
                if (up != null && up.type == CELL_TYPE.EDITABLE) {
                    if (up.verticalWord != null) {
                        this.verticalWord = up.verticalWord;
                        return verticalWord;
                    } else {
                        firstCell = up;
                    }
                } else {
                    break;
                }
            }

            int length = 1;
            Cell bottom = firstCell;
            while (true) {
                bottom = bottom.down;
                if (bottom != null && bottom.type == CELL_TYPE.EDITABLE) {
                    length++;
                    if (bottom.verticalWord != null) {
                        this.verticalWord = bottom.verticalWord;
                        return verticalWord;
                    }
                } else {
                    break;
                }
            }

            this.verticalWord = new Cell[length];
            int i = 0;
            Cell current = firstCell;
            while (i < verticalWord.length) {
                verticalWord[i] = current;
                current = current.down;
                i++;
            }
            return verticalWord;
        }

        /**
         * Compares by identity and returns -1 for a null word or a cell not in it.
         */
        public int indexOfCell(Cell cell, Cell[] word) {
            if (word == null)
                return -1;
            for (int i = 0; i < word.length; i++) {
                if (word[i] == cell)
                    return i;
            }
            return -1;
        }

        /**
         * With no current direction the word stays null, so the result is -1.
         */
        public int indexInCurrentWord(Cell cell) {
            Cell[] word = currentDirection == WORD_DIRECTION.HORIZONTAL ? getHorizontalWord() :
                          currentDirection == WORD_DIRECTION.VERTICAL ? getVerticalWord() : null;

            return indexOfCell(cell, word);
        }

        public void setCurrentDirection(WORD_DIRECTION direction) {
            currentDirection = direction;
        }

        //this method goes backwards
        public WORD_DIRECTION resolveDirection() {
            final Cell[]
                    horizontalWord = getHorizontalWord(),
                    verticalWord = getVerticalWord();
            final int
                    hIndex = indexOfCell(this, horizontalWord),
                    vIndex = indexOfCell(this, verticalWord);

            // Order matters: a cell ending its horizontal word with a filled left neighbour goes
            // horizontal, then one ending its vertical word with a filled up neighbour goes
            // vertical, then a filled horizontal predecessor wins while the vertical one is absent
            // or empty.
            if (horizontalWord[horizontalWord.length - 1] == this && hasEditableLeft() && left.isFilled()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (verticalWord[verticalWord.length - 1] == this && hasEditableUp() && up.isFilled()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (hIndex > 0 && horizontalWord[hIndex - 1].isFilled() &&
                       (vIndex == 0 || verticalWord[vIndex - 1].isEmpty())) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (vIndex <= 0 || !verticalWord[vIndex - 1].isFilled() ||
                        (hIndex != 0 && !horizontalWord[hIndex - 1].isEmpty())) {
                // Null when there is no filled vertical predecessor, or when the horizontal
                // predecessor is filled as well; otherwise the vertical direction is used.
                return currentDirection = null;
            } else {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            }
        }

        //this method goes forward
        public WORD_DIRECTION chooseDirection() {
            final Cell[]
                    horizontalWord = getHorizontalWord(),
                    verticalWord = getVerticalWord();

            // A horizontal run of at most two cells but a longer vertical run, on the top or
            // bottom row, goes vertical.
            if (horizontalWord.length <= 2 &&
                verticalWord.length > 2 &&
                (this.row == 0 || this.row == crossword.verticalCells - 1)) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (horizontalWord.length > 2 && verticalWord.length <= 2 && (
                     verticalWord[0].column == 0 || verticalWord[verticalWord.length - 1].row == crossword.verticalCells - 1)) {
                // Mirror case: a horizontal run longer than two with a vertical run of at most two
                // whose first cell is in column 0 or whose last cell is on the bottom row.
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (!hasEditableRight() && hasEditableLeft() && left.isFilled() && hasEditableDown() && down.isFilled()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (hasEditableDown() && down.isEmpty() && hasEditableUp() && up.isFilled() && hasEditableRight() && right.isFilled()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (hasEditableDown() && down.isEmpty() && hasEditableUp() && up.isEmpty() && hasEditableLeft() && left.isFilled() && hasEditableRight()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (hasEditableRight() && right.isEmpty() && hasEditableLeft() && left.isEmpty() && hasEditableUp() && up.isFilled() && hasEditableDown()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (hasEditableDown() && down.isFilled() && hasEditableUp() && hasEditableLeft() && left.isFilled() && hasEditableRight()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (hasEditableRight() && right.isEmpty() && !hasEditableLeft() && hasEditableUp() && up.isFilled() && hasEditableDown()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (this.row == 0 && column == 0 && hasEditableRight()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (this.row == 0 && hasEditableDown()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (column == 0 && hasEditableRight()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (!hasEditableLeft() && hasEditableRight()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (!hasEditableUp() && hasEditableDown()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (!hasEditableDown() && hasEditableRight()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (!hasEditableRight() && hasEditableDown()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (!hasEditableRight() && !hasEditableDown() && hasEditableLeft() && !hasEditableUp()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (!hasEditableRight() && !hasEditableDown() && !hasEditableLeft() && hasEditableUp()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (!hasEditableRight() && !hasEditableDown() && hasEditableUp() && up.isEmpty() && hasEditableLeft() && left.isFilled()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (!hasEditableRight() && !hasEditableDown() && hasEditableUp() && up.isFilled() && hasEditableLeft() && left.isEmpty()) {
                return currentDirection = WORD_DIRECTION.VERTICAL;
            } else if (!hasEditableRight() && !hasEditableDown() && hasEditableUp() && up.isFilled() && hasEditableLeft() && left.isFilled()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (hasEditableRight()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            } else if (!hasEditableDown()) {
                return currentDirection = WORD_DIRECTION.HORIZONTAL;
            }

            return currentDirection = WORD_DIRECTION.VERTICAL;
        }
    }

    /**
     * horizontalCells is the column count and verticalCells the row count.
     */
    protected int
            horizontalCells,
            verticalCells;
    /**
     * Kept apart from the interactive-object type that is passed to super.
     */
    protected CROSSWORD_TYPE type2;
    protected Cell[][] cells;
    /**
     * When true, findCellAt subtracts the scaled page width from x before hit testing.
     */
    private boolean shifted = false;

    /**
     * Takes a grid indexed [row][column]; cells[0] must exist and rows are expected to share its
     * length, since neighbour linking indexes with that width. A one-row grid becomes
     * SOLUTION_WORD.
     */
    public Crossword(int pageIndex, int pageOffset, Cell[][] cells) {
        super(TYPE.CROSSWORD);
        int l = 0, t = 0, r = 0, b = 0;
        horizontalCells = cells[0].length;
        verticalCells = cells.length;
        type2 = verticalCells == 1 ? CROSSWORD_TYPE.SOLUTION_WORD : CROSSWORD_TYPE.GENERIC;
        this.cells = cells;

        // l and t start at pageIndex and pageOffset and only move down to smaller cell bounds; r
        // and b start at zero and grow to the largest right and bottom bounds.
        l = pageIndex;
        t = pageOffset;

        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                Cell cell = cells[i][j];

                if (cell == null) {
                    continue;
                }

                // Set before any pixel getter can be used on the cell.
                cell.crossword = this;

                if (cell.leftBound < l) {
                    l = cell.leftBound;
                }
                if (cell.topBound < t) {
                    t = cell.topBound;
                }
                if (cell.rightBound > r) {
                    r = cell.rightBound;
                }
                if (cell.bottomBound > b) {
                    b = cell.bottomBound;
                }

                if (i > 0) {
                    cell.up = this.cells[i - 1][j];
                }
                if (i < verticalCells - 1) {
                    cell.down = this.cells[i + 1][j];
                }
                if (j > 0) {
                    cell.left = this.cells[i][j - 1];
                }
                if (j < horizontalCells - 1) {
                    cell.right = this.cells[i][j + 1];
                }
            }
        }

        setBounds(pageIndex, pageOffset, l, t, r, b);
    }

    /**
     * Writes the layout in the shape the JSON constructor reads: type, counts and a row-major cell
     * array in which empty slots become keyless objects and cells carry "t", optional "c" and "b".
     */
    @Override
    protected JSONObject getSpecData() throws JSONException {
        JSONObject object = new JSONObject();
        // org.json writes an enum as its constant name, which the JSON constructor compares
        // against.
        object.put("type", type2);

        object.put("horizontalCellsCount", horizontalCells);
        object.put("verticalCellsCount", verticalCells);

        JSONArray cellsArray = new JSONArray();
        for (int i = 0; i < this.cells.length; i++) {
            JSONArray rowArray = new JSONArray();
            for (int j = 0; j < cells[i].length; j++) {
                Cell cell = cells[i][j];
                if (cell == null) {
                    // A keyless object marks an empty slot; the JSON constructor skips these.
                    rowArray.put(new JSONObject());
                } else {
                    JSONObject o = null;
                    try {
                        o = new JSONObject();
                        o.put("t", cell.type == CELL_TYPE.NON_EDITABLE ? "n" :
                                   cell.type == CELL_TYPE.EDITABLE ? "e" : "");
                        if (cell.content != null)
                            o.put("c", cell.content);

                        JSONArray t = new JSONArray();
                        t.put(cell.leftBound);
                        t.put(cell.topBound);
                        t.put(cell.rightBound);
                        t.put(cell.bottomBound);

                        o.put("b", t);
                    } catch (Throwable err) {
                        // A failure while serializing one cell leaves a null entry for it instead
                        // of aborting the whole grid.
                        o = null;
                    }
                    rowArray.put(o);
                }
            }
            cellsArray.put(rowArray);
        }
        object.put("cells", cellsArray);

        return object;
    }

    @Override
    public String computeHash() {
        StringBuilder s = new StringBuilder();
        s.append("io").append('_')
                .append(InteractiveObject.typeName(getType())).append('_')
                .append(horizontalCells).append('_').append(verticalCells).append('_')
                .append(getLeft() >> 5).append('_').append(getTop() >> 5).append('_')
                .append(getRight() >> 5).append('_').append(getBottom() >> 5);
        CRC32 crc32 = new CRC32();

        int byteBufCount = 0, byteBuf = 0;

        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                // A group is flushed when the next cell starts, so the last group, whether full or
                // partial, is flushed after the loop; CRC32.update(int) uses only the low eight
                // bits.
                if (byteBufCount == 8) {
                    crc32.update(byteBuf);
                    byteBufCount = 0;
                }

                Cell cell = cells[i][j];

                if (cell != null && cell.type == CELL_TYPE.EDITABLE) {
                    byteBuf |= 1;
                }
                byteBuf <<= 1;
                byteBufCount++;
            }
        }
        if (byteBufCount > 0)
            crc32.update(byteBuf);
        long value = crc32.getValue();

        s.append('_').append(Long.toHexString(value));

        return s.toString();
    }

    /**
     * Applies saved user content: each "cellsContent" row sets the content of every non-null cell
     * from its "c" key and clears it where the key is absent. Null data returns true with no
     * change. Any error prints the trace and returns false, possibly after some cells were already
     * updated.
     */
    @Override
    public boolean isValid(JSONObject data) {
        if (data == null)
            return true;

        try {
            JSONArray cells = data.getJSONArray("cellsContent");
            for (int i = 0; i < this.cells.length; i++) {
                JSONArray row = cells.getJSONArray(i);
                for (int j = 0; j < this.cells[i].length; j++) {
                    if (this.cells[i][j] == null)
                        continue;

                    String content = row.getJSONObject(j).optString("c", null);
                    this.cells[i][j].setContent(content);
                }
            }

            return true;
        } catch (Throwable err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the grid's user content in the shape isValid reads: one object per slot, with "c"
     * only when content is non-null, plus "ts" in seconds since the epoch.
     */
    @Override
    public JSONObject getExtraData() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("ts", System.currentTimeMillis() / 1000);

        JSONArray cellsArray = new JSONArray();
        for (int i = 0; i < this.cells.length; i++) {
            JSONArray rowArray = new JSONArray();
            for (int j = 0; j < cells[i].length; j++) {
                Cell cell = cells[i][j];

                JSONObject o = new JSONObject();
                String content = cell == null ? null : cell.getContent();
                if (content != null)
                    o.put("c", content);

                rowArray.put(o);
            }
            cellsArray.put(rowArray);
        }
        object.put("cellsContent", cellsArray);

        return object;
    }

    /**
     * Reads the layout from "specData" as written by getSpecData; a missing key makes
     * optJSONObject return null and the next line throw.
     */
    public Crossword(JSONObject data) throws JSONException {
        super(data);

        JSONObject specData = data.optJSONObject("specData");
        String ct = specData.getString("type");
        // Unknown type strings map to INVALID.
        this.type2 = ct.equals("GENERIC") ? CROSSWORD_TYPE.GENERIC :
                ct.equals("SOLUTION_WORD") ? CROSSWORD_TYPE.SOLUTION_WORD :
                        ct.equals("SUDOKU") ? CROSSWORD_TYPE.SUDOKU : CROSSWORD_TYPE.INVALID;

        verticalCells = specData.getInt("verticalCellsCount");
        horizontalCells = specData.getInt("horizontalCellsCount");

        JSONArray cells = specData.getJSONArray("cells");
        this.cells = new Cell[verticalCells][horizontalCells];
        for (int i = 0; i < verticalCells; i++) {
            JSONArray row = cells.getJSONArray(i);
            for (int j = 0; j < horizontalCells; j++) {
                JSONObject cellData = row.getJSONObject(j);
                // Keyless objects mark empty slots, which stay null.
                if (cellData.length() <= 0)
                    continue;

                Cell cell = new Cell(cellData, j, i);
                cell.crossword = this;
                this.cells[i][j] = cell;
            }
        }

        // Linking needs a second pass because cells below and to the right do not exist yet during
        // creation.
        for (int i = 0; i < verticalCells; i++) {
            for (int j = 0; j < horizontalCells; j++) {
                Cell cell = this.cells[i][j];
                if (cell == null)
                    continue;

                if (i > 0) {
                    cell.up = this.cells[i - 1][j];
                }
                if (i < verticalCells - 1) {
                    cell.down = this.cells[i + 1][j];
                }
                if (j > 0) {
                    cell.left = this.cells[i][j - 1];
                }
                if (j < horizontalCells - 1) {
                    cell.right = this.cells[i][j + 1];
                }
            }
        }
    }

    /**
     * Returns the first cell whose scaled rectangle contains the point, edges included, or null. A
     * row's scan stops once y lies more than one cell height above or below the cell under test.
     * For top 100 and bottom 130 (height 30), y = 60 stops the row, while y = 115 goes on to the x
     * test.
     */
    public Cell findCellAt(float xPof, float yPof) {
        if (shifted) {
            // A shifted grid is hit-tested with x moved one scaled page width to the left.
            xPof -= getScaledPageWidth();
        }

        for (int y = 0; y < verticalCells; y++) {
            for (int x = 0; x < horizontalCells; x++) {
                Cell cell = cells[y][x];
                if (cell == null)
                    continue;
                if (yPof < cell.getTopPx() - cell.getHeight()) {
                    break;
                }
                if (yPof > cell.getBottomPx() + cell.getHeight()) {
                    break;
                }
                if (yPof < cell.getTopPx() || yPof > cell.getBottomPx()) {
                    continue;
                }
                if (xPof < cell.getLeftPx() || xPof > cell.getRightPx()) {
                    continue;
                }
                return cell;
            }
        }
        return null;
    }

    /**
     * Returns the internal array, so changes through it affect this crossword.
     */
    public Cell[][] getCells() {
        return cells;
    }

    public void setShifted(boolean shifted) {
        this.shifted = shifted;
    }
}
