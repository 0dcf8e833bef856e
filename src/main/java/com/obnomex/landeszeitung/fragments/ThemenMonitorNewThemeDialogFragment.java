/*
 * A dialog that creates a theme from a name and search words. The confirm button, or the
 * keyboard's Done or Enter on the search-words field, runs validation. When both fields are
 * non-empty, it shows a progress view and asks ThemenMonitorManager.createTheme to add the theme,
 * passing this dialog as the result listener. onAddThemeResult hides the progress, dismisses on
 * success or shows an error dialog, and clears both fields in either case. showProgressDialog and
 * hideProgressDialog post to the root view, so they work from callbacks, and they do nothing when
 * there is no view.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.util.LogUtils;
import com.obnomex.landeszeitung.xmlfeatures.CreateNewThemeMonitorListener;
import com.obnomex.landeszeitung.xmlfeatures.ThemenMonitorManager;
import com.obnomex.util.gui.ProgressDialogProvider;

public class ThemenMonitorNewThemeDialogFragment extends LuneburgerDialogFragment implements CreateNewThemeMonitorListener, ProgressDialogProvider {

    private static final String TAG = LogUtils.makeLogTag(ThemenMonitorNewThemeDialogFragment.class);

    @BindView(R.id.themenMonitorNewThemeDialogFragmentLoginEditText)
    AppCompatEditText mNameEdit;

    @BindView(R.id.themenMonitorNewThemeDialogFragmentPasswordEditText)
    AppCompatEditText mSearchWordsEdit;

    @BindView(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton)
    TextView mRadarDialogBtn;

    @BindView(R.id.themenMonitorNewThemeDialogFragmentProgress)
    View mProgress;

    @Override
    public void showProgressDialog() {
        View view = getView();
        // Posting defers the visibility change to the view's message queue. If the view is already
        // gone, the call does nothing.
        if (view != null) view.post(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.themen_monitor_new_theme_dialog_fragment, container, false);
        ButterKnife.bind(this, ret);
        bindClickToChild(ret, R.id.themenMonitorNewThemeDialogFragmentCloseBtn);

        mSearchWordsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on IME_ACTION_DONE, or on IME_NULL (an Enter key) when the event is null
                // or a key-down, so the key-up of the same press does not submit a second time.
                // Every action is consumed because the method always returns true.
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked();
                }
                return true;
            }
        });
        return ret;
    }


    @Override
    public void hideProgressDialog() {
        final View view = getView();
        if (view != null) view.post(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void onAddThemeResult(boolean success, boolean queriedCat) {
        hideProgressDialog();
        if (success) {
            dismiss();
        } else {
            // queriedCat picks the "already exists" message. Any other failure gets the generic
            // one.
            int resId = queriedCat ? R.string.radarNewThemeFailedToAddMessageAlreadyExists : R.string.radarNewThemeFailedToAddMessage;
            getMainActivity().showDialog(0, resId, R.string.ok, null);
        }
        // The fields are cleared after failure too, so the user must type both again.
        mNameEdit.setText("");
        mSearchWordsEdit.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean tablet = LuneburgerApp.getInstance2().isTablet2();
        // Tablets use the app's DialogTheme, other devices the platform Holo light dialog theme,
        // both without a frame.
        setStyle(STYLE_NO_FRAME, tablet ? R.style.DialogTheme : android.R.style.Theme_Holo_Light_Dialog);
    }

    @OnClick(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton)
    public void onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked() {
        // A null Editable becomes null here, and the check below treats null the same as empty.
        String name = mNameEdit.getText() != null ? mNameEdit.getText().toString() : null;
        String searchWords = mSearchWordsEdit.getText() != null ? mSearchWordsEdit.getText().toString() : null;

        // Empty input is ignored without any message, and no request or progress is shown.
        if (name != null && name.length() > 0 && searchWords != null && searchWords.length() > 0) {
            showProgressDialog();
            ThemenMonitorManager.getInstance().createTheme(name, searchWords, null, ThemenMonitorNewThemeDialogFragment.this);
        }
    }

}
