/*
 * A platform TextView whose font comes from the customFont fontSource attribute. Both constructors
 * read that attribute once and, when it is present, set the Typeface that TextUtils.getTypeface
 * builds from it.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;

/**
 * This class is a TextView widget that takes the source of its font as xml attribute
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface tf = loadTypeface(context, attrs);
        if (tf != null) {
            this.setTypeface(tf);
        }
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Typeface tf = loadTypeface(context, attrs);
        if (tf != null) {
            this.setTypeface(tf);
        }
    }

    /**
     * Yields null for a missing attrs set or an absent fontSource, which makes the constructors
     * skip setTypeface.
     */
    private Typeface loadTypeface(Context context, AttributeSet attrs) {
        String typefaceSource = null;
        if (attrs != null) {
            // With 0, 0 no default style attribute or resource is used, only the inflated
            // attributes and the theme.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.customFont,
                    0, 0);
            typefaceSource = a.getString(R.styleable.customFont_fontSource);
            a.recycle();
        }
        if (typefaceSource == null) return null;

        return TextUtils.getTypeface(context,typefaceSource);
    }

}
