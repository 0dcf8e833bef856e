package com.obnomex.landeszeitung.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;

import java.util.ArrayList;

/**
 * Deletes the given bookmarks (list entry and file; the Merkzettel manager queues the removal
 * for the server) while the progress dialog shows, then posts "ev_lz_bookmarks_deleted" with the
 * deleted bookmarks.
 */
public class LZBookmarksDeleteTask extends AsyncTask<Void, Void, Void> {

    private final ArrayList<Bookmark> bookmarks;
    private final ProgressDialog progressDialog;

    public LZBookmarksDeleteTask(ArrayList<Bookmark> bookmarks, ProgressDialog progressDialog) {
        // A copy, so later changes of the caller's list do not reach the background work.
        this.bookmarks = new ArrayList<Bookmark>(bookmarks);
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is optional; without one the deletion runs silently.
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        BookmarksManager manager = BookmarksManager.getInstance();
        // Without a manager nothing is deleted, yet the event below is still posted with all the
        // bookmarks.
        if (manager != null) {
            for (Bookmark bookmark : bookmarks) {
                // For each bookmark the list entry is removed before its file.
                manager.removeBookmark(bookmark);
                manager.deleteFile(bookmark);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // notifyChanged hands the queued removals to the server sync.
        if (BookmarksManager.getInstance() != null) {
            BookmarksManager.getInstance().notifyChanged();
        }
        // The dialog closes only after notifyChanged.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Posted last, on the main thread, with the task's own copy of the list.
        EV.post("ev_lz_bookmarks_deleted", bookmarks);
    }
}
