/*
 * Shows an image scaled uniformly so its width fills the view's measured width, anchored at the
 * top-left through the ImageView MATRIX scale type. The scale is computed whenever an image is
 * set, and again on each layout once the measured width is known.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends ImageView {

    private Matrix imageMatrix;

	public FitFolderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FitFolderImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Recomputes the scale from the current drawable before the superclass layout; a measured
	 * width of 600 and an intrinsic width of 300 give a factor of 2 on both axes.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final Drawable drawable = getDrawable();
		if (drawable != null) {
            float factor = (float) getMeasuredWidth() / drawable.getIntrinsicWidth();
            imageMatrix = new Matrix();
            imageMatrix.setScale(factor, factor);
            setImageMatrix(imageMatrix);
            setScaleType(ScaleType.MATRIX);
        }
		super.onLayout(changed, left, top, right, bottom);
	}

    public void setImageBitmap(Bitmap bm) {
        if (bm == null)
            super.setImageBitmap(bm);
        else {
            // Before the first measure pass the measured width is 0, so the factor is 0 until
            // onLayout recomputes it.
            float factor = (float) getMeasuredWidth() / bm.getWidth();
            imageMatrix = new Matrix();
            imageMatrix.setScale(factor, factor);
            setImageMatrix(imageMatrix);
            setScaleType(ScaleType.MATRIX);
            super.setImageBitmap(bm);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null)
            super.setImageDrawable(drawable);
        else {
            float factor = (float) getMeasuredWidth() / drawable.getIntrinsicWidth();
            imageMatrix = new Matrix();
            imageMatrix.setScale(factor, factor);
            setImageMatrix(imageMatrix);
            setScaleType(ScaleType.MATRIX);
            super.setImageDrawable(drawable);
        }
    }
}
