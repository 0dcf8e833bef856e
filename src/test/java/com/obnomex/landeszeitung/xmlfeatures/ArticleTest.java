package com.obnomex.landeszeitung.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleTest {

    /** A themenmonitor hit whose body is longer than writeUTF's 65535 bytes. */
    private static Article hit() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 9000; i++) {
            body.append("Lüneburg ");
        }
        JSONObject json = new JSONObject()
                .put("media_type", "article_json").put("articleId", "A-17").put("documentId", 4711).put("page", 3)
                .put("hauptzeile", "Neue Brücke").put("teaser", "Der Bau beginnt.").put("date", "2021-03-13")
                .put("docId", "900").put("content", new JSONObject().put("body", body.toString()));
        Article a = new Article(json, null);
        a.setBaseDir("/data/issues/4711");
        return a;
    }

    @Test
    public void writeToAndStreamConstructorRoundTrip() throws Exception {
        Article a = hit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        a.writeTo(out);
        new Article("B", 1, 2).writeTo(out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Article read = new Article(in);
        Article second = new Article(in);

        assertEquals(a, read);
        assertEquals(a.getContent().toString(), read.getContent().toString());
        assertEquals("/data/issues/4711", read.getBaseDir());
        assertEquals("Neue Brücke", read.getTitle());
        assertEquals("900", read.getDocId());
        assertEquals(new Article("B", 1, 2), second);
        assertNull(second.getContent());
        assertEquals(-1, in.read());
    }

    @Test
    public void parcelRoundTrip() throws Exception {
        Article a = hit();
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Article read = Article.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(a, read);
        assertEquals(3, (int) read.getPage());
        assertEquals(a.getContent().toString(), read.getContent().toString());
        assertEquals(a.getDate(), read.getDate());
        assertEquals("/data/issues/4711", read.getBaseDir());
    }
}
