package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * J2: home lists the latest issues, magazines and prospects with covers, dates, sizes and prices,
 * and the login button.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        // The price is in millionths of the currency unit: 1490000 is the "1.49" the issues must
        // show below, and "Einzelausgabe" is the title shown beside it. It is offered before the
        // app is launched in the test.
        PlayStoreStandIn.getInstance().offerProductForTest("lz.einzelausgabe", "inapp", "Einzelausgabe", 1490000, "EUR");
    }

    @Test
    public void homeShowsIssuesWithCoversDatesSizesAndPrices() throws Exception {
        Activity main = AppRun.launchAndSettle();

        RecyclerView issues = main.findViewById(R.id.issues_recycler_view);
        RecyclerView magazines = main.findViewById(R.id.magazine_recycler_view);
        // the data's issues came out today and yesterday, its magazines today and two days ago
        LocalDate today = LocalDate.now();
        // Only the first two positions are checked. Issues step back one day per position and
        // magazines two, so at i = 1 that is yesterday against two days ago.
        for (int i = 0; i < 2; i++) {
            // covers loaded from the server, the store's price on the issues, date and size on the magazines
            View issue = issues.findViewHolderForAdapterPosition(i).itemView;
            assertNotNull(((ImageView) issue.findViewById(R.id.issue_cover)).getDrawable());
            assertTrue(AppRun.visibleTexts(issue).containsAll(Arrays.asList("1.49", "Einzelausgabe",
                    today.minusDays(i).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))));
            View magazine = magazines.findViewHolderForAdapterPosition(i).itemView;
            assertNotNull(((ImageView) magazine.findViewById(R.id.supplement_cover)).getDrawable());
            // A magazine's third visible text must be the short date, then " | ", then a size with
            // at most one decimal after a comma and an optional K, as in "… | 812,5 KB".
            // Pattern.quote keeps the date's dots literal.
            assertTrue(AppRun.visibleTexts(magazine).get(2).matches(
                    Pattern.quote(today.minusDays(2 * i).format(DateTimeFormatter.ofPattern("dd.MM.yy"))) + " \\| \\d+(,\\d)? K?B"));
        }
        // Proves that at least one cover was fetched from the server with a 200.
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.contains("/pages/10601/pdf-10601-page-0-cover-big.jpg -> 200")));

        TextView login = main.findViewById(R.id.login_button);
        assertEquals("Als Abonnent anmelden", login.getText().toString());
    }
}
