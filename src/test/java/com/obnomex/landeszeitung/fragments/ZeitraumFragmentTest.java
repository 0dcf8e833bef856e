package com.obnomex.landeszeitung.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.landeszeitung.listeners.ZeitraumListener;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The period popup of the archive and the bookmarks (job: archive with period filter): one option
 * per period node (all, each year, each month), the chosen one marked, and a tap hands that
 * period's items to the listener and closes the popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZeitraumFragmentTest {

    static class Issue implements DateOrdered {
        final int year, month;
        final long timestamp;

        Issue(int year, int month, long timestamp) {
            this.year = year;
            this.month = month;
            this.timestamp = timestamp;
        }

        public long getTimestamp() { return timestamp; }
        public int getYear() { return year; }
        public int getMonth() { return month; }
        public int getOrder() { return 0; }
    }

    @Test
    public void listsEveryPeriodMarksTheChosenOneAndReportsATappedPeriod() {
        Issue march21a = new Issue(2021, 2, 300);
        Issue march21b = new Issue(2021, 2, 200);
        Issue nov20 = new Issue(2020, 10, 100);

        final List<Object[]> calls = new ArrayList<>();
        ZeitraumFragment<Issue> popup = new ZeitraumFragment<>();
        popup.dateOrderTree = new DateOrderTree<>(Arrays.asList(nov20, march21a, march21b));
        popup.listener = new ZeitraumListener<Issue>() {
            @Override
            public void onPeriodSelected(List<Issue> selected, String description, int year, int month) {
                calls.add(new Object[]{selected, description, year, month});
            }
        };
        popup.selectedYear = 2021;
        popup.selectedMonth = 2;

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        popup.show(activity.getSupportFragmentManager(), "zeitraum");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        // all, 2021, March 2021, 2020, November 2020 - newest first
        assertEquals(5, popup.container.getChildCount());
        String all = activity.getString(com.obnomex.landeszeitung.R.string.zeitraumAllOption);
        assertEquals(all, label(popup, 0));
        assertEquals("2021", label(popup, 1));
        assertEquals(DateUtils.getMonthString(2, DateUtils.LENGTH_LONG), label(popup, 2));
        assertEquals("2020", label(popup, 3));
        assertEquals(DateUtils.getMonthString(10, DateUtils.LENGTH_LONG), label(popup, 4));

        // only the stored period (March 2021) is marked
        for (int i = 0; i < 5; i++) {
            assertEquals("option " + i, i == 2, popup.container.getChildAt(i).isActivated());
        }

        // tapping the year 2020 reports its single issue and closes the popup
        popup.container.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        List<?> selected = (List<?>) calls.get(0)[0];
        assertEquals(1, selected.size());
        assertSame(nov20, selected.get(0));
        assertEquals("2020", calls.get(0)[1]);
        assertEquals(2020, calls.get(0)[2]);
        assertEquals(Integer.MAX_VALUE, calls.get(0)[3]);
        assertFalse(popup.isAdded());
    }

    @Test
    public void theAllOptionIsMarkedWhenNoPeriodIsChosen() {
        ZeitraumFragment<Issue> popup = new ZeitraumFragment<>();
        popup.dateOrderTree = new DateOrderTree<>(Arrays.asList(new Issue(2021, 0, 1)));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        popup.show(activity.getSupportFragmentManager(), "zeitraum");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, popup.container.getChildCount());
        assertTrue(popup.container.getChildAt(0).isActivated());
        assertFalse(popup.container.getChildAt(1).isActivated());
        assertFalse(popup.container.getChildAt(2).isActivated());
    }

    private static String label(ZeitraumFragment<?> popup, int index) {
        return ((TextView) popup.container.getChildAt(index)).getText().toString();
    }
}
