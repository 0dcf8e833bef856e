/*
 * Drives crossword typing with one invisible CellEditText placed over the selected cell, turning
 * its text changes into cell contents. selectCell records the current cell, its direction, the
 * cell to jump to after a letter and an optional crossing direction. It then reports the selection
 * to InteractiveObjectsManager, moves the field and, after 200 ms, focuses it and shows the
 * keyboard. onTextChanged writes a typed letter and advances, or on deletion steps back left or up
 * and clears that cell. The constructor creates the field and registers for page-load events,
 * which trigger redraws of the container.
 */
package com.obnomex.pdf.interactive.android;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.crosswords.Crossword;

public class CrosswordUIHelper implements TextWatcher, EvReceiver {

    /**
     * Crossing direction offered by the last selectCell, or null. If the user next picks the cell
     * below or right of the current one in that direction, the current cell is reselected in that
     * direction instead.
     */
    private Crossword.WORD_DIRECTION nextDirection = null;

    private Crossword.Cell currentCell;
    /**
     * Updated only on user selections (use_next_direction true), so automatic moves after typing
     * keep the same word direction.
     */
    private Crossword.WORD_DIRECTION direction;
    /**
     * Target after a letter is typed; null means typing ends the selection.
     */
    private Crossword.Cell nextCell;

    private ViewGroup container;
    private FrameLayout.LayoutParams layoutParams;
    private CellEditText editText;

    /**
     * Added to the cell's pixel coordinates when the field is placed in the container.
     */
    private float offsetX, offsetY;

    /**
     * Null means every page-load event redraws; otherwise only the first one or two entries are
     * compared.
     */
    private int[] pageIndexes;

    private InteractiveObjectsManager.InteractivePage page;

    /**
     * use_next_direction is true for user selections and false for automatic moves; strDirection
     * forces a direction, while null lets the cell choose.
     */
    public void selectCell(final Crossword.Cell cell,
            boolean use_next_direction, final Crossword.WORD_DIRECTION
            strDirection) {

        Crossword.WORD_DIRECTION next_direction = null;
        // Checked before currentCell is replaced, because the test compares against the previous
        // selection.
        if (use_next_direction && this.currentCell != null &&
                cell == this.currentCell.getDown() && this.nextDirection == Crossword.WORD_DIRECTION.VERTICAL) {
            selectCell(this.currentCell, use_next_direction, Crossword.WORD_DIRECTION.VERTICAL);
            return;
        }
        if (use_next_direction && this.currentCell != null &&
                cell == this.currentCell.getRight() && this.nextDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
            selectCell(this.currentCell, use_next_direction, Crossword.WORD_DIRECTION.HORIZONTAL);
            return;
        }

        this.currentCell = cell;

        Crossword.WORD_DIRECTION direction = null;

        if (use_next_direction) {
            if (strDirection == null) {
                direction = cell.chooseDirection();
            } else {
                direction = strDirection;
            }
            this.direction = direction;
            if (direction == Crossword.WORD_DIRECTION.HORIZONTAL) {
                cell.getHorizontalWord();
                this.currentCell.setCurrentDirection(direction);

            } else if (direction == Crossword.WORD_DIRECTION.VERTICAL) {
                cell.getVerticalWord();
                this.currentCell.setCurrentDirection(direction);
            } else {
                // Neither direction applies, so the cell is given no current direction.
                cell.setCurrentDirection(null);
            }

            //The crossing direction is offered next only when the left and upper neighbours
            //are both missing, both empty or both filled
            if ((this.currentCell.hasEditableUp() || this.currentCell.hasEditableLeft())
                 && !(this.currentCell.hasEditableLeft() && this.currentCell.getLeft().isEmpty() &&
                        this.currentCell.hasEditableUp() && this.currentCell.getUp().isEmpty()) &&
                    !(this.currentCell.hasEditableLeft() && this.currentCell.getLeft().isFilled() &&
                            this.currentCell.hasEditableUp() && this.currentCell.getUp().isFilled())
            ) {
            } else if (this.currentCell.hasEditableRight() && this.currentCell.getRight().isEmpty()
                    && this.currentCell.hasEditableDown() && this.currentCell.getDown().isEmpty() &&
                    this.currentCell.getHorizontalWord().length > 2 && this.currentCell.getVerticalWord().length > 2
                ) {


                // Reached only when the right and lower neighbours are both empty editable cells
                // and both words are longer than two letters. For example, the first cell of a
                // 5-letter across word that also starts a 4-letter down word, selected
                // horizontally, offers VERTICAL.
                if (this.direction == Crossword.WORD_DIRECTION.HORIZONTAL) {
                    next_direction = Crossword.WORD_DIRECTION.VERTICAL;
                } else if (this.direction == Crossword.WORD_DIRECTION.VERTICAL) {
                    next_direction = Crossword.WORD_DIRECTION.HORIZONTAL;
                }
            }

        }


        //find the cell that follows in the current direction, skipping filled cells;
        //none if a filled cell ends the word
        if (this.currentCell != null &&
                this.direction == Crossword.WORD_DIRECTION.HORIZONTAL) {
            if (!this.currentCell.hasEditableRight()) {
                this.nextCell = null;
            } else {
                Crossword.Cell cellToCheck = this.currentCell;
                // Example: current A, then B filled, then C empty to the right gives nextCell = C.
                // If B is filled but has no editable cell to its right, nextCell becomes null.
                while (true) {
                    this.nextCell = cellToCheck.getRight();
                    if (this.nextCell == null || this.nextCell.getType() != Crossword.CELL_TYPE.EDITABLE || !this.nextCell.isFilled())
                        break;
                    if (!this.nextCell.hasEditableRight()) {
                        this.nextCell = null;
                        break;
                    }
                    cellToCheck = this.nextCell;
                }
            }
        } else if (this.currentCell != null &&
                this.direction == Crossword.WORD_DIRECTION.VERTICAL) {
            if (!this.currentCell.hasEditableDown()) {
                this.nextCell = null;
            } else {
                Crossword.Cell cellToCheck = this.currentCell;
                // Same walk as the horizontal case, going down instead of right.
                while (true) {
                    this.nextCell = cellToCheck.getDown();
                    if (this.nextCell == null || this.nextCell.getType() != Crossword.CELL_TYPE.EDITABLE || !this.nextCell.isFilled())
                        break;
                    if (!this.nextCell.hasEditableDown()) {
                        this.nextCell = null;
                        break;
                    }
                    cellToCheck = this.nextCell;
                }
            }

        }
        // Kept for the crossing shortcut checks at the top of the next selectCell call.
        this.nextDirection = next_direction;

        InteractiveObjectsManager.getInstance().setSelectedCell(this.currentCell, next_direction);

        // The listener is detached while the cell's content is appended, so that text does not
        // reach onTextChanged and get written back or advance the selection.
        editText.removeTextChangedListener(this);


        if (cell.getContent()!=null) {
            editText.append(cell.getContent());
        }
        editText.addTextChangedListener(this);

        // Placed at the cell's top-left plus the offset, as wide as the cell, and up to twice the
        // cell height, clipped to the container bottom. With a cell height of 40, a container
        // height of 1000 and a top margin of 980, the height is 20.
        layoutParams.setMargins(Math.round(cell.getLeftPx()+offsetX),Math.round(cell.getTopPx()+offsetY),0,0);
        layoutParams.width = cell.getRightPx() - cell.getLeftPx();
        layoutParams.height =  Math.min(cell.getHeight()*2,container.getHeight()-layoutParams.topMargin);

        editText.setLayoutParams(layoutParams);

        // Focus and keyboard are deferred by 200 ms; the null check skips them if clearSelection
        // ran in the meantime.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentCell == null)
                    return;
                if (PdfReaderActivity.getInstance().getCurrentFocus() != null)
                    PdfReaderActivity.getInstance().getCurrentFocus().clearFocus();
                editText.requestFocus();
                editText.performClick();

                PdfReaderActivity.getInstance().showKeyboard(editText);
            }
        },200);
    }

    public CrosswordUIHelper(ViewGroup container) {
        this.container = container;
        // Placeholder size; selectCell sets the real margins, width and height.
        layoutParams = new FrameLayout.LayoutParams(100,100, Gravity.LEFT | Gravity.TOP );

        editText = new CellEditText(container.getContext());
        editText.setGravity(Gravity.BOTTOM);

        // Upper-case characters with no suggestions.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);


        editText.setLayoutParams(layoutParams);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        container.addView(editText);

        editText.addTextChangedListener(this);
        // Page-load events are handled in onEvent.
        EV.register("interactiveObjsLoadedForPage", this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text changes while nothing is selected are ignored.
        if (this.currentCell == null)
            return;
        // When characters were inserted, only the last character of the whole text, upper-cased,
        // becomes the cell content. For example, text "ab" stores "B".
        if (count > 0) {
            String encodedString = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            this.currentCell.setContent(encodedString);

            // Then either moves on to the precomputed next cell or ends the selection.
            if (this.nextCell == null) {
                clearSelection();
            } else {
                this.selectCell(this.nextCell, false, null);
            }
            container.postInvalidate();

        }else if (this.currentCell.isEmpty()){
            Crossword.Cell nextCell = null;
            if (this.currentCell.getCurrentDirection() == Crossword.WORD_DIRECTION.HORIZONTAL)
                nextCell = this.currentCell.getLeft();
            else if (this.currentCell.getCurrentDirection() == Crossword.WORD_DIRECTION.VERTICAL)
                nextCell = this.currentCell.getUp();
            // With no neighbour in that direction, resolveDirection is tried and the step back is
            // retried; if it still finds nothing, the selection ends.
            if (nextCell==null) {
                if (this.currentCell.resolveDirection()!=null) {
                    if (this.currentCell.getCurrentDirection() == Crossword.WORD_DIRECTION.HORIZONTAL)
                        nextCell = this.currentCell.getLeft();
                    else if (this.currentCell.getCurrentDirection() == Crossword.WORD_DIRECTION.VERTICAL)
                        nextCell = this.currentCell.getUp();
                    if (nextCell != null) {
                        nextCell.setContent(null);
                        this.selectCell(nextCell,false,null);
                    }else
                        clearSelection();
                }else
                    clearSelection();
            }else {
                nextCell.setContent(null);
                this.selectCell(nextCell,false,null);
            }
        }else {
            // Backspace on a filled cell clears only that cell and keeps it selected.
            this.currentCell.resolveDirection();
            this.currentCell.setContent(null);
        }

        container.postInvalidate();
    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Hides the keyboard, drops the cell state and tells the manager nothing is selected;
     * nextDirection is left as it was.
     */
    public void clearSelection() {
        PdfReaderActivity.getInstance().hideKeyboard(editText);
        this.currentCell = null;
        this.direction = null;
        this.nextCell = null;
        InteractiveObjectsManager.getInstance().setSelectedCell(null,null);
    }

    @Override
    public boolean onEvent(String event, Object data) {
        if (event.equals("interactiveObjsLoadedForPage")) {
            // Data for this event is cast to InteractivePage; any other payload type throws
            // ClassCastException.
            this.page = (InteractiveObjectsManager.InteractivePage) data;


            // Redraws only for a shown page. With {4, 5}, page 5 redraws; with {4}, page 5 does
            // not.
            if (this.pageIndexes == null || this.page.pageIndex==this.pageIndexes[0] ||
                    (this.pageIndexes.length != 1 && this.page.pageIndex== this.pageIndexes[1])) {
                container.postInvalidate();
            }

            return true;
        }
        return false;
    }

    /**
     * Offset of the page within the container, applied at the next selectCell.
     */
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setPageIndexes(int[] indexes) {
        this.pageIndexes = indexes;
    }
}
