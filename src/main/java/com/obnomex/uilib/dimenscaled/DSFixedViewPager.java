/*
 * A FixedViewPager that creates a DimenScaler from its context and layout attributes and scales
 * its padding once. On every measure pass it scales its margins and measures with the specs the
 * scaler returns.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

@SuppressWarnings("unused")
public class DSFixedViewPager extends FixedViewPager
{

    protected DimenScaler dimenScaler;

    /**
     * Only the two-argument constructor exists, so this view is always built with an attribute
     * set.
     */
    public DSFixedViewPager(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        dimenScaler = DimenScaler.create(context, attrs);
        dimenScaler.scalePadding(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Auf veränderte Konfiguration reagieren, wenn sich z. B. die Dichte des Reader ändert.
        dimenScaler.setDisplayConfig(this.getContext().getResources().getDisplayMetrics(),this.getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Both specs are replaced before super.onMeasure, so the pager's own measuring sees the
        // scaled sizes.
        int newWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        int newHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this,heightMeasureSpec);
        dimenScaler.scaleMargins(this);
        super.onMeasure(newWidthMeasureSpec,newHeightMeasureSpec);
    }
}
