package com.obnomex.landeszeitung.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.PlayStoreStandIn;
import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.landeszeitung.fragments.BuyFragment;
import com.obnomex.p4p.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10: a locked issue opens the buy screen; the store answers unpaid, so it stays locked; its preview opens. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    /**
     * As a class rule, one server runs around all tests of this class.
     */
    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        // The price is in millionths: 1490000 shows as "1.49" below.
        PlayStoreStandIn.getInstance().offerProductForTest("lz.einzelausgabe", "inapp", "Einzelausgabe", 1490000, "EUR");
    }

    @AfterClass
    public static void resetStandIns() {
        // Resets the offers so other test classes start without them.
        PlayStoreStandIn.getInstance().resetForTest();
    }

    private static Fragment fullscreen(Activity activity) {
        // The buy screen is whichever fragment sits in the fullscreen container.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fullscreen_container);
    }

    @Test
    public void lockedIssueShowsPricesAndStaysLockedAfterTheStoreAnswersUnpaid() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        RecyclerView issues = activity.findViewById(R.id.issues_recycler_view);
        // The first issue in the list is locked, so a tap opens the buy screen.
        issues.getChildAt(0).findViewById(R.id.issue_cover).performClick();
        assertTrue(AppRun.settle(() -> fullscreen(activity) instanceof BuyFragment, 10000));
        RecyclerView options = activity.findViewById(R.id.purchase_options_recycler_view);
        assertTrue(AppRun.settle(() -> AppRun.visibleTexts(options).contains("1.49 Einzelausgabe"), 10000));

        // The store answers unpaid, so the buy screen must stay and no item may be added.
        options.getChildAt(0).performClick();
        AppRun.settle(() -> false, 2000);
        assertTrue(fullscreen(activity) instanceof BuyFragment);
        assertTrue(App.getInstance().getAboModel().getItems().isEmpty());

        // "Leseprobe": the group's preview pages (one of the issue's two) open in the reader
        for (int i = 0; i < options.getChildCount(); i++) {
            if (AppRun.visibleTexts(options.getChildAt(i)).contains(activity.getString(R.string.preview))) {
                options.getChildAt(i).performClick();
            }
        }
        // An array, so the lambda can store the intent it finds.
        Intent[] started = {null};
        assertTrue(AppRun.settle(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000));
        ViewPager pages = Robolectric.buildActivity(PdfActivity.class, started[0]).setup().get().findViewById(R.id.pdfViewPager);
        assertTrue(AppRun.settle(() -> pages.getAdapter() != null, 20000));
        // The preview holds one of the issue's two pages.
        assertEquals(1, pages.getAdapter().getCount());
        activity.onBackPressed();
        AppRun.settle(() -> false, 1000);
        // The price mark still shows, so the issue is still locked.
        assertEquals(View.VISIBLE, issues.getChildAt(0).findViewById(R.id.issue_price_mark_container).getVisibility());
        // No buy request reached the server; the log is the failure message.
        assertFalse(server.get().requestLog().toString(), server.get().requestLog().stream().anyMatch(r -> r.contains("/p4p/payments/buy")));
    }
}
