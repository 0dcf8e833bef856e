/*
 * Base holding two paints for subclasses: a 3-pixel outline stroke and a filled-and-stroked paint,
 * both left at default color.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Paint;

public class DbgRenderer {


    protected Paint strokePaint;
    protected Paint fillPaint;


    public DbgRenderer() {
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(3);
        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
}
