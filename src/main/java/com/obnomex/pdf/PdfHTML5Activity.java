/*
 * Opens a local HTML5 item in a WebView, with a static helper that starts the configured activity
 * class for an item's index file. onCreate takes the URL from the EXTRA_URI extra and derives the
 * base URL as everything before the last path segment. onStart configures the WebView and loads
 * the URL. Links under the base URL load in place, any other link is handed to an external app,
 * and a load error shows a dialog that closes the activity.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;

/**
 * Very simple activity to open html5 content in a web view.
 *
 */
public class PdfHTML5Activity extends PdfReaderBaseActivity {

    public static final String TAG = PdfHTML5Activity.class.getSimpleName();

    private String url = null;
    private String baseUrl = "";
    private WebView webView;
    private ProgressBar progressBar;

    // convenience
    public static boolean launchHtml5(Activity activity, PdfMedia.PdfHtml5 item) {
        // Returns false without launching when no html5 activity class is configured or when
        // anything throws, so the caller can fall back; on success the new screen slides in.
        try {
            if (PdfReader.instance.html5ActivityClass == null) {
                return false;
            }
            Uri uri = Uri.fromFile(item.getIndexFile());
            if (uri == null)
                return false;
            Intent intent = new Intent(activity, PdfReader.instance.html5ActivityClass);
            intent.putExtra("EXTRA_URI", uri.toString());
            activity.startActivity(intent);
            ((PdfReaderBaseActivity) activity).overridePendingTransition(R.anim.slide_in, 0);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Error launching article", t);
        }
        return false;
    }

    public void closeActivity(View view) {
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            url = getIntent().getStringExtra("EXTRA_URI");
        } catch (Throwable t) {
        }
        try {
            // update the base url
            Uri uri = Uri.parse(url);
            baseUrl = url.substring(0, url.lastIndexOf(uri.getLastPathSegment()));
        } catch(Throwable t) {
        }
        // Without a URL the activity closes before inflating its layout.
        if (url == null) {
            finish();
            return;
        }
        setContentView(R.layout.pdf_html5_activity);
        webView = (WebView) findViewById(R.id.webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the page is loaded from url again each time the activity returns
        // to view after onStop blanked it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // enable built-in zoom without on-screen zoom controls
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
        webView.loadUrl(url);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Blanks the page and drops the cache while the activity is hidden; clearCache(false)
        // leaves disk files alone.
        webView.clearView();
        webView.clearCache(false);
    }

    /**
     * Forwards page console output to the log, with its source and line.
     */
    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.i(TAG, sourceID + "/line:" + lineNumber + "/msg: " + message);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress bar is visible from the start of each page load until onPageFinished
            // hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // present a nicer message and close the activity
            AlertDialog.Builder builder = new AlertDialog.Builder(PdfHTML5Activity.this);
            // A null description is replaced by a generic message before it is put into the error
            // text.
            String msg = description == null ? getString(R.string.unknown_browser_error) : description;
            builder.setMessage(getString(R.string.browser_error, msg));
            builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeActivity(null);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeActivity(null);
                }
            });
            AlertDialog alert = builder.create();
            // Outside taps cannot dismiss the dialog; only OK or cancel can, and both close the
            // activity.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the link itself; if no app can open
            // it, it is only logged and the page stays.
            if (!url.startsWith(baseUrl)) {
                // open other links in external browser
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No app found to open link: " + url, e);
                }
                return true;
            }
            return false;
        }
    };
}
