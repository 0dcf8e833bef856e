/*
 * Test activity that provides a progress dialog and message dialogs for the P4P app framework.
 * onCreate prepares the progress dialog, and showProgressDialog and hideProgressDialog toggle it,
 * doing nothing until it exists. showMessageDialog offers a single OK button that either opens the
 * given URL and closes the activity or, with no URL, shows a debug report from the forced-update
 * check on the app's main JSON. closeActivity is the shared exit path for the dialog button,
 * cancelling the progress dialog and a layout click.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements ProgressDialogProvider {

    /**
     * Null until onCreate runs; the show and hide methods check for that.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void showMessageDialog(String title, String message, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            @SuppressWarnings("SimplifiableIfStatement")
            public void onClick(DialogInterface dialog, int id) {
                // A non-empty URL opens in a new task through ACTION_VIEW, and then this activity
                // is closed.
                if (url != null && url.length() > 0) {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    PdfTestActivity.this.startActivity(intent);
                    PdfTestActivity.this.closeActivity();
                } else if (url == null || url.length() == 0) {
                    hideProgressDialog();
                    // show debug text of ForceUpdateCheck
                    PdfTestActivity activity = PdfTestActivity.this;
                    final ArrayList<String> texts = ForcedUpdateCheck.buildDebugReport(App.getInstance().getAppState().getMainJson());
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("ForceUpdateCheck test results");
                    // Each report entry becomes its own line in the dialog message.
                    builder.setMessage(TextUtils.join("\n", texts));

                    builder.create().show();
                }
            }
        });
        // Not cancelable, so the dialog can only be left through the OK button.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passing 0 and 0 suppresses the exit animation when the activity finishes.
     */
    protected void closeActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void finishFromLayout(View v) {
        closeActivity();
    }

    @Override
    public void showProgressDialog() {
        if (progressDialog == null) return;
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the loading dialog, for example with the back key, closes the whole activity.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PdfTestActivity.this.closeActivity();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public void hideProgressDialog() {
        if (progressDialog == null) return;
        // Dismisses only when the dialog is showing, so repeated calls do nothing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
