/*
 * An edit text widget that reads a font source string from the customFont styleable's fontSource
 * attribute while being inflated. It applies the Typeface that TextUtils.getTypeface returns for
 * that string, and otherwise keeps whatever typeface the base class set up.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;

/**
 * This class is a EditText widget that takes the source of its font as xml attribute
 */

public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface tf = loadTypeface(context, attrs);
        // A null result leaves the typeface from the style or theme untouched.
        if (tf != null) {
            this.setTypeface(tf);
        }
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Typeface tf = loadTypeface(context, attrs);
        if (tf != null) {
            this.setTypeface(tf);
        }
    }

    /**
     * Returns null when attrs is null or fontSource is unset, so views created without attributes
     * keep their default font.
     */
    private Typeface loadTypeface(Context context, AttributeSet attrs) {
        String typefaceSource = null;
        if (attrs != null) {
            // The 0, 0 arguments mean no default style attribute or resource is consulted, so only
            // attrs and the theme can supply fontSource.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.customFont,
                    0, 0);
            typefaceSource = a.getString(R.styleable.customFont_fontSource);
            // The TypedArray is recycled as soon as the string is read, since it must not be used
            // afterwards.
            a.recycle();
        }
        if (typefaceSource == null) return null;

        return TextUtils.getTypeface(context, typefaceSource);
    }
}
