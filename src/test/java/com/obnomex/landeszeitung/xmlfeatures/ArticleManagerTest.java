package com.obnomex.landeszeitung.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The read state and the stored topic articles the topic monitor's unread marks and counts rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readStateSurvivesARestartAndTakesOverTheOldNumericFile() throws Exception {
        File dir = tmp.getRoot();
        // The old file format: a count of 1, then the numeric id 700701.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, ".artread")))) {
            out.writeInt(1);
            out.writeInt(700701);
        }
        // Reading the old file takes it over and removes it, as the checks below show.
        ArticleManager.init(dir.getPath());
        ArticleManager manager = ArticleManager.getInstance();
        // noId has the id "-1" and is never stored as read.
        Article old = new Article("700701", 10701), fresh = new Article("700702", 10702), noId = new Article("-1", 10702);
        List<Article> changed = new ArrayList<>();
        ArticleManager.ArticleManagerListener listener = new ArticleManager.ArticleManagerListener() {
            @Override
            public void onArticleReadStateChanged(Article article) {
                changed.add(article);
            }

            @Override
            public void onArticleUpdated(Article article, boolean ok) {
            }
        };
        manager.addListener(listener);

        assertTrue(manager.isRead(old));
        assertFalse(new File(dir, ".artread").exists());
        manager.markRead(fresh);
        // A second mark of an already read article fires no event.
        manager.markRead(fresh);
        manager.markRead(noId);
        manager.markUnread(old);
        // Only real changes are reported: noId and the repeated mark fire nothing.
        assertEquals(Arrays.asList(fresh, old), changed);

        // A fresh init reads the state back from the directory.
        ArticleManager.init(dir.getPath());
        assertFalse(ArticleManager.getInstance().isRead(old));
        assertTrue(ArticleManager.getInstance().isRead(fresh));
        assertFalse(ArticleManager.getInstance().isRead(noId));
    }

    @Test
    public void topicArticlesAndTheirUpdateDateSurviveARestart() throws Exception {
        ArticleManager.init(tmp.getRoot().getPath());
        // The last_modified value must come back as the theme's update date.
        Theme theme = new Theme(new JSONObject().put("id", 3).put("name", "Garten").put("keywords", "Garten")
                .put("last_modified", "2024-05-02 04:00:00"));
        Article hit = new Article(new JSONObject().put("articleId", "700701").put("documentId", 10701).put("page", 1)
                .put("title", "Frisches Obst").put("docId", "700701"), theme);
        ArticleManager.getInstance().writeThemeArticles(theme, Arrays.asList(hit, new Article("700702", 10702, 1)), true);

        ArticleManager.init(tmp.getRoot().getPath());
        List<Article> read = ArticleManager.getInstance().loadThemeArticles(theme);
        // The articles come back in the order written, and equal to ones built anew.
        assertEquals(Arrays.asList(hit, new Article("700702", 10702, 1)), read);
        assertEquals("Frisches Obst", read.get(0).getTitle());
        assertEquals(theme.getLastModified(), ArticleManager.getInstance().getThemeUpdateDate(theme));
    }
}
