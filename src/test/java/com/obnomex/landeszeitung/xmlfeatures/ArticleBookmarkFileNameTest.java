package com.obnomex.landeszeitung.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.p4p.bookmarks.Bookmark;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleBookmarkFileNameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileNameGivesBackArticleIdAndIsReadAsArticleBookmark() throws Exception {
        // The id holds underscores, a space, a slash and an umlaut, all of which must be escaped
        // in a file name.
        String articleId = "art_1 a/ü_2";
        String name = MerkzettelManager.buildFileName(10, 4711, 86400000L, 5, articleId);
        // five parts: the escaped id adds no separator
        assertEquals(5, name.substring(1).split("_").length);

        File file = new File(tmp.getRoot(), name);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        new Article(articleId, 4711, 5).write(out);
        out.close();

        // Reads the bookmark back from the file's name and contents.
        Bookmark bookmark = new MerkzettelManager().createBookmarkFromFile(file);
        assertTrue(bookmark instanceof ArticleBookmark);
        ArticleBookmark articleBookmark = (ArticleBookmark) bookmark;
        assertEquals(articleId, articleBookmark.articleId);
        assertEquals(4711, articleBookmark.getDocumentId());
        assertEquals(5, articleBookmark.getPage());
        // The stored article equals one built from the same id, document and page.
        assertEquals(new Article(articleId, 4711, 5), articleBookmark.article);
    }

    @Test
    public void fileWithOtherArticleIdIsNoArticleBookmark() throws Exception {
        // The name carries "one" while the file holds "two".
        File file = new File(tmp.getRoot(), MerkzettelManager.buildFileName(10, 4711, 0L, 5, "one"));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        new Article("two", 4711, 5).write(out);
        out.close();

        // An id that differs between name and contents gives no article bookmark.
        assertFalse(new MerkzettelManager().createBookmarkFromFile(file) instanceof ArticleBookmark);
    }
}
