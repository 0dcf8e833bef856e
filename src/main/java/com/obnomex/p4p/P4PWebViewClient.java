package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.deeplinks.P4PDeeplinkHandler;
import com.obnomex.deeplinks.P4PDeeplinks;

// forwards deeplinks opened in the web view to their matching handler
public class P4PWebViewClient extends WebViewClient
{
	
	public P4PWebViewClient() {
		super();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// With tracking disabled, deeplink handling is skipped and links load normally.
		if (App.getInstance().isTrackingDisabled()) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		P4PDeeplinkHandler handler = P4PDeeplinks.findHandler(url);
		// A matched deeplink is handled in the app and the web view does not load it.
		if (handler != null) {		
			handler.handle(url);
			return true;
		}
		else {
			return super.shouldOverrideUrlLoading(view, url);
		}	
	}
	
}
