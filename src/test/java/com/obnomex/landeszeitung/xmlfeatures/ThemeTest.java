package com.obnomex.landeszeitung.xmlfeatures;

import static org.junit.Assert.assertEquals;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.p4p.model.PdfDocument;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/** A topic's article list: which hits it keeps, in what order, and that a refresh keeps them. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void keepsArticlesOfOpenIssuesOnlyOnceNewestFirstAndKeepsThemOnRefresh() throws Exception {
        // The app must run against the test server so that hit() can find each issue's document
        // and release date.
        AppRun.launchAndSettle();
        JSONObject json = new JSONObject().put("id", 7).put("name", "Markt").put("keywords", "Samstag");
        Theme theme = new Theme(json);
        Article locked = hit("700102", 10501), older = hit("700702", 10702), newer = hit("700701", 10701);
        // The input also holds a hit of the locked issue 10501, one of the unknown document 99999
        // and a repeat of 700701. Only the two open issues stay, once each, the newer first.
        theme.setArticles(new ArrayList<>(Arrays.asList(older, locked, newer, hit("1", 99999), hit("700701", 10701))));
        assertEquals(Arrays.asList(newer, older), theme.getArticles());

        Theme refreshed = new Theme(json);
        // The refreshed topic takes its article list from the old topic with the same json.
        refreshed.updateFrom(Arrays.asList(theme));
        assertEquals(Arrays.asList(newer, older), refreshed.getArticles());
    }

    /** A topic hit as the server sends it, dated its issue's release day. */
    private static Article hit(String id, int documentId) throws Exception {
        PdfDocument d = new Article(id, documentId).getDocument();
        JSONObject json = new JSONObject().put("articleId", id).put("documentId", documentId).put("page", 1)
                .put("title", "Artikel " + id).put("docId", id);
        // An unknown document gives no document, so the hit carries no date.
        if (d != null) {
            json.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d.getReleaseDate()));
        }
        return new Article(json, null);
    }

}
