/*
 * Holds one page's geometry and draws it onto a canvas. scaleToWidth or scaleToHeight derives the
 * scaled size from the source box while keeping its aspect ratio; setZoom then derives drawRect
 * and drawBounds, and draw needs both, because it clips against drawBounds, which stays empty
 * until setZoom runs. draw chooses among a thumbnail tile, a full-page main tile and a zoom tile
 * from the view's PdfTileManager, queuing any that are missing. It then overlays media items and
 * the selected search highlight. Content comes either from a given PdfLib or, for split documents,
 * from the per-page document of a PPDCore.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaIcon;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;

import java.util.List;

public class PdfRawPage{

	protected Rect pageBounds = new Rect();
	protected RectF pageRect = new RectF();
	protected Rect drawBounds = new Rect();
	protected RectF drawRect = new RectF();
	protected int pageIndex;
	protected int pageNumbers[];
	protected int sourcePages[];	
	protected float pageWidth, pageHeight;
	protected float zoom = 1;
	protected boolean zoomed = false;
	protected int scaledWidth, scaledHeight;
	protected int sourceWidth, sourceHeight;
	protected PdfLib lib = null;
	protected PPDCore ppdCore;
	
	public PdfRawPage(PdfLib lib, int pageIdx, int sourceWidth, int sourceHeight) {
		super();
		this.lib = lib;
		this.pageIndex = pageIdx;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		
		selectedPaint.setAntiAlias(false);
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(true);
	}
	
	/**
	 * With this constructor lib stays null, so getLib routes through ppdCore.getDocument.
	 */
	public PdfRawPage(PPDCore ppdCore, int pageIdx, int sourceWidth, int sourceHeight) {
		super();
		this.ppdCore = ppdCore;
		this.pageIndex = pageIdx;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		
		selectedPaint.setAntiAlias(false);
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(true);
	}
	
	private void updateBounds(){
		pageRect.left = 0;
		pageRect.top = 0;
		pageRect.right = pageWidth;
		pageRect.bottom = pageHeight;
		
		pageBounds.left = 0;
		pageBounds.top = 0;
		pageBounds.right = scaledWidth;
		pageBounds.bottom = scaledHeight;
		
	}
	
	/**
	 * Source 801x1200 scaled to height 600 gives scaledWidth 400, truncated by int division, while
	 * pageWidth stays 400.5 because the assignment to the float pageHeight makes the second
	 * product float; a zero sourceHeight throws ArithmeticException.
	 */
	public int scaleToHeight(int height){		
		this.scaledHeight = height;
		this.scaledWidth =  sourceWidth * height / sourceHeight;
		this.pageWidth = sourceWidth * (pageHeight = height) / sourceHeight;
		updateBounds();
		return scaledWidth;		
	}
	
	/**
	 * Mirror of scaleToHeight: source 800x1200 at width 400 gives scaledHeight 600 and pageHeight
	 * 600.0.
	 */
	public int scaleToWidth(int width){
		this.scaledWidth = width;
		this.scaledHeight =  sourceHeight * width / sourceWidth;
		this.pageHeight = sourceHeight * (pageWidth = width) / sourceWidth;		
		updateBounds();
		return scaledHeight;		
	}
	
	public int getHeight(){
		return scaledHeight;
	}
	
	public int getWidth(){
		return scaledWidth;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}

	public int[] getSourcePages() {
		return sourcePages;
	}

	public int[] getPageNumbers() {
		return pageNumbers;
	}

	protected Paint bitmapPaint = new Paint();
	/**
	 * A single static gray fill shared by all pages, used to paint black-box media items.
	 */
	protected static Paint fillPaint;	
	protected Paint selectedPaint = new Paint();
	protected Paint mediaPaint = new Paint();
	protected Rect  clipBounds = new Rect();
	
	static{
				
		fillPaint = new Paint();
		fillPaint.setColor(Color.GRAY);
		fillPaint.setStyle(Paint.Style.FILL);
		
	}
	
	public void draw(Canvas canvas, final PdfView pdfView, final boolean quality, boolean onMoving, boolean selected) {
		try{
			
			PdfTileManager tileMan = pdfView.getTileManager();				
			// The thumbnail is fetched up front as the last fallback in every zoom case.
			PdfTileManager.Tile aThumbTile = tileMan.getThumbTile(pageIndex, pdfView);				
			PdfTileManager.Tile aMainTile = null;
			PdfTileManager.Tile aTile = null;
			
			Rect bounds = null;				
			Paint composePaint = null;
			
			{					
				final int pageIndex = this.pageIndex;
				final int pageWidth = this.pageBounds.width();
				final int pageHeight = this.pageBounds.height();
				
				try{
					
					// The key combines page index, quality level (5 or 1) and current page size,
					// so resizing the page misses the cached main tile.
					final String key = tileMan.getTileKey(
							pageIndex, quality ? 5L : 1L, 
								pageWidth, pageHeight);
					
					aMainTile = tileMan.tileCache.get(key);
					
					if(aMainTile == null){
						// While moving, pending requests for this page are cancelled before the
						// new one is queued.
						if(onMoving)
							tileMan.cancelPageRequests(pageIndex);
						
						aMainTile = tileMan.new Tile(
								quality ? 5 : 1, 
										pageIndex, pageWidth, pageHeight, null, false, pdfView);
						// A just-queued tile has no content yet, so it is cleared to force the
						// fallback paths below.
						tileMan.queueTile(aMainTile);
						// the requested tile is not usable until it has been loaded
						aMainTile = null;
						
					}
						
				}catch(Throwable t){
					Log.e("PdfTileManager", "requestFitPageTile", t);
					aMainTile = null;
				}

			}
			
			
			composePaint = selected ? selectedPaint : bitmapPaint;					
			
			// When the clip misses the page nothing is drawn at all, media and highlight included;
			// otherwise clipBounds now holds the intersection used by the zoom tile and media
			// code.
			canvas.getClipBounds(clipBounds);
			if(!clipBounds.intersect(drawBounds))
				return;
			
			// Zoom tiles are used only for a quality pass while zoomed beyond 1; other zoom levels
			// stretch the main or thumbnail tile over drawBounds.
			if(quality && this.zoom > 1f && zoomed){									
				
				aTile = tileMan.getZoomTile(					
						pageIndex, onMoving, drawBounds.width(), drawBounds.height(), clipBounds, pdfView);					
				
				// The zoom tile is used only if its bounds contain the visible area; if its
				// content does not cover it, the main or thumbnail tile is painted underneath
				// first.
				if(aTile != null && aTile.getBounds().contains(clipBounds)){			
					
					if(!aTile.covers(clipBounds)){
						if(aMainTile != null && aMainTile.getBitmap() != null)
							aMainTile.draw(canvas, drawBounds, composePaint);
						else if(aThumbTile != null && aThumbTile.getBitmap() != null)
							aThumbTile.draw(canvas, drawBounds, composePaint);
					}
					

					aTile.draw(canvas, aTile.getBounds(), composePaint);
				
				}else{			
					
					if(aTile != null){
						
						// The zoom tile is re-requested for the current clip only while the view
						// is neither scrolling nor flinging, so no requests pile up during
						// movement.
						if(!pdfView.isScrolling() && !pdfView.isFlinging()){
							
							aTile.setRequestBounds(clipBounds);
							aTile.ready.set(false);
							
							tileMan.queueTile(aTile);
							
							tileMan.worker.wakeUp();
							
						}
						
					}						
					
					if(aMainTile == null || aMainTile.getBitmap() == null){
						if(aThumbTile != null && aThumbTile.getBitmap() != null){								
							bounds = drawBounds;
							aThumbTile.draw(canvas, bounds, composePaint);
						}
					}else{
						
						bounds = drawBounds;
						aMainTile.draw(canvas, bounds, composePaint);
					}		
					
				}			
				
			}else if(zoom > 1f){			
							
				if(aMainTile != null && aMainTile.getBitmap() != null && quality)
					aMainTile.draw(canvas, drawBounds, composePaint);						
				else if(aThumbTile != null && aThumbTile.getBitmap() != null)
					aThumbTile.draw(canvas, drawBounds, composePaint);
				
			}else if(zoom == 1f){				
					
					final boolean fullLoaded = aMainTile != null && aMainTile.getBitmap() != null;
					
					// At zoom 1 the main tile is drawn directly only when its bounds equal
					// pageBounds; otherwise a ready zoom tile covering the clip is preferred.
					final boolean rightSize =	(fullLoaded	&& aMainTile.getBounds().width() == pageBounds.width() &&
																   aMainTile.getBounds().height() == pageBounds.height());
																   
					if(fullLoaded && rightSize){
						bounds = pageBounds;
						aMainTile.draw(canvas, bounds, composePaint);
					}else if(fullLoaded){
						
						aTile = tileMan.getZoomTile(
								pageIndex, onMoving, pageBounds.width(), pageBounds.height(), clipBounds, pdfView);						
						
						if(	aTile != null && aTile.ready.get() && aTile.getBounds().contains(clipBounds)){
								
							aTile.draw(canvas, aTile.getBounds(), composePaint);
						
						}else{
							
							// Unlike the zoomed branch, this one re-queues the zoom tile only if
							// it already holds a bitmap, and meanwhile the main tile is stretched
							// to the page.
							if(aTile != null && aTile.getBitmap() != null && !pdfView.isScrolling() && !pdfView.isFlinging()){
								aTile.setRequestBounds(clipBounds);
								aTile.ready.set(false);
								tileMan.queueTile(aTile);
								tileMan.worker.wakeUp();
							}
							
							if(aMainTile != null && aMainTile.getBitmap() != null){
								bounds = pageBounds;
								aMainTile.draw(canvas, bounds, composePaint);
							}
							
						}
						
					}else if(aThumbTile != null && aThumbTile.getBitmap() != null){
						bounds = pageBounds;
						aThumbTile.draw(canvas, bounds, composePaint);
					}
						
					
			}			
			
			// Each media item is scaled to the drawRect size and shifted to its origin. Black
			// boxes are then filled gray, other items get their icon or else a default bitmap, and
			// articles get no placeholder.
			List<PdfMedia.PdfMediaItem> mediaItems = pdfView.getMediaItemsForPage(pageIndex);
			if (mediaItems != null) {						
				mediaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mediaPaint.setAntiAlias(true);
				mediaPaint.setStrokeWidth(0);
				mediaPaint.setColor(Color.GREEN);
				mediaPaint.setAlpha(150);
				
				for (PdfMedia.PdfMediaItem mediaItem : mediaItems) {
					
					RectF itemRect = mediaItem.scaleToFit(drawRect.width(), drawRect.height());
					itemRect.offset(drawRect.left, drawRect.top);
					mediaItem.translateToRect(itemRect, clipBounds);

					PdfMediaIcon icon = PdfMediaManager.getInstance().getIcon(mediaItem.getMediaType(), true);
					if(mediaItem instanceof PdfMedia.PdfBlackBox){
						canvas.drawRect(itemRect, fillPaint);
					}else if(icon != null && icon.draw(canvas, itemRect, zoom) == true){
						// the media icon has been drawn
					}
					else if (mediaItem instanceof PdfMedia.PdfArticleHtml || mediaItem instanceof PdfMedia.PdfArticleJson) {
						// articles get no placeholder image
					} else {
						Bitmap iconBmp = PdfMediaManager.getInstance().loadBitmap(R.drawable.pdf_media_img_default);
						if (iconBmp != null)
							canvas.drawBitmap(iconBmp, itemRect.left, itemRect.top, null);
					}
					if (mediaItem instanceof PdfMedia.PdfGalleryEmbedded) {
						boolean gotcha = false;
						// Embedded galleries are registered once, matched by item identity against
						// the view's existing gallery rectangles.
						for (int i = 0; i < pdfView.galleryRects.size(); i++) {
							if (pdfView.galleryRects.get(i).getItem() == mediaItem) {
								gotcha = true;
								break;
							}
						}
						if (!gotcha)
							pdfView.addGalleryRect(new GalleryRect(false,mediaItem));
					}
					// onReaderReady is invoked once for every media item on every draw of the
					// page.
					PdfReaderActivity.getInstance().onReaderReady();
				}

			}
			
			PdfTextSearchController txtSearch = PdfReaderActivity.getInstance().getTextSearchController();				
			if(txtSearch != null && txtSearch.getSelectedResult() != null){					
				PdfTextSearchResult result = txtSearch.getSelectedResult();					
				// Only the page that owns the selected search result draws its highlight, sized to
				// drawRect.
				if(result.getPage() == this){						
					result.drawHighlight(canvas, drawRect.width(), drawRect.height(), drawRect.left, drawRect.top);						
				}					
			}
		
		}catch(Exception e){
			
		}

	}

	/**
	 * For split documents this opens or reuses the per-page document and can return null when the
	 * page file is missing, disabled or fails to open.
	 */
	public PdfLib getLib() {
		if(lib == null)
			return ppdCore.getDocument(pageIndex);
		return lib;
	}

	public boolean isPortrait() {
		return !isLandscape();
	}
	
	public boolean isLandscape() {
		// Returns true when the source is taller than it is wide; isPortrait is simply its
		// negation.
		return sourceHeight > sourceWidth;
	}

	/**
	 * A zoom at or below 1 is stored as 1 and copies the page bounds; otherwise pageRect 400.5x600
	 * at zoom 1.5 gives drawRect 600.75x900 and, floored, drawBounds 600x900.
	 */
	public void setZoom(float zoom, boolean zoomed) {
		this.zoomed = zoomed;
		this.zoom = zoom;
		if(zoom <= 1f){
			this.zoom = 1f;
			drawBounds.set(pageBounds);
			drawRect.set(pageRect);
		}else{
			drawRect.left = pageRect.left * zoom;
			drawRect.top = pageRect.top * zoom;
			drawRect.right = pageRect.right * zoom;
			drawRect.bottom = pageRect.bottom * zoom;
			drawBounds.left = (int) Math.floor(drawRect.left);
			drawBounds.top = (int) Math.floor(drawRect.top);
			drawBounds.right = (int) Math.floor(drawRect.right);
			drawBounds.bottom = (int) Math.floor(drawRect.bottom);
		}
	}
	
}
