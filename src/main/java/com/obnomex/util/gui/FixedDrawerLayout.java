/*
 * A drawer layout that mirrors the disallow-intercept flag set by its children. For events with
 * more than one pointer, it clears the flag while the event is dispatched, so the drawer can still
 * intercept them, and then sets it again.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A DrawerLayout that temporarily allows intercepting multi-touch events
 * even while a child has disallowed touch interception.
 */
public class FixedDrawerLayout extends DrawerLayout {

    /**
     * Last value passed to requestDisallowInterceptTouchEvent, kept in step by the override below.
     */
    private boolean disallowIntercept = false;

    public FixedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        if (count > 1 && disallowIntercept) {
            // This goes through the override, so disallowIntercept also becomes false. Setting it
            // back to true afterwards restores the child's request for the single-pointer events
            // that follow.
            this.requestDisallowInterceptTouchEvent(false);
            boolean r = super.dispatchTouchEvent(event);
            this.requestDisallowInterceptTouchEvent(true);
            return r;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        this.disallowIntercept = b;
        super.requestDisallowInterceptTouchEvent(b);
    }
}
