package com.obnomex.landeszeitung.xmlfeatures;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The topic monitor and search hand their articles to the article view parcelled in the intent
 * (PdfAVActivity's "CustomSetOfArticles"); Robolectric hands intents over without parcelling, so
 * no job test reaches this.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleTest {

    /** A topic monitor hit. */
    private static Article hit() throws Exception {
        JSONObject json = new JSONObject()
                .put("media_type", "article_json").put("articleId", "A-17").put("documentId", 4711).put("page", 3)
                .put("hauptzeile", "Neue Brücke").put("teaser", "Der Bau beginnt.").put("date", "2021-03-13")
                .put("docId", "900").put("content", new JSONObject().put("body", "Lüneburg baut."));
        Article a = new Article(json, null);
        a.setBaseDir("/data/issues/4711");
        return a;
    }

    @Test
    public void parcelRoundTrip() throws Exception {
        Article a = hit();
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end; without the rewind the creator would
        // read from there instead of from the start.
        parcel.setDataPosition(0);
        Article read = Article.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(a, read);
        assertEquals(3, (int) read.getPage());
        // JSONObject does not compare by value, so the content is compared through its string
        // form.
        assertEquals(a.getContent().toString(), read.getContent().toString());
        assertEquals(a.getDate(), read.getDate());
        assertEquals("/data/issues/4711", read.getBaseDir());
    }
}
