/*
 * Holds the state of one region of a reader page: page index, raw page, preview flag, bitmap,
 * bounds and viewport, plus the listeners to notify. Listeners sit in a WeakHashMap so the tile
 * does not keep them alive, and getListeners returns a copy made under the tile's lock. The
 * constructor needs PdfReaderActivity.getInstance() to be set and pageIndex to be a valid index
 * into its raw pages.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;

public class PdfTile {

	protected int pageIndex;
	protected boolean preview;
	/**
	 * Used as a weak set: only the keys matter and every value is null.
	 */
	protected WeakHashMap<PdfTileListener, Void> listeners;
	protected Bitmap bitmap;
	protected int tileWidth;
	protected int tileHeight;
	protected Rect bounds;
	protected Rect viewport;
	
	protected PdfRawPage rawPage;

	
	public PdfTile(int pageIndex, PdfTileListener listener, boolean preview) {
		this.pageIndex = pageIndex;
		rawPage = PdfReaderActivity.getInstance().getRawPages()[pageIndex];
		listeners = new WeakHashMap<PdfTileListener, Void>();
		if(listener != null) {
			listeners.put(listener, null);
		}
		this.preview = preview;

		bounds = new Rect();
		viewport = new Rect();
	}

	public synchronized void addListener(PdfTileListener listener) {
		// A null listener or one already registered is ignored, so each listener appears at most
		// once.
		if(listener != null && !listeners.keySet().contains(listener)) {
			listeners.put(listener, null);
		}
	}
	
	public synchronized void addListeners(Collection<PdfTileListener> listeners) {
		for(PdfTileListener listener : listeners) {
			addListener(listener);
		}
	}
		
	public Bitmap getBitmap() {
		// A bitmap recycled elsewhere is dropped, so callers get null rather than an unusable
		// bitmap.
		if(bitmap != null && bitmap.isRecycled()) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * @return the bounds
	 */
	public final Rect getBounds() {
		return bounds;
	}

	/**
	 * @return the listeners
	 */
	public final synchronized Collection<PdfTileListener> getListeners() {
		//copy
		Collection<PdfTileListener> newListeners = new ArrayList<PdfTileListener>();
		for(PdfTileListener listener : listeners.keySet()) {
			if(listener != null) {
				newListeners.add(listener);
			}
		}
		return newListeners;
	}

	/**
	 * @return the pageIndex
	 */
	public final int getPageIndex() {
		return pageIndex;
	}

	/**
	 * @return the viewport
	 */
	public final Rect getViewport() {
		return viewport;
	}

	/**
	 * @return the preview
	 */
	public final boolean isPreview() {
		return preview;
	}
	
}
