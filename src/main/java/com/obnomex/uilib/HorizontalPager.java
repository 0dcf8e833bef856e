package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager that lays its children out side by side, one page per child, and scrolls between them.
 * A horizontal drag moves the pages with the finger; on release a fast fling turns one page,
 * anything else is settled by snapToPage(). Subclasses may change the page geometry by overriding
 * the measuring, layout, snapToPage() and smoothScrollToPage().
 */
public class HorizontalPager extends ViewGroup {

    /** Fling speed, in dp per second, that turns a page regardless of the drag distance. */
    private static final int SNAP_VELOCITY_DP = 600;

    /** The page shown when no scroll is running. */
    protected int currentPage = 0;
    /** The page a running scroll heads for; -1 when none. */
    protected int pendingPage = -1;
    /** Width of the last measure pass, to notice size changes. */
    protected int lastMeasuredWidth = 0;
    /** True until the pager has been measured, laid out and drawn once. */
    protected boolean firstLayout = true;
    protected Scroller scroller;

    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int snapVelocity;
    private float lastMotionX;
    private float downX;
    private float downY;
    private boolean dragging = false;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        snapVelocity = (int) (SNAP_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
        }
        if (firstLayout) {
            scrollTo(currentPage * width, 0);
        } else if (width != lastMeasuredWidth) {
            // keeps the current page in place when the size changes
            scroller.abortAnimation();
            scrollTo(currentPage * width, 0);
        }
        lastMeasuredWidth = width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int offset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                child.layout(offset, 0, offset + childWidth, child.getMeasuredHeight());
                offset += childWidth;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        firstLayout = false;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (pendingPage != -1) {
            currentPage = Math.max(0, Math.min(pendingPage, getChildCount() - 1));
            pendingPage = -1;
        }
    }

    /**
     * Settles on the page nearest to the current scroll position.
     */
    protected void snapToPage() {
        int width = getWidth();
        int page = width > 0 ? (getScrollX() + width / 2) / width : currentPage;
        smoothScrollToPage(page, -1);
    }

    /**
     * Scrolls to the page within durationMs; a negative duration is derived from the distance
     * (a full page width takes 500 ms).
     */
    protected void smoothScrollToPage(int page, int durationMs) {
        pendingPage = Math.max(0, Math.min(page, getChildCount() - 1));
        int delta = pendingPage * getWidth() - getScrollX();
        int duration = durationMs;
        if (duration < 0) {
            duration = getWidth() > 0 ? (int) (Math.abs(delta) / (float) getWidth() * 500f) : 0;
        }
        scroller.startScroll(getScrollX(), 0, delta, 0, duration);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastMotionX = ev.getX();
                downY = ev.getY();
                // a touch while the pages still move catches them
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                if (dx > touchSlop && dx > dy) {
                    dragging = true;
                    lastMotionX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = lastMotionX = ev.getX();
                downY = ev.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int delta = (int) (lastMotionX - ev.getX());
                    lastMotionX = ev.getX();
                    int maxScroll = Math.max(0, getChildAt(getChildCount() - 1) != null
                            ? getChildAt(getChildCount() - 1).getRight() - getWidth() : 0);
                    int target = Math.max(0, Math.min(getScrollX() + delta, maxScroll));
                    scrollTo(target, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    if (velocityX > snapVelocity && currentPage > 0) {
                        smoothScrollToPage(currentPage - 1, -1);
                    } else if (velocityX < -snapVelocity && currentPage < getChildCount() - 1) {
                        smoothScrollToPage(currentPage + 1, -1);
                    } else {
                        snapToPage();
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    snapToPage();
                }
                endDrag();
                break;
        }
        return true;
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
