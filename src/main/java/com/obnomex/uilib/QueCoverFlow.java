/*
 * Turns touch gestures into one scroll offset and animates it back on release. A GestureDetector
 * drives onScroll, which moves offset by vertical movement in portrait or by a blend of both axes
 * in landscape, passes it through clamp and reports each real change to startMove. A
 * single-pointer up or cancel calls snapToNearest, which starts the shared Scroller toward 0
 * unless the scrolling flag shows an animation under way, and onFling starts the same Scroller as
 * a fling. Drawing only outlines the bounds rectangles in the layout editor.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.Objects;

public class QueCoverFlow extends View implements GestureDetector.OnGestureListener {

    public enum MODE{
        PORTRAIT,LANDSCAPE
    }

    protected int width,height;
    protected QueCoverFlow.MODE mode;

    protected RectF frame = new RectF();
    protected Rect clipRect = new Rect();
    protected Paint paint = new Paint();

    /**
     * Scroll position; onScroll replaces it with the clamped value and snapToNearest reads it
     * rounded to an int.
     */
    protected float offset = 0;
    protected float lastMove =0;

    protected RectF centerBounds = new RectF();
    protected RectF leftBounds = new RectF();
    protected RectF rightBounds = new RectF();

    protected float sideScale = 0.15f;
    protected float sideSpacing = 0.1f;
    protected float centerSpacing = 0.15f;
    protected float sideOffsetFactor = 0.12f;
    protected float centerGap = 0.15f;
    protected float spacingStep =0.05f;
    protected float reflectionGap = 0.1f;
    protected float reflectionStep = 0.05f;

    protected float maxScale = 1.0f;
    protected float minScale = 0.8f;

    protected float sideScaleLimit = 0.85f;
    protected float scaleLimit = 0.9f;

    protected float alphaFloor = 0.6f;
    protected float alphaStep = 0.4f;
    protected float alphaCeiling = 0.9f;

    /**
     * Multiplier from finger distance or velocity to offset units: at 0.5, a 10 px drag in
     * portrait moves offset by 5.
     */
    protected float scrollFactor = 0.5f;

    protected int visibleCount = 4;
    protected int itemSpacing = 20;

    protected GestureDetector gestureDetector;
    protected Scroller scroller;
    /**
     * Set once snapToNearest or onFling has started the Scroller; snapToNearest does nothing while
     * it is set, and each onScroll step clears it.
     */
    protected boolean scrolling;

    public QueCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = isInEditMode() ? null : new GestureDetector(getContext(), this);
        scroller = new Scroller(getContext());
    }

    /**
     * Keeps value between minVal and maxVal; with both at 0, any finite input comes back as 0,
     * while NaN fails both comparisons and is returned unchanged.
     */
    protected float clamp(float value){
        float minVal = 0;
        float maxVal = 0;
        if(value < minVal){
            return minVal;
        }else if(value > maxVal){
            return maxVal;
        }else {
            return value;
        }
    }

    /**
     * Posted through View.post by startMove, so run executes on the UI thread with the delta that
     * triggered it.
     */
    class MoveStartedCall implements Runnable{

        private float delta;

        public MoveStartedCall(float delta){
            this.delta = delta;
        }

        @Override
        public void run() {

            try {
                Objects.requireNonNull(QueCoverFlow.this);
                // always fails; the failure is swallowed below
                throw null;
            }catch (Throwable e){

            }

        }
    }

    /**
     * Posts a MoveStartedCall only when the sign of delta differs from that of lastMove: with
     * lastMove at -3, delta -2 returns early while delta 5 is accepted and becomes the new
     * lastMove; a zero on either side always passes. Synchronized so lastMove is read and written
     * as one step.
     */
    protected synchronized void startMove(float delta){
        if(lastMove <0 && delta <0)
            return;
        if(lastMove >0 && delta > 0)
            return;
        lastMove = delta;
        post(new MoveStartedCall(delta));
    }

    protected void snapToNearest() {
        if (scrolling)
            return;
        int curr = Math.round(offset);
        int dest = (int) (0* 100f);
        int dur;
        if (dest == curr) {
            offset = 100f * 0;
            scrolling = false;
        } else {
            // Duration by distance: from curr -150 the distance is 150, above 100, so 1500 ms;
            // from curr 50 it is -50, so 500 ms, as for any positive curr.
            if (dest - curr <= 100f) {
                dur = 500;
            } else {
                dur = 1500;
            }

            scroller.startScroll(curr, 0, dest - curr, 0, dur);
            scrolling = true;
        }
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first and its answer is returned; onDown returning true
        // lets the view go on receiving the gesture after the down event.
        boolean rv = gestureDetector.onTouchEvent(ev);
        if (ev.getPointerCount() == 1) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                {
                    snapToNearest();
                    break;
                }
            }
        }
        return rv;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        mode = (width>height)?MODE.LANDSCAPE:MODE.PORTRAIT;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isInEditMode()){
            Paint rectDraw = new Paint();
            rectDraw.setStyle(Paint.Style.STROKE);
            rectDraw.setStrokeWidth(3);
            rectDraw.setColor(Color.GREEN);
            canvas.drawRect(rightBounds, rectDraw);
            rectDraw.setStrokeWidth(2);
            rectDraw.setColor(Color.BLUE);
            canvas.drawRect(leftBounds, rectDraw);
            rectDraw.setColor(Color.RED);
            canvas.drawRect(centerBounds, rectDraw);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if(centerBounds.contains(e.getX(),e.getY())){
            return true;
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrolling = false;
        float oldOffset;
        float newOffset;
        // Portrait follows only vertical movement: distanceY is the previous y minus the current
        // one, so a 10 px upward drag gives 10 and lowers offset by 5 before clamping.
        if(mode == MODE.PORTRAIT) {
            oldOffset = offset;
            newOffset = clamp(offset -= scrollFactor * distanceY);
            offset = newOffset;
            if (oldOffset == newOffset) {
                return true;
            }
        }else{
            oldOffset = offset;
            // Landscape averages both axes: distanceX 10 and distanceY 4 give 0.5 * 6 / 2 = 1.5
            // added to offset.
            newOffset = clamp(offset += scrollFactor*(distanceX-distanceY)/2f);
            offset = newOffset;
            if (oldOffset == newOffset) {
                return true;
            }
        }
        startMove(newOffset-oldOffset);
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is mapped onto the offset axis with the same factor; the landscape sign is the
        // reverse of the one in onScroll because velocities point along the motion while scroll
        // distances point against it.
        int velX = (mode == MODE.PORTRAIT) ? Math.round(scrollFactor * velocityY) : Math.round(scrollFactor * (velocityY - velocityX) / 2f);
        int velY = 0;

        // Fling limits also go through clamp, so the fling shares its range, which with minVal and
        // maxVal at 0 is the single position 0.
        int minX = Math.round(clamp(-Integer.MAX_VALUE));
        int maxX = Math.round(clamp(Integer.MAX_VALUE));
        int minY = 0;
        int maxY = 0;

        int startX = Math.round(offset);
        int startY = 0;

        scroller.fling(startX, startY, velX, velY, minX, maxX, minY, maxY);
        scrolling = true;
        postInvalidate();
        return true;
    }
}
