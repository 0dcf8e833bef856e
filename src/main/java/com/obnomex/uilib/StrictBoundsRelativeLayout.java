/*
 * RelativeLayout whose constructors and measuring pass straight through to the superclass without
 * changing anything.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class StrictBoundsRelativeLayout extends RelativeLayout {

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
