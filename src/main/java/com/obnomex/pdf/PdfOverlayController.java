/*
 * Runs the PDF reader's overlay, which is a strip of page thumbnails plus toolbar buttons that
 * open small option clouds for bookmarks, sharing, cutting and text search. The controller binds
 * to views that already exist in the reader activity and serves as the adapter for the thumbnail
 * strip. Every button click goes through one onClick dispatcher. The visible physical page indices
 * come from the activity through syncPages and updatePages, and they drive the thumbnail
 * highlight, the bookmark icon and the share action. Opening a cloud also shows outerLayout, and a
 * click on outerLayout hides every cloud, so it acts as the shared dismiss layer.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the thumbnail adapter and as the click listener for the strip and for every overlay
 * button, so one instance handles all overlay input.
 */
public class PdfOverlayController extends BaseAdapter
    implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Collects the JPEG files rendered for sharing. pendingCount starts at files.length and drops
	 * by one per onTileFileReady, so with two pages the second callback posts run to the UI
	 * thread. The same object is also the progress dialog's cancel listener.
	 */
	public class SendPageByMailRequest implements PdfTileFileListener, Runnable, DialogInterface.OnCancelListener {
		File[] files;
		int pendingCount;
		/**
		 * Set by onCancel. Files that arrive after that are only marked for deletion and are not
		 * counted, so run is not posted from them.
		 */
		boolean cancelled = false;
		int[] pageIndices;
		
		/**
		 * Joins the numbers as "first, second, …". For example, {3, 4} gives "3, 4", which is
		 * formatted together with the app name into the subject string. An empty array throws,
		 * because page_nos[0] is read unconditionally.
		 */
		protected String buildSubject(final int[] page_nos) {
			String subject_format = activity.getString(R.string.pdf_share_page_email_subject);
			String app_name = activity.getString(R.string.app_name);
			StringBuilder b = new StringBuilder(Integer.toString(page_nos[0]));
			for(int i=1;i<page_nos.length;i++) {
				b.append(", ").append(page_nos[i]);
			}
			return String.format(subject_format, app_name, b.toString());
		}
		
		/**
		 * Returning null means run adds no EXTRA_TEXT. A request built through createMailRequest
		 * can override this to supply an HTML body.
		 */
		protected String buildBody(final int[] page_nos) {
			return null;
		}
		
		/**
		 * The arrays are kept as given, and the counter is sized to the number of files expected.
		 */
		public SendPageByMailRequest(final File[] files, final int[] page_nos) {
			this.files = files;
			pendingCount = files.length;
			pageIndices = page_nos;
		}

		@Override
		public void onTileFileReady(final File file, int page_no, int page_idx) {
			if(cancelled) {
				file.deleteOnExit();
				return;
			}
			pendingCount--;
			if(pendingCount==0) {
				activity.runOnUiThread(this);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancelled = true;
		}

		@Override
		public void run() {
			// The progress is dismissed first, so it also closes on the cancelled path.
			activity.dismissProgress();
			try {
				if(!cancelled) {
					Intent emailSendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					emailSendIntent.setType("text/html");
					
					emailSendIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(pageIndices));
					String txt = buildBody(pageIndices);
					if(txt!=null) {
						emailSendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(txt));
					}						
	
					ArrayList<Uri> attchs = new ArrayList<Uri>();
					for(int i=0;i<files.length;i++) {
						// Below Android N, plain file URIs are attached. From N on, file URIs
						// exposed to other apps raise FileUriExposedException, so content URIs
						// come from FileProvider with authority packageName + ".fileprovider",
						// which has to match a provider declared in the manifest.
						attchs.add(
								Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
							    Uri.fromFile(files[i]) :
							    FileProvider.getUriForFile(
							        getActivity().getApplicationContext(),
							        getActivity().getPackageName() + ".fileprovider",
							        files[i]));
					}
					
					emailSendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attchs);
					
					// With no app able to handle the chooser, an alert is shown instead. It is
					// shown only while the activity is not finishing, because a dialog on a
					// finishing activity cannot be attached to its window.
					try {
					    activity.startActivity(Intent.createChooser(emailSendIntent, 
					    		activity.getString(R.string.share_mail_choose_app)));
					}
					catch(ActivityNotFoundException e) {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				    	builder.setMessage(R.string.NoEmail);
				    	builder.setPositiveButton(R.string.OK, null);
				        AlertDialog dialog = builder.create();
				        if(!activity.isFinishing()) {
				        	dialog.show();
				        }	    			
					}
				}
				// This runs on both the sent and the cancelled path. deleteOnExit removes the
				// files only at VM exit, so the receiving app can still read them after the
				// chooser returns.
				for(int i=0;i<files.length;i++) {
					files[i].deleteOnExit();
				}
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Stored as the row view's tag. bindPage records the bound page so that an asynchronous tile
	 * can be checked against it later.
	 */
	public class PageThumbItemViewHolder implements PdfTileListener {
		protected TextView pageNoView;
		protected ImageView singleImageView;
		protected ImageView doubleImageView;
		protected View bookmarkIcon;
		protected View currMarkLayout;
		protected PdfRawPage page;
		
		public PageThumbItemViewHolder(final View view) {
			pageNoView = view.findViewById(R.id.pdfOThumbPageNoTextView);
			singleImageView = view.findViewById(R.id.pdfOThumbSinglePageImage);
			doubleImageView = view.findViewById(R.id.pdfOThumbDoublePageImage);
			bookmarkIcon = view.findViewById(R.id.pdfOThumbBookmark);
			currMarkLayout = view.findViewById(R.id.pdfOThumbCurrMarkLayout);
		}
		
		public void bindPage(final PdfRawPage page, final int position) {
			this.page = page;
			if(isBookmarked(page)) {
				bookmarkIcon.setVisibility(View.VISIBLE);
			}
			else {
				bookmarkIcon.setVisibility(View.INVISIBLE);
			}
			
			// A thumbnail is current when its index equals the first or, for a two-page spread,
			// the second visible index. For example, with pageIndices {4, 5}, the thumbnails for 4
			// and 5 both get the mark colour.
			boolean curr_page = pageIndices!=null &&
				(pageIndices[0]==page.getPageIndex() ||
					(pageIndices.length>1 && pageIndices[1]==page.getPageIndex()));

			if(curr_page)
				currMarkLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
			else
				currMarkLayout.setBackgroundColor(0);

			pageNoView.setText(
				pageLabel(page.getPageNumbers()));
			
			// Landscape pages use the single image view and all others use the double one. The
			// tile is requested by adapter position, which is also the index into pages.
			if(page.isLandscape()) {
				doubleImageView.setVisibility(View.GONE);
				singleImageView.setVisibility(View.VISIBLE);
				final PdfTileManager.Tile tile = getActivity().tileManager.requestTile(position, this);
				if(tile!=null && tile.getBitmap()!=null) {
					singleImageView.setImageBitmap(tile.getBitmap());
				} else {
					singleImageView.setImageBitmap(null);
				}
			}
			else {
				doubleImageView.setVisibility(View.VISIBLE);
				final PdfTileManager.Tile tile = getActivity().tileManager.requestTile(position, this);
				if(tile!=null && tile.getBitmap()!=null) {
					doubleImageView.setImageBitmap(tile.getBitmap());
				}
				else {
					doubleImageView.setImageBitmap(null);
				}
				singleImageView.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void onTileLoaded(final PdfTileManager.Tile tile, boolean final_val) {
			// Rows are recycled, so by the time a tile arrives this holder may be bound to another
			// page. The pageIndex check drops such stale tiles, as well as tiles without a bitmap.
			if(page.getPageIndex()!=tile.pageIndex ||
					tile.getBitmap()==null) {
				return;
			}
			if(page.isLandscape()) {
				// The bitmap is set through a main-looper Handler because view changes must happen
				// on the UI thread, whichever thread delivered the tile.
				new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							@Override
							public void run() {
								singleImageView.setImageBitmap(tile.getBitmap());
								singleImageView.postInvalidate();																
							}
						});
			}
			else {
				new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							@Override
							public void run() {
								doubleImageView.setImageBitmap(tile.getBitmap());
								doubleImageView.postInvalidate();
							}
						});
			}
		}
	}
	
	/**
	 * Taken from the PdfReaderActivity singleton. Its layout must already be set, because
	 * initViews looks up every view through it.
	 */
	private PdfReaderActivity activity;
	protected View containerView;
	protected TextView topBarTitleView;
	protected ImageView thumbGridBtn;
	protected ImageView bookmarkBtn;
	protected ImageView shareBtn;
	protected ImageView searchOptionBtn;
	protected HorizontalListView thumbsListView;
	
	protected View cutOptionsCloud;
	protected View shareOptionsCloud;
	protected View bookmarkSetCloud;
	protected View bookmarkUnsetCloud;
	protected View searchCloud;
	protected ListView searchListView;
	protected View sharePageByEmailBtn;
	protected View setBookmarkBtn;
	protected View unsetBookmarkBtn;

	protected View rectCutBtn;
	protected View freeCutBtn;

	protected PdfRawPage[] pages;
	protected View outerLayout;
	protected InputMethodManager inputMethodManager;
	protected EditText searchEditText;
	protected View cutOptionBtn;

	/**
	 * Physical indices of the visible page or spread, with one or two entries. The field stays
	 * null until syncPages or updatePages sets it, and it is read by bindPage, the bookmark clouds
	 * and the share action.
	 */
	protected int[] pageIndices;
	protected String singlePageFormat;
	protected String doublePageFormat;
	protected String firstPageLabel;
	
	/**
	 * For sharing, landscape pages render at shareImgWidthPx wide and other pages at
	 * shareImgDoubleWidthPx wide. Both use shareImgHeightPx.
	 */
	protected int shareImgWidthPx;
	protected int shareImgDoubleWidthPx;
	protected int shareImgHeightPx;

	/**
	 * Read from a resource at the end of the constructor. It gates hideContainer and
	 * toggleOverlay, so when it is false the overlay cannot be hidden by them.
	 */
	protected boolean overlayToggleEnabled = true;

	/**
	 * pages is fetched before initViews because initViews sets this object as the strip's adapter,
	 * and getCount reads pages.length.
	 */
	public PdfOverlayController() {
		activity = PdfReaderActivity.getInstance();		
		singlePageFormat = activity.getString(R.string.pdf_singlePageFormat);
		doublePageFormat = activity.getString(R.string.pdf_doublePageFormat);
		firstPageLabel = activity.getString(R.string.pdf_firstPage);
		
		shareImgWidthPx = activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
		shareImgDoubleWidthPx = activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
		shareImgHeightPx = activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);

		pages = activity.getRawPages();
		containerView = initViews();
		overlayToggleEnabled = activity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
	}

	/**
	 * Each view lookup is null-checked, so a layout may leave out any button. Listeners are
	 * attached only to buttons whose feature is available.
	 */
	protected View initViews() {
		final View container_view = activity.findViewById(R.id.pdfReaderOverlayViewContainer);

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// In preview-limited mode the whole toolbar is hidden, but its buttons are still wired.
		if(activity.hasPreviewLimit()) {
			final View toolbar = activity.findViewById(R.id.pdfOverlayToolbarLayout);
			if(toolbar!=null) {
				toolbar.setVisibility(View.INVISIBLE);
			}
		}

		thumbsListView = activity.findViewById(R.id.pdfOverlayThumbsListView);
		if(thumbsListView!=null) {
			thumbsListView.setAdapter(this);
			thumbsListView.setOnItemClickListener(this);
		}
		
		bookmarkBtn = activity.findViewById(R.id.pdfOverlayBookmarkBtn);
		if(bookmarkBtn!=null) {
			if(activity.getBookmarksPrefix()==null) {
				bookmarkBtn.setVisibility(View.GONE);
			}
			else {
				bookmarkBtn.setOnClickListener(this);
			}
		}
		
		thumbGridBtn = activity.findViewById(R.id.pdfOverlayThumbGridBtn);
		if(thumbGridBtn!=null) {
			// The thumbnail grid is offered only when an index activity class is configured,
			// because onClick starts that class.
			if(PdfReader.instance.indexActivityClass==null) {
				thumbGridBtn.setVisibility(View.GONE);
			}
			else {
				thumbGridBtn.setOnClickListener(this);
			}
		}

		shareBtn = activity.findViewById(R.id.pdfOverlayShareBtn);
		if(shareBtn!=null) {
			// When e-mail sharing is off, the button is INVISIBLE rather than GONE.
			if(activity.isSendPageByEmail()) {
				shareBtn.setVisibility(View.VISIBLE);
				shareBtn.setOnClickListener(this);
			}
			else {
				shareBtn.setVisibility(View.INVISIBLE);
			}
		}
		

		shareOptionsCloud = activity.findViewById(R.id.pdfShareOptionsCloud);
		sharePageByEmailBtn = activity.findViewById(R.id.pdfSharePageByEmailBtn);
		if(sharePageByEmailBtn!=null) {
			sharePageByEmailBtn.setOnClickListener(this);
		}
		
		// A layout that has cutOptionBtn must also contain both cut buttons, because they are used
		// without null checks.
		cutOptionBtn = activity.findViewById(R.id.pdfOverlayCutOptionBtn);
		if(cutOptionBtn!=null) {
			cutOptionBtn.setOnClickListener(this);
			cutOptionsCloud = activity.findViewById(R.id.pdfCutOptionsCloud);
			rectCutBtn = activity.findViewById(R.id.pdfRectCutBtn);
			rectCutBtn.setOnClickListener(this);
			freeCutBtn = activity.findViewById(R.id.pdfFreeCutBtn);
			freeCutBtn.setOnClickListener(this);			
		}
		
		outerLayout = activity.findViewById(R.id.pdfOverlayOuterLayout);
		if(outerLayout!=null) {
			outerLayout.setOnClickListener(this);
		}

		bookmarkSetCloud = activity.findViewById(R.id.pdfBookmarkSetCloud);
		bookmarkUnsetCloud = activity.findViewById(R.id.pdfBookmarkUnsetCloud);
		setBookmarkBtn = activity.findViewById(R.id.pdfSetBookmarkBtn);
		if(setBookmarkBtn!=null) {
			setBookmarkBtn.setOnClickListener(this);
		}		
		
		unsetBookmarkBtn = activity.findViewById(R.id.pdfUnsetBookmarkBtn);
		if(unsetBookmarkBtn!=null) {
			unsetBookmarkBtn.setOnClickListener(this);
		}

		topBarTitleView = activity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
		if(topBarTitleView!=null) {
			if(activity.getPdfTitle()!=null) {
				topBarTitleView.setText(activity.getPdfTitle());
			}
		}
		
		searchOptionBtn = activity.findViewById(R.id.pdfOverlaySearchOptionBtn);
		if(searchOptionBtn!=null) {
			if(activity.textSearchController==null) {
				searchOptionBtn.setVisibility(View.GONE);
			}
			else {
				searchOptionBtn.setOnClickListener(this);
				
				// When a text search controller exists, the layout must contain searchCloud with
				// its edit field and list, because all of them are used without checks.
				searchCloud = activity.findViewById(R.id.pdfSearchCloud);
				searchEditText = searchCloud.findViewById(R.id.pdfSearchEditText);
				searchListView = searchCloud.findViewById(R.id.pdfSearchListView);
				// Touching the results hides the keyboard. Returning false leaves scrolling and
				// item clicks to the list.
				searchListView.setOnTouchListener(
						new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								inputMethodManager.hideSoftInputFromWindow(
						                searchEditText.getApplicationWindowToken(), 0);
								return false;
							}							
						});
				activity.textSearchController.attachSearchField(searchEditText);
				activity.textSearchController.attachListView(searchListView);
				
				// If the field already holds text at setup, the search cloud is reopened through
				// the normal onClick path.
				if(searchEditText.getText().length()>0) {
					searchOptionBtn.performClick();
				}
			}
		}
		
		// hidden buttons leave a gap: shift the clouds and the title by their width
		if(shareBtn!=null && shareBtn.getVisibility()==View.GONE) {		
			if(cutOptionsCloud!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams )
						cutOptionsCloud.getLayoutParams();
				// getWidth is the laid-out width and is 0 before the button has been laid out, in
				// which case the margins stay unchanged.
				params.rightMargin -= shareBtn.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if(bookmarkSetCloud!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) 
						bookmarkSetCloud.getLayoutParams();
				params.rightMargin -= shareBtn.getWidth();
				bookmarkSetCloud.setLayoutParams(params);
			}
			if(bookmarkUnsetCloud!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) 
						bookmarkUnsetCloud.getLayoutParams();
				params.rightMargin -= shareBtn.getWidth();
				bookmarkUnsetCloud.setLayoutParams(params);
			}
			if(topBarTitleView!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) 
						topBarTitleView.getLayoutParams();
				
				// The title margin is reduced only when it covers the full width. For example, 40
				// with a width of 48 stays 40, so the margin never turns negative, whereas the
				// cloud margins above are reduced unconditionally.
				if(params.rightMargin>=shareBtn.getWidth()) {
					params.rightMargin -= shareBtn.getWidth();
				}
				topBarTitleView.setLayoutParams(params);
			}
			if(searchCloud!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) 
						searchCloud.getLayoutParams();
				
				if(params.rightMargin>=shareBtn.getWidth()) {
					params.rightMargin -= shareBtn.getWidth();
				}
				searchCloud.setLayoutParams(params);
			}			
		}
		
		// A hidden bookmark button shifts only the cut cloud, the title and the search cloud. The
		// bookmark clouds are left as they are.
		if(bookmarkBtn!=null && bookmarkBtn.getVisibility()==View.GONE) {		
			if(cutOptionsCloud!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams )
						cutOptionsCloud.getLayoutParams();
				params.rightMargin -= bookmarkBtn.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if(topBarTitleView!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) 
						topBarTitleView.getLayoutParams();
				
				if(params.rightMargin>=bookmarkBtn.getWidth()) {
					params.rightMargin -= bookmarkBtn.getWidth();
				}
				topBarTitleView.setLayoutParams(params);
			}
			if(searchCloud!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) 
						searchCloud.getLayoutParams();
				
				if(params.rightMargin>=bookmarkBtn.getWidth()) {
					params.rightMargin -= bookmarkBtn.getWidth();
				}
				searchCloud.setLayoutParams(params);
			}			
		}

		if(searchOptionBtn!=null && searchOptionBtn.getVisibility()==View.GONE) {		
			if(cutOptionsCloud!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams )
						cutOptionsCloud.getLayoutParams();
				params.rightMargin -= searchOptionBtn.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if(topBarTitleView!=null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) 
						topBarTitleView.getLayoutParams();
				
				if(params.rightMargin>=searchOptionBtn.getWidth()) {
					params.rightMargin -= searchOptionBtn.getWidth();
				}
				topBarTitleView.setLayoutParams(params);
			}
		}

		
		return container_view;
	}
	
	/**
	 * Adopts the activity's visiblePhysicalPageIdx when the field is null or holds a different
	 * array. The comparison is by reference, not contents, and with no activity the current value
	 * is kept. The stored indices are then pushed through updatePages.
	 */
	public void syncPages() {
		if(pageIndices==null && activity!=null) {
			pageIndices = activity.visiblePhysicalPageIdx;
		}
		else if(pageIndices!=null && activity!=null && 
				pageIndices!=activity.visiblePhysicalPageIdx) {
			pageIndices = activity.visiblePhysicalPageIdx;
		}
		if(pageIndices!=null) {
			updatePages(pageIndices);
		}
	}

	/**
	 * The factory used by the share action, so a subclass can return a request with its own
	 * subject or body.
	 */
	protected SendPageByMailRequest createMailRequest(final File[] files, final int[] page_nos) {
		return new SendPageByMailRequest(files, page_nos);
	}
	
	protected PageThumbItemViewHolder createViewHolder(final View view) {
		return new PageThumbItemViewHolder(view);
	}
	
	protected boolean isBookmarked(final PdfRawPage page) {
		return activity.isBookmarked(page);
	}
	
	/**
	 * Returns true only if every listed raw page is bookmarked. A null or empty array returns
	 * false, and any exception, such as an index outside the raw pages, also yields false.
	 */
	protected boolean allBookmarked(final int[] pages) {
		try {
			final PdfReaderActivity activity = getActivity();
			if(pages==null || pages.length<1) {
				return false;
			}
			for(int i=0;i<pages.length;i++) {
				if(!activity.isBookmarked(activity.getRawPages()[pages[i]])) {
					return false;
				}
			}
			return true;
		}
		catch(Throwable t) {
		}
		return false;
	}

	/**
	 * One number uses the single-page format. Otherwise the first two numbers fill the double
	 * format, any further entries are ignored, and an empty array throws.
	 */
	public String pageLabel(final int[] pages) {
		if(pages.length==1) {
			return String.format(
					singlePageFormat, pages[0]);
		}
		else {
			return String.format(
					doublePageFormat, pages[0], pages[1]);
		}
	}

	public PdfReaderActivity getActivity() {
		return activity;
	}

	@Override
	public int getCount() {
		// While the overlay is hidden the strip reports no items, so no thumbnails are bound or
		// tiles requested.
		return isOverlayShown() ? pages.length:0;
	}

	@Override
	public Object getItem(int position) {
		// Items are never looked up through the adapter. Clicks use only the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Standard row recycling: a view is inflated only when none is offered, and its holder
		// travels with it as the tag.
		if(view==null) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.pdf_page_thumb_item, parent, false);
			view.setTag(createViewHolder(view));
		}
		PageThumbItemViewHolder holder = 
				(PageThumbItemViewHolder)view.getTag(); 
		holder.bindPage(pages[position], position);
		return view;
	}
	
	/**
	 * hide container, no animation!
	 */
	public void hideContainer() {
        if(overlayToggleEnabled) {
            containerView.setVisibility(View.INVISIBLE);
        }
	}

	public void closeOverlay(){
		// Dismisses an open cloud by running the outerLayout click branch of onClick.
		if(outerLayout!=null && outerLayout.getVisibility()==View.VISIBLE)
			outerLayout.performClick();
	}

	public boolean isOverlayShown() {		
		return containerView==null ? false : 
			(containerView.getVisibility()==View.VISIBLE);
	}
	
	/**
	 * Closes an open cloud, otherwise hides the overlay.
	 */
	public void toggleOverlay() {
        // When toggling is disabled this does nothing, not even closing a cloud.
        if(overlayToggleEnabled) {
            if(outerLayout!=null && outerLayout.getVisibility()==View.VISIBLE) {
                outerLayout.performClick();
            }
            else {
                hideContainer();
            }
        }
	}
	
	/**
	 * Changes apply only while the overlay is shown. When it is hidden the field keeps its old
	 * value. The strip scrolls to the first index and the bookmark icon shows whether all visible
	 * pages are bookmarked. Failures, such as an empty array, are swallowed.
	 */
	public void updatePages(final int[] pageIndices) {
		try {
			if(isOverlayShown()) {
				this.pageIndices = pageIndices;
				notifyDataSetChanged();
				
				if(thumbsListView!=null) {
					thumbsListView.scrollToPosition(this.pageIndices[0]);
				}
				if(bookmarkBtn!=null) {
					if(allBookmarked(pageIndices)) {
						bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
					}
					else {
						bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
					}
				}
			}
		}
		catch(Throwable t) {
		}
	}

	/**
	 * Nothing happens when the activity has no bookmark store. Otherwise the progress is shown
	 * before SetBookmarkTask is created with the indices.
	 */
	protected void setBookmarks(final int[] pageIndices) {
		final PdfReaderActivity activity = getActivity();
		if(activity.bookmarks!=null) {
			activity.showProgress(R.string.pinboardSetTask);
			activity.new SetBookmarkTask(
					pageIndices);
		}

	}

	/**
	 * A raw page can consist of several source pages, and each of them is removed. For example, a
	 * spread built from source pages {6, 7} removes both. The pager is then refreshed and the
	 * bookmark display is updated on the UI thread.
	 */
	protected void unsetBookmarks(final int[] pageIndices) {
		final PdfReaderActivity activity = getActivity();
		if(activity.bookmarks!=null) {
			for(int i=0;i<pageIndices.length;i++) {
				final PdfRawPage rawPage = activity.getRawPages()[
				                   pageIndices[i]];
				for(int j=0;j<rawPage.getSourcePages().length;j++) {
					activity.bookmarks.removePage(
							rawPage.getSourcePages()[j]);
				}
			}
			activity.onPagerReady();
			activity.runOnUiThread(activity.new UpdateBookmarksInView());
		}
	}

	/**
	 * A position outside pages returns false. Otherwise it jumps to the page's logical source
	 * pages and returns the activity's result.
	 */
	protected boolean togglePageSelection(final int position, 
			boolean scroll_to_this_position) {
		if(position>=0 && position<pages.length) {
			return PdfReaderActivity.getInstance().goToLogicalPage(
					pages[position].getSourcePages(), 
							scroll_to_this_position);
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		togglePageSelection(position, false);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity, and v is never null, so fields left null by initViews
		// never match.
		if(v==bookmarkBtn) {
			outerLayout.setVisibility(View.VISIBLE);
			// The unset cloud opens only when every visible page is already bookmarked, and the
			// set cloud opens in all other cases.
			if(allBookmarked(pageIndices)) {
				bookmarkUnsetCloud.setVisibility(View.VISIBLE);
			}
			else {
				bookmarkSetCloud.setVisibility(View.VISIBLE);
			}
		}
		else if(v==setBookmarkBtn) {
			outerLayout.setVisibility(View.GONE);
			bookmarkSetCloud.setVisibility(View.GONE);
			setBookmarks(pageIndices);
		}
		else if(v==unsetBookmarkBtn) {
			outerLayout.setVisibility(View.GONE);
			bookmarkUnsetCloud.setVisibility(View.GONE);
			unsetBookmarks(pageIndices);
		}
		else if(v==thumbGridBtn) {
			final Intent intent = new Intent(activity, PdfReader.instance.indexActivityClass);
			activity.startActivityForResult(intent, 8922);
			activity.overridePendingTransition(R.anim.slide_in, 0);
		}
		else if(v==shareBtn) {
			outerLayout.setVisibility(View.VISIBLE);
			shareOptionsCloud.setVisibility(View.VISIBLE);
		}
		else if(v==sharePageByEmailBtn) {
			outerLayout.setVisibility(View.GONE);
			shareOptionsCloud.setVisibility(View.GONE);
			// Storage permission comes first. The callback is attached before requestIfNeeded so
			// that it is in place when the permission check completes.
			final PermissionHandler.PermissionExec permission_exec = PermissionHandler.getInstance().createExec(
					PermissionHandler.storagePermissions);
			permission_exec.setCallback(new Runnable() {
				@Override
				public void run() {
					final File cache_dir = App.getInstance().getExternalCacheDir();
					// One file per visible physical index, named through pdf_share_document_name.
					// The request receives visibleLogicalPageNos for its subject, so the file
					// names and the subject can show different numbers.
					File[] files = new File[pageIndices.length];
					for(int i=0;i<files.length;i++) {
						files[i] = new File(cache_dir, String.format(
								activity.getString(R.string.pdf_share_document_name), pageIndices[i]));
					}
					final SendPageByMailRequest request = createMailRequest(
							files, getActivity().visibleLogicalPageNos);

					// The request is also a DialogInterface.OnCancelListener and is handed to the
					// progress together with the message.
					activity.showProgress(R.string.pdf_generating_page_to_share, request);
					for(int i=0;i<files.length;i++) {
						final PdfRawPage rawPage = PdfReaderActivity.getInstance().getRawPages()[pageIndices[i]];
						// Each page is rendered to its file as a JPEG at quality 85 with the
						// orientation-dependent width. The request is the listener whose counter
						// decides when sending starts.
						activity.tileManager.renderToFile(pageIndices[i], rawPage.isLandscape() ? shareImgWidthPx:shareImgDoubleWidthPx, shareImgHeightPx,
								files[i], Bitmap.CompressFormat.JPEG, 85, request);
					}
				}
			});
			permission_exec.requestIfNeeded(activity);
		}
        else if(v==cutOptionBtn) {
			outerLayout.setVisibility(View.VISIBLE);
			cutOptionsCloud.setVisibility(View.VISIBLE);
		}
        else if(v==rectCutBtn) {
			outerLayout.setVisibility(View.GONE);
			cutOptionsCloud.setVisibility(View.GONE);

			// tmp records whether the current pager fragment is a PdfViewPageFragment. The overlay
			// hides only then, and only if toggling is enabled.
			boolean tmp = false;
			if(activity.pagerAdapter.currentFragment!=null &&
					activity.pagerAdapter.currentFragment instanceof PdfViewPageFragment) {
				((PdfViewPageFragment)activity.pagerAdapter.currentFragment).resumeRendering();
				tmp = true;
			}
			if(tmp && overlayToggleEnabled) {
				hideContainer();
			}
		}
        else if(v==freeCutBtn) {
			outerLayout.setVisibility(View.GONE);
			cutOptionsCloud.setVisibility(View.GONE);
			
			// The same as the rectangle branch, except that rendering of the current page is
			// paused instead of resumed.
			boolean tmp = false;
			if(activity.pagerAdapter.currentFragment!=null &&
					activity.pagerAdapter.currentFragment instanceof PdfViewPageFragment) {				
				((PdfViewPageFragment)activity.pagerAdapter.currentFragment).pauseRendering();
				tmp = true;
			}
			if(tmp && overlayToggleEnabled) {
				hideContainer();
			}
		}
        else if(v==searchOptionBtn) {
        	if(outerLayout!=null) {
        		outerLayout.setVisibility(View.VISIBLE);
        	}
			searchCloud.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();

			// The keyboard is shown only when the phrase is shorter than the controller's minimum
			// or there are no results, so existing results stay visible without the keyboard
			// covering them.
			if(searchEditText.getText().length()<activity.textSearchController.getMinPhraseLength() || 
					activity.textSearchController.getCount()==0) {
				inputMethodManager.showSoftInput(searchEditText, 0);
			}
		}
        else if(v==outerLayout) {
			// Hides every cloud. searchEditText is set only when a text search controller exists,
			// so the keyboard hiding and search cancel run only in that case.
			outerLayout.setVisibility(View.GONE);
        	if(bookmarkSetCloud!=null) {
				bookmarkSetCloud.setVisibility(View.GONE);
        	}
        	if(bookmarkUnsetCloud!=null) {
				bookmarkUnsetCloud.setVisibility(View.GONE);
        	}
        	if(shareOptionsCloud!=null) {
				shareOptionsCloud.setVisibility(View.GONE);
        	}
        	if(cutOptionsCloud!=null) {
				cutOptionsCloud.setVisibility(View.GONE);
        	}
        	if(searchCloud!=null) {
				searchCloud.setVisibility(View.GONE);
        	}
        	if(searchEditText!=null) {
				inputMethodManager.hideSoftInputFromWindow(
		                searchEditText.getApplicationWindowToken(), 0);
				activity.textSearchController.cancelSearch();
        	}
		}
	}
	
}
