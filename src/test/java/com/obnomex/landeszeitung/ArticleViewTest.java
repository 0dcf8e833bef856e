package com.obnomex.landeszeitung;

import static com.obnomex.landeszeitung.IssueReaderTest.pageView;
import static com.obnomex.landeszeitung.IssueReaderTest.tap;
import static com.obnomex.landeszeitung.IssueReaderTest.tapAndOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.activities.PdfAVActivity;
import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.landeszeitung.xmlfeatures.ArticleManager;
import com.obnomex.landeszeitung.xmlfeatures.MerkzettelService;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** J4: an article box tapped on a page of an issue opened from home shows the article view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        // This runs after the class rule's before(), so server.get() is already set, and before
        // the app starts so the first start sees the purchase.
        server.get().grantPurchase(null, "lz.abo.monat", 101, -1, 30);
    }

    @Test
    public void tappedArticleOpensTheArticleView() throws Exception {
        Activity main = AppRun.launchAndSettle();
        ActivityController<PdfActivity> issue = tapAndOpen(main, R.id.issues_recycler_view, 0, R.id.issue_cover);
        // the article service the view binds to, as the system hands it over
        Intent service = new Intent(RuntimeEnvironment.getApplication(), MerkzettelService.class);
        // Robolectric binds no real services. This hands the binder of a built MerkzettelService
        // to any bindService for this intent, and it must be in place before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), Robolectric.buildService(MerkzettelService.class).create().get().onBind(service));

        // the first article box on page 1
        tap(pageView(issue.get()), 160, 130);
        // Under Robolectric the tap only records the intent, so the article activity is built from
        // it by hand.
        Intent started = shadowOf(issue.get()).getNextStartedActivity();
        PdfAVActivity av = Robolectric.buildActivity(PdfAVActivity.class, started).setup().get();
        ViewPager articles = av.findViewById(R.id.pdfArticleViewPager);
        TextView title = av.findViewById(R.id.pdfTitle2);
        assertEquals(3, articles.getAdapter().getCount());
        assertEquals("Neuer Radweg an der Ilmenau eröffnet", title.getText().toString());
        // Marking the article read happens asynchronously, so this waits up to 10 s.
        assertTrue(AppRun.settle(() -> ArticleManager.getInstance().isReadId("700101"), 10000));
        assertTrue(html(articles).contains("Neuer Radweg an der Ilmenau"));

        // swiped on to the next article, which is shared by mail
        articles.setCurrentItem(1, false);
        AppRun.settle(() -> false, 1000);
        assertEquals("Wochenmarkt zieht mehr Besucher an", title.getText().toString());
        assertTrue(html(articles).contains("Wochenmarkt zieht mehr Besucher an"));
        av.findViewById(R.id.pdfOverlayShareBtn).performClick();
        // Sharing starts a chooser, and the mail intent itself is its EXTRA_INTENT.
        Intent mail = shadowOf(av).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Wochenmarkt zieht mehr Besucher an"));
    }

    /** The HTML the page the article pager shows was loaded with. */
    static String html(ViewPager articles) {
        // The page fragment's view must be the WebView itself, or the cast below fails.
        Fragment page = (Fragment) articles.getAdapter().instantiateItem(articles, articles.getCurrentItem());
        // This is null if the page was never loaded with loadDataWithBaseURL.
        return shadowOf((WebView) page.getView()).getLastLoadDataWithBaseURL().data;
    }
}
