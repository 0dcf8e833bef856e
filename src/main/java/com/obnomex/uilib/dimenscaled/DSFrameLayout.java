/*
 * A FrameLayout that owns a DimenScaler made from its context and layout attributes. The scaler
 * gets the padding in each constructor, and the margins plus both measure specs in every onMeasure
 * before the frame measures its children.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obnomex.util.DimenScaler;

public class DSFrameLayout extends FrameLayout {

    protected DimenScaler dimenScaler;

    public DSFrameLayout(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        dimenScaler = DimenScaler.create(context,attrs);
        dimenScaler.scalePadding(this);
    }

    public DSFrameLayout(Context context, AttributeSet attrs, int style)
    {
        super(context,attrs,style);
        dimenScaler = DimenScaler.create(context,attrs);
        dimenScaler.scalePadding(this);
    }

    /**
     * The scaler reads the display metrics and configuration from the resources each time,
     * ignoring newConfig.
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
        // The children are measured against the scaled specs, since super.onMeasure receives them
        // in place of the parent's.
        int newWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        int newHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this,heightMeasureSpec);
        dimenScaler.scaleMargins(this);
        super.onMeasure(newWidthMeasureSpec,newHeightMeasureSpec);
    }
}
