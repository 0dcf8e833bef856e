/*
 * Draws and drives a cover-flow style view. onMeasure records the view size and picks PORTRAIT or
 * LANDSCAPE by aspect. onLayout turns that mode into a viewArea, a centerRect for the front item
 * and a smaller sideRect, and sizes an internal FrameLayout to the item box. Touch events go
 * through a GestureDetector that calls back into this class: drags move scrollOffset through
 * clampScroll, flings hand it to a Scroller, and lifting a single finger calls settleScroll. The
 * scrolling flag is shared by these paths and decides whether a release still needs settling.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.Objects;

/**
 * Customizable CoverFlow view
 */
@SuppressWarnings("unused")
public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    /**
     * Rebuilt in onLayout whenever the bounds change, and created on the first pass while still
     * null; it is measured and laid out, but this class does not add it as a child.
     */
    protected FrameLayout container = null;
    protected int viewWidth, viewHeight;

    /**
     * Field initializers run after the View super constructor, so getContext() already returns the
     * constructor's context here; the same holds for the Scroller below.
     */
    protected GestureDetector gestureDetector = new GestureDetector(getContext(), this);

    protected float scrollOffset = 0.0f;
    /**
     * Holds the delta that last posted a MoveStartedCall; onScroll compares each new delta's sign
     * against it.
     */
    protected float lastMoveDelta = 0.0f;
    protected int itemWidth, itemHeight;

    protected RectF centerRect = new RectF();
    protected RectF sideRect = new RectF();
    protected RectF viewArea = new RectF();
    /**
     * Set only by onMeasure and read by onLayout's switch, so a layout pass must follow a measure
     * pass.
     */
    protected MODE mode;
    protected int widthSpec;
    protected int heightSpec;

    protected float portraitMargin = 0.005f;
    protected float landscapeMargin = 0.005f;

    protected float portraitWidthScale = 1.00f;
    protected float portraitHeightScale = 1.00f;
    protected float landscapeWidthScale = 1.00f;
    protected float landscapeHeightScale = 1.00f;

    protected float portraitSideScale = 0.70f;
    protected float landscapeSideScale = 0.70f;

    protected float unusedScale = 0.90f;
    /**
     * Gesture distances and fling velocities are multiplied by this and then halved, so at 0.5
     * each pixel of drag moves scrollOffset by a quarter.
     */
    protected float scrollFactor = 0.5f;
    protected int unusedMultiplier = 1;
    /**
     * True once the Scroller has been started by onFling or settleScroll, and cleared by onScroll;
     * settleScroll returns early while it is set.
     */
    protected boolean scrolling;
    protected int unusedCount = 20;

    protected Scroller scroller = new Scroller(getContext());

    protected RectF viewRect = new RectF();
    protected Rect clipRect = new Rect();
    protected Paint paint = new Paint();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // changed is false on relayouts at the same bounds, so geometry is recomputed only when
        // size or position changes, or on the first layout while container is null.
        if (changed || container == null) {

            container = new FrameLayout(getContext());

            switch (mode) {
                case PORTRAIT:
                    // viewArea spans the full height and all but the margin fraction of the width;
                    // with viewWidth 1000 and margin 0.005, right is 995.
                    viewArea.left = (0f) * viewWidth;
                    viewArea.right = (1f - portraitMargin) * viewWidth;
                    viewArea.top = (0f) * viewHeight;
                    viewArea.bottom = (1f) * viewHeight;

                    itemWidth = Math.round(viewArea.width() * portraitWidthScale);
                    itemHeight = Math.round(viewArea.height() * portraitHeightScale);

                    centerRect.set(0f, 0f, itemWidth, itemHeight);
                    sideRect.set(0f, 0f, itemWidth, itemHeight);

                    // Both rects start at the origin, so scaling all four edges scales only the
                    // size: 995 x 1600 at 0.70 becomes 696.5 x 1120.
                    sideRect.left *= portraitSideScale;
                    sideRect.top *= portraitSideScale;
                    sideRect.right *= portraitSideScale;
                    sideRect.bottom *= portraitSideScale;

                    // The front item sits at the left edge, bottom-aligned; the side item hugs the
                    // right edge and drops by 30% of the height difference, e.g. (1600 - 1120) *
                    // 0.3 = 144.
                    centerRect.offsetTo(viewArea.left, viewArea.bottom - centerRect.height());
                    sideRect.offsetTo(viewArea.right - sideRect.width(), viewArea.top + (centerRect.height() - sideRect.height()) * 0.3f);

                    break;
                case LANDSCAPE:
                    viewArea.left = (0f) * viewWidth;
                    viewArea.right = (1f - landscapeMargin) * viewWidth;
                    viewArea.top = (0f) * viewHeight;
                    viewArea.bottom = (1f) * viewHeight;

                    itemWidth = Math.round(viewArea.width() * landscapeWidthScale);
                    itemHeight = Math.round(viewArea.height() * landscapeHeightScale);

                    centerRect.set(0f, 0f, itemWidth, itemHeight);
                    sideRect.set(0f, 0f, itemWidth, itemHeight);

                    sideRect.left *= landscapeSideScale;
                    sideRect.top *= landscapeSideScale;
                    sideRect.right *= landscapeSideScale;
                    sideRect.bottom *= landscapeSideScale;

                    centerRect.offsetTo(viewArea.left, viewArea.bottom - centerRect.height());
                    sideRect.offsetTo(viewArea.right - sideRect.width(), viewArea.top + (centerRect.height() - sideRect.height()) * 0.3f);

                    break;
                case INVALID:
                    viewArea.left = (0f) * viewWidth;
                    viewArea.right = (1f - portraitMargin) * viewWidth;
                    viewArea.top = (0f) * viewHeight;
                    viewArea.bottom = (1f) * viewHeight;

                    itemWidth = Math.round(viewArea.width() * portraitWidthScale);
                    itemHeight = Math.round(viewArea.height() * portraitHeightScale);

                    centerRect.set(0f, 0f, itemWidth, itemHeight);
                    sideRect.set(0f, 0f, itemWidth, itemHeight);

                    sideRect.left *= portraitSideScale;
                    sideRect.top *= portraitSideScale;
                    sideRect.right *= portraitSideScale;
                    sideRect.bottom *= portraitSideScale;

                    // In this case both rects are centred horizontally in viewArea, with the front
                    // item bottom-aligned and the side item at the top edge.
                    centerRect.offsetTo(viewArea.left + (viewArea.width() - centerRect.width()) / 2f, viewArea.bottom - centerRect.height());
                    sideRect.offsetTo(viewArea.left + (viewArea.width() - sideRect.width()) / 2f, viewArea.top);

                    break;
                default:
                    throw new IllegalStateException();
            }

            widthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
            heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST);

            container.measure(widthSpec, heightSpec);

            // Integer division centres the container in the whole view rather than in viewArea:
            // (1000 - 995) / 2 gives a left of 2.
            final int left1 = (viewWidth - itemWidth) / 2;
            final int top1 = (viewHeight - itemHeight) / 2;

            container.layout(left1, top1, left1 + itemWidth, top1 + itemHeight);
        }
    }

    /**
     * Returning true on ACTION_DOWN makes onTouchEvent report the down as handled, which keeps the
     * rest of the gesture coming to this view.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //for debugging
        if (isInEditMode()) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(0xff00ff00);
            canvas.drawRect(viewArea, paint);

            paint.setStrokeWidth(2f);
            paint.setColor(0xff0000ff);
            canvas.drawRect(sideRect, paint);
            paint.setColor(0xffff0000);
            canvas.drawRect(centerRect, paint);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Vertical minus horizontal velocity, times scrollFactor / 2; vY 2000 and vX 400 give
        // round(1600 * 0.25) = 400.
        final int finalVelocity = Math.round((velocityY - velocityX) * scrollFactor / 2f);
        // The fling bounds come from passing the extreme int values through clampScroll, so the
        // Scroller range follows whatever limits clampScroll imposes.
        final int finalMin = Math.round(clampScroll(Integer.MIN_VALUE * 1f));
        final int finalMax = Math.round(clampScroll(Integer.MAX_VALUE * 1f));
        final int finalCurrX = Math.round(scrollOffset);
        scroller.fling(finalCurrX, 0, finalVelocity, 0, finalMin, finalMax, 0, 0);
        // Because onTouchEvent feeds the detector before checking for a release, this flag is
        // already set when the same ACTION_UP reaches settleScroll, which then returns early.
        scrolling = true;
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // A square view counts as PORTRAIT because the comparison is strict.
        this.mode = viewWidth > viewHeight ? MODE.LANDSCAPE : MODE.PORTRAIT;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Clearing the flag lets the release that ends this drag run settleScroll.
        scrolling = false;
        float oldOffset = scrollOffset;
        // Example: distanceX 10 and distanceY -6 give (10 - (-6)) * 0.5 / 2 = 4, added before
        // clamping.
        scrollOffset = clampScroll(scrollOffset + ((distanceX - distanceY) * scrollFactor / 2f));
        if (oldOffset != scrollOffset) {
            float diff = scrollOffset - oldOffset;
            synchronized (this) {
                // Posts only when diff's sign differs from lastMoveDelta or lastMoveDelta is still
                // 0, so a run of moves in one direction posts once; the lock makes the read and
                // write of lastMoveDelta one step.
                if (!((lastMoveDelta < 0 && diff < 0) || (lastMoveDelta > 0 && diff > 0))) {
                    lastMoveDelta = diff;
                    post(new MoveStartedCall(diff));
                }
            }
            postInvalidate();
        }
        return true;
    }

    /**
     * Runnable that onScroll posts to the view's message queue, carrying the signed delta that
     * started a movement.
     */
    class MoveStartedCall implements Runnable {

        private float distance;

        public MoveStartedCall(float distance) {
            this.distance = distance;
        }

        @Override
        public void run() {
            try {
                Objects.requireNonNull(BZVQueCoverFlow.this);
                // nothing to notify; the failing call is swallowed below
                throw null;
            } catch (Throwable th) {
                return;
            }
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps inside the front item's rectangle count as handled; taps on the side item or on
        // empty space do not.
        if (centerRect.contains(e.getX(), e.getY())) {
            return true;
        }
        return false;
    }


    /**
     * Positive and negative inputs both map to 0, and 0 passes through, so the result is zero for
     * every non-NaN value; e.g. clampScroll(-37) and clampScroll(Integer.MAX_VALUE) both give 0.
     */
    protected float clampScroll(float offset) {
        if (offset < 0d) {
            return 0f;
        }
        if (offset > 0f) {
            return 0f;
        }
        return offset;
    }

    public enum MODE {
        PORTRAIT,
        LANDSCAPE,
        INVALID
    }

    /**
     * The two-argument form is the one used when the view is inflated from XML; it delegates with
     * a default style attribute of 0.
     */
    public BZVQueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Animates scrollOffset toward factor * 100, which is 0 while factor is 0.
     */
    protected void settleScroll() {
        if (scrolling) return;
        int duration = 500;
        float factor = 0;
        float curOff = scrollOffset;
        float tarOff = factor * 100f;
        int diff = (int) tarOff - Math.round(curOff);
        // Already at the target: the offset snaps to it exactly and no animation starts.
        if (diff == 0) {
            scrollOffset = tarOff;
        } else {
            // Any diff up to 100, including every negative diff, takes 500 ms; e.g. curOff 250
            // gives diff -250 and 500 ms, while a diff of 150 takes 1500 ms.
            if (diff <= 100) duration = 500;
            else duration = 1500;
            scroller.startScroll(Math.round(curOff), 0, diff, 0, duration);
            scrolling = true;
        }
        BZVQueCoverFlow.this.postInvalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so that a fling it recognises on ACTION_UP sets scrolling before
        // settleScroll checks it.
        boolean eventResult = gestureDetector.onTouchEvent(event);
        // Only single-pointer events can trigger settling; a pointer lifting while others stay
        // down does not.
        switch (event.getPointerCount()) {
            case 1:
                int evAction = event.getActionMasked();
                if (evAction == MotionEvent.ACTION_UP || evAction == MotionEvent.ACTION_CANCEL || evAction == MotionEvent.ACTION_OUTSIDE) {
                    settleScroll();
                }
                // 1 finger
                break;
        }
        return eventResult;
    }

}
