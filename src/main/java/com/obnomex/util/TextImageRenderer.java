/*
 * Renders a string as a bitmap off screen. newBuilder records a layout resource, and build creates
 * a FrameLayout, inflates that layout into it and keeps its TextView with id textView. renderText
 * then sets the text, measures and lays out the container, and draws the TextView onto an
 * ARGB_8888 canvas. The width field, -1 by default, chooses between natural and fixed width.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

public class TextImageRenderer {

    int layoutRes;
    /**
     * A negative value means no width limit; zero or more is an exact width in pixels.
     */
    int width = -1;

    protected int widthSpec;
    protected int heightSpec;
	protected FrameLayout container;
	protected TextView textView;

	public static Builder newBuilder(int layoutRes) {
		
		Builder builder = new Builder();

		builder.renderer = new TextImageRenderer();
		builder.renderer.layoutRes = layoutRes;
		
		return builder;
	}
	
	protected void measureAndLayout() {
		
        // With width 300 the spec is EXACTLY 300 and long text wraps; with -1 it is UNSPECIFIED
        // and the text keeps its natural width. Height is always unspecified so every line fits.
        widthSpec = View.MeasureSpec.makeMeasureSpec((width < 0 ? 0 : width), (width < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((width < 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : width), FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(lp);

        // Views report 0 from getWidth and getHeight until they are laid out, so renderText
        // depends on this call.
        container.measure(widthSpec, heightSpec);
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
	}

	public Bitmap renderText(String text) {
		
		this.textView.setText(text);
		
		measureAndLayout();
		
        // The bitmap takes the TextView's laid-out size; createBitmap throws if either dimension
        // is 0.
        Bitmap b = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        textView.draw(c);
        
        return b;
	}
	
	/**
	 * Needs the container from build. Only a changed width triggers a new layout.
	 */
	public void setWidth(int width) {

		int oldWidth = this.width;
		this.width = width;
		
		if (oldWidth != width) {
			
			measureAndLayout();
		}
	}
	
	public static class Builder {
		
		TextImageRenderer renderer;
		
		/**
		 * Each call creates a new container for the same renderer. The empty container is laid out
		 * first, then the layout is inflated with the container as root. The returned view is
		 * therefore the container, and findViewById searches the inflated content.
		 */
		public TextImageRenderer build() {
			
			renderer.container = new FrameLayout(App.getInstance());
			
			renderer.measureAndLayout();
			
	        LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.getInstance());

	        View v = inflater.inflate(renderer.layoutRes, renderer.container);
	        
	        renderer.textView = (TextView) v.findViewById(R.id.textView);		
	        
			return renderer;
		}
	}
}
