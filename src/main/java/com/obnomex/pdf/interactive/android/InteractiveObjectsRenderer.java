/*
 * Holds the paints, hint text and highlight state that InteractiveObjectsManager's page drawing
 * reads. The manager's setSelectedCell writes highlightedCell and highlightDirection, and every
 * page's draw call uses this one shared object. Colors are ARGB: the focused cell gets translucent
 * cyan, the rest of its word a faint black wash, and the activation hint white text on
 * half-transparent black.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.interactive.crosswords.Crossword;

public class InteractiveObjectsRenderer {


    /**
     * Null means no highlight. draw compares cells by identity with this reference.
     */
    protected Crossword.Cell highlightedCell;
    protected Crossword.WORD_DIRECTION highlightDirection;
    protected Paint highlightPaint;
    protected Paint wordPaint;
    protected Paint textPaint;
    protected Paint arrowPaint;
    /**
     * Reused rectangle, reset for each hint, so drawing allocates none per frame.
     */
    protected RectF hintRect = new RectF();
    protected Paint hintBackgroundPaint;
    protected Paint hintTextPaint;
    /**
     * Localized hint text, read once from resources when the renderer is built.
     */
    protected String hintText;


    public InteractiveObjectsRenderer(Context context) {
        this.highlightPaint = new Paint();
        this.highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.highlightPaint.setColor(0x4D00FFFF);

        this.wordPaint = new Paint();
        this.wordPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.wordPaint.setColor(0x1A000000);

        this.textPaint = new Paint();
        this.textPaint.setColor(0xff000000);
        this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // CENTER alignment lets draw pass a cell's center x directly as the text position.
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setAntiAlias(true);

        this.arrowPaint = new Paint();
        this.arrowPaint.setColor(0xff000000);
        this.arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.arrowPaint.setTextAlign(Paint.Align.CENTER);
        this.arrowPaint.setAntiAlias(true);
        // A bold monospace face keeps the arrow glyphs a uniform, heavy width inside cells.
        final Typeface arrowTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        this.arrowPaint.setTypeface(arrowTypeface);


        hintBackgroundPaint = new Paint();
        hintBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        hintBackgroundPaint.setColor(0x80000000);
        hintBackgroundPaint.setAntiAlias(true);

        hintTextPaint = new Paint();
        hintTextPaint.setColor(0xffffffff);
        hintTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        hintTextPaint.setTextAlign(Paint.Align.CENTER);
        hintTextPaint.setAntiAlias(true);
        hintText = context.getText(R.string.interactiveObjectActivationHint).toString();
    }


}
