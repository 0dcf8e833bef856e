package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.landeszeitung.activities.PdfAVActivity;
import com.obnomex.landeszeitung.xmlfeatures.Article;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** J8: search from the drawer, hits with their content, locked ones marked, a hit opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void phraseFindsHitsLockedMarkedAndAFreeHitOpens() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        activity.findViewById(R.id.topBarBurgerButton).performClick();
        activity.findViewById(R.id.navigationDrawerSearchButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.searchFragmentPhraseEdit) != null, 5000);
        EditText phrase = activity.findViewById(R.id.searchFragmentPhraseEdit);
        ListView list = activity.findViewById(R.id.searchResultList);

        // a phrase under two characters is not sent
        phrase.setText("");
        activity.findViewById(R.id.searchIcon).performClick();
        AppRun.settle(() -> false, 500);
        // The request log must hold no search request at all after the empty phrase.
        assertFalse(server.get().requestLog().stream().anyMatch(r -> r.contains("/lz/search")));

        phrase.setText("Samstag");
        activity.findViewById(R.id.searchIcon).performClick();
        // The wait also covers the teaser lines, which are laid out after the titles.
        AppRun.settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                && AppRun.visibleTexts(list).contains("Alles für den Garten im Frühjahr")
                && AppRun.visibleTexts(list).contains("Spaten, Saatgut und Erde zu Aktionspreisen."), 20000);
        List<String> texts = AppRun.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Wochenmarkt zieht mehr Besucher an"));
        assertTrue(texts.toString(), texts.contains("Frisches Obst und Gemüse aus dem Garten"));
        int locked = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean buy = row.findViewById(R.id.searchResultBuyButton).getVisibility() == View.VISIBLE;
            if (buy) {
                locked = i;
            }
            // The buy button shows exactly for the hits from document 10501 and for no others.
            assertEquals(((Article) list.getAdapter().getItem(i)).getDocumentId() == 10501, buy);
        }
        assertTrue(locked >= 0);

        // This takes the row after the locked one, or the first row if the locked one is last.
        int free = locked + 1 < list.getChildCount() ? locked + 1 : 0;
        list.performItemClick(list.getChildAt(free), free, free);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfAVActivity.class.getName(), started.getComponent().getClassName());
        List<Article> opened = started.getParcelableArrayListExtra("CustomSetOfArticles");
        // The article view gets a set of two articles, and pdfSelectedMediaIdx points at the
        // clicked hit within it.
        assertEquals(2, opened.size());
        assertEquals(list.getAdapter().getItem(free), opened.get(started.getIntExtra("pdfSelectedMediaIdx", -1)));
        // the article view shows the hit's title and text
        PdfAVActivity av = Robolectric.buildActivity(PdfAVActivity.class, started).setup().get();
        assertEquals("Alles für den Garten im Frühjahr", ((TextView) av.findViewById(R.id.pdfTitle2)).getText().toString());
        assertTrue(ArticleViewTest.html(av.findViewById(R.id.pdfArticleViewPager)).contains("Das Angebot gilt bis Samstag."));
        // the hit is shared by mail with the text its page shows
        av.findViewById(R.id.pdfOverlayShareBtn).performClick();
        Intent mail = shadowOf(av).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Das Angebot gilt bis Samstag."));

        // a phrase without hits is told so
        phrase.setText("Zeppelin");
        activity.findViewById(R.id.searchIcon).performClick();
        // String.valueOf keeps a dialog without a message from throwing while the wait polls.
        AppRun.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.searchNoResults)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        assertEquals(activity.getString(R.string.searchNoResults),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // searched again at once, each notice closes on its own after 3 s
        activity.findViewById(R.id.searchIcon).performClick();
        // The second click shows a new notice, and this waits for it to close without a button
        // press.
        assertTrue(AppRun.settle(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        // Waits past the 3 s so no notice is still open when the test ends.
        AppRun.settle(() -> false, 3500);
    }
}
