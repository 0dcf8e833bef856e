/*
 * A TextView that creates a DimenScaler from its context and layout attributes and hands it its
 * padding and text size once at construction. On every measure pass it hands the scaler its
 * margins and measure specs.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.util.DimenScaler;

@SuppressWarnings("unused")
public class DSTextView extends TextView {

    protected DimenScaler dimenScaler;

    public DSTextView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        dimenScaler = DimenScaler.create(context,attrs);
        dimenScaler.scalePadding(this);
        // Text size is scaled after padding, both after TextView's constructor has applied attrs.
        dimenScaler.scaleTextSize(this);
    }

    public DSTextView(Context context, AttributeSet attrs, int style)
    {
        super(context,attrs,style);
        dimenScaler = DimenScaler.create(context,attrs);
        dimenScaler.scalePadding(this);
        dimenScaler.scaleTextSize(this);
    }

    /**
     * Pulls fresh display metrics and configuration from the resources; newConfig is passed only
     * to the superclass.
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
        // Margins are rescaled on each pass, then TextView measures with the scaled specs.
        int newWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        int newHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this,heightMeasureSpec);
        dimenScaler.scaleMargins(this);
        super.onMeasure(newWidthMeasureSpec,newHeightMeasureSpec);
    }

}
