/*
 * Shows the online archive in a WebView. On view creation it binds the WebView, enables JavaScript
 * and file access, keeps navigation inside the view and loads the archive URL. The URL comes from
 * the ArchivURL parameter of the app's main JSON when that parameter is present and non-empty,
 * otherwise from a string resource. Back presses always switch the main activity to its archive
 * screen and are reported as handled.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;

public class OnlineArchiveFragment extends LuneburgerFragment {

    @BindView(R.id.onlineArchiveFragmentWebView)
    WebView mOnlineArchiveFragmentWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(com.obnomex.landeszeitung.R.layout.fragment_online_archive, container, false);
        ButterKnife.bind(this, fragmentView);

        //Enable/set the things in mOnlineArchiveFragmentWebView
        mOnlineArchiveFragmentWebView.getSettings().setJavaScriptEnabled(true);
        mOnlineArchiveFragmentWebView.getSettings().setAllowFileAccess(true);

        // With a plain WebViewClient set, links load inside this WebView instead of being handed
        // to an external browser.
        mOnlineArchiveFragmentWebView.setWebViewClient(new WebViewClient());
        String onlineArchiveURL = null;
        // Any link in this chain may still be null, so each one is checked before the parameter is
        // read.
        if (App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getMainJson() != null){
            onlineArchiveURL = App.getInstance().getAppState().getMainJson().getParameter("ArchivURL");
        }
        // A missing parameter and an empty one both fall back to the bundled URL.
        if (onlineArchiveURL == null || onlineArchiveURL.length() == 0){
            onlineArchiveURL = getString(R.string.onlineArchiveURL);
        }
        mOnlineArchiveFragmentWebView.loadUrl(onlineArchiveURL);

        return fragmentView;
    }

    @Override
    public boolean handleBackPress() {
        getMainActivity().showArchive();
        return true;
    }
}
