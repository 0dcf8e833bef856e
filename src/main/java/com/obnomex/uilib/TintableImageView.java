/*
 * Image view that tints itself from a color state list read from the tintColors attribute,
 * applying the color for the current drawable state as a color filter whenever that state changes.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obnomex.p4plib.R;

public class TintableImageView extends AppCompatImageView {

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, 0, 0);
    tintColors = a.getColorStateList(R.styleable.TintableImageView_tintColors);
    a.recycle();
  }

  private ColorStateList tintColors;

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // tintColors is null when the attribute is absent, and a list that is not stateful is not
    // applied here; 0 is the fallback color when no state matches.
    if (tintColors != null && tintColors.isStateful()) {
      setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
    tintColors = a.getColorStateList(R.styleable.TintableImageView_tintColors);
    a.recycle();
  }
}
