package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.landeszeitung.activities.PdfAVActivity;
import com.obnomex.landeszeitung.fragments.ThemenMonitorNewThemeDialogFragment;
import com.obnomex.landeszeitung.xmlfeatures.Article;
import com.obnomex.landeszeitung.xmlfeatures.ThemenMonitorManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** J9: topics created in the dialog, listed with counts, a topic's articles opened, a topic deleted. */
@RunWith(RobolectricTestRunner.class)
public class ThemenMonitorTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void topicsAreCreatedListedOpenedAndDeleted() throws Exception {
        Activity first = openThemenMonitor(AppRun.launchAndSettle());
        createTopic(first, "Garten", "Garten");
        createTopic(first, "Markttage", "Samstag");

        // the app opened again: the topics' articles are fetched
        Activity activity = openThemenMonitor(AppRun.launch());
        GridView grid = activity.findViewById(R.id.radar_saved_theme_list);
        // Each topic tile shows three texts: the article count, "name (count)" and "Suchwort:
        // keywords"; for example "2", "Garten (2)", "Suchwort: Garten".
        AppRun.settle(() -> AppRun.visibleTexts(grid).containsAll(Arrays.asList("Garten (2)", "Markttage (2)")), 30000);
        assertEquals(Arrays.asList("2", "Garten (2)", "Suchwort: Garten", "2", "Markttage (2)", "Suchwort: Samstag"),
                AppRun.visibleTexts(grid));

        // The adapter's own id for position 0 is passed, as a real tap would pass it.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        AppRun.settle(() -> activity.findViewById(R.id.themenArticlesFragmentList) != null, 5000);
        ListView list = activity.findViewById(R.id.themenArticlesFragmentList);
        // Both articles found for "Garten" must be listed before their texts are read.
        AppRun.settle(() -> list.getChildCount() == 2, 5000);
        List<String> texts = AppRun.visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Alles für den Garten im Frühjahr",
                "Frisches Obst und Gemüse aus dem Garten")));
        for (int i = 0; i < 2; i++) {
            // Neither article has been opened yet, so both still carry the unread mark.
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.themenArticleArticleUnreadMark).getVisibility());
        }
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfAVActivity.class.getName(), started.getComponent().getClassName());
        List<Article> opened = started.getParcelableArrayListExtra("CustomSetOfArticles");
        // pdfSelectedMediaIdx must point at the clicked row's article within the handed-over set.
        assertEquals(list.getAdapter().getItem(1), opened.get(started.getIntExtra("pdfSelectedMediaIdx", -1)));
        // the article view shows the topic article's title and text
        PdfAVActivity av = Robolectric.buildActivity(PdfAVActivity.class, started).setup().get();
        assertEquals("Alles für den Garten im Frühjahr", ((TextView) av.findViewById(R.id.pdfTitle2)).getText().toString());
        assertTrue(ArticleViewTest.html(av.findViewById(R.id.pdfArticleViewPager)).contains("Das Angebot gilt bis Samstag."));

        activity.findViewById(R.id.themenArticlesFragmentBackButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.radar_saved_theme_list) != null
                && ((GridView) activity.findViewById(R.id.radar_saved_theme_list)).getChildCount() == 2, 5000);
        GridView topics = activity.findViewById(R.id.radar_saved_theme_list);
        // In edit mode a tap on a tile selects it for deletion instead of opening it.
        activity.findViewById(R.id.contentEditBtn).performClick();
        topics.performItemClick(topics.getChildAt(0), 0, topics.getItemIdAtPosition(0));
        activity.findViewById(R.id.contentEditConfirmBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // gone from the list at once, and from the manager once the server confirmed it
        AppRun.settle(() -> AppRun.visibleTexts(topics).size() == 3, 2000);
        assertEquals(Arrays.asList("2", "Markttage (2)", "Suchwort: Samstag"), AppRun.visibleTexts(topics));
        // The manager drops the topic only after the server answers, so this wait is longer than
        // the list's.
        AppRun.settle(() -> ThemenMonitorManager.getInstance().getThemes().size() == 1, 10000);
        assertEquals("Markttage", ThemenMonitorManager.getInstance().getThemes().get(0).getName());
    }

    private static Activity openThemenMonitor(Activity activity) throws Exception {
        activity.findViewById(R.id.topBarBurgerButton).performClick();
        activity.findViewById(R.id.navigationThemenMonitorButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.radar_button) != null, 5000);
        return activity;
    }

    private static void createTopic(Activity activity, String name, String keywords) throws Exception {
        activity.findViewById(R.id.radar_button).performClick();
        // The dialog fragment exists before its view does, so the wait also requires the view to
        // be created.
        AppRun.settle(() -> dialog(activity) != null && dialog(activity).getView() != null, 5000);
        View view = dialog(activity).getView();
        ((TextView) view.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginEditText)).setText(name);
        ((TextView) view.findViewById(R.id.themenMonitorNewThemeDialogFragmentPasswordEditText)).setText(keywords);
        view.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton).performClick();
        // The dialog going away shows that the topic was accepted.
        AppRun.settle(() -> dialog(activity) == null, 10000);
    }

    private static Fragment dialog(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof ThemenMonitorNewThemeDialogFragment) {
                return f;
            }
        }
        return null;
    }
}
