package com.obnomex.pdf.interactive.crosswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Crossword filling (job J5): a grid read from interactiveObjects/<n>.json links each cell to its
 * neighbours, and the words and typing direction follow the editable cells.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrosswordTest {

    static String cell(String t, int col, int row) {
        // Cells are 20 wide and tall, offset 10; for example column 2, row 1 gives [50, 30, 70,
        // 50].
        int l = 10 + col * 20, tp = 10 + row * 20;
        return "{\"t\":\"" + t + "\",\"b\":[" + l + "," + tp + "," + (l + 20) + "," + (tp + 20) + "]}";
    }

    @Test
    public void linksCellsAndFollowsWords() throws Exception {
        // row 0: e e e ; row 1: n e (none)
        JSONObject data = new JSONObject("{\"type\":\"CROSSWORD\",\"page\":{\"w\":600,\"h\":800},"
                + "\"b\":[10,10,70,50],\"hash\":\"h1\",\"specData\":{\"type\":\"GENERIC\","
                + "\"horizontalCellsCount\":3,\"verticalCellsCount\":2,\"cells\":["
                + "[" + cell("e", 0, 0) + "," + cell("e", 1, 0) + "," + cell("e", 2, 0) + "],"
                + "[" + cell("n", 0, 1) + "," + cell("e", 1, 1) + ",{}]]}}");
        Crossword crossword = new Crossword(data);
        Crossword.Cell[][] cells = crossword.getCells();

        // The grid is indexed [row][column].
        assertNull(cells[1][2]);
        assertSame(cells[0][1], cells[0][0].getRight());
        assertSame(cells[1][1], cells[0][1].getDown());
        assertSame(crossword, cells[0][0].getCrossword());
        assertEquals(Crossword.CELL_TYPE.NON_EDITABLE, cells[1][0].getType());

        // the middle cell starts a 3-cell across word and a 2-cell down word
        assertEquals(3, cells[0][1].getHorizontalWord().length);
        // Down from the middle cell, the word holds rows 0 and 1.
        assertEquals(2, cells[0][1].getVerticalWord().length);
        // The bottom middle cell lies between a non-editable cell and no cell, so its across word
        // is itself alone.
        assertEquals(1, cells[1][1].getHorizontalWord().length);

        // typing starts across in the top-left cell, and the word positions follow that direction
        assertEquals(Crossword.WORD_DIRECTION.HORIZONTAL, cells[0][0].chooseDirection());
        assertEquals(2, cells[0][0].indexInCurrentWord(cells[0][2]));
        // The bottom middle cell is not in the current across word, so its index is -1.
        assertEquals(-1, cells[0][0].indexInCurrentWord(cells[1][1]));
    }
}
