package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import androidx.collection.LruCache;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders page tiles on one background worker and keeps them in a memory cache bounded by the
 * tile memory the reader computed. Three kinds of page tile exist: the thumbnail (also kept on
 * disk as "cache/<page>.thumb"), the full-page tile at quality 5 or 1 keyed by its pixel size,
 * and one zoom tile per page for the visible clip. Image files of photos and galleries are
 * decoded here too, and pages can be rendered into image files for bookmarks and sharing.
 * Listeners are called from the worker thread.
 */
public class PdfTileManager {

	/** thumbnail of a page, fitted into the reader's thumb size */
	public static final int QUALITY_THUMB = 0;
	/** full page at half resolution, used while the page is not drawn in quality */
	public static final int QUALITY_LOW = 1;
	/** full page at full resolution */
	public static final int QUALITY_HIGH = 5;
	/** part of a zoomed page */
	public static final int QUALITY_ZOOM = 10;
	/** decoded image file */
	public static final int QUALITY_FILE = 20;
	/** page rendered into an image file */
	public static final int QUALITY_TO_FILE = 30;

	/**
	 * Zoom tiles of further pages are dropped, the least recently used first.
	 */
	private static final int MAX_ZOOM_TILES = 4;

	/**
	 * Loaded tiles by key (see getTileKey), sized by their bitmap bytes.
	 */
	public final LruCache<String, Tile> tileCache;
	public final Worker worker;
	/**
	 * Largest number of bitmap bytes one tile may take.
	 */
	public int tileSize;

	protected File docDir;
	protected PdfTileDiskCache diskCache;
	protected final int maxMemoryPerTile;

	/** pending tiles, the newest request first */
	private final LinkedList<Tile> queue = new LinkedList<Tile>();
	/** the current zoom tile of each page, the most recently used last */
	private final LinkedHashMap<Integer, Tile> zoomTiles = new LinkedHashMap<Integer, Tile>(8, 0.75f, true);

	/**
	 * A tile of one raw page (or of an image file) with its bitmap once loaded. Bounds are the
	 * area of the page, in the pixels of the requested page size, that the bitmap covers.
	 */
	public class Tile extends PdfTile {

		protected final int quality;
		protected final int width;
		protected final int height;
		protected final String key;
		protected final Rect srcRect = new Rect();
		/**
		 * Set by setResult and read here without the lock.
		 */
		public final AtomicBoolean ready = new AtomicBoolean(false);

		// image file tiles
		protected File sourceFile;
		// render-to-file jobs
		protected File targetFile;
		protected Bitmap.CompressFormat targetFormat;
		protected int targetQuality;
		protected PdfTileFileListener fileListener;

		/**
		 * @param quality one of the QUALITY_ constants (5 and 1 for full pages)
		 * @param pageIndex the raw page index
		 * @param width page width in pixels the tile is rendered for
		 * @param height page height in pixels the tile is rendered for
		 * @param region the requested area of the page, null for the whole page
		 */
		public Tile(int quality, int pageIndex, int width, int height, Rect region, boolean preview, PdfTileListener listener) {
			super(pageIndex, listener, preview);
			this.quality = quality;
			this.width = width;
			this.height = height;
			// The key leaves out the region, so zoom tiles with different clips share one key.
			this.key = getTileKey(pageIndex, quality, width, height);
			if(region != null)
				viewport.set(region);
			else
				viewport.set(0, 0, width, height);
		}

		public Rect getSrcRect() {
			return srcRect;
		}

		/**
		 * True when the loaded bitmap is current and covers the whole rect.
		 */
		public synchronized boolean covers(Rect rect) {
			// Bounds are in page pixels of the requested size, not bitmap pixels.
			return ready.get() && getBitmap() != null && bounds.contains(rect);
		}

		/**
		 * Draws the whole bitmap into dst; nothing is drawn while no bitmap is loaded.
		 */
		public void draw(Canvas canvas, Rect dst, Paint paint) {
			Bitmap bmp;
			Rect src;
			// Bitmap and source rect are copied together, so a setResult on the worker cannot mix
			// two results.
			synchronized(this) {
				bmp = getBitmap();
				src = new Rect(srcRect);
			}
			if(bmp != null)
				canvas.drawBitmap(bmp, src, dst, paint);
		}

		public synchronized void setRequestBounds(Rect rect) {
			viewport.set(rect);
		}

		protected synchronized Rect getRequestBounds() {
			return new Rect(viewport);
		}

		protected synchronized void setResult(Bitmap bmp, Rect covered) {
			bitmap = bmp;
			tileWidth = bmp.getWidth();
			tileHeight = bmp.getHeight();
			srcRect.set(0, 0, tileWidth, tileHeight);
			// A full page of 1000x1400 rendered at half size gets srcRect 0,0,500,700 and bounds
			// 0,0,1000,1400.
			bounds.set(covered);
			ready.set(true);
		}

		protected synchronized void removeListener(PdfTileListener listener) {
			listeners.remove(listener);
		}

		protected PdfRawPage getRawPage() {
			return rawPage;
		}

		/**
		 * The cache key; image file tiles add the file path.
		 */
		protected String fileKey() {
			return sourceFile == null ? key : key + ":" + sourceFile.getAbsolutePath();
		}

		protected int getByteCount() {
			Bitmap bmp = getBitmap();
			// At least 1, even while no bitmap is loaded, so every entry counts toward the cache
			// size.
			return bmp == null ? 1 : Math.max(1, bmp.getByteCount());
		}
	}

	/**
	 * The background thread that works through the queue.
	 */
	public class Worker extends Thread {

		Worker() {
			super("PdfTileManager");
			// A daemon thread does not keep the process alive.
			setDaemon(true);
			// Below normal priority, so rendering gives way to the UI thread.
			setPriority(Thread.NORM_PRIORITY - 1);
		}

		public void wakeUp() {
			synchronized(queue) {
				queue.notifyAll();
			}
		}

		@Override
		public void run() {
			while(true) {
				Tile tile;
				synchronized(queue) {
					// Loops so that a wake-up with the queue still empty waits again.
					while(queue.isEmpty()) {
						try {
							queue.wait();
						}catch(InterruptedException e) {
							// An interrupt ends the worker for good; nothing else is rendered
							// afterwards.
							return;
						}
					}
					tile = queue.removeFirst();
				}
				try {
					process(tile);
				}catch(Throwable t) {
					Log.e("PdfTileManager", "tile " + tile.key, t);
					// A render-to-file listener always gets an answer, with null on failure; other
					// listeners hear nothing.
					if(tile.fileListener != null)
						tile.fileListener.onTileFileReady(null, tile.getPageIndex(), pageNumberOf(tile.getPageIndex()));
				}
			}
		}
	}

	public PdfTileManager(File docDir, int totalTileMemory, int maxMemoryPerTile) {
		this.docDir = docDir;
		this.maxMemoryPerTile = maxMemoryPerTile;
		this.tileSize = maxMemoryPerTile;
		diskCache = docDir == null ? null : PdfTileDiskCache.create(docDir);
		// totalTileMemory is the byte budget; entries are weighed by getByteCount.
		tileCache = new LruCache<String, Tile>(totalTileMemory) {
			@Override
			protected int sizeOf(String key, Tile value) {
				return value.getByteCount();
			}
		};
		worker = new Worker();
		worker.start();
	}

	public String getTileKey(int pageIndex, long quality, int width, int height) {
		// For example, page 3 at quality 5 and 1080x1920 gives "3:5:1080x1920".
		return pageIndex + ":" + quality + ":" + width + "x" + height;
	}

	/**
	 * Queues a tile unless it is already loaded. A pending tile with the same key takes over the
	 * listeners of the new request and moves to the front.
	 */
	public void queueTile(Tile tile) {
		synchronized(queue) {
			// Zoom and render-to-file tiles are always queued; each render-to-file request is its
			// own job.
			if(tile.quality != QUALITY_ZOOM && tile.quality != QUALITY_TO_FILE) {
				Tile cached = tileCache.get(tile.fileKey());
				if(cached != null) {
					// The caller's listeners join the loaded tile, and nothing is rendered again.
					cached.addListeners(tile.getListeners());
					return;
				}
			}
			Iterator<Tile> it = queue.iterator();
			while(it.hasNext()) {
				Tile pending = it.next();
				// A tile queued again is taken out and goes back in at the front.
				if(pending == tile) {
					it.remove();
				}
				else if(tile.quality != QUALITY_TO_FILE && pending.fileKey().equals(tile.fileKey())) {
					it.remove();
					pending.addListeners(tile.getListeners());
					// The earlier pending tile is kept, with the new listeners added, and it moves
					// to the front.
					tile = pending;
				}
			}
			// Newest first, so the pages asked for last are rendered before earlier ones.
			queue.addFirst(tile);
			queue.notifyAll();
		}
	}

	/**
	 * Drops the pending page and zoom tile requests of a page (used while the view moves).
	 */
	public void cancelPageRequests(int pageIndex) {
		synchronized(queue) {
			Iterator<Tile> it = queue.iterator();
			while(it.hasNext()) {
				Tile pending = it.next();
				if(pending.getPageIndex() == pageIndex &&
						(pending.quality == QUALITY_LOW || pending.quality == QUALITY_HIGH || pending.quality == QUALITY_ZOOM)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Forgets the loaded tiles and pending requests of a page. With a listener given, only that
	 * listener is taken off the page's tiles.
	 */
	public void clearTile(int pageIndex, PdfTileListener listener) {
		synchronized(queue) {
			if(listener != null) {
				// A snapshot is iterated, so the cache can change meanwhile.
				for(Tile tile : tileCache.snapshot().values()) {
					if(tile.getPageIndex() == pageIndex) {
						tile.removeListener(listener);
					}
				}
				return;
			}
			Iterator<Tile> it = queue.iterator();
			while(it.hasNext()) {
				Tile pending = it.next();
				// Render-to-file jobs stay, so their listener still gets its answer.
				if(pending.getPageIndex() == pageIndex && pending.quality != QUALITY_TO_FILE) {
					it.remove();
				}
			}
			zoomTiles.remove(pageIndex);
			for(Map.Entry<String, Tile> entry : tileCache.snapshot().entrySet()) {
				if(entry.getValue().getPageIndex() == pageIndex) {
					// Removes from the live cache while iterating a copy.
					tileCache.remove(entry.getKey());
				}
			}
		}
	}

	/**
	 * The thumbnail of a page for lists and the index. A thumbnail found on disk is loaded during
	 * the call (the listener hears of it with synch=true); otherwise it is rendered in the
	 * background. Returns null while no thumbnail is loaded yet.
	 */
	public Tile requestTile(int pageIndex, PdfTileListener listener) {
		Tile tile = getThumbTile(pageIndex, listener);
		if(tile != null && tile.getBitmap() != null)
			return tile;
		return null;
	}

	/**
	 * The thumbnail tile of a page, loaded or pending.
	 */
	public Tile getThumbTile(int pageIndex, PdfTileListener listener) {
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		// Needs a reader instance and a page index in range; otherwise this throws.
		PdfRawPage page = reader.getRawPages()[pageIndex];
		int boxWidth = page.isLandscape() ? reader.getThumbWidth() : reader.getDoubleThumbWidth();
		int boxHeight = reader.getThumbHeight();
		// Fits the page into the box with its aspect kept: 600x800 in 200x150 gives scale 0.1875
		// and 113x150.
		float scale = Math.min((float)boxWidth / page.sourceWidth, (float)boxHeight / page.sourceHeight);
		int width = Math.max(1, Math.round(page.sourceWidth * scale));
		int height = Math.max(1, Math.round(page.sourceHeight * scale));

		String key = getTileKey(pageIndex, QUALITY_THUMB, width, height);
		Tile tile = tileCache.get(key);
		if(tile != null) {
			tile.addListener(listener);
			return tile;
		}
		synchronized(queue) {
			for(Tile pending : queue) {
				if(pending.key.equals(key)) {
					pending.addListener(listener);
					return pending;
				}
			}
		}
		tile = new Tile(QUALITY_THUMB, pageIndex, width, height, null, true, listener);
		PdfTileDiskCache cache = getDiskCache();
		// The disk read happens on the caller's thread.
		if(cache != null && cache.isCached(pageIndex)) {
			Bitmap bmp = cache.loadBitmap(pageIndex);
			if(bmp != null) {
				tile.setResult(bmp, new Rect(0, 0, width, height));
				tileCache.put(key, tile);
				notifyLoaded(tile, true);
				return tile;
			}
		}
		queueTile(tile);
		return tile;
	}

	/**
	 * The zoom tile of a page rendered for a page size of drawWidth x drawHeight. A new tile is
	 * made when the size changed; it is queued for the clip unless the view is moving.
	 */
	public Tile getZoomTile(int pageIndex, boolean onMoving, int drawWidth, int drawHeight, Rect clip, PdfTileListener listener) {
		synchronized(queue) {
			Tile tile = zoomTiles.get(pageIndex);
			// A size change drops the old tile; if it is still rendering, renderZoom does not
			// report it.
			if(tile != null && (tile.width != drawWidth || tile.height != drawHeight)) {
				queue.remove(tile);
				zoomTiles.remove(pageIndex);
				tile = null;
			}
			if(tile != null) {
				tile.addListener(listener);
				return tile;
			}
			tile = new Tile(QUALITY_ZOOM, pageIndex, drawWidth, drawHeight, clip, false, listener);
			zoomTiles.put(pageIndex, tile);
			// only a few pages keep a zoom tile
			Iterator<Map.Entry<Integer, Tile>> it = zoomTiles.entrySet().iterator();
			while(zoomTiles.size() > MAX_ZOOM_TILES && it.hasNext()) {
				Map.Entry<Integer, Tile> entry = it.next();
				queue.remove(entry.getValue());
				it.remove();
			}
			if(!onMoving)
				queueTile(tile);
			return tile;
		}
	}

	/**
	 * The decoded image of a photo or gallery file, sized for a view of viewWidth x viewHeight.
	 * Returns null until the image is decoded; the listener is told when it is.
	 */
	public Tile getFileTile(File image, int pageIndex, int viewWidth, int viewHeight, PdfTileListener listener) {
		// Same key as fileKey of an image file tile: the tile key, ':' and the file path.
		Tile tile = tileCache.get(getTileKey(pageIndex, QUALITY_FILE, viewWidth, viewHeight) + ":" + image.getAbsolutePath());
		if(tile != null)
			return tile;
		tile = new Tile(QUALITY_FILE, pageIndex, viewWidth, viewHeight, null, false, listener);
		tile.sourceFile = image;
		queueTile(tile);
		// Always null when the image is not cached, even if it is already queued.
		return null;
	}

	/**
	 * Renders a page to an image file fitted into width x height. The listener hears once per
	 * file: with the file, or with null when it failed.
	 */
	public void renderToFile(int pageIndex, int width, int height, File file, Bitmap.CompressFormat format, int quality, PdfTileFileListener listener) {
		// No tile listener; the result goes only to fileListener.
		Tile tile = new Tile(QUALITY_TO_FILE, pageIndex, width, height, null, false, null);
		tile.targetFile = file;
		tile.targetFormat = format;
		tile.targetQuality = quality;
		tile.fileListener = listener;
		queueTile(tile);
	}

	// ---------------------------------------------------------------------------------------------
	// worker side
	// ---------------------------------------------------------------------------------------------

	protected void process(Tile tile) throws Exception {
		// Any other quality does nothing and notifies no one.
		switch(tile.quality) {
			case QUALITY_THUMB:
				renderThumb(tile);
				break;
			case QUALITY_LOW:
			case QUALITY_HIGH:
				renderPage(tile);
				break;
			case QUALITY_ZOOM:
				renderZoom(tile);
				break;
			case QUALITY_FILE:
				decodeFile(tile);
				break;
			case QUALITY_TO_FILE:
				renderFile(tile);
				break;
		}
	}

	private void renderThumb(Tile tile) {
		Bitmap bmp = render(tile, tile.width, tile.height);
		if(bmp == null)
			return;
		PdfTileDiskCache cache = getDiskCache();
		// Written to disk first, so the next getThumbTile can load it without rendering.
		if(cache != null)
			cache.saveBitmap(tile.getPageIndex(), bmp);
		tile.setResult(bmp, new Rect(0, 0, tile.width, tile.height));
		tileCache.put(tile.key, tile);
		notifyLoaded(tile, false);
	}

	private void renderPage(Tile tile) {
		// With 8388608 bytes per tile, a 2000x3000 page needs 24000000 bytes; the scale is 0.591,
		// giving 1182x1773, or 591x886 at low quality.
		float scale = scaleForMemory(tile.width, tile.height);
		if(tile.quality == QUALITY_LOW)
			scale /= 2;
		Bitmap bmp = render(tile, Math.max(1, (int)(tile.width * scale)), Math.max(1, (int)(tile.height * scale)));
		if(bmp == null)
			return;
		// Bounds keep the full requested size even when the bitmap is smaller; draw scales it up.
		tile.setResult(bmp, new Rect(0, 0, tile.width, tile.height));
		tileCache.put(tile.key, tile);
		notifyLoaded(tile, false);
	}

	private void renderZoom(Tile tile) {
		Rect region = tile.getRequestBounds();
		// The region is clipped to the page; with nothing left, no one is told.
		if(!region.intersect(0, 0, tile.width, tile.height))
			return;
		float scale = scaleForMemory(region.width(), region.height());
		int bmpWidth = Math.max(1, (int)(region.width() * scale));
		int bmpHeight = Math.max(1, (int)(region.height() * scale));
		PdfLib lib = tile.getRawPage().getLib();
		if(lib == null)
			return;
		Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		lib.noteRecentPage(tile.getPageIndex());
		// Offset and page size are scaled like the bitmap, so the engine draws just the region.
		if(!lib.renderTile(tile.getPageIndex(), bmp, bmpWidth, bmpHeight,
				(int)(region.left * scale), (int)(region.top * scale),
				(int)(tile.width * scale), (int)(tile.height * scale)))
			return;
		// Checked after rendering, because the tile may have been replaced meanwhile.
		synchronized(queue) {
			// a tile replaced while rendering is not reported
			if(zoomTiles.get(tile.getPageIndex()) != tile)
				return;
		}
		// Bounds are the clipped region in unscaled page pixels.
		tile.setResult(bmp, region);
		notifyLoaded(tile, false);
	}

	private void decodeFile(Tile tile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(tile.sourceFile.getAbsolutePath(), options);
		int sample = 1;
		if(options.outWidth > 0 && options.outHeight > 0 && tile.width > 0 && tile.height > 0) {
			// Halves while the image stays at least the view size: 4000x3000 for a 1000x800 view
			// gives sample 2 and 2000x1500.
			while(options.outWidth / (sample * 2) >= tile.width && options.outHeight / (sample * 2) >= tile.height)
				sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(tile.sourceFile.getAbsolutePath(), options);
		if(bmp == null)
			return;
		tile.setResult(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
		tileCache.put(tile.fileKey(), tile);
		notifyLoaded(tile, false);
	}

	private void renderFile(Tile tile) throws Exception {
		int pageIndex = tile.getPageIndex();
		PdfRawPage page = tile.getRawPage();
		float scale = Math.min((float)tile.width / page.sourceWidth, (float)tile.height / page.sourceHeight);
		int width = Math.max(1, Math.round(page.sourceWidth * scale));
		int height = Math.max(1, Math.round(page.sourceHeight * scale));
		Bitmap bmp = render(tile, width, height);
		if(bmp == null) {
			// a page not rendered yet (split documents) falls back to its thumbnail
			PdfTileDiskCache cache = getDiskCache();
			Bitmap thumb = null;
			if(cache != null && cache.isCached(pageIndex))
				thumb = BitmapFactory.decodeFile(new File(new File(docDir, "cache/"), pageIndex + ".thumb").getAbsolutePath());
			if(thumb != null)
				bmp = Bitmap.createScaledBitmap(thumb, width, height, true);
		}
		File result = null;
		if(bmp != null) {
			// If the file cannot be opened, this throws, and the worker reports null to the
			// listener.
			FileOutputStream out = new FileOutputStream(tile.targetFile);
			try {
				if(bmp.compress(tile.targetFormat, tile.targetQuality, out))
					result = tile.targetFile;
			}finally {
				// Closed even when compress throws.
				out.close();
			}
		}
		tile.fileListener.onTileFileReady(result, pageIndex, pageNumberOf(pageIndex));
	}

	/**
	 * Renders a whole page into a new bitmap of width x height, or returns null when the page has
	 * no engine (yet) or the engine fails.
	 */
	private Bitmap render(Tile tile, int width, int height) {
		int pageIndex = tile.getPageIndex();
		PdfLib lib = tile.getRawPage().getLib();
		if(lib == null)
			return null;
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		lib.noteRecentPage(pageIndex);
		// On a failed render the new bitmap is simply dropped.
		if(!lib.renderTile(pageIndex, bmp, width, height, 0, 0, width, height))
			return null;
		return bmp;
	}

	/**
	 * 1, or less when a bitmap of width x height would take more than the bytes a tile may use.
	 */
	private float scaleForMemory(int width, int height) {
		// 4 bytes per ARGB_8888 pixel; computed in long so large sizes cannot overflow int.
		long bytes = 4L * width * height;
		// A zero area keeps the scale at 1.
		if(bytes <= maxMemoryPerTile || bytes == 0)
			return 1f;
		return (float)Math.sqrt((double)maxMemoryPerTile / bytes);
	}

	private int pageNumberOf(int pageIndex) {
		try {
			int[] numbers = PdfReaderActivity.getInstance().getRawPages()[pageIndex].getPageNumbers();
			if(numbers != null && numbers.length > 0)
				return numbers[0];
		}catch(Throwable t) {
		}
		// Without page numbers, the one-based index is used.
		return pageIndex + 1;
	}

	/**
	 * The thumbnail disk cache of the open document; it follows the reader to another folder.
	 */
	private synchronized PdfTileDiskCache getDiskCache() {
		try {
			File dir = PdfReaderActivity.getInstance().getDirectory();
			// Another folder replaces the cache; a missing reader keeps the current one.
			if(dir != null && !dir.equals(docDir)) {
				docDir = dir;
				diskCache = PdfTileDiskCache.create(dir);
			}
		}catch(Throwable t) {
		}
		return diskCache;
	}

	private void notifyLoaded(Tile tile, boolean synch) {
		for(PdfTileListener listener : tile.getListeners()) {
			listener.onTileLoaded(tile, synch);
		}
	}
}
