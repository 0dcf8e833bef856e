/*
 * Pages vertically by handing ViewPager's horizontal paging logic touch coordinates with x and y
 * swapped and scaled, while the transformer cancels each page's sideways slide and moves it up or
 * down instead.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

  public VerticalViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    setPageTransformer(true, new VerticalPageTransformer());
    setOverScrollMode(OVER_SCROLL_NEVER);
  }

  private class VerticalPageTransformer implements PageTransformer {

    @Override public void transformPage(View view, float position) {
      if (position < -1 || !(position <= 1)) {
        view.setAlpha(0);
      } else {
        view.setAlpha(1);
        view.setTranslationX(view.getWidth() * -position);
        view.setTranslationY(position * view.getHeight());
      }
    }
  }

  private MotionEvent swapXY(MotionEvent event){
    float width = getWidth();
    float height = getHeight();
    // Maps each coordinate proportionally onto the other axis: in a 400 x 800 view, (100, 600)
    // becomes (300, 200), and applying it again gives back (100, 600), which onInterceptTouchEvent
    // relies on.
    float newX = (event.getY() / height) * width;
    float newY = (event.getX()/width) * height;
    event.setLocation(newX,newY);
    return event;
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
    swapXY(ev);
    return intercepted;
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    return super.onTouchEvent(swapXY(ev));
  }
}
