package com.obnomex.landeszeitung.views.VideoEnabledWebView;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the article pages. Videos in a page play fullscreen through its
 * VideoEnabledWebChromeClient, which moves the video view into the activity's video container.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * Only the Context constructor exists; inflating from layout XML needs a (Context,
     * AttributeSet) constructor.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
    }
}
