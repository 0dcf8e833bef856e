/*
 * Shows the SSO login page in a WebView and captures the login result from a redirect. onCreate
 * clears the view's cache, form data and history, enables JavaScript, sets the title from
 * EXTRA_TITLE and, for the "login" entry point, loads the SSO base URL plus login path. After each
 * page loads, the client URL-encodes device and app values and passes them to the page's setParams
 * JavaScript function. A navigation to the SSO host whose URL contains "webview/" carries app id,
 * SSO id and an optional cookie as path segments. These are stored, a platform sync runs in the
 * background and the activity closes.
 */
package com.obnomex.p4p.sso;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.net.URLEncoder;

public class SSOWebViewActivity extends P4PActivity {

    private String title;
    private String entryPoint;


    private TextView titleView;
    private WebView webView;

    /**
     * Static, so it outlives one activity instance; closeActivity resets it and calls
     * App.refreshSso only while it is true.
     */
    private static boolean pendingLogin = false;


    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // URLEncoder.encode throws on null, so if any value encoded without a null check
                // is missing, the catch below skips setParams for this page.
                String p4pUserid = URLEncoder.encode(App.getInstance().getInstanceParams().getSsoId(), "utf-8");
                String email = "";
                String newEmail = "";
                if (App.getInstance().getInstanceParams().getCustomerEmail() != null) {
                    email = URLEncoder.encode(App.getInstance().getInstanceParams().getCustomerEmail(), "utf-8");
                }
                if (App.getInstance().getInstanceParams().getNewEmail() != null) {
                    newEmail = URLEncoder.encode(App.getInstance().getInstanceParams().getNewEmail(), "utf-8");
                }
                String useragent = URLEncoder.encode(ClientConfig.instance.getUserAgent(), "utf-8");
                App.getInstance().getInstanceParams().getOsName();
                String devtype = URLEncoder.encode("android", "utf-8");
                String appid = URLEncoder.encode(App.getInstance().getInstanceParams().getAppId(), "utf-8");
                String osid = URLEncoder.encode(App.getInstance().getInstanceParams().getUdid(), "utf-8");
                String osver = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
                String eula = URLEncoder.encode(App.getInstance().getInstanceParams().getEula(), "utf-8");
                String appVersion = URLEncoder.encode(ClientConfig.instance.appVersion, "utf-8");

                String locale = URLEncoder.encode(Settings.getInstance().getLocale(), "utf-8");

                // Arguments are positional, so their order must match what setParams expects.
                // URL-encoding turns quotes into %27, so no value can end the single-quoted
                // literals early. The page receives the values still encoded.
                view.loadUrl("javascript:setParams('" + p4pUserid + "','" + appVersion + "','" + useragent + "','" + osver + "','" + eula + "','" + appid + "','" + osid + "')");
            } catch (Throwable e) {
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final SSO sso = App.getInstance().getSso();
            boolean refreshSso = false;
            try {
                // pIndex must be above 0, and 8 is the length of "webview/". Example:
                // ".../x/webview/A1/S2/C3" gives appId "A1", ssoId "S2" and cookie "C3". With only
                // "A1", reading index 1 throws, the catch leaves refreshSso false and the URL
                // loads normally.
                int pIndex = url.indexOf("webview/");
                // Only URLs on the configured SSO scheme and host are captured, so a "webview/"
                // path on any other site is ignored.
                if (pIndex > 0 && isSsoUrl(sso, url)) {
                    pIndex = pIndex+8;
                    String urlArgs = url.substring(pIndex);
                    String[] urlArgsArr = urlArgs.split("/");
                    final String appId = urlArgsArr[0];
                    final String ssoId = urlArgsArr[1];
                    if(urlArgsArr.length>2) {
                        final String ssoCookie = urlArgsArr[2];
                        CryptedStorage sessionStorage = Settings.getInstance();
                        // The cookie is saved at once, on the UI thread, before the background
                        // task below runs.
                        sessionStorage.setString(16,ssoCookie);
                        sessionStorage.save();
                    }
                    // App id and SSO id are written and synced off the UI thread, and the event is
                    // posted only after the sync returns. The activity closes without waiting for
                    // this.
                    App.getScheduledExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            Settings.getInstance().setAppId(appId);
                            Settings.getInstance().setSsoId(ssoId);
                            App.getInstance().syncFromPlatform(App.getInstance().getAppState(),App.getInstance().getAboModel(),App.getInstance().getArchiveModel(),false,true);
                            EV.post("evSsoStateChanged", sso);
                        }
                    });
                    refreshSso = true;
                }

            }
            catch (Throwable e) {}

            // Returning true stops the WebView from loading the capture URL itself.
            if(refreshSso) {
                closeActivity(view);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default implementation cancels the load when an SSL error occurs.
            super.onReceivedSslError(view, handler, error);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sso_inapp_browser);

        webView = (WebView) this.findViewById(R.id.webView);
        // Clearing cache, form data and history means the login page is fetched fresh, with no
        // earlier form input or back history.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollContainer(true);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        webSettings.setDisplayZoomControls(false);

        titleView = (TextView) this.findViewById(R.id.webViewTitleTextView);
        this.title = null;
        // Without the extra the title stays null, and TextView shows empty text.
        if(getIntent().hasExtra("EXTRA_TITLE")) {
            this.title = getIntent().getStringExtra("EXTRA_TITLE");
        }
        titleView.setText(this.title);
        webView.setWebViewClient(webViewClient);

        // getStringExtra returns null when the extra is absent, and equals on null throws. Any
        // value other than "login" leaves the WebView empty.
        entryPoint = getIntent().getStringExtra("EXTRA_ENTRY_POINT");
        if(entryPoint.equals("login")) {
            webView.loadUrl(App.getInstance().getSso().baseUrl+App.getInstance().getSso().loginUrl);
        }



    }



    /**
     * Only scheme and host are compared, case-insensitively; path and port are ignored. A target
     * without a host never matches, because equalsIgnoreCase(null) is false.
     */
    private static boolean isSsoUrl(SSO sso, String url) {
        if (sso == null || sso.baseUrl == null || url == null) return false;
        Uri base = Uri.parse(sso.baseUrl);
        Uri target = Uri.parse(url);
        return base.getHost() != null && base.getScheme() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    /**
     * The View argument is unused; it is called both from the WebView client and with null from
     * onBackPressed.
     */
    public void closeActivity(View v) {
        if(pendingLogin) {
            pendingLogin = false;
            App.getInstance().refreshSso();
        }
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }
    @Override
    public void onBackPressed() {
        // Back closes the whole screen rather than stepping back through WebView history.
        closeActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
