/*
 * Measures and lays out a cover-flow geometry from fractional insets and scales, and tracks a
 * scroll offset from drag gestures. Both constructors call initLayoutFactors to set the factors
 * and the GestureDetector. onMeasure then picks PORTRAIT or LANDSCAPE and computes viewArea,
 * itemRect and scaledRect, plus a new FrameLayout sized exactly to the item box; onLayout centres
 * that container in the view. onScroll is the only gesture that changes state: it moves
 * scrollOffset, keeps it at or above 0, and asks for a redraw when it moves.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

@SuppressWarnings("unused")
public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    /**
     * Fractions cut from each side to form viewArea: left and right of the width, top and bottom
     * of the height.
     */
    protected float portraitInsetLeft, portraitInsetTop, portraitInsetRight, portraitInsetBottom;
    protected float landscapeInsetLeft, landscapeInsetTop, landscapeInsetRight, landscapeInsetBottom;
    /**
     * Fractions of viewArea's width and height that the front item takes.
     */
    protected float portraitWidthScale, portraitHeightScale, landscapeWidthScale, landscapeHeightScale;
    /**
     * Factor that shrinks the item box to give scaledRect.
     */
    protected float portraitItemScale, landscapeItemScale;
    protected float unusedRatio;
    protected float scrollFactor;
    protected GestureDetector gestureDetector;
    protected int viewWidth, viewHeight;
    protected FrameLayout container;
    protected int widthSpec, heightSpec;
    protected MODE mode;
    protected float scrollOffset = 0.0f;
    protected RectF itemRect = new RectF();
    protected RectF scaledRect = new RectF();
    protected RectF viewArea = new RectF();
    protected Rect clipRect = new Rect();
    protected int itemWidth;
    protected int itemHeight;

    public CopyOfQueCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutFactors();
    }

    public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayoutFactors();
    }

    /**
     * Called from both constructors, so the factors and gestureDetector exist before the first
     * measure pass or touch event.
     */
    protected void initLayoutFactors(){
        portraitInsetLeft = 0.15f;
        portraitInsetTop = 0.1f;
        portraitInsetRight = 0.15f;
        portraitInsetBottom = 0.2f;

        landscapeInsetLeft = 0.15f;
        landscapeInsetTop = 0.05f;
        landscapeInsetRight = 0.1f;
        landscapeInsetBottom = 0.05f;

        portraitWidthScale = 1f;
        portraitHeightScale = 0.75f;
        landscapeWidthScale = 0.6f;
        landscapeHeightScale = 0.6f;

        portraitItemScale = 0.6f;
        landscapeItemScale = 0.6f;

        unusedRatio = 0.4f;
        scrollFactor = 0.5f;
        gestureDetector = new GestureDetector(getContext(), this);
        new Scroller(getContext());
    }

    /**
     * Returning true on ACTION_DOWN is what keeps the rest of each gesture flowing to this view.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Needs onMeasure to have run first, since container and the item size are set there;
        // integer division centres the container in the whole view.
        final int left1 = (viewWidth - itemWidth) / 2;
        final int top1 = (viewHeight - itemHeight) / 2;

        container.layout(left1, top1, left1 + itemWidth, top1 + itemHeight);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        this.mode = viewWidth > viewHeight ? MODE.LANDSCAPE : MODE.PORTRAIT;

        // A new container replaces the previous one on every measure pass.
        container = new FrameLayout(getContext());

        switch (mode) {
            case PORTRAIT:
                // Example for a 1000 x 2000 view: viewArea is 150..850 by 200..1600, so 700 x
                // 1400, and the item box is 700 x 1050.
                viewArea.left = (portraitInsetLeft) * viewWidth;
                viewArea.right = (1f - portraitInsetRight) * viewWidth;
                viewArea.top = (portraitInsetTop) * viewHeight;
                viewArea.bottom = (1f - portraitInsetBottom) * viewHeight;

                itemWidth = Math.round(viewArea.width() * portraitWidthScale);
                itemHeight = Math.round(viewArea.height() * portraitHeightScale);

                itemRect.set(0f, 0f, itemWidth, itemHeight);
                scaledRect.set(0f, 0f, itemWidth, itemHeight);

                // Scaling all edges of an origin-based rect scales only its size: 700 x 1050 at
                // 0.6 becomes 420 x 630.
                scaledRect.left *= portraitItemScale;
                scaledRect.top *= portraitItemScale;
                scaledRect.right *= portraitItemScale;
                scaledRect.bottom *= portraitItemScale;

                // The front item is centred and bottom-aligned at (150, 550); the scaled item is
                // centred at the top, with left 150 + (700 - 420) / 2 = 290 and top 200.
                itemRect.offsetTo(viewArea.left + (viewArea.width() - itemRect.width()) / 2f, viewArea.bottom - itemRect.height());
                scaledRect.offsetTo(viewArea.left + (viewArea.width() - scaledRect.width()) / 2f, viewArea.top);
                break;
            case LANDSCAPE:
                // Example for a 2000 x 1000 view: viewArea is 300..1800 by 50..950, giving an item
                // box of 900 x 540 and a scaled box of 540 x 324.
                viewArea.left = (landscapeInsetLeft) * viewWidth;
                viewArea.right = (1f - landscapeInsetRight) * viewWidth;
                viewArea.top = (landscapeInsetTop) * viewHeight;
                viewArea.bottom = (1f -landscapeInsetBottom) * viewHeight;

                itemWidth = Math.round(viewArea.width() * landscapeWidthScale);
                itemHeight = Math.round(viewArea.height() * landscapeHeightScale);

                itemRect.set(0f, 0f, itemWidth, itemHeight);
                scaledRect.set(0f, 0f, itemWidth, itemHeight);

                scaledRect.left *= landscapeItemScale;
                scaledRect.top *= landscapeItemScale;
                scaledRect.right *= landscapeItemScale;
                scaledRect.bottom *= landscapeItemScale;

                // The front item sits at the left, bottom-aligned at (300, 410); the scaled item
                // sits against the right edge at (1260, 50).
                itemRect.offsetTo(viewArea.left, viewArea.bottom - itemRect.height());
                scaledRect.offsetTo(viewArea.right - scaledRect.width(), viewArea.top);
                break;
            default:
                throw new IllegalStateException();
        }

        // EXACTLY forces the container to the item box size.
        widthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
        heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);

        container.measure(widthSpec, heightSpec);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Portrait reads only vertical movement; distanceY is positive when the finger moves up,
        // so dragging down by 20 adds 10 at factor 0.5.
        if (mode == MODE.PORTRAIT) {
            final float currentFactor = scrollOffset;
            scrollOffset -= (distanceY * scrollFactor);
            if (scrollOffset < 0)
                scrollOffset = 0;
            // An unchanged offset, e.g. already at 0 while dragging further back, skips the redraw
            // but still reports the event as handled.
            if (currentFactor == scrollOffset)
                return true;
        } else {
            final float currentFactor = scrollOffset;
            // Landscape mixes both axes and halves the result; distanceX 10 and distanceY -6 add
            // 4, with the same floor of 0 and no upper bound.
            scrollOffset += ((distanceX-distanceY) * scrollFactor/2f);
            if (scrollOffset < 0)
                scrollOffset = 0;
            if (currentFactor == scrollOffset)
                return true;
        }
        postInvalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes straight to the detector; there is no separate release handling.
        return gestureDetector.onTouchEvent(event);
    }

    public enum MODE {PORTRAIT, LANDSCAPE};

}
