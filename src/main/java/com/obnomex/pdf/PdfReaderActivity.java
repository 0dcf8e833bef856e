/*
 * Shows an opened PDF, or a document whose pages PdfPPDService downloads, as pages in a ViewPager,
 * with an overlay, bookmarks, media, text search and download progress. onCreate keeps the static
 * PdfLib when it already holds this file; otherwise PdfLoadTask opens the file in the background
 * and fills the static media, bookmarks and search fields. setupReader then runs on the UI thread:
 * it builds pageList, the tile manager, the pager adapter and the overlay, jumps to the start page
 * and replays any saved state that was deferred until the pages existed. On each page change,
 * setPrimaryItem refreshes the visible index fields and calls onFragmentShown.
 */
package com.obnomex.pdf;

import strings.builder.outline.support.ClientKeyUtil;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.bookmarks.DocBookmarksDisabled;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.uilib.HorizontalListView;
import com.obnomex.util.TextImageRenderer;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Receives page-availability callbacks from the download service and bus events such as
 * evBookmarksUpdated. Subclasses adapt it through the empty hooks (initDimensions, onCreateReader,
 * onPageLoaded, onPageChange and others) and the factory methods createOverlayController,
 * createPageFragment and createTextSearchController.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity 
							   implements PdfPPDService.PPDListener,
										  EvReceiver
{
	/**
	 * Set in onCreate. onDestroy clears it only when no PdfLoadTask is pending, so it can outlive
	 * the activity while a load is still running.
	 */
	private static PdfReaderActivity instance = null;
	/**
	 * Static, so it survives activity recreation such as a rotation. onCreate keeps it only when
	 * its path equals getFilePath(). closeActivity2, a failed load or a different file closes or
	 * drops it.
	 */
	protected static PdfLib pdfLib = null;
	/**
	 * Created once in setupReader and never replaced in this class, so its memory limits come from
	 * the computeTileMemory result of the first setup.
	 */
	protected static PdfTileManager tileManager;
	
	// static (or single instance) objects
	protected static PdfTextSearchController textSearchController = null;
	/**
	 * Filled by PdfLoadTask only when hasMedia() is true; reset to null on a failed load, a file
	 * change or closeActivity2.
	 */
	protected static PdfMedia pdfMedia = null;
	/**
	 * Null means not loaded. A DocBookmarksDisabled instance means bookmarks are off for this
	 * document, which getBookmarks reports as null.
	 */
	protected static DocBookmarks bookmarks = null;
	
	// public access
	public static PdfReaderActivity getInstance() 
	{ 
		return instance;        
	}
	
	public static PdfLib getPdfLib()
	{
		return pdfLib;
	}
	
	public int getThumbWidth()
	{
		return thumbWidth;
	}

	public int getThumbHeight()
	{
		return thumbHeight;
	}
	
	// dynamic layout flag
	private boolean isPortrait = true;

	// control flag
	private boolean pageReady = false;
	
	// replace when page ready
	private Bundle pendingInstanceState = null;
	
	// helper method to create close button
	public Bitmap getCloseButtonBitmap()
	{
		// Decoded on first use and then reused for the rest of this activity instance.
		if(closeButtonBitmap == null)
		{
			closeButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.close_x_btn);
		}
		return closeButtonBitmap;
	}
	
	public int getDoubleThumbWidth()
	{
		return doubleThumbWidth;
	}

	// dot bitmaps
	public Bitmap[] getDotBitmaps()
	{
		// Both dot bitmaps are decoded together on the first call, so the array always holds
		// exactly two entries once returned.
		if(dotBitmaps == null)
		{
			dotBitmaps = new Bitmap[2];
			dotBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_e);
			dotBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_p);
		}
		return dotBitmaps;
	}

	public TextImageRenderer getPhotoDescriptionRenderer()
	{
		if(photoDescriptionRenderer == null)
		{
			// The renderer is built from the pdf_photo_description layout on first use and cached.
			photoDescriptionRenderer = TextImageRenderer.newBuilder(R.layout.pdf_photo_description).build();
		}
		return photoDescriptionRenderer;
	}

	public PdfTextSearchController getTextSearchController()
	{
		return textSearchController;
	}

	public PdfTileManager getTileManager()
	{
		return tileManager;
	}
	
	public PdfOverlayController getOverlayController()
    {
        return overlayController;
    }

	// return the view page at the given index of the page list
	public PdfViewPage getViewPage(int logicalIdx)
	{
		// The argument is a position in pageList, which is also the pager position, not a logical
		// page number. Null comes back before setupReader has built the list and for positions at
		// or past its end.
		if(pageList != null && logicalIdx < pageList.size())
		{
			return pageList.get(logicalIdx);
		}
		return null;
	}
	
	/**
	 * currentIndex is -1 until the pager sets its first primary item and may come from a saved
	 * bundle, so it is range-checked before pageList is read.
	 */
	public PdfViewPage getCurrentViewPage()
	{
		// returns the current view page
		if(pagerAdapter != null && pagerAdapter.currentIndex >= 0 && 
		   pagerAdapter.currentIndex < pageList.size())
		{
			return pageList.get(pagerAdapter.currentIndex);
		}
		return null;
	}
	
	public PdfMedia getPdfMedia()
	{
		return pdfMedia;
	}
	
	public List<PdfMedia.PdfMediaItem> getMediaItems(int rawPageIdx)
	{
		// Null when no media was loaded for the document; otherwise the items that PdfMedia holds
		// for that raw page index.
		if(pdfMedia == null)
		{
			return null;
		}
		return pdfMedia.getItems(rawPageIdx);
	}
	
	public boolean isPortrait()
	{
		return isPortrait;
	}
	
	
	// overlay rendering
	protected int bookmarkPageWidth;
	/**
	 * These sizes are read from dimension resources in onCreate and raised to
	 * singlePageThumbMinWidth when smaller. They size bookmark images in SetBookmarkTask and
	 * SetBookmarkBitmapTask and the overlay thumbs.
	 */
	protected int bookmarkPageDoubleWidth;
	protected int bookmarkPageHeight;
	protected int thumbWidth;
	protected int doubleThumbWidth;
	protected int thumbHeight;
	protected int singlePageThumbMinWidth;  // minimum width to use for single page thumbs
	
	protected ViewPager viewPager;
	protected PdfOverlayController overlayController;
	
	protected PPDProgressController progressController;
	
	/**
	 * Replaced on every setupReader call. Its constructor reads viewPageIdx from the saved bundle.
	 */
	protected PdfPagerAdapter pagerAdapter;
	/**
	 * View pages in pager order: index i here is pager position i. It is rebuilt per orientation,
	 * so one view page may hold one or two raw pages.
	 */
	protected List<PdfViewPage> pageList;
	/**
	 * Registered in onStart only when a PPD URL is configured, and unregistered in onStop.
	 */
	private PdfPPDService.PPDBroadcastReceiver ppdReceiver;
	
	// utility objects
	protected TextImageRenderer photoDescriptionRenderer;
	protected Bitmap closeButtonBitmap;
	protected Bitmap[] dotBitmaps;
	
	// pdf media gesture tracker
	protected PdfMediaGestureTracker gestureTracker;
	
	// behaviour modifiers
	protected boolean overlayEnabled = true;

	/**
	 * In landscape, wide raw pages are normally paired into double pages; a subclass returns true
	 * here to show every raw page on its own.
	 */
	protected boolean forceSinglePageLandscape()
	{
		return false;
	}

	/**
	 * The overlay cannot be toggled by gestures while it is switched off or not set up yet.
	 */
	public boolean isOverlayToggleBlocked()
	{
		return !overlayEnabled || overlayController == null;
	}

	/**
	 * A long press only toggles the overlay, so it is off whenever toggling is blocked.
	 */
	public boolean isLongPressDisabled()
	{
		return isOverlayToggleBlocked();
	}

	/**
	 * The bookmarks of the open document; null when bookmarks are disabled for it.
	 */
	public DocBookmarks getBookmarks()
	{
		return bookmarks instanceof DocBookmarksDisabled ? null : bookmarks;
	}

	/**
	 * Posted after bookmarks changed: resyncs the overlay pages (see OverlayPagesSyncTask).
	 */
	public class UpdateBookmarksInView implements Runnable
	{
		@Override
		public void run()
		{
			new OverlayPagesSyncTask(PdfReaderActivity.this).run();
		}
	}

	/**
	 * Final, so subclasses customise it only through initDimensions, onCreateReader, the factory
	 * methods and the later hooks.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A static PdfLib left over for a different file is closed first, together with its
		// bookmarks and media, so this instance loads the new file.
		instance = this;
		// A cached lib whose path is null also counts as a different file. Close errors are only
		// printed, so the statics are cleared in any case.
		if(pdfLib!=null && (pdfLib.getPath()==null || !pdfLib.getPath().equals(getFilePath()) ))
		{
			try
			{
				pdfLib.close(true);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			bookmarks = null;
			pdfLib = null;
			pdfMedia = null;
		}
		// With pageReady false, an onRestoreInstanceState call that arrives before setupReader
		// finishes is stored in pendingInstanceState instead of being applied to a missing page
		// list.
		pageReady = false;
        pendingInstanceState = null;
          
		// calculate dimensions
		initDimensions();

		// get size of bookmarks and "doubled" thumbs (for landscape pages)
		doubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
		thumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
		thumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
		bookmarkPageWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
		bookmarkPageDoubleWidth = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
		bookmarkPageHeight = getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);

		// minimum width for single page thumbs
		singlePageThumbMinWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);

		// The height is multiplied before it is divided so integer division loses as little as
		// possible. Example: a 100 x 150 thumb with a minimum of 120 gives 150 * 120 = 18000, then
		// 18000 / 100 = 180, so the thumb becomes 120 x 180 and the double thumb width becomes
		// 240, whatever the resource said.
		if(singlePageThumbMinWidth > thumbWidth)
		{
			// scale up thumbHeight proportionally to thumbWidth if thumbWidth is smaller than this minimum
			thumbHeight *= singlePageThumbMinWidth;
			thumbHeight /= thumbWidth;
			thumbWidth = singlePageThumbMinWidth;

			// also assign the doubleThumbWidth here to make it consistent with the thumbWidth
			doubleThumbWidth = singlePageThumbMinWidth * 2;
		}

		//  same for the bookmark size
		if(singlePageThumbMinWidth > bookmarkPageWidth)
		{
			// The same scaling applies to bookmarks: a 90 x 120 bookmark with a minimum of 120
			// becomes 120 x 160, and the double width becomes 240.
			bookmarkPageHeight *= singlePageThumbMinWidth;
			bookmarkPageHeight /= bookmarkPageWidth;
			bookmarkPageWidth = singlePageThumbMinWidth;

			bookmarkPageDoubleWidth = singlePageThumbMinWidth * 2;
		}
		
		// overlay toggling enabled?
		overlayEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
		
		// set content view
		setContentView(R.layout.pdf_reader_activity);
		viewPager = findViewById(R.id.pdfViewPager);
		viewPager.setSaveEnabled(false);

		if(viewPager == null)
		{
			// we can't do anything without the pager
			finish();
			return;
		}

		// portrait orientation?
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		
		// setup progress controller
		progressController = new PPDProgressController(R.id.pdfReaderInclPPDBar,
													   R.id.pdfReaderOverlayInclPPDBar);
		
		// PPD configured?
		if(!hasPpdUrl())
		{
			// With no PPD URL, visible is false, so every later setOverlayVisible call keeps both
			// progress bars gone.
			progressController.visible = false;
			if(progressController.topView != null)
			{
				progressController.topView.setVisibility(View.GONE);
			}
			if(progressController.bottomView != null)
			{
				progressController.bottomView.setVisibility(View.GONE);
			}
		}
		
		// set keyboard mode
		if(getWindow() != null)
		{
            // The keyboard stays hidden on entry, and when it opens the window pans instead of
            // resizing. setKeyboardMode sets the same flags again.
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		
		// let subclasses initialize
		onCreateReader(savedInstanceState);

		// Runs after onCreateReader. pdfLib is still set here only when the cached lib was kept
		// for this same path. Otherwise a background load starts if the file exists. Any throwable
		// on the way, for example from a null file path in new File, leaves failCompletely true
		// and the activity finishes.
		boolean failCompletely = (pdfLib==null);
		if(failCompletely)
		{
			try
			{
				File f = new File(getFilePath());
				if(f.exists())
				{
					// The task is kept in loadTask so onDestroy can tell that a load is still
					// pending.
					loadTask = new PdfLoadTask();
					loadTask.execute(new File[]{f});
					failCompletely = false;
				}
			}
			catch(Throwable t)
			{
			}
		}
		
		// don't continue if the file could not be loaded
		if(failCompletely)
		{
			finish();
			return;
		}
		else
		{
			// set up directly if the pdf is already open,
			// otherwise the load task does it when done
			if(pdfLib != null)
			{
				// When the lib is cached, setup runs at once with the saved bundle, so the adapter
				// can restore viewPageIdx. The load task path passes null instead.
				setupReader(true, savedInstanceState);
			}
		}
	}

	/**
	 * Hook called before any dimension resources are read; empty here.
	 */
	protected void initDimensions()
	{
	}
	
	protected PdfLoadTask loadTask = null;
	/**
	 * Raw AsyncTask: doInBackground runs on a worker thread and returns a Boolean, and
	 * onPostExecute publishes the result on the UI thread. pdfMedia, bookmarks and
	 * textSearchController are written on the worker thread; pdfLib is written only in
	 * onPostExecute.
	 */
	public class PdfLoadTask extends AsyncTask
	{
		/**
		 * Holds the opened lib from doInBackground until onPostExecute copies it into the static
		 * field.
		 */
		PdfLib loadedLib = null;
		
		@Override
		protected Object doInBackground(Object[] params) 
		{
			Boolean result = Boolean.TRUE;
			try
			{
				File file = (File)params[0];
				// openPdf returns null when the core fails to open, which makes the whole load a
				// failure.
				loadedLib = openPdf(file);
				if(loadedLib == null)
				{
					result = Boolean.FALSE;
				}
				else
				{
					if(hasMedia()) // auto media feature added? load media as well
					{
						// The media manager is initialised with the document's parent folder
						// before the media for the document file itself is loaded.
						PdfMediaManager.initialize(loadedLib.getFile().getParentFile());
						pdfMedia = PdfMediaManager.loadMedia(loadedLib.getFile());
					}
					boolean featureEnabled = ClientConfig.featureEnabled;
					DocBookmarks docBookmarks;
					// Real bookmarks are fetched only when none are loaded yet and a prefix
					// exists. In every other case a DocBookmarksDisabled object is stored, which
					// getBookmarks reports as null.
					if(bookmarks == null && getBookmarksPrefix() != null)
					{
						// the manager the app made (in the app its MerkzettelManager) is kept
						if(BookmarksManager.getInstance() == null)
							BookmarksManager.initialize(getBaseContext());
						docBookmarks = BookmarksManager.getInstance().getDocBookmarks(getBookmarksPrefix());
					}
					else
					{
						docBookmarks = new DocBookmarksDisabled();
					}
					bookmarks = docBookmarks;
					// Built from the freshly opened lib; it may be null when no search provider is
					// active.
					textSearchController = createTextSearchController(loadedLib);
				}
			}
			catch(Throwable t)
			{
				// Any throwable, including one from media or bookmark loading, turns the result
				// into FALSE, so onPostExecute clears the statics and setupReader finishes the
				// activity.
				result = Boolean.FALSE;
			}
			return result;
		}
		
		@Override
	    protected void onPostExecute(Object v)
	    {
			// On success the lib becomes the shared static. On failure bookmarks, pdfLib and
			// pdfMedia are dropped so the next onCreate starts clean.
			if((Boolean)v)
			{
				pdfLib = loadedLib;
			}
			else
			{
				bookmarks = null;
				pdfLib = null;
				pdfMedia = null; 
			}
			
			// new setup...
			setupReader((Boolean) v, null);

			// Cleared only after setup so onDestroy, which checks loadTask, can run its cleanup
			// again.
			loadTask = null;
	    }
	}

	public void onReaderReady()
	{
	}

	/**
	 * A false result only finishes the activity. Otherwise pdfLib must be open. Each call rebuilds
	 * pageList and a new adapter and overlay controller, but reuses the static tile manager.
	 */
	protected void setupReader(boolean result, Bundle savedInstanceState)
    {
		if(!result)
		{
			finish();
		}
		else
		{
			List<PdfViewPage> pages;
			// In portrait every raw page is its own view page. Each page's logical start is the
			// previous page's getLogicalEnd, starting from 0.
			if(isPortrait)
			{
				// one view page per raw page
				pages = new ArrayList<>();
				int logicalIdx = 0;
				for(int rawIdx = 0; rawIdx < pdfLib.getPageCount(); rawIdx++)
				{
					PdfRawPage rawPage = pdfLib.getPage(rawIdx);
					PdfViewPage viewPage = new PdfViewPage(rawPage, logicalIdx);
					pages.add(viewPage);
					logicalIdx = viewPage.getLogicalEnd();
				}
			}
			else
			{
				// combine raw pages into double pages where possible
				pages = new ArrayList<>();
				int logicalIdx = 0;
				for(int rawIdx = 0; rawIdx < pdfLib.getPageCount(); rawIdx++)
				{
					PdfRawPage rawPage = pdfLib.getPage(rawIdx);
					PdfViewPage viewPage;
					if(forceSinglePageLandscape())
					{
						viewPage = new PdfViewPage(rawPage, logicalIdx);
					}
					else if(!rawPage.isPortrait() && rawIdx != 0 && rawIdx != pdfLib.getPageCount() - 1)
					{
						if(rawIdx >= pdfLib.getPageCount() - 1)
						{
							continue;
						}
						int nextIdx = rawIdx + 1;
						PdfRawPage nextPage = pdfLib.getPage(nextIdx);
						if(nextPage.isLandscape())
						{
							PdfViewPage doublePage = new PdfViewPage(rawPage, nextPage, logicalIdx);
							pages.add(doublePage);
							logicalIdx = doublePage.getLogicalEnd();
							// Setting rawIdx to the paired page lets the loop's increment skip
							// over it.
							rawIdx = nextIdx;
							continue;
						}
						viewPage = new PdfViewPage(rawPage, logicalIdx);
					}
					else
					{
						viewPage = new PdfViewPage(rawPage, logicalIdx);
					}
					pages.add(viewPage);
					logicalIdx = viewPage.getLogicalEnd();
				}
			}
			// Assigned before the adapter is created, because getCount and getItem read pageList.
			pageList = pages;

			// initialize tile manager
			if(tileManager == null)
			{
				// The per-tile limit is a third of the total and then capped by
				// maxMemoryPerScaledPage. Example: a total of 120,000,000 bytes gives 40,000,000
				// per tile when that is below the cap.
				File dir = getDirectory();
				int totalTileMemory = computeTileMemory();
				int maxMemoryPerTile = computeTileMemory() / 3;
				int tileSizeSuggestion = PdfReader.tileSizeSuggestion;
				long maxMemoryPerScaledPage = Math.min(67108864, 67108864);
				maxMemoryPerTile = (int)Math.min(maxMemoryPerTile, maxMemoryPerScaledPage);
				tileManager = new PdfTileManager(dir, totalTileMemory, maxMemoryPerTile);
			}

			PdfView.clearOverlayReference();
			
			// The saved bundle lets the adapter start at the stored viewPageIdx.
			pagerAdapter = new PdfPagerAdapter(savedInstanceState);
			viewPager.setAdapter(pagerAdapter);
			
			// setup overlay
			overlayController = createOverlayController();

			// clear tiles
			synchronized(tileManager)
			{
				// Tiles of every raw page are cleared under the tile manager's lock, counting down
				// from the last raw index to 0.
				int idx = getRawPages().length;
				while(--idx >= 0)
				{
					tileManager.clearTile(idx, null);
				}
			}

			// A logical start page in the intent wins over a raw start page, and raw page 0 is the
			// default. Passing false asks the pager for no smooth scroll.
			if(getIntent() != null)
			{
				if(getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
				{
					int startIdx = getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0);
					goToLogicalPage(new int[]{startIdx}, false);
				}
				else if(getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
				{
					int startIdx = getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0);
					goToRawPage(new int[]{startIdx}, false);
				}
				else
				{
					goToRawPage(new int[]{0}, false);
				}

				// track start event
				if(!startTracked)
				{
					try
					{
						// The tracked page number is 1-based from the first visible raw index. If
						// the jump found no page, visiblePhysicalPageIdx may be null; the
						// throwable is swallowed and startTracked stays false, so the next
						// setupReader tries again.
						int p4pPageNumber = visiblePhysicalPageIdx[0] + 1;
						App.getInstance().getTracking().trackOpenIssue(getIssueId(), getGroupId(), p4pPageNumber, "pdf");
						startTracked = true;
					}
					catch(Throwable t)
					{
					}
				}
			}

			// we are ready to reload stuff
			pageReady = true;
			// Once pageReady is set, a bundle that arrived early is applied now that pageList
			// exists, and it is cleared so it is applied only once.
			if(pendingInstanceState != null)
			{
				onRestoreInstanceState(pendingInstanceState);
				pendingInstanceState = null;
			}

			// Pages are synced now and again 1000 ms later. The delayed call swallows any
			// throwable, including the case where the controller is null.
			if(overlayController != null)
			{
				overlayController.syncPages();
			}
			
			// sync the pages once more after a delay
			viewPager.postDelayed(new Runnable()
			{
				public void run()
				{
					try{ overlayController.syncPages(); }catch(Throwable t){}
				}
			}, 1000);
			
			// Hook told that setup succeeded; onPageLoaded is only reached with a true result.
			onPageLoaded(result);
		}
    }
	
	protected void onPageLoaded(boolean result)
	{
	}

	protected void onCreateReader(Bundle savedInstanceState)
	{
	}

	/**
	 * Server word index search takes priority. Local search is the fallback when the index is
	 * inactive. The result is also stored in the static field. When no provider is active, the
	 * field is cleared.
	 */
	protected PdfTextSearchController createTextSearchController(PdfLib pdfLib)
	{
        if(isServerTextSearchEnabled())
        {
            PdfServerWordIndexSearchProvider searchProvider = new PdfServerWordIndexSearchProvider(getDirectory(), pdfLib);
            if(searchProvider.isSearchActive())
            {
                textSearchController = new PdfTextSearchController(searchProvider);
            }
            else if(isLocalTextSearchEnabled() && pdfLib.isSearchActive())
            {
                textSearchController = new PdfTextSearchController(pdfLib);
            }
            else
            {
                textSearchController = null;
            }
        }
        else if(isLocalTextSearchEnabled() && pdfLib.isSearchActive())
        {
            textSearchController = new PdfTextSearchController(pdfLib);
        }
        else            
        {
            textSearchController = null;
        }
        return textSearchController;
	}
	
	/**
	 * Factory hook. Subclasses may return another controller; overlay code checks for null in many
	 * places.
	 */
	protected PdfOverlayController createOverlayController()
	{
	    return new PdfOverlayController();
	}
	
	// fragment for pages that satisfy "page.isCustomPage()"
	protected PageFragment createPageFragment()
	{
		return null;
	}
	
	protected PdfLib openPdf(File file)
	{
		PdfLib lib;
		// A directory is opened as a PPDCore only when a PPD URL template exists, and the download
		// service starts only after that open succeeds. Anything else is opened as a PDFCore from
		// the absolute path with the value 64; a failed open returns null.
		if(file.isDirectory() && getPpdUrlTemplate()!=null)
		{
			PPDCore ppdCore = new PPDCore(file);
			if(!ppdCore.open())
			{
				lib = null;
			}
			else
			{
				PdfPPDService.startPdfService(this, getFile(), getPpdAkamaiUrlTemplate(), getPpdUrlTemplate(), isPpdSecureDownload(), true);
				lib = ppdCore;
			}
		}
		else
		{
			int tileSizeSuggestion = PdfReader.tileSizeSuggestion;
			PDFCore pdfCore = new PDFCore(file.getAbsolutePath(), 64);
			if(!pdfCore.open())
			{
				lib = null;
			}
			else
			{
				lib = pdfCore;
			}
		}
		return lib;
	}

	// state save
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

        // Three keys are written: logicalPageIdx and isOverlayShown are read back in
        // onRestoreInstanceState, and viewPageIdx is read by the PdfPagerAdapter constructor.
        outState.putIntArray("logicalPageIdx", visibleLogicalPageIdx);
        outState.putBoolean("isOverlayShown", isOverlayShown());
		if(pagerAdapter != null)
		{
			outState.putInt("viewPageIdx", pagerAdapter.currentIndex);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// Before setup finishes the bundle is only stored; a later call replaces an earlier one,
		// so only the latest is applied.
		if(!pageReady)
		{
			pendingInstanceState = savedInstanceState;
		}
		else
		{
			int[] logIdx = savedInstanceState.getIntArray("logicalPageIdx");
	        if(logIdx != null)
	        {
	            // Restoring by logical index finds the view page that holds it even when the
	            // orientation changed the pairing. A two-entry array saved in landscape is matched
	            // on its second entry.
	            goToLogicalPage(logIdx, false);
	        }
	        if(savedInstanceState.getBoolean("isOverlayShown", false))
	        {
	            showOverlay(); 
	        }
		}
	}

	
	// force reload page
	public void scrollToPageDelayed(final int duration)
	{
		// After duration ms the current fragment gets onPositionChanged(duration). Throwables are
		// swallowed, and without a pager nothing is posted.
		if(viewPager != null)
		{
			viewPager.postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
						if(pagerAdapter != null &&
						   pagerAdapter.currentFragment != null)
						{
							pagerAdapter.currentFragment.onPositionChanged(duration);
						}
					}
					catch(Throwable t)
					{
					}
				}
			}, duration);
		}
	}
	
	// goto the view page containing the given logical page
	// returns "true" if found
	public boolean goToLogicalPage(final int[] logicalIdx, boolean firstPageHack)
	{
		// Returns false before setup. An empty array reaches the final branch and throws
		// ArrayIndexOutOfBoundsException at logicalIdx[0]. firstPageHack is passed to
		// setCurrentItem as its smoothScroll flag.
		if(pageList == null)
		{
			return false;
		}
		
		// With one index, the first non-custom view page whose one or two logical indexes contain
		// it is chosen.
		if(logicalIdx.length == 1)
		{
			for(int pageIdx = 0; pageIdx < pageList.size(); pageIdx++)
			{
				PdfViewPage viewPage = pageList.get(pageIdx);
				if(!viewPage.isCustomPage())
				{
    				int currentIdx[] = viewPage.getLogicalPageIndexes();
    				
    				if(currentIdx.length == 1 && currentIdx[0] == logicalIdx[0])
    				{
    					// The visible fields are set before setCurrentItem, so they already hold
    					// the target before the pager reports the new primary item.
    					visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
    					visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
    					visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
    					viewPager.setCurrentItem(pageIdx, firstPageHack);
    					return true;
    				}
    				else if(currentIdx.length == 2 && (currentIdx[0] == logicalIdx[0] || currentIdx[1] == logicalIdx[0]))
    				{
    					visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
    					visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
    					visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
    					viewPager.setCurrentItem(pageIdx, firstPageHack);
    					return true;
    				}
				}
			}
		}
		else if(logicalIdx.length == 2)
		{
			// With two indexes only the second entry is searched, so [3,4] picks the view page
			// that holds logical index 4.
			for(int pageIdx = 0; pageIdx < pageList.size(); pageIdx++)
			{
				PdfViewPage viewPage = pageList.get(pageIdx);
				if(!viewPage.isCustomPage())
				{
	                int currentIdx[] = viewPage.getLogicalPageIndexes();
	                
	                if(currentIdx.length == 1 && currentIdx[0] == logicalIdx[1])
	                {
	                    visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
	                    visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
	                    visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
	                    viewPager.setCurrentItem(pageIdx, firstPageHack);
	                    return true;
	                }
	                else if(currentIdx.length == 2 && (currentIdx[0] == logicalIdx[1] || currentIdx[1] == logicalIdx[1]))
	                {
	                    visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
	                    visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
	                    visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
	                    viewPager.setCurrentItem(pageIdx, firstPageHack);
	                    return true;
	                }
				}
			}
		}
		else
		{
			// perhaps viewpager is a custom page 
			if(logicalIdx[0] == -1000)
			{
				// Other array lengths match only custom pages, and only when the first entry is
				// -1000 and the whole array equals the page's logical indexes.
				for(int pageIdx = 0; pageIdx < pageList.size(); pageIdx++)
				{
					PdfViewPage viewPage = pageList.get(pageIdx);
				    if(viewPage.isCustomPage() && Arrays.equals(logicalIdx, viewPage.getLogicalPageIndexes()))
				    {
                        visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
                        visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
                        visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
				        viewPager.setCurrentItem(pageIdx, firstPageHack);
				        return true;
				    }
				}
			}
		}

		return false;
	}

	public boolean goToRawPage(final int[] rawIdx, boolean firstPageHack)
	{
		// Same matching rules as goToLogicalPage, applied to raw page indexes: one entry is
		// searched as is, two entries by the second, other lengths only against custom pages by
		// full array equality.
		if(pageList == null)
		{
			return false;
		}
		
		if(rawIdx.length == 1)
		{
			for(int pageIdx = 0; pageIdx < pageList.size(); pageIdx++)
			{
				PdfViewPage viewPage = pageList.get(pageIdx);
				if(!viewPage.isCustomPage())
				{
    				int currentIdx[] = viewPage.getRawPageIndexes();
    				
    				if(currentIdx.length == 1 && currentIdx[0] == rawIdx[0])
    				{
    					visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
    					visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
    					visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
    					viewPager.setCurrentItem(pageIdx, firstPageHack);
    					return true;
    				}
    				else if(currentIdx.length == 2 && (currentIdx[0] == rawIdx[0] || currentIdx[1] == rawIdx[0]))
    				{
    					visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
    					visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
    					visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
    					viewPager.setCurrentItem(pageIdx, firstPageHack);
    					return true;
    				}
				}
			}
		}
		else if(rawIdx.length == 2)
		{
			// For a two-entry raw index array, the second entry decides, as in goToLogicalPage.
			for(int pageIdx = 0; pageIdx < pageList.size(); pageIdx++)
			{
				PdfViewPage viewPage = pageList.get(pageIdx);
				if(!viewPage.isCustomPage())
				{
	                int currentIdx[] = viewPage.getRawPageIndexes();
	                
	                if(currentIdx.length == 1 && currentIdx[0] == rawIdx[1])
	                {
	                    visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
	                    visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
	                    visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
	                    viewPager.setCurrentItem(pageIdx, firstPageHack);
	                    return true;
	                }
	                else if(currentIdx.length == 2 && (currentIdx[0] == rawIdx[1] || currentIdx[1] == rawIdx[1]))
	                {
	                    visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
	                    visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
	                    visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
	                    viewPager.setCurrentItem(pageIdx, firstPageHack);
	                    return true;
	                }
				}
			}
		}
		else
		{
			// perhaps viewpager is a custom page 
			if(rawIdx[0] == -1000)
			{
				// Custom pages are matched on the whole raw index array and only when its first
				// entry is -1000.
				for(int pageIdx = 0; pageIdx < pageList.size(); pageIdx++)
				{
					PdfViewPage viewPage = pageList.get(pageIdx);
				    if(viewPage.isCustomPage() && Arrays.equals(rawIdx, viewPage.getRawPageIndexes()))
				    {
                        visiblePhysicalPageIdx = viewPage.getRawPageIndexes();
                        visibleLogicalPageIdx = viewPage.getLogicalPageIndexes();
                        visibleLogicalPageNos = viewPage.getLogicalPageNumbers();
				        viewPager.setCurrentItem(pageIdx, firstPageHack);
				        return true;
				    }
				}
			}
		}
		return false;
	}
	
	protected boolean isBookmarked(PdfRawPage rawPage)
	{
		boolean featureEnabled = ClientConfig.featureEnabled;
        // Asks about the raw page's first source page. The static field is read directly, so a
        // DocBookmarksDisabled instance answers through its own hasPage.
        return bookmarks == null ? false : bookmarks.hasPage( rawPage.getSourcePages()[0] );
	}
	
	// overlay item selection result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if(overlayController != null)
        {
            boolean handled = false;
            // For request code 8922, a result code r selects overlay item r - 1. Example: 3
            // toggles item 2. A result of 0, or a negative result such as RESULT_OK (-1, giving
            // -2), is not handled here and goes to super.
            if(requestCode == 8922 && resultCode != 0)
            {
                int itemIdx = resultCode - 1;
                if(itemIdx >= 0)
                {
                    overlayController.togglePageSelection(itemIdx, false);
                    handled = true;
                }
            }
            if(handled)
            {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	// ---------------------------------------------------------------------------------------------
	// method that is fired when a new virtual page fragment is shown
	static void onFragmentShown(PdfReaderActivity pdfView, PdfViewPageFragment f, int idx, int rawPageIdx[], int logicIDx[], int[] logicalPageNos)
	{
		// Called from setPrimaryItem only when the position changed. Every exception is swallowed,
		// so a failure in one step skips the later ones. For example, a throw from
		// openInteractiveMedia skips the download prefetch and the keyboard mode.
		try
		{
			// get main fragment and force layout
			f.onPositionChanged(500);

            // Runs after the fragment was positioned and before the overlay learns the new raw
            // pages.
            pdfView.onPageChange();

			if(pdfView.overlayController != null)
            {
                // The overlay receives the raw indexes of the shown view page.
                pdfView.overlayController.updatePages(rawPageIdx);
            }

            // open interactive media of the shown pages
            boolean dummy = pdfView.openInteractiveMedia(f, rawPageIdx);
            if(pdfView.getIssueId()>=0 && ClientConfig.featureEnabled)
            {
            }

            // add pending pages to download service
            if(pdfLib!=null && pdfLib instanceof PPDCore && pdfView.visiblePhysicalPageIdx!=null)
            {
                // The array holds twice as many slots as there are visible pages. The first half
                // has the page numbers of the visible raw pages, the second half those of the raw
                // indexes after the highest visible one; already enabled pages become -1. Example:
                // visible [4,5] asks for 4, 5, 6 and 7. If only 6 and 7 are not yet enabled, the
                // array is [-1, -1, n6, n7], and a download starts because an entry is above -1.
                PPDCore ppdCore = (PPDCore)pdfLib;
                int[] pendingPages = new int[pdfView.visiblePhysicalPageIdx.length*2];
                boolean hasPendingPages = false;
                int maxSeenIdx = -1;
                for(int pageIdx = 0; pageIdx < pdfView.visiblePhysicalPageIdx.length; pageIdx++)
                {
                    pendingPages[pageIdx] = ppdCore.getPageNumber(pdfView.visiblePhysicalPageIdx[pageIdx]);
                    if(ppdCore.isPageEnabled(pendingPages[pageIdx]))
                    {
                        pendingPages[pageIdx] = -1;
                    }
                    if(pendingPages[pageIdx] > -1)
                    {
                        hasPendingPages = true;
                    }
                    if(pdfView.visiblePhysicalPageIdx[pageIdx] > maxSeenIdx)
                    {
                        maxSeenIdx = pdfView.visiblePhysicalPageIdx[pageIdx];
                    }
                }
                if(maxSeenIdx > -1)
                {
                    for(int pageIdx = pdfView.visiblePhysicalPageIdx.length ; pageIdx < pendingPages.length; pageIdx++)
                    {
                        pendingPages[pageIdx] = ppdCore.getPageNumber(++maxSeenIdx);
                        if(ppdCore.isPageEnabled(pendingPages[pageIdx]))
                        {
                            pendingPages[pageIdx] = -1;
                        }
                        if(pendingPages[pageIdx] > -1)
                        {
                            hasPendingPages = true;
                        }
                    }
                }
                if(hasPendingPages)
                {
                    PdfPPDService.startDownloadPages(pdfView, pdfView.getFile(), pdfView.getPpdAkamaiUrlTemplate(), pdfView.getPpdUrlTemplate(),
                    	pdfView.isPpdSecureDownload(), pendingPages);
                }
            }

            // enable / disable keyboard
            if(pdfView.hasCrossword(f.getViewPage()))
            {
                // A crossword on either shown raw page switches keyboard mode on; any other page
                // hides the keyboard.
                pdfView.setKeyboardMode(true);
            }
            else
            {
                pdfView.setKeyboardMode(false);
            }
		}
		catch(Exception e)
		{
		}
	}

	// does one of the raw pages of this view page contain a crossword?
	private boolean hasCrossword(PdfViewPage viewPage)
	{
		// Looks for a CROSSWORD object on the left raw page first, then on the right one; a null
		// view page gives false.
		InteractiveObject.TYPE crosswordType = InteractiveObject.TYPE.CROSSWORD;
		if(viewPage == null)
		{
			return false;
		}
		if(viewPage.getLeftRawPage() != null)
		{
			InteractiveObjectsManager.InteractivePage interactivePage =
					InteractiveObjectsManager.getInstance().getPage(viewPage.getLeftRawPage().getPageIndex());
			if(interactivePage == null)
			{
				return false;
			}
			for(InteractiveObject object : interactivePage.objects)
			{
				if(object.getType() == crosswordType)
				{
					return true;
				}
			}
		}
		if(viewPage.getRightRawPage() != null)
		{
			InteractiveObjectsManager.InteractivePage interactivePage =
					InteractiveObjectsManager.getInstance().getPage(viewPage.getRightRawPage().getPageIndex());
			if(interactivePage == null)
			{
				return false;
			}
			for(InteractiveObject object : interactivePage.objects)
			{
				if(object.getType() == crosswordType)
				{
					return true;
				}
			}
		}
		return false;
	}

	// enable or hide the soft keyboard
	public void setKeyboardMode(boolean keyboardEnabled)
	{
		// The soft input flags are set again each time. Enabling does not show the keyboard;
		// disabling also hides it through the decor view, and any failure there is ignored.
		if(getWindow() != null)
		{
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN |
					LayoutParams.SOFT_INPUT_ADJUST_PAN);
			if(!keyboardEnabled)
			{
				try
				{
					hideKeyboard(getWindow().getDecorView());
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	protected void onPageChange(){}
    protected void onPagerReady(){}
    protected void onNonViewPageSelected(){}

    /**
     * When true, the preview-limit dialog on the last page is not shown.
     */
    protected boolean needsTrackingPrompt()
    {
        return false;
    }

    protected boolean openInteractiveMedia(PdfViewPageFragment f, int[] rawIdx)
    {
    	// Raw pages are scanned in order, and the first HTML5 item found is launched. Its launch
    	// result is returned even when it is false, so later items are never tried; other media
    	// types are ignored here.
    	for(int idx = 0; idx < rawIdx.length; idx++)
    	{
    		List<PdfMedia.PdfMediaItem> mediaPage = f.getMediaItems(rawIdx[idx]);
    		if(mediaPage != null)
    		{
    			for(int c = 0; c < mediaPage.size(); c++)
    			{
    				PdfMedia.PdfMediaItem mediaItem = mediaPage.get(c);
    				if(mediaItem instanceof PdfMedia.PdfHtml5)
    				{
    					return PdfHTML5Activity.launchHtml5(this, (PdfMedia.PdfHtml5)mediaItem);
    				}
    			}
    		}
    	}
    	return false;
    }

	public boolean openMedia(List<PdfMedia.PdfMediaItem> mediaItems)
	{
		// Only the first item counts. An empty list throws from get(0), and a null first item
		// returns false.
		PdfMedia.PdfMediaItem mediaItem = mediaItems.get(0);
		if(mediaItem == null)
		{
			return false;
		}
		
		// Tracking happens in one of two ways. Video, viewable and Brightcove items track
		// themselves with false right after opening, and only when they report success. Articles,
		// HTML5 items and page jumps are tracked with true at the end.
		boolean tracked = true;
		
		if(gestureTracker == null)
		{
			gestureTracker =new PdfMediaItemArticleGestureTracker(this);
		}
		
		if(mediaItem instanceof PdfMedia.PdfVideo)
		{
			boolean trackPlay = ((PdfMedia.PdfVideo)mediaItem).playVideo(this, getText(R.string.pdf_pick_video_player));
			if(trackPlay)
			{
				gestureTracker.trackRichMedia(mediaItem, false);
			}
			tracked = false;
		}
		else if(mediaItem instanceof PdfMedia.PdfArticleHtml ||
	 			mediaItem instanceof PdfMedia.PdfArticleJson)
		{
			// Articles need a configured article activity class; without one, nothing opens and
			// false is returned.
			if(PdfReader.instance.articleViewActivityClass == null)
			{
				return false;
			}
			Class<?> klass = PdfReader.instance.articleViewActivityClass;

			// launch intent
			boolean hasStartedArticle = false;
			try
			{
    			// The article activity gets the document's page JSON, the selected item index, the
    			// media folder path and the raw page index as extras. Any throwable is logged and
    			// turns the result into false.
    			PdfMedia pdfMedia = PdfReaderActivity.pdfMedia;
    			Intent intent = new Intent(this, klass);
    			intent.putExtra("pdfMediaJson", pdfMedia.getPageJson(mediaItem.getDocumentIndex()).toString());
    			intent.putExtra("pdfSelectedMediaIdx", mediaItem.getIndex());
    			intent.putExtra("pdfMediaDirPath", pdfMedia.getDirectory().getAbsolutePath());
    			intent.putExtra("pdfRawPageIdx", mediaItem.getDocumentIndex());
            	startActivity(intent);
            	overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);

            	hasStartedArticle = true;
			}
			catch(Throwable t)
			{
				Log.e("PDF", "Error launching article", t);
			}
			
			if(!hasStartedArticle)
			{
				return false;
			}
		}
		else if(mediaItem instanceof PdfMedia.PdfHtml5)
		{
            if(!PdfHTML5Activity.launchHtml5(this, (PdfMedia.PdfHtml5) mediaItem))
            {
                return false;
            }
		}
		else if(mediaItem instanceof PdfMedia.PdfViewable)
		{
			boolean trackPlay = ((PdfMedia.PdfViewable)mediaItem).openUrl(this);
			if(trackPlay)
			{
				gestureTracker.trackRichMedia(mediaItem, false);
			}
			tracked = false;
		}
		else if(mediaItem instanceof PdfMedia.PdfPage) // this allows a page jump
		{
			PdfMedia.PdfPage pageMedia = (PdfMedia.PdfPage)mediaItem;
			// The jump target is treated as a single logical page index.
			goToLogicalPage(new int[] { pageMedia.getGoToPage() }, false);
		}

		// -----------------------------------------------------------------------------------------

		// video brightcove url via activityintent
        else if(mediaItem instanceof PdfMedia.PdfVideoBrightcove)
        {
            try
            {
                // The media source is opened with ACTION_VIEW. A failure is swallowed, yet the
                // method still returns true.
                String url = ((PdfMedia.PdfVideoBrightcove)mediaItem).getMediaSource();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
				gestureTracker.trackRichMedia(mediaItem, false);
            }
            catch(Throwable t)
            {
                // if it fails... no video!
            }
            tracked = false;
        }
        else
        {
            return false;
        }

		if(tracked)
		{
			gestureTracker.trackRichMedia(mediaItem, true);
		}
		return true;
	}

	public boolean trackArticleOpen(List<PdfMedia.PdfMediaItem> mediaItems, String eventName)
    {
        if(gestureTracker == null)
		{
			gestureTracker =new PdfMediaItemArticleGestureTracker(this);
		}
        // tracks the first json article among the items
        boolean trackOpen = false;
        // Only the first PdfArticleJson with an id is tracked, and true is returned at once; false
        // means no such article was found. A null or empty getId falls back to the articleId
        // property.
        for(PdfMedia.PdfMediaItem mediaItem : mediaItems)
        {
            PdfMediaItemArticleGestureTracker articleTracker = (PdfMediaItemArticleGestureTracker) gestureTracker;
            Integer zero = 0;
            if(mediaItem instanceof PdfMedia.PdfArticleJson)
            {
                PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) mediaItem;
                String articleId = article.getId();
                if(articleId == null || articleId.length() <= 0)
                {
                    articleId = article.getProperty("articleId");
                }
                if(articleId != null)
                {
                    int pageNumber = articleTracker.getArticlePosition(article);
                    String section = articleTracker.getArticleText(article);
                    if(section == null)
                    {
                        section = "";
                    }
                    // The title falls back from the title property to getHauptzeile and then to
                    // getTeaser, and is cleaned when non-null. The section is upper-cased and
                    // empty when missing, and the time is given in whole seconds.
                    String title = article.getProperty("title");
                    if(title == null || title.length() <= 0)
                    {
                        title = article.getHauptzeile();
                        if(title == null || title.length() <= 0)
                        {
                            title = article.getTeaser();
                        }
                    }
                    String upperSection = section.toUpperCase();
                    if(title != null)
                    {
                        title = TextUtils.cleanText(title);
                    }
                    P4PLifeTracker.getInstance()
                            .trackEvent(ClientKeyUtil.concat(eventName, "_article"), articleId, pageNumber, upperSection, title,
                                    System.currentTimeMillis() / 1000L, zero, zero, zero);
                    return true;
                }
            }
        }
        return trackOpen;
    }

	// ---------------------------------------------------------------------------------------------
	// toggle overlay visibility
	public boolean isOverlayShown()
	{
		if(overlayController == null)
		{
			return false;
		}
		return overlayController.isOverlayShown();
	}

	public void hideOverlay()
	{
		// Does nothing when overlays are disabled. Otherwise the progress bar also moves from the
		// bottom to the top position.
		if(overlayController != null && overlayEnabled)
		{
			overlayController.hideContainer();
			if(progressController != null)
			{
				progressController.setOverlayVisible(false);
			}
		}
	}

	public void showOverlay()
	{
		// Needs a visible page. The overlay is pointed at the visible raw indexes, and the thumb
		// list scrolls to the position equal to the first of them. The bookmark button shows as
		// checked only when allBookmarked is true for all of those pages.
		if(overlayController != null && visiblePhysicalPageIdx != null && overlayEnabled)
		{
			if(overlayController.containerView != null)
			{
				overlayController.pageIndices = visiblePhysicalPageIdx;
				overlayController.containerView.setVisibility(View.VISIBLE);
				overlayController.notifyDataSetChanged();
				HorizontalListView thumbList = overlayController.thumbsListView;
				if(thumbList != null)
				{
					thumbList.scrollToPosition(overlayController.pageIndices[0]);
				}
				if(overlayController.bookmarkBtn != null)
				{
					boolean bookmarked = overlayController.allBookmarked(overlayController.pageIndices);
					overlayController.bookmarkBtn.setImageResource(bookmarked ? R.drawable.btn_pdf_bookmark_checked
							: R.drawable.btn_pdf_bookmark_unchecked);
				}
			}
			if(progressController != null)
			{
				progressController.setOverlayVisible(true);
			}
		}
	}

    // -------------------------------------------------------------------------
    public boolean supportsBookmarks()
    {
        // Default capability flag for subclasses; false here.
        return false;
    }


    // -------------------------------------------------------------------------
    protected void onBookmarkAdded()
    {
    }

    // -------------------------------------------------------------------------
    public boolean supportsSearch()
    {
    	return false;
    }

	// -------------------------------------------------------------------------
    public boolean isSinglePageMode()
    {
        return false;
    }

    /**
     * Set after the first successful open-issue tracking, so later setupReader calls in the same
     * instance do not track it again.
     */
    protected boolean startTracked = false;

	/**
	 * Pages pageList through fragments; pager position equals the pageList index. currentFragment
	 * is the fragment last passed to setPrimaryItem.
	 */
	class PdfPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Starts at -1, or at viewPageIdx from the saved bundle, so the first setPrimaryItem for
		 * any other position counts as a page change.
		 */
		int currentIndex = -1;
		PageFragment currentFragment;

		public PdfPagerAdapter(Bundle savedInstanceState)
		{
			super(getSupportFragmentManager());
			
			if(savedInstanceState != null &&
			   savedInstanceState.containsKey("viewPageIdx"))
			{
				currentIndex = savedInstanceState.getInt("viewPageIdx");
			}
		}

		@Override
		public int getItemPosition(Object object)
		{
			if(object instanceof PageFragment)
			{
				// A fragment reports its own index in the current pageList. Objects that are not
				// PageFragment return POSITION_NONE, so the pager drops them when the data set
				// changes.
				int idx = ((PageFragment)object).indexOfPage(pageList);
				return idx;
			}
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Custom pages come from createPageFragment. Others are a PdfViewPageFragment whose
			// only argument is its pager position under pageFragmentIdx; a construction error
			// gives null.
			if(pageList.get(position).isCustomPage())
			{
				return createPageFragment();
			}
			else
			{
				Fragment frag;
				int idx = PdfViewPageFragment.DEFAULT_PAGE_INDEX;
				try
				{
					frag = new PdfViewPageFragment();
					Bundle args = new Bundle();
					args.putInt("pageFragmentIdx", position);
					frag.setArguments(args);
				}
				catch(Exception e)
				{
					frag = null;
				}
				return frag;
			}
		}

		@Override
		public int getCount()
		{
			// pageList must be set first; setupReader assigns it before it attaches the adapter.
			return pageList.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			// The pager calls this often for the same page. The visible index fields are refreshed
			// on every call, but the page-change work runs only when the position differs from the
			// last one.
			boolean selected = currentIndex != position;
			currentIndex = position;
			PageFragment previousFrag = currentFragment;
			// The cast needs every pager item to be a PageFragment; createPageFragment must return
			// one for custom pages.
			currentFragment = (PageFragment)object;
			if(object instanceof PdfViewPageFragment)
			{
				PdfViewPageFragment frag = (PdfViewPageFragment)object;
                if(frag.getViewPage()!=null)
    			{
    			    visiblePhysicalPageIdx = frag.getViewPage().getRawPageIndexes();
    			    visibleLogicalPageIdx = frag.getViewPage().getLogicalPageIndexes();
    			    visibleLogicalPageNos = frag.getViewPage().getLogicalPageNumbers();
    			}
    			if(selected)
    			{
                    onFragmentShown(PdfReaderActivity.this, frag, position, visiblePhysicalPageIdx, visibleLogicalPageIdx, visibleLogicalPageNos);
    			}
			}
			else
			{
    			if(currentFragment.getViewPage()!=null)
    			{
    			    visiblePhysicalPageIdx = currentFragment.getViewPage().getRawPageIndexes();
    			    visibleLogicalPageIdx = currentFragment.getViewPage().getLogicalPageIndexes();
    			    visibleLogicalPageNos = currentFragment.getViewPage().getLogicalPageNumbers();
    			}
                if(selected)
                {
                    PdfReaderActivity.this.onNonViewPageSelected();
                }
			}
			if(selected)
			{
                if(previousFrag!=null)
                {
                	previousFrag.onPreviousPageChanged(currentFragment);
                }
                if(currentFragment!=null)
                {
                    currentFragment.onNextPageChanged(previousFrag);
                }
                // Reaching the last position with a preview limit, and with no tracking prompt
                // needed, shows the preview dialog.
                if(position >= (getCount() - 1) && !needsTrackingPrompt() && hasPreviewLimit())
                {
                    // alert the user that (s)he is viewing the last page
                    PdfReaderActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            getPreviewModeDialog().show();
                        }
                    });
                }
			}
		}
	}
	

	/**
	 * Drives two copies of the download progress: the top bar is shown while the overlay is hidden
	 * and the bottom bar while it is shown. Views missing from the layout stay null and are
	 * skipped everywhere.
	 */
	public class PPDProgressController
	{
		/**
		 * False hides both bars in setOverlayVisible. onPageAvailable sets it to true while fewer
		 * pages are enabled than exist.
		 */
		protected boolean visible = false;
		protected View topView;
		protected ProgressBar topProgressBar;
		protected TextView topText;
		protected View bottomView;
		protected ProgressBar bottomProgressBar;
		protected TextView bottomText;

		public PPDProgressController(int topViewId, int bottomViewId)
		{
			topView = findViewById(topViewId);
			if(topView != null)
			{
				topProgressBar = (ProgressBar)topView.findViewById(R.id.ppdProgressBar);
				topText = (TextView)topView.findViewById(R.id.ppdProgressTextView);
			}

			bottomView = findViewById(bottomViewId);
			if(bottomView != null)
			{
				bottomProgressBar = (ProgressBar)bottomView.findViewById(R.id.ppdProgressBar);
				bottomText = (TextView)bottomView.findViewById(R.id.ppdProgressTextView);
			}
		}

		public void setOverlayVisible(boolean overlayVisible)
		{
			if(!visible)
			{
				// overlay irrelevant
				if(topView != null)
				{ 
					topView.setVisibility(View.GONE);
				}
				if(bottomView != null)
				{ 
					bottomView.setVisibility(View.GONE);
				}
			}
			else if(overlayVisible)
			{
				// display bottom only if overlay is visible
				if(topView != null)
				{ 
					topView.setVisibility(View.GONE);
				}
				if(bottomView != null)
				{
					bottomView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// display top only if overlay is invisible
				if(topView != null)
				{ 
					topView.setVisibility(View.VISIBLE);
				}
				if(bottomView != null)
				{
					bottomView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// EvReceiver Interface
	// ---------------------------------------------------------------------------------------------
	@Override
	public boolean onEvent(String event, Object data)
	{
		// Events are refused with false while the activity is not resumed. Every other event
		// returns true, but only evBookmarksUpdated triggers work.
		if(!isActivityResumed())
		{
			return false;
		}
		if(event.equals("evBookmarksUpdated"))
		{
			if(overlayController != null)
			{
				overlayController.syncPages();
			}
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// PPDListener Interface
	// ---------------------------------------------------------------------------------------------
    @Override
    public void onPageAvailable(int pageCount, int pageNumber, boolean[] enabled)
    {
        // The enabled flags go to the PPD core on the calling thread; the widgets are updated on
        // the UI thread.
        if(pdfLib instanceof PPDCore)
        {
            ((PPDCore)pdfLib).setEnabledPages(enabled);
        }
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The count is one past the highest enabled index, and at least 1. Example:
                // [T,T,F,T,F] gives 4, shows "4 / 5" and keeps the bars visible because 4 < 5.
                // With all pages enabled the count equals the length, so the bars hide.
                int enabledCount = 1;
                for(int idx = 0; idx < enabled.length; idx++)
                {
                    if(enabled[idx])
                    {
                        enabledCount = idx+1;
                    }
                }
                if(progressController != null)
                {
                	progressController.visible = enabledCount < enabled.length;
                	if(progressController.topProgressBar != null)
                    {
	                    progressController.topProgressBar.setMax(enabled.length);
	                    progressController.topProgressBar.setProgress(enabledCount);
                    }
                	if(progressController.bottomProgressBar != null)
                	{
	                    progressController.bottomProgressBar.setMax(enabled.length);
	                    progressController.bottomProgressBar.setProgress(enabledCount);
                	}
                    String txt = enabledCount + " / " + enabled.length;
                    if(progressController.topText != null)
                    {
                    	progressController.topText.setText(txt);
                    }
                    if(progressController.bottomText != null)
                    {
                    	progressController.bottomText.setText(txt);
                    }

                    // The visibility is recomputed so the bar matches the overlay state right
                    // after visible may have changed.
                    progressController.setOverlayVisible(isOverlayShown());
                }
                if(isOverlayShown())
                {
                    if(overlayController != null)
                    {
                        overlayController.notifyDataSetChanged();
                    }
                }
            }
        });
    }

	
	// render bookmark pages to files in background and update ui when done
	public class SetBookmarkTask implements PdfTileFileListener
    {
        /**
         * Bookmark files still being rendered; a file is removed when its tile callback reports
         * it.
         */
        List<File> pendingFiles = new ArrayList<>();
        int[] pageIndices;

        // ---------------------------------
        // PdfTileFileListener interface methods
        // ---------------------------------
        @Override
        public synchronized void onTileFileReady(File file, int tileId, int bitrate)
        {
            // Synchronized so concurrent callbacks update pendingFiles one at a time. A null file
            // ends the task at once: progress is dismissed, both fields are cleared and the
            // overlay is resynced on the UI thread.
            if(file == null)
            {
            	dismissProgress();
                // reset the pending pages array
                pageIndices = null;
                pendingFiles = null;
                // notify overlay adapter that bookmark page was updated
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(overlayController != null)
						{
							overlayController.syncPages();
						}
					}
				});
            }
            else
            {
                // remove the file from pending files
                Iterator<File> itr = pendingFiles.iterator();
                // Every pending entry equal to the reported file is removed, so a duplicate file
                // is cleared by one callback.
                while(itr.hasNext())
                {
                    File pendingFile = itr.next();
                    if(file.equals(pendingFile))
                    {
                        itr.remove();
                    }
                }
                // is this the last pending file?
                if(pendingFiles.isEmpty())
                {
                	dismissProgress();
                    // notify the listener now
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(overlayController != null)
							{
								overlayController.syncPages();
							}
						}
					});
                }
            }
        }

        // ---------------------------------
        // public constructor that will implicitly initialize and start drawing process
        // ---------------------------------
        public SetBookmarkTask(int[] pageIndices)
        {
            // Rendering starts in the constructor. Each raw index gets an empty bookmark for its
            // first source page, and its file is queued and rendered as a PNG at quality 100 with
            // this task as listener. Pages whose bookmark or file is null are skipped.
            this.pageIndices = pageIndices;
            for(int idx = 0; idx < pageIndices.length; idx++)
            {
                // draw the bookmark page on a tile
                PdfRawPage page = getRawPages()[pageIndices[idx]];
                Bookmark bookmark = bookmarks.addEmptyBookmark(null, page.getSourcePages()[0]);
                if(bookmark != null && bookmark.getFile() != null)
                {
                    // add the file name of the bookmark to the pending file list
                    File file = bookmark.getFile();
                    pendingFiles.add(file);

                    // render bitmap to file
                    tileManager.renderToFile(this.pageIndices[idx],
                                             page.isPortrait() ? bookmarkPageDoubleWidth : bookmarkPageWidth,
                                             bookmarkPageHeight,
                                             file, Bitmap.CompressFormat.PNG, 100, this);
                    // notify that the following bookmark was added
					onBookmarkAdded();
                }
            }
        }
    }
	// set bookmark bitmap async
    public class SetBookmarkBitmapTask extends AsyncTask
    {
    	Bitmap bitmap;
    	int pageIdx;
    	PdfRawPage page;
    	
    	/**
    	 * The bookmark is stored under the raw page's first source page.
    	 */
    	public SetBookmarkBitmapTask(Bitmap bmp, PdfRawPage rawPage)
    	{
    		bitmap = bmp;
    		pageIdx = rawPage.getSourcePages()[0];
    		page = rawPage;
    	}
    	
    	@Override
	    protected void onPreExecute()
	    {
			// Runs on the UI thread before the background work; onPostExecute dismisses this
			// progress.
			showProgress(R.string.pdf_bookmark_adding);
	    }
    	
    	@Override
		protected Object doInBackground(Object[] params) 
		{
    		Bookmark bm = null;
    		boolean featureEnabled = ClientConfig.featureEnabled;
        	if(bookmarks!=null)
        	{
        	    try
        	    {
            			// adapt width
            	        int maxWidth = bookmarkPageWidth;
            	        int maxHeight = bookmarkPageHeight;
            	        int width = bitmap.getWidth();
            	        int height = bitmap.getHeight();
        		 		// Landscape bitmaps may use the double bookmark width.
        		 		if(width > height)
        		 		{
        		 			maxWidth = bookmarkPageDoubleWidth;
        		 		}
        	            // A bitmap that fits is kept as is; a larger one is shrunk to fit the box
        	            // with its aspect ratio kept. Example: 1000 x 500 in a 400 x 300 box has
        	            // ratio 2 ≥ 1.33, so the height becomes 500 * 400 / 1000 = 200 and the
        	            // result is 400 x 200. A 300 x 600 bitmap in a 200 x 300 box has ratio 0.5
        	            // < 0.67, so the result is 150 x 300.
        	            if(width > maxWidth || height > maxHeight)
        	            {
        	                if(((float)width / (float)height) >= ((float)maxWidth / (float)maxHeight))
        	                {
        	                    height = (height * maxWidth) / width;
        	                    bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        	                }
        	                else
        	                {
        	                    width = (width * maxHeight) / height;
        	                    bitmap = Bitmap.createScaledBitmap(bitmap, width, maxHeight, true);
        	                }
        	            }
        	        	// update ui
        	        	bm = bookmarks.addBookmark(bitmap, pageIdx);
        	        	if(bm!=null)
        	        	{
        	        	    onBookmarkAdded();
        	        	}
        	    }
        	    catch(Throwable t)
        	    {
        	    }
        	}
			// The result is true only when a bookmark was stored; any throwable leaves it false.
			return bm != null;
		}
    	
    	@Override
	    protected void onPostExecute(Object v)
	    {
			dismissProgress();
			showAlert(0, R.string.pdf_bookmark_added, R.string.OK, null);
	    }
    }

	public PdfRawPage[] getRawPages()
	{
		// Needs pdfLib to be open; it is used after setup by tile clearing and by bookmark
		// rendering.
		return pdfLib.getPages();
	}

    // ---------------------------------------------------------------------------------------------
    // layout functions
    // ---------------------------------------------------------------------------------------------
    public void layoutShowOverlay(View v)
    {
        // Takes a View so it can serve as an android:onClick handler.
        showOverlay();
    }

    public void layoutHideOverlay(View v)
    {
		hideOverlay();
    }

	public void layoutOverlayBack(View v)
	{
        if(overlayController != null)
        {
            overlayController.toggleOverlay();
        }
	}

    public void layoutCloseReader(View v)
    {
        closeActivity2();
    }

	@Override
	public void onBackPressed()
    {
		// Back first closes a shown overlay, then lets a retained current fragment consume it, and
		// only otherwise closes the reader.
		if(overlayEnabled && isOverlayShown() && overlayController != null)
		{
    		if(overlayController != null)
            {
				overlayController.toggleOverlay();
            }
		}
		else if(pagerAdapter != null && pagerAdapter.currentFragment != null &&
			pagerAdapter.currentFragment.isRetained())
		{
			// the page fragment handled the back press
		}
		else
		{
			closeActivity2();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cleanup runs only when no PdfLoadTask is pending. Otherwise instance and the interactive
		// manager are left as they are, because the task still has to publish its lib.
		if(loadTask == null)
		{
			instance = null;
			try
			{
				if(pdfLib == null)
				{
					// no document open and no interactive content left: end the process
					if(!InteractiveObjectsManager.isInitialized())
					{
						System.exit(0);
					}
				}
				// the selected crossword's letters are saved, and the next reader's manager takes its
				// own issue's folder and id
				InteractiveObjectsManager.getInstance().saveSelectedPageState();
				InteractiveObjectsManager.getInstance().setDocument(null, null);
			}
			catch(Throwable t)
			{
			}
		}
		try
		{
			// Gallery bitmaps are recycled and the shared instance is dropped on every destroy,
			// even while a load is pending.
			GalleryRect galleryRect = GalleryRect.getInstance();
			if(galleryRect != null)
			{
				galleryRect.recycleBitmaps();
				GalleryRect.setInstance(null);
			}
		}
		catch(Throwable t)
		{
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registration happens on each resume; onEvent still ignores events while the activity is
		// not resumed.
		EV.register("evBookmarksUpdated", this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(hasPpdUrl())
		{
			// The page receiver is registered before the service starts, so its availability
			// broadcasts can be received.
			ppdReceiver = PdfPPDService.registerPageReceiver(this, getFile(), this);
			PdfPPDService.startPdfService(this, getFile(), getPpdAkamaiUrlTemplate(), getPpdUrlTemplate(), isPpdSecureDownload(), true);
		}
		if(progressController != null)
		{
			// Shows whichever progress bar matches the current overlay state.
			progressController.setOverlayVisible(isOverlayShown());
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			// Throwables from super.onStop and from unregistering are swallowed.
			super.onStop();
			if(ppdReceiver != null)
			{
				unregisterReceiver(ppdReceiver);
				ppdReceiver = null;
			}
		}
		catch(Throwable t)
		{
		}
	}

	@Override
	public void closeActivity2()
	{
		try
		{
			// Closing clears the static lib, bookmarks and media so the next onCreate loads
			// afresh. The tile manager and the search controller stay set.
			if(pdfLib != null)
			{
			    pdfLib.close(true);
			}
			bookmarks = null;
			if(ClientConfig.featureEnabled)
			{
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		pdfLib = null;
		pdfMedia = null;
		finish();
	}
	
	protected int computeTileMemory()
	{
		// base on availableMemory --> (availableMemory >> 1)
		long availableMemory = Runtime.getRuntime().maxMemory();
		// The value is capped at Integer.MAX_VALUE before halving, so the later int casts cannot
		// wrap.
		if(availableMemory > Integer.MAX_VALUE)
		{
			availableMemory = Integer.MAX_VALUE;
		}
		availableMemory /= 2;
		
		// get bitmap memory for this display (4 bytes per pixel)
		int displayMemoryUsage = 4;
		Display d = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		// The result is the larger of 24,000,000, eight screens at 4 bytes per pixel, and half the
		// heap. Example: a 1080 x 1920 screen uses 8,294,400 bytes, times 8 gives 66,355,200. A
		// 268,435,456-byte heap halves to 134,217,728, which is returned as the largest value.
		displayMemoryUsage *= metrics.widthPixels * metrics.heightPixels;

		// use 8 times the display memory
		displayMemoryUsage *= 8;
		
		// available is minimum 24MB
		availableMemory = Math.max(24 * 1000 * 1000, Math.max(displayMemoryUsage, (int)availableMemory));
		
		return (int)availableMemory;
	}

}
