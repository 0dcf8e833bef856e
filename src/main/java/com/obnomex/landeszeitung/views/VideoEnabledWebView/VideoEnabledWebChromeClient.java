package com.obnomex.landeszeitung.views.VideoEnabledWebView;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Plays a page's video fullscreen: the video view the WebView hands over is put into the video
 * container, which is shown while the rest of the screen (the non-video view) is hidden, and
 * both are swapped back when the video ends or leaves fullscreen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told when a video enters or leaves fullscreen.
     */
    public interface ToggledFullscreenCallback {
        /**
         * Default no-op, so an implementation may leave it empty.
         */
        default void toggledFullscreen(boolean fullscreen) {
        }
    }

    private final View nonVideoView;
    private final ViewGroup videoContainer;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoContainer) {
        this.nonVideoView = nonVideoView;
        this.videoContainer = videoContainer;
    }

    public void setToggledFullscreenCallback(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null || videoContainer == null) {
            // only one video at a time, and none without a place to show it
            callback.onCustomViewHidden();
            return;
        }
        // Held until onHideCustomView. While set, any further video is refused.
        videoView = view;
        videoViewCallback = callback;
        if (nonVideoView != null) {
            // INVISIBLE rather than GONE keeps the page's layout size while the video plays.
            nonVideoView.setVisibility(View.INVISIBLE);
        }
        videoContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoContainer.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Without a shown video there is nothing to undo, so a repeated hide call does nothing.
        if (videoView == null) {
            return;
        }
        // videoContainer is not null here: a video is only taken when a container exists.
        videoContainer.setVisibility(View.INVISIBLE);
        videoContainer.removeView(videoView);
        if (nonVideoView != null) {
            nonVideoView.setVisibility(View.VISIBLE);
        }
        // Fields are cleared before the callback runs. A hide call from within it then returns
        // early, and a new video from it is accepted.
        CustomViewCallback callback = videoViewCallback;
        videoView = null;
        videoViewCallback = null;
        // tells the WebView the video has left fullscreen
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }
}
