/*
 * Lets the user drag one content child sideways with a ViewDragHelper to uncover menu views.
 * Content, menus, menu widths and snap thresholds come from layout attributes. The ids are
 * resolved in onFinishInflate, missing thresholds are filled in during onLayout, and the drag
 * callbacks use all of these to pin the content, show the menus and settle it on release.
 * computeScroll keeps the settle animation running frame by frame.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.obnomex.p4plib.R;

public class SwipeLayout extends FrameLayout {

  public ViewDragHelper dragHelper;

  private boolean dragging;

  private int leftMenuId;
  private int rightMenuId;
  private View leftMenu;
  private View rightMenu;

  private int contentId;
  private View contentView;

  private int leftMenuWidth;
  private int rightMenuWidth;

  private int leftSnapThreshold;
  private int rightSnapThreshold;

  public SwipeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout, defStyleAttr, 0);
    leftMenuId = a.getResourceId(R.styleable.SwipeLayout_swipeLeftMenu, -1);
    rightMenuId = a.getResourceId(R.styleable.SwipeLayout_swipeRightMenu, -1);
    contentId = a.getResourceId(R.styleable.SwipeLayout_swipeContentView, -1);

    leftMenuWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipeLeftMenuWidth, -1);
    rightMenuWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipeRightMenuWidth, -1);

    leftSnapThreshold = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipeLeftSnapThreshold, -1);
    rightSnapThreshold = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipeRightSnapThreshold, -1);

    dragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    a.recycle();
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    // An absent attribute leaves its id at -1, for which findViewById returns null; the callbacks
    // treat a null menu as no menu on that side, but contentView must be found because onLayout
    // reads its width.
    contentView = findViewById(contentId);
    leftMenu = findViewById(leftMenuId);
    rightMenu = findViewById(rightMenuId);

  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // A threshold below its menu width, or one missing while a width is set, or both missing,
    // becomes half the content width; content 400, width 120 and threshold 80 give 200. Once
    // filled it is no longer -1, so later layouts keep it.
    if ((leftSnapThreshold != -1 || leftMenuWidth != -1)) {

      if (leftSnapThreshold != -1 && leftMenuWidth != -1) {

        if (leftSnapThreshold < leftMenuWidth) {
          leftSnapThreshold = contentView.getWidth() / 2;
        }
      } else if (leftSnapThreshold == -1) {
        leftSnapThreshold = contentView.getWidth() / 2;
      }
    } else {
      leftSnapThreshold = contentView.getWidth() / 2;
    }

    // The right side follows the same rules; this early return only skips checks that could not
    // change the result.
    if (rightSnapThreshold == -1 && rightMenuWidth == -1) {
      rightSnapThreshold = contentView.getWidth() / 2;
      return;
    }

    if (rightSnapThreshold != -1 && rightMenuWidth != -1) {

      if (rightSnapThreshold < rightMenuWidth) {
        rightSnapThreshold = contentView.getWidth() / 2;
      }
    } else if (rightSnapThreshold == -1) {
      rightSnapThreshold = contentView.getWidth() / 2;
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return dragHelper.shouldInterceptTouchEvent(ev);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    dragHelper.processTouchEvent(event);
    // Once the drag passes 50 px, ancestors are asked not to intercept the rest of the gesture.
    this.requestDisallowInterceptTouchEvent(dragging);
    return true;
  }

  public class DragHelperCallback extends ViewDragHelper.Callback {

    @Override public boolean tryCaptureView(@NonNull View child, int pointerId) {
      return child == contentView;
    }

    @Override public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
      int newLeft = child.getLeft() + dx;

      // && binds before ||, so the content is pinned at 0 either when it moves right at or past 0
      // with no rightMenu, or when it reaches 0 or beyond to the left while leftMenu is null.
      return (dx > 0
          && rightMenu == null
          && left >= 0
          || leftMenu == null && left <= 0) ? 0 : newLeft;
    }

    @Override public void onViewPositionChanged(@NonNull View changedView, int leftN, int topN, int xOld, int yOld) {
      int dragDelta = Math.abs(leftN);
      dragging = dragDelta > 50;

      if (leftMenu != null) {
        // At left 0 or below, the left menu shows and the right one hides; content moved right
        // shows the right menu.
        leftMenu.setVisibility(leftN > 0 ? View.INVISIBLE : View.VISIBLE);
      }
      if (rightMenu != null) {
        rightMenu.setVisibility(leftN > 0 ? View.VISIBLE : View.INVISIBLE);
      }
    }

    @Override public void onViewReleased(@NonNull View releasedChild, float xVel, float yVel) {
      // Content moved right settles by rightMenuWidth and rightSnapThreshold: with width 120 and
      // threshold 200, a release at 150 settles at 120, at 50 back at 0, and at 250 fully open at
      // the content width. Without a width it opens or closes at half the content width.
      int left = releasedChild.getLeft();
      if (rightMenu != null && left > 0) {
        if (rightMenuWidth == -1) {
          dragHelper.settleCapturedViewAt(left > releasedChild.getWidth() / 2 ? releasedChild.getWidth() : 0, 0);
        } else {
          if (left > rightSnapThreshold) {
            dragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
          } else {
            dragHelper.settleCapturedViewAt(left > rightMenuWidth / 2 ? rightMenuWidth : 0, 0);
          }
        }
      } else if (leftMenu != null && releasedChild.getLeft() < 0) {
        // Mirror of the right side, using negative positions.
        if (leftMenuWidth == -1) {
          dragHelper.settleCapturedViewAt(left > -(releasedChild.getWidth() / 2) ? 0 : -releasedChild.getWidth(), 0);
        } else {
          if (left < -leftSnapThreshold) {
            dragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
          } else {
            dragHelper.settleCapturedViewAt(left > -(leftMenuWidth / 2) ? 0 : -leftMenuWidth, 0);
          }
        }
      }

      // Redraw so that computeScroll runs and drives the settle animation.
      invalidate();
    }
  }

  @Override public void computeScroll() {
    super.computeScroll();
    if (dragHelper.continueSettling(true)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  @Override public void setOnClickListener(OnClickListener l) {
    super.setOnClickListener(l);
  }

  public static final int NO_ID = 0;
}
