/*
 * Configures and launches the PDF reader screens from the host app. An Initializer checks the
 * manifest: the reader activity, and each optional article-view, HTML5 and index activity, must
 * run in the process <package>.pdfreader. In offline mode PdfPPDService must run in the package's
 * main process. init() then publishes a static PdfReader holding those classes, and createOpener,
 * which requires it, returns an Opener that builds a reader Intent from the file path, search
 * flags and company id, accepts further options and starts it. Static helpers resolve template
 * directories under the app's external files directory and cache them.
 */
package com.obnomex.pdf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;

import java.io.File;

public class PdfReader {

	/**
	 * Null until Initializer.init runs, and createOpener throws IllegalStateException while it is
	 * null.
	 */
	protected static PdfReader instance = null;
	public static PdfReader getInstance() {
		return instance;
	}
	
	public static int maxPages = 512;
	
	/**
	 * Tile edge in pixels an app may suggest to the reader; 0 leaves the tile sizes to the reader,
	 * which derives them from the available memory.
	 */
	public static int tileSizeSuggestion = 0;
	
	/**
	 * Builder whose constructor and setters each validate one manifest declaration and throw
	 * IllegalArgumentException if it is missing or runs in the wrong process. Nothing becomes
	 * visible to createOpener until init() is called.
	 */
	public static class Initializer {
		
		protected Context context = null;
		protected String packageName;
		
		protected Class<? extends PdfReaderActivity> readerActivityClass = null;
		protected Class<? extends PdfArticleViewActivity> articleViewActivityClass = null;
		protected Class<? extends PdfIndexActivity> indexActivityClass = null;
		protected Class<? extends PdfHTML5Activity> html5ActivityClass = null;
		
		
		public Initializer(Context context, Class<? extends PdfReaderActivity> readActivityClass) {
			// Keeps the application context, so the builder does not hold on to a calling
			// activity.
			this.context = context.getApplicationContext();
			packageName = this.context.getPackageName();
					
			//sanity check

			ComponentName cn = new ComponentName(this.context, readActivityClass);
	    	try {
	    		// An undeclared class makes getActivityInfo throw, and a wrong process name throws
	    		// directly; the catch below turns both into one IllegalArgumentException carrying
	    		// the cause message. Example: package a.b needs the activity in process
	    		// a.b.pdfreader.
	    		ActivityInfo ai = this.context.getPackageManager().getActivityInfo(cn, 
	    				PackageManager.GET_META_DATA);  

	    		// CHECK process name!!!
	    		final String targetProcName = packageName + ".pdfreader";
	    		if(!ai.processName.equals(targetProcName)) {
	    			throw new IllegalArgumentException("processName IS:" + ai.processName + 
	    					" SHOULD BE: " + targetProcName);
	    		}
	    		
	    	}
	    	catch(Throwable t) {
	    		throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " +
		    		t.getMessage());
		    }
	    	
	    	this.readerActivityClass = readActivityClass;
	    	
	    	// Checked only in offline mode. Unlike the activities, the service must run in the
	    	// app's main process, whose name equals the package name.
	    	if(ClientConfig.offlineMode) {
		    	ComponentName cn2 = new ComponentName(this.context, PdfPPDService.class);				    	
		     	try {
		     		ServiceInfo si = this.context.getPackageManager().getServiceInfo(cn2,
		     				PackageManager.GET_META_DATA);
		     		final String targetProcName2 = packageName;
		     		if(!si.processName.equals(targetProcName2)) {
		     			throw new IllegalArgumentException("processName IS:" + si.processName + 
		     					" SHOULD BE: " + targetProcName2);
		     		}
		     		
		     	}
		     	catch(Throwable t) {
		     		throw new IllegalArgumentException("PdfPPDService not properly defined in Manifest!\nERRMSG: " +
		     	    		t.getMessage());
		     	}
	    	}
		}
		
		/**
		 * Same manifest check as the constructor, applied to the article-view class; returns this
		 * so calls can be chained.
		 */
		public Initializer setArticleViewActivityClass(Class<? extends PdfArticleViewActivity> articleViewActivityClass) {
			packageName = context.getPackageName();
					
			//sanity check

			ComponentName cn = new ComponentName(context, articleViewActivityClass);
	    	try {
	    		ActivityInfo ai = context.getPackageManager().getActivityInfo(cn, 
	    				PackageManager.GET_META_DATA);  

	    		// CHECK process name!!!
	    		final String targetProcName = packageName + ".pdfreader";
	    		if(!ai.processName.equals(targetProcName)) {
	    			throw new IllegalArgumentException("processName IS:" + ai.processName + 
	    					" SHOULD BE: " + targetProcName);
	    		}
	    		
	    	}
	    	catch(Throwable t) {
	    		throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " +
		    		t.getMessage());
		    }
			
		    this.articleViewActivityClass = articleViewActivityClass;
			return this;
		}
		
		/**
		 * Same process check for the HTML5 activity; a failure is reported with the message text
		 * used for the article view.
		 */
		public Initializer setHtml5ActivityClass(Class<? extends PdfHTML5Activity> html5ActivityClass) {
			packageName = context.getPackageName();
					
			//sanity check

			ComponentName cn = new ComponentName(context, html5ActivityClass);
	    	try {
	    		ActivityInfo ai = context.getPackageManager().getActivityInfo(cn, 
	    				PackageManager.GET_META_DATA);  

	    		// CHECK process name!!!
	    		final String targetProcName = packageName + ".pdfreader";
	    		if(!ai.processName.equals(targetProcName)) {
	    			throw new IllegalArgumentException("processName IS:" + ai.processName + 
	    					" SHOULD BE: " + targetProcName);
	    		}
	    		
	    	}
	    	catch(Throwable t) {
	    		throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " +
		    		t.getMessage());
		    }
			
		    this.html5ActivityClass = html5ActivityClass;
			return this;
		}
		
		/**
		 * Same process check for the index activity; returns this for chaining.
		 */
		public Initializer setIndexActivityClass(Class<? extends PdfIndexActivity> indexActivityClass) {
			packageName = context.getPackageName();
					
			//sanity check

			ComponentName cn = new ComponentName(context, indexActivityClass);
	    	try {
	    		ActivityInfo ai = context.getPackageManager().getActivityInfo(cn, 
	    				PackageManager.GET_META_DATA);  


	    		// CHECK process name!!!
	    		final String targetProcName = packageName + ".pdfreader";
	    		if(!ai.processName.equals(targetProcName)) {
	    			throw new IllegalArgumentException("processName IS:" + ai.processName + 
	    					" SHOULD BE: " + targetProcName);
	    		}
	    		
	    	}
	    	catch(Throwable t) {
	    		throw new IllegalArgumentException("PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " +
		    		t.getMessage());
		    }
			
		    this.indexActivityClass = indexActivityClass;
			return this;
		}
		
		/**
		 * Replaces any earlier singleton with one holding the validated classes and both search
		 * flags set to true. Optional classes that were never set stay null.
		 */
		public void init() {
			PdfReader.instance = new PdfReader();
			instance.readerActivityClass = readerActivityClass;
			instance.articleViewActivityClass = articleViewActivityClass;
			instance.html5ActivityClass = html5ActivityClass;
			instance.indexActivityClass = indexActivityClass;
			instance.serverTextSearchEnabled = true;
			instance.localTextSearchEnabled = true;
		}
	}
	
	protected Class<? extends PdfReaderActivity> readerActivityClass;
	protected Class<? extends PdfArticleViewActivity> articleViewActivityClass;
	protected Class<? extends PdfHTML5Activity> html5ActivityClass;
	protected Class<? extends PdfIndexActivity> indexActivityClass;	
	/**
	 * Copied into each Opener intent as SERVER_TEXT_SEARCH_ENABLED and LOCAL_TEXT_SEARCH_ENABLED.
	 */
	protected boolean serverTextSearchEnabled = true;
	protected boolean localTextSearchEnabled = true;

	public Class<? extends PdfArticleViewActivity> getArticleViewActivityClass() {
		return articleViewActivityClass;
	}

	public Class<? extends PdfIndexActivity> getIndexActivityClass() {
		return indexActivityClass;
	}
	
	
	/**
	 * opener specific to a single file!
	 * is a new one required to open another file...
	 * 
	 */
	public static class Opener {
		
		Context context;
		Intent intent = null;
		
		/**
		 * Instances come from createOpener. The keys written here are the ones
		 * PdfReaderBaseActivity reads, and ClientConfig.instance must exist because its companyId
		 * is read directly.
		 */
		protected Opener(PdfReader pdfReader, Context context, File file) {
			this.context = context;
			intent = new Intent(context, pdfReader.readerActivityClass);
			intent.putExtra("PDF_FILE_PATH", file.getAbsolutePath());
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", pdfReader.serverTextSearchEnabled);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", pdfReader.localTextSearchEnabled);
			intent.putExtra("COMPANY_ID", ClientConfig.instance.companyId);
		}
		
		/**
		 * Lets callers add their own extras or launch the intent themselves.
		 */
		public Intent getIntent() {
			return intent;
		}
		
		/**
		 * Returns false instead of throwing when startActivity fails, for example when the
		 * activity cannot be resolved.
		 */
		public boolean start() {
			try {
				context.startActivity(intent);
				return true;
			}
			catch(Throwable t) {
				return false;
			}
		}
		
		/**
		 * Uses the same key spelling, PDF_BOOKMARKS_PREFFIX, as the constant the reader activity
		 * reads.
		 */
		public Opener setBookmarksPrefix(String bookmarksPrefix) {
			if(bookmarksPrefix == null) {
				intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
			}
			intent.putExtra("PDF_BOOKMARKS_PREFFIX", bookmarksPrefix);
			return this;
		}
		
		public Opener setHasMedia(boolean hasMedia) {
			intent.putExtra("PDF_HAS_MEDIA", hasMedia);
			return this;
		}
		
		/**
		 * The key pdfLandscape50zoom is stored by the reader as landscape50Zoom, which defaults to
		 * false.
		 */
		public Opener setLandscape50Zoom(boolean landscape50Zoom) {
			intent.putExtra("pdfLandscape50zoom", landscape50Zoom);
			return this;
		}
		
		/**
		 * The key pdfPortrait50zoom is read by the reader under its PDF_75_ZOOM_PORTRAIT constant
		 * and defaults to true there.
		 */
		public Opener setPortrait50Zoom(boolean portrait50Zoom) {
			intent.putExtra("pdfPortrait50zoom", portrait50Zoom);
			return this;
		}
		
		/**
		 * Sends 0. The reader treats any value of 0 or more as a preview limit, and its default of
		 * -1 as no limit.
		 */
		public Opener setPreviewNoPages() {
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
			return this;
		}
		
		public Opener setPreviewMaxPages(int maxPages) {
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", maxPages);
			return this;
		}
		
		public Opener setSendPageByEmail(boolean sendPageByEmail) {
			intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
			return this;
		}
		
		/**
		 * This key, PDF_START_LOGICAL_PAGE_IDX, is separate from PDF_START_RAW_PAGE_IDX, which the
		 * base activity reads.
		 */
		public Opener setStartLogicalPageIdx(int startLogicalPageIdx) {
			intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", startLogicalPageIdx);
			return this;
		}
		
		public Opener setTitle(String bookmarksTitle) {
			intent.putExtra("PDF_TITLE", bookmarksTitle);
			return this;
		}
		
		/**
		 * Replaces the file path given to createOpener.
		 */
		public Opener setDocumentPath(String documentPath) {
			intent.putExtra("PDF_FILE_PATH", documentPath);
			return this;
		}
		
		public Opener setDebugMode(boolean debugMode) {
			intent.putExtra("PDF_DEBUG_MODE", debugMode);
			return this;
		}
	}
	
	/**
	 * Requires init() to have run first. Each call builds a fresh intent for one file, so opening
	 * another file needs another Opener.
	 */
	public static Opener createOpener(Context context, File file) {
		PdfReader instance = PdfReader.instance;
		if(instance == null) throw new IllegalStateException("PdfReader not initialized!");
		return new Opener(instance, context, file);
	}
	
	/**
	 * Per-company template directories keyed by company id, filled lazily by
	 * getCompanyTemplateDir.
	 */
	private static SparseArray<File> templateDirCache = new SparseArray<File>();
	
	/**
	 * return default template dir for html replica view/ pdf article view
	 */
	private static File htmlTemplateDir = null;
	/**
	 * Built once from the external files directory plus avHtmlTemplate and then cached; the
	 * directory is neither created nor checked for existence.
	 */
	public static File getTemplateDir() {
		if(htmlTemplateDir == null) {
			htmlTemplateDir = new File(App.getInstance().getExternalFilesDirectory(), PdfReaderBaseActivity.PDF_AV_TEMPLATE_DIR);
		}
		return htmlTemplateDir;
	}
	
	/**
	 * Example: company 12 maps to <external files>/avHtmlTemplate-12. The File is cached, so later
	 * calls return the same object, and nothing is created on disk.
	 */
	public static File getCompanyTemplateDir(int companyId) {
		File currDir = templateDirCache.get(companyId);
		if(currDir == null) {
			currDir = new File(App.getInstance().getExternalFilesDirectory(), PdfReaderBaseActivity.PDF_AV_TEMPLATE_DIR + "-" + companyId);
			templateDirCache.put(companyId, currDir);
		}
		return currDir;
	}
}
