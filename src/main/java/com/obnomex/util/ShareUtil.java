/*
 * Shares content through Android chooser intents. An image goes through ImgShareTask: a progress
 * dialog is shown on the UI thread, and the bitmap is compressed into a file in the app's external
 * cache directory in the background. The resulting URI then goes into a send chooser that also
 * lists explicit attach-data intents. Mail sharing builds a plain-text send chooser synchronously,
 * with no background step.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {

    /**
     * Each instance runs once. The activity passed in supplies the dialog, the strings, the
     * package manager and the final startActivity call.
     */
    private static class ImgShareTask extends AsyncTask<Void, Void, Uri> {

        protected Bitmap bitmap;
        protected Activity activity;
        protected String mimeType;
        protected String chooserTitle;
        protected ProgressDialog progressDialog;

        public ImgShareTask(Activity containerObj, Bitmap bitmap, String mimeType, String title) {
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = containerObj;
            this.chooserTitle = title;
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before doInBackground starts; onPostExecute dismisses it
            // whether or not the file was written.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.pdf_generating_page_to_share);
            progressDialog.show();
        }

        protected Uri doInBackground(Void... params) {

            Uri localPath = null;
            FileOutputStream out = null;

            try {

                File extFilesDir = App.getInstance().getExternalCacheDir();
                // The cache directory may not exist yet, so it is created before the file is
                // opened in it.
                if (!extFilesDir.exists())
                    extFilesDir.mkdirs();

                Bitmap.CompressFormat frmt = null;
                // The suffix is whole seconds, e.g. 1234567 ms gives "-1234", so two shares within
                // the same second write to the same file name.
                String fileName = activity.getString(R.string.pdf_share_document_cut_name) + "-" + (System.currentTimeMillis() / 1000);

                // Only these two types, compared case-insensitively, set a compress format and add
                // a file extension.
                if (mimeType.equalsIgnoreCase("image/jpeg")) {
                    frmt = Bitmap.CompressFormat.JPEG;
                    fileName += ".jpg";
                } else if (mimeType.equalsIgnoreCase("image/png")) {
                    frmt = Bitmap.CompressFormat.PNG;
                    fileName += ".png";
                }

                File cacheImage = new File(extFilesDir, fileName);
                out = new FileOutputStream(cacheImage);
                // Quality 85 applies to JPEG; PNG is lossless and ignores the quality value.
                bitmap.compress(frmt, 85, out); //100-best quality

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    localPath = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", cacheImage);
                } else {
                    localPath = Uri.fromFile(cacheImage);
                }

            } catch (Throwable t) {
                // Failures are only logged and localPath stays null, so onPostExecute then skips
                // sharing.
                Log.e("ShareUtil", "FAILED ImgShareTask( " + mimeType + ": " + localPath + " )", t);
            } finally {
                // Closing is best-effort; any error from close is ignored.
                try {
                    out.close();
                } catch (Throwable e) {
                }
            }

            return localPath;
        }

        /**
         * Runs on the UI thread with the URI returned by doInBackground.
         */
        protected void onPostExecute(Uri localPath) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (localPath != null) {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    Intent TextIntent = new Intent(android.content.Intent.ACTION_SENDTO);


                    // The send intent carries the image as EXTRA_STREAM and becomes the base
                    // intent of the chooser.
                    emailIntent.setType(mimeType);
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, localPath);
                    Intent openInChooser = Intent.createChooser(emailIntent, chooserTitle);


                    // This send-to intent is never started; it only serves as the query that picks
                    // which activities to add.
                    TextIntent.setType(mimeType);
                    TextIntent.putExtra(android.content.Intent.EXTRA_STREAM, localPath);

                    List<ResolveInfo> resInfo = packageManager.queryIntentActivities(TextIntent, 0);

                    // create intent list
                    List<Intent> intentList = new ArrayList<Intent>();
                    // Each matching activity gets an explicit ACTION_ATTACH_DATA intent with the
                    // URI as both data and stream. It also gets a read grant so the target can
                    // open a FileProvider URI.
                    for (int i = 0; i < resInfo.size(); i++) {

                        ResolveInfo ri = resInfo.get(i);
                        String packageName = ri.activityInfo.packageName;

                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        intent.setAction(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(localPath, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        intent.putExtra(android.content.Intent.EXTRA_STREAM, localPath);
                        // A copy of the built intent is stored in the list.
                        intentList.add(new Intent(intent));
                    }

                    Intent[] extraIntents = intentList.toArray(new Intent[intentList.size()]);
                    // EXTRA_INITIAL_INTENTS places these explicit intents in the chooser alongside
                    // the targets resolved for the send intent.
                    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                    activity.startActivity(openInChooser);

                } catch (Throwable t) {
                    // A failure while building or launching the chooser is logged here.
                    Log.e("ShareUtil", "FAILED shareImage( " + mimeType + ": " + localPath + " )", t);
                }
            }
        }

    }

    /**
     * Returns at once while the work runs in ImgShareTask. The chooser title is resolved from the
     * resource on the calling thread. Because the task shows a dialog and is started with
     * AsyncTask.execute, the call belongs on the UI thread.
     */
    public static void shareImage2(Activity activity, Bitmap bitmap, String mimeType, int chooserTitlteResource) {
        new ImgShareTask(activity, bitmap, mimeType, activity.getString(chooserTitlteResource)).execute((Void) null);
    }

    public static void shareByMail(Context ctx, String subject, String body, String htmlBody) {

        // Subject and htmlBody are optional and skipped when null. The body is converted with
        // Html.fromHtml into styled text for EXTRA_TEXT, while htmlBody goes unchanged into
        // EXTRA_HTML_TEXT.
        Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        shareIntent.setType("text/plain");

        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

        if (htmlBody != null) {
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        }

        // Wrapping the intent in a chooser makes the user pick a mail app each time.
        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_mail_choose_app)));
    }
}
