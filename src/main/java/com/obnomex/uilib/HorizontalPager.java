package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Base of a pager that lays its children out side by side, one page per child, and scrolls between
 * them. The subclass measures and lays out the pages and settles them in snapToPage() and
 * smoothScrollToPage().
 */
public abstract class HorizontalPager extends ViewGroup {

    /** The page shown when no scroll is running. */
    protected int currentPage = 0;
    /** The page a running scroll heads for; -1 when none. */
    protected int pendingPage = -1;
    /** Width of the last measure pass, to notice size changes. */
    protected int lastMeasuredWidth = 0;
    /** True until the pager has been measured, laid out and drawn once. */
    protected boolean firstLayout = true;
    protected Scroller scroller;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created in the constructor, so subclasses can rely on a non-null scroller.
        scroller = new Scroller(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Cleared only after the children have been drawn, so the flag stays true through the
        // first measure and layout passes.
        firstLayout = false;
    }

    /**
     * Settles on a page from the current scroll position.
     */
    protected abstract void snapToPage();

    /**
     * Scrolls to the page within durationMs; a negative duration is derived from the distance.
     */
    protected abstract void smoothScrollToPage(int page, int durationMs);
}
