/*
 * A CustomFontTextView that takes a DimenScaler built from its context and layout attributes. It
 * passes itself to the scaler for padding and text size once at construction, and for margins and
 * measure specs on every measure pass.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

@SuppressWarnings("unused")
public class DSCustomFontTextView extends CustomFontTextView {

    protected DimenScaler dimenScaler;

    public DSCustomFontTextView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        // Built after the superclass constructor, so the scaler sees the padding and text size
        // that constructor already set.
        dimenScaler = DimenScaler.create(context,attrs);
        dimenScaler.scalePadding(this);
        dimenScaler.scaleTextSize(this);
    }

    public DSCustomFontTextView(Context context, AttributeSet attrs, int style)
    {
        super(context,attrs,style);
        dimenScaler = DimenScaler.create(context,attrs);
        dimenScaler.scalePadding(this);
        dimenScaler.scaleTextSize(this);
    }

    /**
     * Feeds the scaler the display metrics and configuration read from the resources, not the
     * newConfig argument.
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
        // The superclass measures with the specs returned by the scaler, not the parent's
        // originals.
        int newWidthMeasureSpec = dimenScaler.scaleWidthMeasureSpec(this, widthMeasureSpec);
        int newHeightMeasureSpec = dimenScaler.scaleHeightMeasureSpec(this,heightMeasureSpec);
        dimenScaler.scaleMargins(this);
        super.onMeasure(newWidthMeasureSpec,newHeightMeasureSpec);
    }
}
