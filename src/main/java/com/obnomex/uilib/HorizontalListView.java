/*
 * Shows adapter items in a row that scrolls horizontally, creating child views only for the
 * visible span. fillList appends or prepends items at the edges, and removeOffscreenViews drops
 * those pushed out, queueing them in recycler for reuse as convert views. scrollX is the requested
 * scroll and prevScrollX the last one laid out; scrollAndLayout shifts every child by their
 * difference. Touch goes through a GestureDetector: drags change scrollX directly, while flings
 * drive a Scroller that scrollAndLayout re-posts itself to follow. The scroll limit is estimated
 * from the average measured child width, and the child at index i always shows adapter position
 * firstPosition + 1 + i.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<Adapter> {

  // =============================
  // Member Data
  // =============================

  // list adapter
  protected ListAdapter adapter;

  // gesture handling
  private GestureDetector gestureDetector;
  private OnItemClickListener itemClickListener;
  private OnItemSelectedListener itemSelectedListener;
  private OnItemLongClickListener itemLongClickListener;

  // position of the next child to add on the left
  private int firstPosition = -1;
  // position of the next child to add on the right
  private int lastPosition = 0;

  // max scroll x
  private int maxScrollX = Integer.MAX_VALUE;
  // left pos of first child
  private int firstChildX = 0;
  // scroll x
  protected int scrollX = 0;
  // previous scroll x
  protected int prevScrollX = 0;
  // scroller for flings
  protected Scroller scroller;
  // recycler
  private Queue<View> recycler = new LinkedList<View>();
  // dataset invalid
  private boolean dataChanged = false;
  // is scrolling
  private boolean isScrolling = false;
  // position to scroll to on next layout
  private int pendingSelection = -1;
  // selected position
  private int selectedPosition = -1;
  // awaken scroll bars
  private boolean scrollBarsAwakened = false;

  /**
   * The mean width of all item widths recorded so far, used to estimate the full content width.
   */
  private float averageWidth;
  /**
   * Set when the average or the layout changes; updateMaxScroll clears it after recomputing
   * maxScrollX.
   */
  private boolean widthsDirty;
  /**
   * The last measured width for each adapter position.
   */
  private SparseIntArray childWidths;

  //-----------------------------
  // Helpers

  private DataSetObserver dataSetObserver = new DataSetObserver() {

    @Override
    public void onChanged() {
      // Only flags the change here; the rebuild happens in the next onLayout, which keeps the
      // scroll position.
      synchronized (HorizontalListView.this) {
        dataChanged = true;
      }
      invalidate();
      requestLayout();
    }

    @Override
    public void onInvalidated() {
      HorizontalListView.clearAndRelayout(HorizontalListView.this);
      invalidate();
      requestLayout();
    }

  };

  /**
   * Resets the list state and drops all child views.
   *
   * @param list
   */
  static void clearAndRelayout(HorizontalListView list) {
    // After the reset averageWidth is 0, so updateMaxScroll sets maxScrollX to 0 until fillList
    // records widths.
    synchronized (list) {
      list.resetState();
      list.removeAllViewsInLayout();
      list.requestLayout();
      list.updateMaxScroll();
    }
  }

  /**
   * Adds child views on both sides until the visible area is filled.
   *
   * @param dx
   */
  private void fillList(final int dx) {
    // Existing children are re-measured first so that the edge checks below use current widths.
    for (int i=0; i<getChildCount(); i++) {
      View child = getChildAt(i);
      measureChild(child, child.getLayoutParams());
    }

    int edge = 0;
    View child = getChildAt(getChildCount() - 1);
    if (child != null) {
      edge = child.getRight();
    }

    // dx is added because the shift has not been applied yet, so the space is judged where the
    // children will end up. Appending stops once the right edge passes the view width or the
    // adapter runs out.
    while (edge + dx < getWidth() && lastPosition < adapter.getCount()) {
      View newChild = adapter.getView(lastPosition, recycler.poll(), this);
      newChild.setSelected(lastPosition == selectedPosition);
      ViewGroup.LayoutParams params = newChild.getLayoutParams();
      if(params == null) {
        params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      }
      addViewInLayout(newChild, -1, params, true);
      measureChild(newChild, params);
      edge += newChild.getMeasuredWidth();
      recordChildWidth(newChild.getMeasuredWidth(), lastPosition);
      lastPosition++;
    }

    edge = 0;
    child = getChildAt(0);
    if (child != null) {
      edge = child.getLeft();
    }

    // Prepending stops at position 0 (firstPosition becomes -1). Each prepended child moves
    // firstChildX left by its width so that existing children keep their place.
    while (edge + dx > 0 && firstPosition >= 0) {
      View newChild = adapter.getView(firstPosition, recycler.poll(), this);
      ViewGroup.LayoutParams params = newChild.getLayoutParams();
      if(params == null) {
        params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      }
      addViewInLayout(newChild, 0, params,true);
      measureChild(newChild, params);
      newChild.setSelected(firstPosition == selectedPosition);
      edge -= newChild.getMeasuredWidth();
      recordChildWidth(newChild.getMeasuredWidth(), firstPosition);
      firstPosition--;
      firstChildX -= newChild.getMeasuredWidth();
    }
    // The average may have changed, so the scroll limit is refreshed.
    updateMaxScroll();
  }

  private synchronized void resetState() {
    firstPosition = -1;
    lastPosition = 0;

    firstChildX = scrollX = prevScrollX = 0;
    maxScrollX = Integer.MAX_VALUE;

    // In edit mode there is no scroller or detector, so touch and scrolling code must not run
    // there.
    if (!isInEditMode()) {
      scroller = new Scroller(getContext());
      gestureDetector = new GestureDetector(getContext(), gestureListener);
      // Long presses are detected only when a listener exists; otherwise holding a finger would
      // not interrupt scrolling.
      gestureDetector.setIsLongpressEnabled(itemLongClickListener != null);
    }

    isScrolling = false;

    averageWidth = 0;
    widthsDirty = true;
    childWidths = new SparseIntArray();
    if(!scrollBarsAwakened) {
      scrollBarsAwakened = true;
      awakenScrollBars();
    }
  }

  private synchronized void scrollAndLayout() {
    if (adapter != null) {
      // scroll
      if (scroller.computeScrollOffset()) {
        scrollX = scroller.getCurrX();
      }

      // bounds check
      if (scrollX <= 0) {
        scrollX = 0;
        scroller.forceFinished(true);
      }
      if (scrollX >= maxScrollX) {
        scrollX = maxScrollX;
        scroller.forceFinished(true);
      }

      // layout
      final int dx = prevScrollX - scrollX;
      removeOffscreenViews(dx);
      fillList(dx);
      if (getChildCount() > 0) {
        int left = firstChildX + dx;
        firstChildX += dx;
        for (int i = 0; i < getChildCount(); ++i) {
          View child = getChildAt(i);
          int cw = child.getMeasuredWidth();
          // Children are centred vertically, with top at (height - childHeight) / 2.
          int ch = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
          child.layout(left, ch, left + cw, (getMeasuredHeight() + child.getMeasuredHeight()) / 2);
          left += cw;
        }
      }
      prevScrollX = scrollX;

      // While a fling runs, the method re-posts itself so that each frame advances the animation.
      if (!scroller.isFinished()) {
        post(new Runnable() {
          @Override
          public void run() {
            scrollAndLayout();
          }
        });
      }
    }
    awakenScrollBars();
  }

  //-----------------------------
  // Public methods

  @Override
  public Adapter getAdapter() {
    return adapter;
  }

  /**
   * Sets the adapter and resets the list.
   *
   * @param adapter
   */
  public void setAdapter(ListAdapter adapter) {
    if (this.adapter != null) {
      this.adapter.unregisterDataSetObserver(dataSetObserver);
    }
    this.adapter = adapter;
    // The new adapter must be non-null because the observer is registered on it directly.
    this.adapter.registerDataSetObserver(dataSetObserver);
    synchronized (this) {
      resetState();
      removeAllViewsInLayout();
      requestLayout();
      updateMaxScroll();
    }
  }

  // Constructor
  public HorizontalListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    resetState();
  }

  private void recordChildWidth(int widthPx, int position) {
    // Recomputing only when a position's width changes keeps repeated measurements cheap. For
    // example, widths 100 and 120 give an average of 110.
    if (childWidths.get(position, -1) != widthPx) {
      childWidths.put(position, widthPx);
      float totalWidth = 0;
      for (int i = 0; i < childWidths.size(); i++) {
        int key = childWidths.keyAt(i);
        totalWidth += childWidths.get(key);
      }
      averageWidth = totalWidth / childWidths.size();
      widthsDirty = true;
    }
  }

  private void updateMaxScroll() {
    // Recomputes while some items are still unmeasured or the widths are dirty. For example, an
    // average of 110, 20 items and a width of 600 give ceil(2200 - 600) = 1600.
    if (getCount() != childWidths.size() || widthsDirty) {
      int newMaxScroll = (int) Math.ceil(averageWidth * getCount() - getWidth());
      if (newMaxScroll < 0) {
        newMaxScroll = 0;
      }
      if (newMaxScroll != maxScrollX) {
        maxScrollX = newMaxScroll;
      }
      widthsDirty = false;
    }
  }

  private void measureChild(View child, ViewGroup.LayoutParams params) {
    int childHeightSpec;
    int childWidthSpec;
    int viewHeight = params.height;
    int viewWidth = params.width;
    // Negative values are MATCH_PARENT or WRAP_CONTENT: the height is capped at the list's height,
    // and the width is unspecified so that items take their natural width.
    if (viewHeight < 0) {
      childHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
    } else {
      childHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
    }
    if (viewWidth < 0) {
      childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
    } else {
      childWidthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
    }

    child.measure(childWidthSpec, childHeightSpec);
  }

  private void removeOffscreenViews(final int dx) {
    // Remove views to the left of our view
    View child = getChildAt(0);
    // A child whose right edge will be at or left of 0 is recycled, and firstChildX and
    // firstPosition advance so that the index-to-position mapping stays correct.
    while (child != null && child.getRight() + dx <= 0) {
      firstChildX += child.getMeasuredWidth();
      recycler.offer(child);
      removeViewInLayout(child);
      firstPosition++;
      child = getChildAt(0);
    }
    // Remove views to the right of our view
    child = getChildAt(getChildCount() - 1);
    // A child whose left edge will be at or beyond the width is recycled, and lastPosition steps
    // back so that fillList can re-add it later.
    while (child != null && child.getLeft() + dx >= getWidth()) {
      recycler.offer(child);
      removeViewInLayout(child);
      lastPosition--;
      child = getChildAt(getChildCount() - 1);
    }
  }

  @Override
  protected int computeHorizontalScrollExtent() {
    return getWidth();
  }

  @Override
  protected int computeHorizontalScrollOffset() {
    return prevScrollX;
  }

  @Override
  protected int computeHorizontalScrollRange() {
    // The range is the view width plus maxScrollX, so the scrollbar reaches its end exactly at
    // maxScrollX.
    return getWidth() + maxScrollX;
  }

  // OnGestureListener
  private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown(MotionEvent e) {
      isScrolling = false;
      for (int i=0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        boolean insideChild = isTouchInside(e, child);
        // Marks as pressed only the child under the finger.
        child.setPressed(insideChild);
      }
      // Stopping any fling lets a touch halt the list, and returning true claims the gesture so
      // that later events reach the detector.
      return stopFling();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // reset child presses
      for (int i=0; i<getChildCount(); i++)
        getChildAt(i).setPressed(false);
      // Velocity is negated because a finger moving right (positive) should scroll back toward
      // earlier items.
      return fling(velocityX);
    }

    /**
     * Check if the touch event is within the given view
     *
     * @param event
     * @param v
     *
     * @return true if the touch lies within the view's screen bounds
     */
    private boolean isTouchInside(MotionEvent event, View v) {
      // ...check if the touch is within the current view
      Rect r = new Rect();
      int[] coords = new int[2];
      // Both the view bounds and the raw event coordinates are in screen space, so the test works
      // whatever the scroll or nesting.
      v.getLocationOnScreen(coords);
      int childX = coords[0];
      int deltaX = childX + v.getWidth();
      int childY = coords[1];
      int deltaY = childY + v.getHeight();

      r.set(childX, childY, deltaX, deltaY);

      return r.contains((int)event.getRawX(), (int)event.getRawY());
    }

    @Override
    public void onLongPress(MotionEvent e) {
      if (itemLongClickListener == null)
        return;
      for (int i=0; i<getChildCount(); i++) {
        View child = getChildAt(i);
        if (isTouchInside(e, child)) {
          itemLongClickListener.onItemLongClick(HorizontalListView.this, child,
                                                firstPosition + 1 + i,
                                                adapter.getItemId(firstPosition + 1 + i));
          break;
        }
      }
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // reset child presses
      for (int i=0; i<getChildCount(); i++)
        getChildAt(i).setPressed(false);
      isScrolling = true;
      synchronized (HorizontalListView.this) {
        // distanceX is positive when the finger moves left, which increases scrollX and reveals
        // later items.
        scrollX += (int)distanceX;
        scrollAndLayout();
      }
      prevScrollX = scrollX;
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      boolean handled = false;
      if (itemClickListener == null && itemSelectedListener == null) {
        return handled;
      }
      for (int i=0; i<getChildCount(); i++) {
        View child = getChildAt(i);
        if (isTouchInside(e, child)) {
          // The click and selected listeners are both notified for the same tapped child.
          if (null != itemClickListener) {
            itemClickListener.onItemClick(HorizontalListView.this, child,
                                          firstPosition + 1 + i,
                                          adapter.getItemId(firstPosition + 1 + i));
            handled = true;
          }
          if (null != itemSelectedListener) {
            itemSelectedListener.onItemSelected(HorizontalListView.this, child,
                                                firstPosition + 1 + i,
                                                adapter.getItemId(firstPosition + 1 + i));
            handled = true;
          }
          break;
        }
      }
      return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      // reset child presses
      for (int i=0; i<getChildCount(); i++)
        getChildAt(i).setPressed(false);
      return false;
    }
  };

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean handled = false;
    int action = ev.getAction();
    // Idleness is captured before the detector runs, because onDown stops a fling and would hide
    // that one was running.
    boolean wasIdle = !isScrolling && scroller.isFinished();
    handled = gestureDetector.onTouchEvent(ev);
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
      isScrolling = false;
    }
    // cancel the action for children if the gesture was handled or we are scrolling,
    // except for a down on an idle list
    if (handled || isScrolling) {
      // Children receive a cancel instead of the real event so they drop presses and clicks. The
      // exception is a DOWN on an idle list, which children need in order to start their own tap
      // handling.
      if (action != MotionEvent.ACTION_DOWN || !wasIdle) {
        ev.setAction(MotionEvent.ACTION_CANCEL);
      }
    }
    super.dispatchTouchEvent(ev);
    // Always returning true keeps the rest of the gesture coming to this list.
    return true;
  }

  @Override
  public int getCount() {
    return (adapter == null) ? 0 : adapter.getCount();
  }

  @Override
  public View getSelectedView() {
    return null;
  }

  protected boolean stopFling() {
    scroller.forceFinished(true);
    return true;
  }

  protected boolean fling(float velocityX) {
    synchronized (this) {
      // The fling is bounded to 0..maxScrollX; requestLayout leads to onLayout and
      // scrollAndLayout, which follow it.
      scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
    }
    requestLayout();
    return true;
  }

  @Override
  protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    if (adapter == null) {
      return;
    }

    if (changed) {
      // A size change invalidates maxScrollX, which depends on the view width.
      widthsDirty = true;
    }

    // data invalid
    if(dataChanged) {
      // After a data change, views are rebuilt from position 0 with the old scroll restored.
      // Because prevScrollX is now 0, the next scrollAndLayout shifts the new children by the
      // whole saved offset.
      int scrollPos = prevScrollX;
      resetState();
      removeAllViewsInLayout();
      scrollX = scrollPos;
      dataChanged = false;
    } else {
      for (int i=0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        if (child.isLayoutRequested() && child.getLayoutParams() != null) {
          measureChild(child, child.getLayoutParams());
        }
      }
    }

    // scroll and layout
    scrollAndLayout();

    // scroll to pending position
    if (pendingSelection > -1 && getCount() > 0) {
      int targetPosition = pendingSelection;
      // The target's pixel position is estimated from content width and count, then centred. For
      // example, position 5, maxScrollX 1600, width 600, count 20 and average 110 give 550 - 300 +
      // 55 = 305, and scrollAndLayout then clamps the result.
      scrollX = targetPosition * (maxScrollX+getWidth()) / getCount();
      scrollX -= getWidth() / 2;
      scrollX = (int) (scrollX + averageWidth / 2.0f);
      scrollAndLayout();
      // kill it
      pendingSelection = -1;
    }
  }

  public void scrollToPosition(int position) {
    if (position >= 0 && position < getCount()) {
      // Out-of-range positions are ignored; the scroll is applied in the next onLayout, once
      // widths are known.
      pendingSelection = position;
      requestLayout();
    }
  }

  @Override
  public void setAdapter(Adapter adapter) {
    setAdapter((ListAdapter) adapter);
  }

  @Override
  public void setOnItemClickListener(OnItemClickListener listener) {
    itemClickListener = listener;
  }

  @Override
  public void setOnItemLongClickListener(OnItemLongClickListener listener) {
    itemLongClickListener = listener;
    // The detector is absent only in edit mode.
    if (gestureDetector != null) gestureDetector.setIsLongpressEnabled(listener != null);
  }

  @Override
  public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    itemSelectedListener = listener;
  }

  @Override
  public void setSelection(int position) {
    // mark selected
    selectedPosition = position;
    // Only visible children are updated here; fillList applies the selected state to children
    // added later.
    for (int i=0; i<getChildCount(); i++) {
      View child = getChildAt(i);
      child.setSelected(firstPosition + 1 + i == selectedPosition);
    }
  }
}
