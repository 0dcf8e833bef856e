/*
 * Login dialog for external subscription credentials. Either the confirm button or the keyboard's
 * done action reads the email and password and hides the keyboard. When both are non-empty, it
 * starts an ExternalAboTask with an LZExternalAbo. The task reports back through
 * onExternalAboStarted, which shows a blocking progress view, and onExternalAboResult, which shows
 * a message for each status. Only a VALID result, or a status not handled separately, dismisses
 * the dialog and posts evDocAccessUpdated and ev_lz_login for other screens.
 */
package com.obnomex.landeszeitung.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obnomex.events.EV;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.model.LZExternalAbo;
import com.obnomex.landeszeitung.util.LogUtils;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ExternalAbo;

public class LoginDialogFragment extends LuneburgerDialogFragment implements ExternalAboTask.ExternalAboTaskListener {

    private static final String TAG = LogUtils.makeLogTag(LoginDialogFragment.class);

    @BindView(R.id.loginFragmentLoginEditText)
    AppCompatEditText mLoginFragmentLoginEditText;
    @BindView(R.id.loginFragmentPasswordEditText)
    AppCompatEditText mLoginFragmentPasswordEditText;
    @BindView(R.id.loginProgressBlockingView)
    View loginProgressBlockingView;

    private String loginEmail;
    private String loginPassword;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Runs after the superclass's own setStyle call and replaces it: tablets get DialogTheme,
        // other devices the Holo light dialog theme.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, LuneburgerApp.getInstance2().isTablet2() ? R.style.DialogTheme : android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view;

        view = inflater.inflate(R.layout.login_fragment, container, false);

        ButterKnife.bind(this, view);

        bindClickToChild(view, R.id.loginFragmentCloseBtn);

        mLoginFragmentPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the done action, or on Enter, which arrives as IME_NULL with either a
                // null event or a key-down event. Returning true consumes every editor action,
                // including the ones that do not log in.
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    onLoginFragmentLoginConfirmButtonClick();
                }
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Both fields are emptied on dismiss, so reopening the dialog never shows the previous
        // credentials.
        mLoginFragmentLoginEditText.setText("");
        mLoginFragmentPasswordEditText.setText("");
    }

    @OnClick(R.id.loginFragmentLoginConfirmButton)
    public void onLoginFragmentLoginConfirmButtonClick() {
        // Backup the login data
        loginEmail = mLoginFragmentLoginEditText.getText().toString();
        loginPassword = mLoginFragmentPasswordEditText.getText().toString();
        getMainActivity().hideKeyboard(mLoginFragmentLoginEditText);

        // Close the _soft-keyboard_ if it is still open
        final View view = getView();
        // A second way of closing the keyboard; any exception, for example when there is no
        // activity or view, is swallowed so the login still proceeds.
        try {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        } catch (Throwable e) {
        }

        // Both values need at least one character; if either is empty, no task starts and no
        // message is shown.
        if (loginEmail.length() >= 1 && loginPassword.length() >= 1) {
            new ExternalAboTask(new LZExternalAbo(loginEmail, loginPassword), this).execute((Void) null);
        }
    }

    @Override
    public void onExternalAboStarted(final ExternalAbo credentials) {
        loginProgressBlockingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExternalAboResult(final ExternalAbo.EXT_ABO_STATUS status, final ExternalAbo credentials) {
        final LZExternalAbo lzExternalAbo = (LZExternalAbo) credentials;
        // VALID shows the success dialog but has no return, so it continues to the dismiss and
        // event posts below.
        if (status == ExternalAbo.EXT_ABO_STATUS.VALID) {
		 	final P4PActivity act = getMainActivity();
		 	if (act != null) {
				act.showDialog(0, R.string.externalAboSuccess, 0, null);
			}

			loginProgressBlockingView.setVisibility(View.GONE);
        }
        else if (status == ExternalAbo.EXT_ABO_STATUS.INVALID) {
			final P4PActivity act = getMainActivity();
            if (act != null) {
				act.showDialog(0, R.string.externalAboErrorMsgWrongPassword, 0, null);
			}

			loginProgressBlockingView.setVisibility(View.GONE);

            // INVALID keeps the dialog open, with its fields still filled, so the user can correct
            // them.
            return;
        }
        else if (status == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
			final P4PActivity act = getMainActivity();
			if (act != null) {
				act.showDialog(0, R.string.externalAboFailed, 0, null);
			}

			loginProgressBlockingView.setVisibility(View.GONE);

			return;
		}

		// Reached on VALID and on any status not named above; the progress view is hidden before
		// dismissing.
		loginProgressBlockingView.setVisibility(View.GONE);
		dismiss();

		EV.post("evDocAccessUpdated", null);
        EV.post("ev_lz_login", null);
    }
}
