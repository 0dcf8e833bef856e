package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.landeszeitung.R;

/**
 * A simple dialog to retrieve or challenge a user with a string
 */
@SuppressWarnings("unused")
public class GetStringDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    private AlertDialog dialog;
    private EditText input;
    private Callback callback;
    private TextView messageText;

    private GetStringDialog() {
    }

    /**
     * Simple factory method. Create a new GetStringDialog.
     *
     * @param context     - context used to build the dialog
     * @param layout      - layout to use containing an EditText and a TextView field
     * @param title       - not used, the dialog is created without a title
     * @param message     - message of the dialog
     * @param buttonText  - button text
     * @param cancelText  - cancel text
     * @param callback    - callback called if the user positively cancels or confirms
     * @return a new GetStringDialog
     */
    public static GetStringDialog create(Context context, int layout, String title,
                                         String message, String buttonText, String cancelText,
                                         Callback callback) {
        GetStringDialog gs = new GetStringDialog();
        gs.callback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The layout must contain gsdEditText and gsdMessageText; a missing gsdMessageText makes
        // the setText below throw.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(layout, null, false);
        gs.input = (EditText) root.findViewById(R.id.gsdEditText);
        gs.messageText = (TextView) root.findViewById(R.id.gsdMessageText);
        gs.messageText.setText(message);

        builder.setView(root);
        builder.setPositiveButton(buttonText, gs);
        builder.setNegativeButton(cancelText, gs);
        builder.setTitle(null);
        builder.setOnCancelListener(gs);
        gs.dialog = builder.create();
        return gs;
    }

    public void setMessage(CharSequence message) {
        messageText.setText(message);
    }

    /**
     * Negative and positive buttons both report through the callback, negative as null; other
     * buttons are ignored.
     */
    @Override
    public void onClick(DialogInterface dlg, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                callback.onResult(this, null);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                callback.onResult(this, input.getText().toString());
                break;
        }
    }

    /**
     * Show the dialog on the core UI looper
     * @param activity - activity whose UI thread shows the dialog
     */
    public void show(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Shows the dialog on the UI thread of the given activity after a delay
     *
     * @param activity     - in UI thread to show the dialog
     * @param milliseconds - milliseconds to wait before display
     */
    public void showDelayed(final Activity activity, final int milliseconds) {
        // The delay runs on a separate thread so the UI thread is not blocked; an interrupted
        // sleep shows the dialog early.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(milliseconds);
                } catch (Throwable th) {
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.onResult(this, null);
    }

    /**
     * {@link GetStringDialog}s callback, handling the actual result
     */
    public interface Callback {

        /**
         * The result of the string challenge
         *
         * @param getStringDialog - context
         * @param result - the result or null if aborted
         */
        void onResult(GetStringDialog getStringDialog, String result);
    }
}
