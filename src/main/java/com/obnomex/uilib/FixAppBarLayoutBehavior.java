/*
 * An AppBarLayout behaviour that checks, after each nested pre-scroll and nested scroll, whether a
 * non-touch scroll has driven the bar to fully expanded or fully collapsed. If it has, the
 * behaviour stops that non-touch nested scroll on the scrolling child. The check reads the
 * behaviour's own top-and-bottom offset, which runs from 0 down to the negated total scroll range.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.NestedScrollingChild2;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

	public FixAppBarLayoutBehavior(){
        super();
	}

	/**
	 * The (Context, AttributeSet) form is the one CoordinatorLayout uses when a behaviour is named
	 * in layout attributes.
	 */
	public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                        AppBarLayout abl,
                        View target,
                        int dx,
                        int dy,
                        int[] consumed,
                        int type) {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);
        // Runs after super, so the offset read in the check already reflects what this pre-scroll
        // consumed.
        stopNestedFlingAtEdge(dy, abl, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                                                                  AppBarLayout abl,
                                                                  View target,
                                                                  int dxConsumed,
                                                                  int dyConsumed,
                                                                  int dxUnconsumed,
                                                                  int dyUnconsumed,
                                                                  int type) {
        super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // dyUnconsumed is what the child could not use itself; with a range of 300 at offset -300,
        // a positive leftover of 40 stops the fling.
        stopNestedFlingAtEdge(dyUnconsumed, abl, target, type);
    }

    /**
     * dy below 0 with offset 0 means already expanded. dy above 0 with the offset at the negated
     * value of abl.getTotalScrollRange() is the opposite limit. In either case the target's non-touch nested scroll
     * is stopped.
     */
    private void stopNestedFlingAtEdge(int dy, AppBarLayout abl, View target, int type) {
        // type 1: non-touch (fling) scrolling
        if (type == 1) {
            final int curOffset = getTopAndBottomOffset();
            if ((dy < 0 && curOffset == 0)
                    || (dy > 0 && curOffset == -abl.getTotalScrollRange())) {
                int finalType = ViewCompat.TYPE_NON_TOUCH;
                // Only children implementing NestedScrollingChild2 accept the typed stop; other
                // targets are left alone.
                if (target instanceof NestedScrollingChild2)
                ((NestedScrollingChild2) target).stopNestedScroll(1);
            }
        }
    }


}
