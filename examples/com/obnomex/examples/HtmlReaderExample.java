package com.obnomex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import org.robolectric.Robolectric;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** HtmlReaderActivity: a reader showing an HTML issue's index page, as the server serves it, in its pager. */
public final class HtmlReaderExample extends HtmlReaderActivity {

    WebView page;

    @Override
    protected void loadContent(PdfGroup group, PdfDocument document, String indexFilePath) {
        // Kept in a field so run() can read the URL the page was asked to load.
        page = new WebView(this);
        page.loadUrl(indexFilePath);
        // Exactly one page. instantiateItem adds the same view each time, and a view that already
        // has a parent cannot be added again.
        viewPager.setAdapter(new PagerAdapter() {
            public int getCount() { return 1; }
            // The item returned by instantiateItem is the view itself, so identity is the match.
            public boolean isViewFromObject(View view, Object item) { return view == item; }
            public Object instantiateItem(ViewGroup pager, int position) { pager.addView(page); return page; }
        });
    }

    static void run() throws Exception {
        PdfDocument issue = App.getInstance().getAppState().getPdfPlaces().findGroupByShortName("WEB").getDocuments().get(0);
        Intent open = new Intent(App.getInstance(), HtmlReaderExample.class).putExtra("HTML_GROUP_ID", issue.getGroupId())
                .putExtra("HTML_ISSUE_ID", issue.getDocumentId()).putExtra("HTML_INDEX_FILE_PATH", issue.getFilePath());
        HtmlReaderExample reader = Robolectric.buildActivity(HtmlReaderExample.class, open).setup().get();
        // The shadow only records the URL, so the page is fetched again with OkHttp to read its
        // title.
        String url = shadowOf(reader.page).getLastLoadedUrl();
        String title = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string()
                .replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        System.out.println("HtmlReaderActivity: issue " + reader.document.getDocumentId() + ", pager of "
                + reader.viewPager.getAdapter().getCount() + " page loading " + url + " (\"" + title + "\")");
    }
}
