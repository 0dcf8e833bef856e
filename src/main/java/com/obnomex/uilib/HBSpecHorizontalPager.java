/*
 * Hosts pages side by side and snaps the scroll so that each page's child ends flush with the
 * pager's right edge. The first child is placed at getEdgeOffset() and every later child follows
 * directly to its right, while getPageOffset(n) sums the widths of children 1..n. Scrolling by
 * that sum therefore lines up child n's right edge with the view's right edge. snapToPage and
 * onMeasure choose a target and drive the inherited scroller, and computeScroll advances it each
 * frame and then commits pendingPage into currentPage.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class HBSpecHorizontalPager extends HorizontalPager {

  @Override
  protected void snapToPage() {
    int width = getWidth();
    int scrollX = getScrollX();
    int whichPage = currentPage;
    // Distance dragged away from the current page's rest position; it is negative when dragged
    // toward earlier pages.
    int deltaX = scrollX - getPageOffset(currentPage);

    // A page changes only past a quarter of the width. With width 400 the threshold is 100, so a
    // drag of 150 moves one page while a drag of 80 springs back, and the first and last pages
    // never step past the ends.
    if (deltaX < 0 && currentPage != 0 && width / 4 < -deltaX) {
      whichPage -= 1;
    }
    else if (deltaX > 0 && currentPage + 1 != getChildCount() && width / 4 < deltaX) {
      whichPage += 1;
    }

    // -1 asks smoothScrollToPage to derive a duration from the distance.
    smoothScrollToPage(whichPage, -1);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (isInEditMode()) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    // Both dimensions must be EXACTLY, otherwise this throws, because the page offsets depend on a
    // fixed own size.
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
      throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
    }
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
      throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
    }

    // Measure the child views
    setMeasuredDimension(widthSize, heightSize);
    final int count = getChildCount();
    // Children may be at most as wide as the pager, but they can be narrower, which makes pages of
    // differing widths.
    final int measuredWidth = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      child.measure(measuredWidth, heightMeasureSpec);
    }

    // On first layout it jumps straight to the current page with no animation, and the zero-length
    // scroll keeps the scroller's position in step.
    if (firstLayout) {
      final int pageOffset = getPageOffset(currentPage);
      scrollTo(pageOffset, 0);
      scroller.startScroll(pageOffset, 0, 0, 0);
    }
    else if (widthSize != lastMeasuredWidth) {
      Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
          .getDefaultDisplay();
      int displayWidth = display.getWidth();

      // After a width change, the clamped current page is re-targeted; the loop computes the same
      // sum as getPageOffset.
      pendingPage = Math.max(0, Math.min(currentPage, getChildCount() - 1));

      int targetOffset = 0;
      final int pendingPage2 = pendingPage;
      for (int i = 1; i <= pendingPage2 && i < getChildCount(); i++) {
        targetOffset += getChildAt(i).getMeasuredWidth();
      }

      final int newX = targetOffset;
      final int delta = newX - getScrollX();

      // A zero-duration scroll moves instantly to the recomputed offset on the next computeScroll.
      scroller.startScroll(getScrollX(), 0, delta, 0, 0);
    }

    lastMeasuredWidth = widthSize;
  }

  public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void smoothScrollToPage(int whichPage, int duration) {
    pendingPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));

    final int delta = getPageOffset(pendingPage) - getScrollX();

    int newduration = duration;
    if (duration < 0) {
      // The duration is proportional to the distance, at 500 ms per full width: a delta of 200 on
      // a width of 400 takes 250 ms.
      newduration = (int)(Math.abs(delta) / (float)getWidth() * 500f);
    }

    scroller.startScroll(getScrollX(), 0, delta, 0, newduration);

    invalidate();
  }

  protected int getPageOffset(int whichPage) {
    int targetOffset = 0;
    // Child 0's width is never added, so page 0 is at offset 0. For children of widths 300, 200
    // and 250, page 2 sits at 450.
    for (int i = 1; i <= whichPage && i < getChildCount(); i++) {
      targetOffset += getChildAt(i).getMeasuredWidth();
    }
    return targetOffset;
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

  // space left of the first child: own width minus the first child's width
  protected int getEdgeOffset() {
    if (getChildCount() < 1){
      return 0;
    }
    final int widthMinusCenterChild = getMeasuredWidth() - (getChildAt(0)).getMeasuredWidth();
    return widthMinusCenterChild;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (isInEditMode()) {
      return;
    }

    // The first child starts at the edge offset so that its right edge meets the pager's right
    // edge, and GONE children take no space.
    int offset = getEdgeOffset();
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        final int childWidth = child.getMeasuredWidth();
        child.layout(offset, 0, offset + childWidth, child.getMeasuredHeight());
        offset += childWidth;
      }
    }
  }
}
