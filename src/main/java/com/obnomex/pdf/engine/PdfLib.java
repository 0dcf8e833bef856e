/*
 * Contract for a document backend that exposes its pages and file, renders tiles into bitmaps, and
 * offers text search through PdfTextSearchProvider.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchProvider;

import java.io.File;

public interface PdfLib extends PdfTextSearchProvider{
	
	public void close(boolean terminate);
	
	public void noteRecentPage(int idx);
	
	public boolean renderTile(int aPageNumber, Bitmap bmp, int bmpWidth, int bmpHeight, int px, int py, int pw, int ph);
	
	public File getFile();
	
	public int getPageCount();
	
	public PdfRawPage[] getPages();
	
	public PdfRawPage getPage(int idx);
	
	public String getPath();

}
