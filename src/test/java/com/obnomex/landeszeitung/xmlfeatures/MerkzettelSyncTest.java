package com.obnomex.landeszeitung.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * The rule the bookmark sync rests on: a reload keeps the bookmarks the server's last list holds
 * (page bookmarks listed with an empty articleStr) and those still waiting to be sent; any other
 * local bookmark is deleted and queued for removal on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MerkzettelSyncTest {

    @Test
    public void reloadKeepsListedAndPendingBookmarksAndQueuesTheRestForRemoval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MerkzettelManager.initialize(app);
        MerkzettelManager manager = MerkzettelManager.getInstance3();
        SharedPreferences prefs = app.getSharedPreferences("Merkzettels", Context.MODE_PRIVATE);
        // The server's last list: one page bookmark, document 10501 page 0, with the empty
        // articleStr that marks page bookmarks.
        prefs.edit().putString("platformItems", "[{\"id\":1,\"document\":10501,\"page\":0,\"articleStr\":\"\"}]").commit();
        File dir = new File(app.getExternalFilesDir(null), ".bookmarks");
        // This file matches the listed entry; the one for 10502 is neither in the list nor queued,
        // so the reload must delete it.
        File listed = new File(dir, BookmarksManager.buildFileName(101, 10501, 0, 0));
        File unknown = new File(dir, BookmarksManager.buildFileName(101, 10502, 0, 3));
        assertTrue(listed.createNewFile() && unknown.createNewFile());
        manager.reload();
        // set after the first list: waits in the add queue
        Bookmark pending = manager.createBookmark(null, BookmarksManager.buildFileName(101, 10503, 0, 1));
        // an article bookmark waiting in the add queue
        ArticleManager.init(app.getFilesDir().getPath());
        File article = new File(dir, MerkzettelManager.buildFileName(101, 10504, 0, 2, "700401"));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(article))) {
            // The article bookmark's file body: an int 2, then the article id, which is also part
            // of the file name.
            out.writeInt(2);
            out.writeUTF("700401");
        }
        MerkzettelManager.saveToPreferences(new ArticleBookmark(article, manager), true);

        manager.reload();

        // Three remain: the listed page bookmark, the pending page bookmark and the article
        // bookmark; the unknown one is dropped.
        assertEquals(3, manager.getBookmarks().size());
        assertTrue(listed.exists() && pending.getFile().exists() && article.exists());
        assertFalse(unknown.exists());
        // The queue's contents serve as the failure message.
        assertTrue(prefs.getString("itemsToAdd", ""), prefs.getString("itemsToAdd", "").contains("\"document\":10503"));
        assertTrue(prefs.getString("itemsToRemove", ""), prefs.getString("itemsToRemove", "").contains("\"document\":10502"));
    }
}
