/*
 * A custom view that tracks a one-dimensional scroll offset from touch gestures and, in the layout
 * editor, outlines three rectangles. Each touch event goes first to a GestureDetector that calls
 * back into this view. Drags shift scrollOffset through clamp, and flings start the Scroller.
 * Lifting a single finger calls snapToNearest, which starts a scroll back toward offset zero.
 * onMeasure picks the orientation mode, and that decides whether the vertical or the horizontal
 * gesture component is used. Changes in drag direction are posted as MoveStartedCall runnables.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class MOLQueCoverFlow extends View implements GestureDetector.OnGestureListener {

    protected float mBaseScale = 1.0F;

    /**
     * Set on every measure from the device configuration. Until the first measure it is null,
     * which onScroll and onFling treat like LANDSCAPE because they only test for PORTRAIT.
     */
    protected MODE orientationMode;

    protected float mScaleStep = 0.94F;
    protected float sideScale = 0.65F;
    protected float centerScale = 1.0F;
    protected float sideScaleFar = 0.56F;
    protected float mFadeFactor = 0.4F;
    protected float mReflectionRatio = 0.8F;
    /**
     * Multiplies both drag distances and fling velocities; with 0.5 a 40-pixel drag moves the
     * offset by 20.
     */
    protected float mScrollFactor = 0.5F;

    /**
     * Overwritten in onMeasure: 6 in landscape, 4 otherwise.
     */
    protected int visibleItems = 4;
    protected int mItemSpacing = 20;

    protected int measuredWidth;

    protected int measuredHeight;

    protected RectF contentBounds = new RectF();

    protected Rect clipRect = new Rect();

    protected Paint paint = new Paint();

    /**
     * Current position in pixels along the active axis; drags pass it through clamp, and flings
     * and snaps start from its rounded value.
     */
    protected float scrollOffset = 0.0F;

    /**
     * Last delta that was posted; dispatchMoveStarted compares its sign with each new delta.
     */
    protected float pendingMoveDelta = 0.0F;

    protected GestureDetector gestureDetector;

    protected Scroller scroller;

    /**
     * True while a fling or snap started here runs; onScroll clears it and snapToNearest does
     * nothing while it is set.
     */
    protected boolean scrolling;

    /**
     * This class never writes these rectangles; an empty RectF contains no point, so onSingleTapUp
     * returns false until they are filled.
     */
    protected RectF centerBounds = new RectF();

    protected RectF sideBounds = new RectF();

    protected RectF outerBounds = new RectF();

    Paint debugPaint = new Paint();

    public MOLQueCoverFlow(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public MOLQueCoverFlow(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        new Matrix();
        new Matrix();
        // The detector is only created outside the layout editor.
        this.gestureDetector = (isInEditMode() ? null : new GestureDetector(getContext(), this));
        this.scroller = new Scroller(getContext());
    }

    /**
     * Any negative and any positive value both become 0, so clamp(-25) and clamp(40) each return
     * 0; NaN fails both tests and is returned unchanged.
     */
    protected float clamp(float paramFloat) {
        if (paramFloat < 0.0F) {
            paramFloat = 0.0F;
        } else {
            if (paramFloat > 0.0F) {
                paramFloat = 0.0F;
            }
        }
        return paramFloat;
    }

    /**
     * Posts only when the new delta does not share a strict sign with the stored one: from 0, a
     * delta of 5 posts and is stored, a later 3 is dropped, and -2 posts again. Synchronized so
     * the sign test and the update happen as one step.
     */
    protected synchronized void dispatchMoveStarted(float paramFloat) {
        if ((this.pendingMoveDelta >= 0.0F) || (paramFloat >= 0.0F)) {
            if ((this.pendingMoveDelta <= 0.0F) || (paramFloat <= 0.0F)) {
                this.pendingMoveDelta = paramFloat;
                post(new MoveStartedCall(paramFloat));
            }
        }
    }

    /**
     * The target is offset 0. When already there the offset is set directly; otherwise a Scroller
     * run covers the whole-pixel distance, taking 500 ms when the distance is at most 100. For
     * example, offset -150 gives distance 150 and takes 1500 ms.
     */
    protected void snapToNearest() {
        if (this.scrolling);
        else {
            float target = 0 * 100.0F;
            int offset = Math.round(this.scrollOffset);
            // Distance to travel in whole pixels, for example target 0 from offset 37 gives
            // distance -37.
            int distance = (int) target - offset;
            if (distance == 0) {
                this.scrollOffset = target;
            } else {
                int duration = distance <= 100.0F ? 500 : 1500;
                this.scroller.startScroll(offset, 0, distance, 0, duration);
                this.scrolling = true;
            }
            postInvalidate();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Outside the layout editor only the base View draws; in it the outer, side and center
     * rectangles are stroked in green, blue and red.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.isInEditMode()) {
            this.debugPaint.setStyle(Paint.Style.STROKE);
            this.debugPaint.setStrokeWidth(3.0F);
            this.debugPaint.setColor(0xFF00FF00);
            canvas.drawRect(this.outerBounds, this.debugPaint);

            this.debugPaint.setStrokeWidth(2.0F);
            this.debugPaint.setColor(0xFF0000FF);
            canvas.drawRect(this.sideBounds, this.debugPaint);

            this.debugPaint.setColor(0xFFFF0000);
            canvas.drawRect(this.centerBounds, this.debugPaint);

        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is scaled by mScrollFactor on the axis of the current mode. Both bounds pass
        // through clamp and so become 0, which keeps the fling's final position at 0 whatever the
        // velocity.
        float value = orientationMode == MODE.PORTRAIT ? mScrollFactor * velocityY : mScrollFactor * velocityX;
        int minX = Math.round(clamp(Integer.MIN_VALUE));
        int maxX = Math.round(clamp(2147483647.0F));
        int startX = Math.round(scrollOffset);
        this.scroller.fling(startX, 0, Math.round(value), 0, minX, maxX, 0, 0);
        // Set here because onTouchEvent calls snapToNearest after the detector has handled this
        // fling, and the flag makes that call skip.
        this.scrolling = true;
        postInvalidate();
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        // Read on each measure, so a configuration change that remeasures also switches the scroll
        // axis and item count.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientationMode = MODE.LANDSCAPE;
            this.visibleItems = 6;
        } else {
            this.orientationMode = MODE.PORTRAIT;
            this.visibleItems = 4;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        // A drag clears the animation flag so the next finger lift can snap again.
        this.scrolling = false;
        float oldOffset;
        float newOffset;
        if (orientationMode == MODE.PORTRAIT) {
            oldOffset = this.scrollOffset;
            newOffset = clamp(this.scrollOffset - mScrollFactor * distY);
            this.scrollOffset = newOffset;
            // An unchanged offset returns early, without a dispatch or a redraw.
            if (oldOffset == newOffset) {
                return true;
            }
        } else {
            oldOffset = this.scrollOffset;
            newOffset = clamp(this.scrollOffset - mScrollFactor * distX);
            this.scrollOffset = newOffset;
            if (oldOffset == newOffset) {
                return true;
            }
        }

        dispatchMoveStarted(newOffset - oldOffset);
        postInvalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent paramMotionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (this.centerBounds.contains(event.getX(), event.getY())) {
            return true;
        }

        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first. Snapping only follows a lift, cancel or outside
        // event that reports one pointer, so lifting one finger of several does not snap.
        boolean handled = this.gestureDetector.onTouchEvent(event);
        if (event.getPointerCount() == 1) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    snapToNearest();
                    break;
            }
        }
        return handled;
    }

    public static enum MODE {PORTRAIT, LANDSCAPE}

    /**
     * Posted to the UI thread carrying the delta that caused it; run has an empty body.
     */
    class MoveStartedCall implements Runnable {
        private float delta;

        public MoveStartedCall(float delta) {
            this.delta = delta;
        }

        @Override
        public void run() {
            // Nothing to notify.
        }
    }
}
