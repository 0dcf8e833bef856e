/*
 * Base activity for the reader screens. It unpacks its launch intent into per-screen settings,
 * provides progress, alert, preview-limit and keyboard helpers, and forwards lifecycle events to
 * app-wide monitors. onCreate calls readIntentExtras before it creates the progress dialog and the
 * input manager, so every helper depends on onCreate having run. Each activity started through
 * startActivity or startActivityForResult receives the same settings from putStateExtras, so a
 * chain of reader screens shares one file, title, option set and set of visible-page arrays. Every
 * setting has a public key constant and a field default that applies when the extra is absent.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {
	
	/**
	 * Folder name under external files; PdfReader appends -<companyId> for per-company copies.
	 */
	public static final String PDF_AV_TEMPLATE_DIR = "avHtmlTemplate";
	
	public final static String PDF_TITLE = "PDF_TITLE";
	private String title;
	
	public final static String PDF_FILE_PATH = "PDF_FILE_PATH";
	/**
	 * All three are derived from PDF_FILE_PATH. directory is the path itself when it names a
	 * directory, otherwise its parent.
	 */
	private String filePath;
	private File file;
	private File directory;
	
	public String getPdfTitle() {
		return title;			
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public File getFile() {
		return file;
	}
	
	public File getDirectory() {
		return directory;
	}
	
	public final static String PPD_URL_TEMPLATE = "ppdUrlTemplate";
	private String ppdUrlTemplate = null;
	/**
	 * True when either of the two URL template extras was supplied.
	 */
	public boolean hasPpdUrl() {
		return ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
	}
	
	public String getPpdUrlTemplate() {
		return ppdUrlTemplate;
	}
	
	public final static String PPD_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
	private String ppdAkamaiUrlTemplate = null;
	public String getPpdAkamaiUrlTemplate() {
		return ppdAkamaiUrlTemplate;
	}

	public final static String PPD_SECURE_DOWNLOAD = "ppdSecureDownload";
	private boolean ppdSecureDownload = false;
	public boolean isPpdSecureDownload() {
		return ppdSecureDownload;
	}
	
	public final static String PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
	private int startRawPageIdx = 0; //start view here
	
	public final static String PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";
	private int previewMaxPages = -1; //no limit
	
	/**
	 * Any value of 0 or more counts, so setPreviewNoPages (0) still enables the limit; only the
	 * default -1 means none.
	 */
	public boolean hasPreviewLimit() {
		return previewMaxPages >= 0;
	}
	
	public final static String PDF_BOOKMARKS_PREFFIX = "PDF_BOOKMARKS_PREFFIX";
	private String bookmarksPrefix;

	public String getBookmarksPrefix() {
		return bookmarksPrefix;
	}
	
	public final static String PDF_50_ZOOM_LANDSCAPE = "pdfLandscape50zoom";
	private boolean landscape50Zoom = false;
	public boolean isLandscape50Zoom() {
		return landscape50Zoom;
	}
	
	/**
	 * The key is pdfPortrait50zoom, the same one Opener.setPortrait50Zoom writes; the field
	 * defaults to true.
	 */
	public final static String PDF_75_ZOOM_PORTRAIT = "pdfPortrait50zoom";
	private boolean portrait50Zoom = true;
	public boolean isPortrait50Zoom() {
		return portrait50Zoom;
	}
	
	public final static String PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
	private boolean hasMedia = false;
	public boolean hasMedia() {
		return hasMedia;
	}
	
	public final static String PDF_SEND_PAGE_BY_EMAIL = "PDF_SEND_PAGE_BY_EMAIL";
	private boolean sendPageByEmail = true;
	public boolean isSendPageByEmail() {
		return sendPageByEmail;
	}
	
	/**
	 * Both search flags default to true and are always sent by PdfReader's Opener.
	 */
	public final static String PDF_TEXTSEARCH_SERVER_ENABLED = "SERVER_TEXT_SEARCH_ENABLED"; 
	private boolean serverTextSearchEnabled = true;

	public boolean isServerTextSearchEnabled() {
		return serverTextSearchEnabled;
	}

	public final static String PDF_TEXTSEARCH_LOCALALE_ENABLED = "LOCAL_TEXT_SEARCH_ENABLED"; 
	private boolean localTextSearchEnabled = true;

	public boolean isLocalTextSearchEnabled() {
		return localTextSearchEnabled;
	}
	

	/**
	 * No extra means readIntentExtras takes the pdfPortraitFitPageWidthOnly boolean resource
	 * instead of this default.
	 */
	public final static String PDF_PORTRAIT_FIT_WIDTH_ONLY = "PORTRAIT_FIT_WIDTH_ONLY"; 
	private boolean portraitFitWidthOnly = false;
	public boolean isPortraitFitWidthOnly() {
		return portraitFitWidthOnly;
	}
	
	public final static String PDF_GROUP_ID = "PDF_GROUP_ID";
	private int groupId = -1;
	public int getGroupId() {
		return groupId;
	}
	
	public final static String PDF_ISSUE_ID = "PDF_ISSUE_ID";
	private int issueId = -1;
	public int getIssueId() {
		return issueId;
	}
	
	public final static String PDF_COMPANY_ID = "COMPANY_ID";
	/**
	 * Read from COMPANY_ID and passed on to child screens; this class has no getter for it.
	 */
	private int companyId = -1;
	
	public final static String PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
	/**
	 * Stays null unless PDF_RELEASE_DATE carried epoch milliseconds.
	 */
	private Date releaseDate = null;
	public Date getReleaseDate() {
		return releaseDate;
	}
	
	public final static String CUSTOM_PDF_AV_TEMPLATE_DIR = "pdfAVCustomTemplatePath";
	private String customTemplatePath;
	private File avTemplateDir;
	
	/**
	 * Resolved once and then cached. A custom path from the intent is used only if it exists on
	 * disk at the first call; otherwise PdfReader's shared avHtmlTemplate directory is used, and
	 * later disk changes are not picked up.
	 */
	public File getTemplateDir() {
		// override default..
		if(avTemplateDir == null) {
			if (customTemplatePath != null) {
				File customDir = new File(customTemplatePath);
				if (customDir.exists()) {
					avTemplateDir = customDir;
				}
			}

			if (avTemplateDir == null) avTemplateDir = PdfReader.getTemplateDir();
		}
		
		return avTemplateDir;
	}
	
	
	/**
	 * Set true in onResume and false in onPause.
	 */
	private boolean resumed = false;
	public boolean isActivityResumed() {
		return resumed;
	}
	
	
	private AlertDialog previewModeDialog = null;
	
	/**
	 * The visible-page arrays come from the intent, null when absent, and are forwarded unchanged
	 * to every activity started from here.
	 */
	protected int[] visiblePhysicalPageIdx;
	public int[] getVisiblePhysicalPageIdx() {
		return visiblePhysicalPageIdx;
	}
	
	protected int[] visibleLogicalPageIdx;
	protected int[] visibleLogicalPageNos;
	
	public int[] getVisibleLogicalPageNos() {
		return visibleLogicalPageNos;
	}
	
	public static final String PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
	public static final String PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";
	public static final String PDF_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";
		
	/**
	 * Called from onCreate. PDF_FILE_PATH must be present, because new File(null) throws
	 * NullPointerException. Each getter uses the field's current value as its default, so absent
	 * extras keep the initial values declared above.
	 */
	protected void readIntentExtras() {
		Intent i = getIntent();
		filePath = i.getStringExtra(PDF_FILE_PATH);
		file = new File(filePath);
		directory = (file.isDirectory()) ? file :file.getParentFile();
		
		ppdUrlTemplate = i.getStringExtra(PPD_URL_TEMPLATE);
		ppdAkamaiUrlTemplate = i.getStringExtra(PPD_AKAMAI_URL_TEMPLATE);
		ppdSecureDownload = i.getBooleanExtra(PPD_SECURE_DOWNLOAD, false);
		
		title = i.getStringExtra(PDF_TITLE);
		// A missing title becomes empty, so getPdfTitle returns non-null once onCreate has run.
		if(title == null) {
			title = "";
		}
		bookmarksPrefix = i.getStringExtra(PDF_BOOKMARKS_PREFFIX);
		
		startRawPageIdx = i.getIntExtra(PDF_START_RAW_PAGE_IDX, startRawPageIdx);
		previewMaxPages = i.getIntExtra(PDF_PREVIEW_MAX_PAGES, previewMaxPages);
		landscape50Zoom = i.getBooleanExtra(PDF_50_ZOOM_LANDSCAPE, landscape50Zoom);
		portrait50Zoom = i.getBooleanExtra(PDF_75_ZOOM_PORTRAIT, portrait50Zoom);
		hasMedia = i.getBooleanExtra(PDF_HAS_MEDIA, hasMedia);
		sendPageByEmail = i.getBooleanExtra(PDF_SEND_PAGE_BY_EMAIL, sendPageByEmail);
		serverTextSearchEnabled = i.getBooleanExtra(PDF_TEXTSEARCH_SERVER_ENABLED, serverTextSearchEnabled);
		localTextSearchEnabled = i.getBooleanExtra(PDF_TEXTSEARCH_LOCALALE_ENABLED, localTextSearchEnabled);
		// hasExtra is checked first because getBooleanExtra cannot tell an absent key apart from
		// an explicit false.
		portraitFitWidthOnly = i.hasExtra(PDF_PORTRAIT_FIT_WIDTH_ONLY) ? 
				i.getBooleanExtra(PDF_PORTRAIT_FIT_WIDTH_ONLY, false) : 
				getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		
		groupId =  i.getIntExtra(PDF_GROUP_ID, groupId);
		issueId = i.getIntExtra(PDF_ISSUE_ID, issueId);
		
		companyId = i.getIntExtra(PDF_COMPANY_ID, companyId);
		
		// Long.MIN_VALUE marks an absent date and leaves releaseDate null; a value of 0 would
		// yield the epoch date.
		long releaseDateMillis = i.getLongExtra(PDF_RELEASE_DATE, Long.MIN_VALUE); 
		if(releaseDateMillis != Long.MIN_VALUE) {
			releaseDate = new Date(releaseDateMillis);
		}
				
		customTemplatePath = i.getStringExtra(CUSTOM_PDF_AV_TEMPLATE_DIR);
		
		visiblePhysicalPageIdx = i.getIntArrayExtra(PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX);
		visibleLogicalPageIdx = i.getIntArrayExtra(PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX);
		visibleLogicalPageNos = i.getIntArrayExtra(PDF_CURR_VISIBLE_LOGICAL_PAGES_NO);
	}
	
	
	private ProgressDialog progressDialog;
	
	private InputMethodManager inputMethodManager;
	
	/**
	 * Does nothing before onCreate or while the dialog is already showing, and a textId of 0 shows
	 * no message. Clearing the cancel listener stops one left by the other overload from firing.
	 */
	public void showProgress(int textId)  {
		if(progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.setMessage(textId == 0 ? null : getText(textId));
			progressDialog.setOnCancelListener(null);
			progressDialog.show();
		}
	}
	
	/**
	 * Back can still cancel the dialog, since only outside touches are disabled, and that is when
	 * cancelListener runs.
	 */
	public void showProgress(int textId, DialogInterface.OnCancelListener cancelListener) {
		if(progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setMessage(textId == 0 ? null : getText(textId));
			progressDialog.show();
		}
	}
	
	/**
	 * Has no effect when nothing is showing.
	 */
	public void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	
	/**
	 * Run by the preview dialog's buy button; it finishes the activity unless a subclass overrides
	 * it.
	 */
	protected void closeActivity2() {
		finish();
	}
	
	/**
	 * Built once and reused. The "no thanks" button only dismisses, the buy button calls
	 * closeActivity2, outside touches do not cancel, and the caller must show the dialog itself.
	 */
	public AlertDialog getPreviewModeDialog() {
		if(previewModeDialog == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pdfPreviewModePopupTitle);
			builder.setMessage(R.string.pdfPreviewModePopupMsg);
			builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeActivity2();
				}
			});
			
			previewModeDialog = builder.create();
			previewModeDialog.setCanceledOnTouchOutside(false);
		}
		return previewModeDialog;
	}
	
	/**
	 * Both keyboard helpers rely on inputMethodManager, which onCreate sets.
	 */
	public void showKeyboard(View sourceView) {
		inputMethodManager.showSoftInput(sourceView, 0); 
	}
	
	public void hideKeyboard(View sourceView) {
		inputMethodManager.hideSoftInputFromWindow(sourceView.getApplicationWindowToken(), 0); 
	}
	
	/**
	 * A zero id leaves out the title or the message, and a zero button id falls back to the
	 * platform OK label. The dialog is already showing when it is returned.
	 */
	public AlertDialog showAlert(int titleId, int msgId, int buttonId, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(titleId != 0) {
			builder.setTitle(titleId);
		}
		if(msgId != 0) {
			builder.setMessage(msgId);				
		}
		if(buttonId == 0) {
			builder.setPositiveButton(android.R.string.ok, clickListener);
		}
		else {
			builder.setPositiveButton(buttonId, clickListener);
		}
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		return alertDialog;
	}
	
	
	/**
	 * Counterpart of readIntentExtras that writes each setting under the same key, so the target
	 * activity rebuilds the same state. The second URL template and the release date are added
	 * only when set; other null fields go in as null extras.
	 */
	protected void putStateExtras(Intent intent) {
		intent.putExtra(PDF_FILE_PATH, filePath);
		intent.putExtra(PDF_TITLE, title);
		
		intent.putExtra(PPD_URL_TEMPLATE, ppdUrlTemplate);
		intent.putExtra(PPD_SECURE_DOWNLOAD, ppdSecureDownload);
		
		if(ppdAkamaiUrlTemplate != null)
			intent.putExtra(PPD_AKAMAI_URL_TEMPLATE, ppdAkamaiUrlTemplate);
		
		intent.putExtra(PDF_BOOKMARKS_PREFFIX, bookmarksPrefix);
		intent.putExtra(PDF_START_RAW_PAGE_IDX, startRawPageIdx);
		intent.putExtra(PDF_PREVIEW_MAX_PAGES, previewMaxPages);
		intent.putExtra(PDF_50_ZOOM_LANDSCAPE, landscape50Zoom);
		intent.putExtra(PDF_75_ZOOM_PORTRAIT, portrait50Zoom);
		
		intent.putExtra(PDF_HAS_MEDIA, hasMedia);
		intent.putExtra(PDF_SEND_PAGE_BY_EMAIL, sendPageByEmail);
		intent.putExtra(PDF_TEXTSEARCH_SERVER_ENABLED, serverTextSearchEnabled);
		intent.putExtra(PDF_TEXTSEARCH_LOCALALE_ENABLED, localTextSearchEnabled);
		intent.putExtra(PDF_PORTRAIT_FIT_WIDTH_ONLY, portraitFitWidthOnly);
		
		intent.putExtra(PDF_GROUP_ID, groupId);
		intent.putExtra(PDF_ISSUE_ID, issueId);
		
		intent.putExtra(PDF_COMPANY_ID, companyId);
		
		if(releaseDate != null) {
			intent.putExtra(PDF_RELEASE_DATE, releaseDate.getTime());
		}
				
		intent.putExtra(CUSTOM_PDF_AV_TEMPLATE_DIR, customTemplatePath);
		
		intent.putExtra(PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX, visiblePhysicalPageIdx);
		intent.putExtra(PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX, visibleLogicalPageIdx);
		intent.putExtra(PDF_CURR_VISIBLE_LOGICAL_PAGES_NO, visibleLogicalPageNos);
		
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Every started intent, including one aimed at an unrelated activity, receives the reader
		// extras before launch.
		putStateExtras(intent);
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		putStateExtras(intent);
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Runs right after super.onCreate, so subclasses see the settings once their own onCreate
		// has called super.
		readIntentExtras();
			
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
	    
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the activity.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		resumed = false;
		
		// The rating manager is optional, and its hooks run only when an instance exists.
		if(P4PPopupRatingManager.getInstance() != null)
			P4PPopupRatingManager.getInstance().onApplicationPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PermissionHandler gets the result first, and the framework handler runs only when it
		// returns false.
		if(!PermissionHandler.getInstance().onPermissionResult(requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
					
		resumed = true;
		
		if(P4PPopupRatingManager.getInstance() != null)
			P4PPopupRatingManager.getInstance().onApplicationResume(this);
				
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start and stop is reported to GlobalAppMonitor with this activity.
		GlobalAppMonitor.notifyComponentStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.notifyComponentStop(this);
	}
}
