/*
 * A FitFolderImageView with a DimenScaler created from the context and layout attributes. The
 * scaler is given the view's padding once in each constructor, and its margins and measure specs
 * on every measure pass.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

@SuppressWarnings("unused")
public class DSFitFolderImageView extends FitFolderImageView {

    protected DimenScaler dimenScaler;

    public DSFitFolderImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Same steps in both constructors; a third constructor added here must also create the
        // scaler, since onMeasure uses it without a null check.
        dimenScaler = DimenScaler.create(context,attrs);
        dimenScaler.scalePadding(this);
    }

    public DSFitFolderImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        dimenScaler = DimenScaler.create(context, attrs);
        dimenScaler.scalePadding(this);
    }

    /**
     * Refreshes the scaler from the current resources' display metrics and configuration after the
     * superclass handles the change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Auf veränderte Konfiguration reagieren, wenn sich z. B. die Dichte des Reader ändert.
        dimenScaler.setDisplayConfig(this.getContext().getResources().getDisplayMetrics(),this.getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int newWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        int newHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this,heightMeasureSpec);
        dimenScaler.scaleMargins(this);
        super.onMeasure(newWidthMeasureSpec,newHeightMeasureSpec);
    }

}
