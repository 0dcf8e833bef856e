/*
 * Shows a web page or inline HTML in a WebView with a title bar and progress bar, and offers
 * static helpers to start itself and to send http links from other WebViews into it. launch packs
 * the URL, an optional title and a zoom flag into intent extras, and onCreate reads them back,
 * sets up the WebView and loads either the URL or the EXTRA_DATA HTML. The inner client pushes
 * each new link URL onto a history stack and posts GoBackBtnStateUpdate to the UI thread, which
 * ends in onBackStateChanged. GlobalAppMonitor is told of every start and stop.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
	
	/**
	 * Target class for the intents built in launch and for the manifest lookup in
	 * checkDeclaredInManifest.
	 */
	private static Class<?> activityClass = InappBrowserActivity.class;

	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView;

	private String url = null;
	private String title = null;

	private InappWebBrowserWebViewClient webViewClient = new InappWebBrowserWebViewClient();

	/**
	 * Empty here; runs on the UI thread each time a new URL is pushed onto the client's history.
	 */
	protected void onBackStateChanged() {
	};

	class GoBackBtnStateUpdate implements Runnable {

		@Override
		public void run() {
			if (webViewClient != null) {
				webViewClient.hasHistory();
			}
			onBackStateChanged();
		}
	}

	/**
	 * Asks the PackageManager for this activity's info. Any throwable from the lookup leaves
	 * isInManifest false, so the method ends in an IllegalStateException.
	 */
	public static void checkDeclaredInManifest(Context activityContext) {
		Context context = activityContext.getApplicationContext();
		Class<?> activityClass = InappBrowserActivity.activityClass;
		ComponentName cn = new ComponentName(context, activityClass);
		boolean isInManifest = false;
		try {
			context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
			isInManifest = true;
		} catch (Throwable t) {
			// do nothing
		}
		if (!isInManifest) {
			throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
		}
	}

	/**
	 * P4PWebViewClient gets the first say on each link. Any remaining URL starting with "http"
	 * (which includes https) opens in a new InappBrowserActivity, and returning true keeps the
	 * original view from navigating. Other schemes fall through to the WebView's default handling.
	 */
	public static class WebViewLinkHandlerWebClient extends P4PWebViewClient {

		protected String fallbackTitle;
		protected boolean zoomAllowed;
		
		public WebViewLinkHandlerWebClient(String title, boolean zoomAllowed) {
			this.fallbackTitle = title;
			this.zoomAllowed = zoomAllowed;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			
			if (url.startsWith("http")) {
				Context activityContext = App.getInstance().getActivity();
				// Prefers the current activity from App, so launch can skip FLAG_ACTIVITY_NEW_TASK
				// and play the slide-in animation. If there is none, it falls back to the view's
				// context.
				Context context = activityContext == null ? view.getContext() : activityContext;
				InappBrowserActivity.launch(context, url, fallbackTitle, zoomAllowed);
				return true;
			}
			return false;
		}
	}
	
	public static WebViewLinkHandlerWebClient attachLinkHandler(WebView webView, String title, boolean zoomAllowed) {
		WebViewLinkHandlerWebClient linkHandler = new WebViewLinkHandlerWebClient(null, zoomAllowed);
		webView.setWebViewClient(linkHandler);
		return linkHandler;
	}

	public static void launch(Context context, String url, String title, boolean zoomAllowed) {
		// The application context only names the component; startActivity below still goes through
		// the caller's context.
		Intent intent = new Intent(context.getApplicationContext(), activityClass);
		intent.putExtra("EXTRA_URL", url);
		if (title != null) {
			intent.putExtra("EXTRA_TITLE", title);
		}
		intent.putExtra("EXTRA_ZOOM_ALLOWED", zoomAllowed);
		// A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. The slide-in
		// transition can only be applied when the caller is an Activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity)context).overridePendingTransition(R.anim.slide_in, 0);
		}
		return;
	}

	/**
	 * The View parameter is unused, which is why onBackPressed can pass null. Back therefore
	 * always closes the screen rather than stepping back through WebView pages.
	 */
	public void closeActivity(View v) {
		this.webView.stopLoading();
		finish();
		this.overridePendingTransition(0, R.anim.slide_out);
	}

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_inapp_browser);

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// If the extra is missing, zoom defaults to enabled.
		webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
		webView.getSettings().setDisplayZoomControls(false);

		progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
		titleView = (TextView) findViewById(R.id.webViewTitleTextView);

		// Without the extra, title stays null, and onPageFinished then shows each page's own title
		// instead.
		if (getIntent().hasExtra("EXTRA_TITLE")) {
			title = getIntent().getStringExtra("EXTRA_TITLE");
		}
		titleView.setText(title);

		String url = getIntent().getStringExtra("EXTRA_URL");
		this.url = url;
		// A null URL means inline HTML from EXTRA_DATA, sent with a UTF-8 MIME type. The null
		// encoding means it is not base64.
		if (url != null) {
			webView.loadUrl(url);
		} else {
			String data = getIntent().getStringExtra("EXTRA_DATA");
			webView.loadData(data, "text/html; charset=UTF-8", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.notifyComponentStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.notifyComponentStop(this);
	}

	class InappWebBrowserWebViewClient extends P4PWebViewClient {

		/**
		 * Holds URLs seen in shouldOverrideUrlLoading. Back navigation never pops it.
		 */
		private Stack<String> history = new Stack<String>();
		private HashMap<String, String> pageTitles = new HashMap<String, String>();

		public synchronized boolean hasHistory() {
			return !(history.isEmpty());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			InappBrowserActivity.this.progressBar.setVisibility(View.INVISIBLE);
			// Only when no fixed title was given does each finished page set the title bar and
			// store url → page title.
			if (title == null) {
				titleView.setText(view.getTitle());
				pageTitles.put(url, view.getTitle());
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			InappBrowserActivity.this.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
			// A null description is replaced by a fallback text. The dialog cannot be cancelled,
			// and its OK button only dismisses it.
			if (description == null) {
				description = getString(R.string.unknown_browser_error);
			}
			builder.setMessage(getString(R.string.browser_error, description)).setCancelable(false)
					.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {}
					});
			final AlertDialog error = builder.create();
			error.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			synchronized (history) {
				// same url as the last one: no history change, no button state update
				if (!history.empty() && history.peek().equals(url)) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				history.push(url);
			}
			// onBackStateChanged touches UI state, so it is posted to the UI thread.
			runOnUiThread(new GoBackBtnStateUpdate());
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
