/*
 * Shows one info web page, chosen by the "info_fragment_id" argument: data safety, imprint, terms
 * or help. Each type maps to a parameter name, which is looked up in the app state's main JSON to
 * get the URL loaded into the WebView. Only on the data safety page a switch is shown, and it
 * turns tracking on or off through TrackingManager.
 */
package com.obnomex.landeszeitung.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.landeszeitung.databinding.FragmentInfoWebviewBinding;
import com.obnomex.p4p.App;

public class InfoFragment extends LuneburgerFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Callers pass one of these four values as "info_fragment_id"; BuyFragment, for example,
     * passes INFO_TYPE_DATASAFETY.
     */
    public static final int INFO_TYPE_DATASAFETY = 1;
    public static final int INFO_TYPE_IMPRINT = 2;
    public static final int INFO_TYPE_TERMS = 3;
    public static final int INFO_TYPE_HELP = 4;

    private FragmentInfoWebviewBinding binding;

    /**
     * Becomes -1 when the arguments lack the key, and stays 0 when there are no arguments; both
     * values fall to the switch's default, so no page loads.
     */
    private int fragmentId;

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentId = getArguments().getInt("info_fragment_id", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentInfoWebviewBinding.inflate(inflater, container, false);

        // Only the data safety page shows the tracking switch; on other pages it is gone but still
        // receives its checked state and listener.
        binding.privacySwitch.setVisibility(fragmentId == INFO_TYPE_DATASAFETY ? View.VISIBLE : View.GONE);

        return binding.getRoot();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        binding.infoWebView.getSettings().setJavaScriptEnabled(true);

        // Setting a WebViewClient keeps link navigation inside this WebView instead of passing it
        // to another app.
        binding.infoWebView.setWebViewClient(new WebViewClient());

        // The checked state is set before the listener is attached, so restoring the current
        // setting does not call enableTracking or disableTracking.
        binding.privacySwitch.setChecked(TrackingManager.getInstance().isTrackingOn());
        binding.privacySwitch.setOnCheckedChangeListener(this);

        String config;

        switch (fragmentId) {
            case INFO_TYPE_DATASAFETY:
                config = "P. Policy URL";
                break;
            case INFO_TYPE_IMPRINT:
                config = "Imprint URL";
                break;
            case INFO_TYPE_HELP:
                config = "HelpURL";
                break;
            case INFO_TYPE_TERMS:
                config = "AGB\u00b4s URL";
                break;
            default:
                // An unknown type returns without loading, leaving the WebView blank.
                return;
        }

        loadConfiguredUrl(config);
	}

    private void loadConfiguredUrl(final String id) {
        // Assumes getAppState() returns a state; the parameter value is passed to loadUrl
        // unchanged.
        final String url = App.getInstance().getAppState().getMainJson().getParameter(id);

        binding.infoWebView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        binding = null;
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean state) {
        final TrackingManager trackingManager = TrackingManager.getInstance();

        if (state) {
            trackingManager.enableTracking();
        } else {
            trackingManager.disableTracking();
        }
    }
}
