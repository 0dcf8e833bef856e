/*
 * Builds the holder for the info web view screen from R.layout.fragment_info_webview, which has a
 * ConstraintLayout root. inflate requires two children, the web view and the privacy switch, and
 * returns them as public final fields. If either is absent, it throws a NullPointerException that
 * names the missing id instead of returning a partial holder.
 */
package com.obnomex.landeszeitung.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.landeszeitung.R;

public final class FragmentInfoWebviewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final WebView infoWebView;

    @NonNull
    public final SwitchCompat privacySwitch;

    /**
     * Both views are non-null because inflate calls this only after both lookups succeed.
     */
    private FragmentInfoWebviewBinding(@NonNull ConstraintLayout rootView,
            @NonNull WebView infoWebView, @NonNull SwitchCompat privacySwitch) {
        this.rootView = rootView;
        this.infoWebView = infoWebView;
        this.privacySwitch = privacySwitch;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentInfoWebviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent, when given, supplies only layout parameters here; attaching happens in the
        // next step and only if attachToParent is true, which then requires a non-null parent.
        View rootView = inflater.inflate(R.layout.fragment_info_webview, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        // Holds the id currently being checked, which names the view in the error message.
        int id;
        // Leaving this block early means the view with the current id is missing.
        missingId: {
            // The web view is checked first, so if both views are missing, the message reports
            // infoWebView.
            id = R.id.infoWebView;
            WebView infoWebView = (WebView) rootView.findViewById(id);
            if (infoWebView == null) {
                break missingId;
            }

            id = R.id.privacySwitch;
            SwitchCompat privacySwitch = (SwitchCompat) rootView.findViewById(id);
            if (privacySwitch == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ConstraintLayout.
            return new FragmentInfoWebviewBinding((ConstraintLayout) rootView, infoWebView,
                    privacySwitch);
        }
        // The resource name of the last id tried becomes part of the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
