/*
 * A RectF that carries one piece of page text along with its page number and the page width and
 * height its coordinates refer to.
 */
package com.obnomex.pdf.engine;

import android.graphics.RectF;

public class PdfTextRect extends RectF {
	
	public String text;
	public int pageNumber;
	public float pageWidth, pageHeight;

	public PdfTextRect(String text, int pageNumber, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
		super();
		set(left, top, right, bottom);		
		this.pageWidth = pageWidth;		
		this.pageHeight = pageHeight;		
		this.text = text;
		this.pageNumber = pageNumber;
	}

	/**
	 * Lists text, page size and edges, but leaves out pageNumber.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PdfTextRect [text=");
		builder.append(text);
		builder.append(", pageWidth=");
		builder.append(pageWidth);
		builder.append(", pageHeight=");
		builder.append(pageHeight);
		builder.append(", left=");
		builder.append(left);
		builder.append(", top=");
		builder.append(top);
		builder.append(", right=");
		builder.append(right);
		builder.append(", bottom=");
		builder.append(bottom);
		builder.append("]");
		return builder.toString();
	}


}
