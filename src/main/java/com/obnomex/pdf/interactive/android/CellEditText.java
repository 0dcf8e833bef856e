/*
 * A hidden input field that draws nothing and ignores touches, so it only gathers keyboard text.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

class CellEditText extends AppCompatEditText {


    /**
     * Left empty so neither the text nor the cursor is painted by this view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    public CellEditText(Context context) {
        super(context, null);
        setBackgroundColor(0);

        //No fullscreen extract UI for the keyboard
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

    }

    @Override
    public void onDrawForeground(Canvas canvas) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches reach the views beneath, so focus comes only from code
        // calling requestFocus.
        return false;
    }
}
