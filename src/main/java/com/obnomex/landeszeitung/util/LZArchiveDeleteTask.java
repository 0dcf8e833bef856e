package com.obnomex.landeszeitung.util;

import android.app.ProgressDialog;

import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;

/**
 * Deletes downloaded issues like ArchiveDeleteTask and then rebuilds the app's main issue sets,
 * so the home screen shows the issues as no longer downloaded.
 */
public class LZArchiveDeleteTask extends ArchiveDeleteTask {

    public LZArchiveDeleteTask(ArrayList<PdfDocument> documents, ProgressDialog progressDialog) {
        super(documents, progressDialog);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The main issue sets are rebuilt after the base task's completion step, on the main
        // thread like it.
        super.onPostExecute(result);
        LuneburgerApp.getInstance2().loadDocSets();
    }
}
