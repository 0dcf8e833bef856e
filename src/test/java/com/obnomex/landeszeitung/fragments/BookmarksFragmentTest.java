package com.obnomex.landeszeitung.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.IssueReaderTest;
import com.obnomex.landeszeitung.ReaderToolsTest;
import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.landeszeitung.xmlfeatures.MerkzettelManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.model.PdfDocument;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

/**
 * J7: page bookmarks set in the reader, synced with the server (which also brings one set on another install),
 * shown from the drawer grouped by issue, one issue's grid, a delete, and the period popup.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void grant() {
        server.get().grantPurchase(null, "lz.abo.monat", 101, -1, 30);
        server.get().grantPurchase(null, "lz.einzelausgabe", 101, 10502, 1);
    }

    @Test
    public void bookmarksSyncGroupByIssueOpenDeleteAndFilter() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launchAndSettle();
        PdfDocument today = App.getInstance().getAppState().getPdfPlaces().getDocumentById(10501);
        PdfDocument yesterday = App.getInstance().getAppState().getPdfPlaces().getDocumentById(10502);
        // yesterday's page 2 bookmarked on another install of this app id: the server holds it, the device lacks it
        new URL(server.get().baseUrl() + "/lz/bookmarks?action=add&appid=" + Settings.getInstance().getAppId() + "&bookmarks="
                + URLEncoder.encode("{\"bookmarks\":[{\"document\":10502,\"page\":1,\"article\":\"-1\"}]}", "UTF-8")).openStream().close();
        // pages bookmarked in the reader by its bookmark action: today's pages 1 and 2, yesterday's page 1
        bookmarkPages(activity, 0, 0, 1);
        bookmarkPages(activity, 1, 0);
        assertTrue(AppRun.settle(() -> serverItems() == 4 && platformItems() == 4, 30000));

        activity.findViewById(R.id.navigationBookmarksButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.bookmarksFragmentGrid) != null, 10000);
        RecyclerView grid = activity.findViewById(R.id.bookmarksFragmentGrid);
        assertEquals(2, grid.getAdapter().getItemCount());
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
        assertEquals(date.format(yesterday.getReleaseDate()), text(grid, 0, R.id.bookmarkGridItemDateText));
        assertEquals(date.format(today.getReleaseDate()), text(grid, 1, R.id.bookmarkGridItemDateText));

        // yesterday's issue lists the server's page 2 once, its file the server's thumbnail (the cover, 60x84, at the bookmark height)
        cell(grid, 0).performClick();
        AppRun.settle(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null, 5000);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.bookmarkPageFormat, 2), text(grid, 1, R.id.bookmarkGridItemPageText));
        Bookmark fromServer = MerkzettelManager.getInstance3().getBookmarks().stream()
                .filter(b -> b.getDocumentId() == 10502 && b.getPage() == 1).findFirst().get();
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        thumb.inJustDecodeBounds = true;
        int height = activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
        assertTrue(AppRun.settle(() -> {
            try {
                BitmapFactory.decodeFile(fromServer.getFile().getPath(), thumb);
            } catch (RuntimeException stillBeingWritten) {
                // Robolectric throws where Android returns null for a file not yet whole
                return false;
            }
            return thumb.outHeight == height && thumb.outWidth == 60 * height / 84;
        }, 10000));
        activity.findViewById(R.id.bookmarksFragmentBackButton).performClick();
        AppRun.settle(() -> grid.getAdapter().getItemCount() == 2, 5000);

        // today's issue: its two page bookmarks by page; the first one deleted
        cell(grid, 1).performClick();
        AppRun.settle(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null, 5000);
        assertEquals(activity.getString(R.string.bookmarkPageFormat, 1), text(grid, 0, R.id.bookmarkGridItemPageText));
        assertEquals(activity.getString(R.string.bookmarkPageFormat, 2), text(grid, 1, R.id.bookmarkGridItemPageText));
        activity.findViewById(R.id.contentEditBtn).performClick();
        cell(grid, 0).performClick();
        activity.findViewById(R.id.contentEditConfirmBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.settle(() -> serverItems() == 3 && platformItems() == 3, 20000));
        AppRun.settle(() -> grid.getAdapter().getItemCount() == 1, 5000);
        assertEquals(activity.getString(R.string.bookmarkPageFormat, 2), text(grid, 0, R.id.bookmarkGridItemPageText));

        // back to the issues; yesterday's issue deleted with its bookmark
        activity.findViewById(R.id.bookmarksFragmentBackButton).performClick();
        AppRun.settle(() -> grid.getAdapter().getItemCount() == 2, 5000);
        activity.findViewById(R.id.contentEditBtn).performClick();
        cell(grid, 0).performClick();
        // the issue's delete mark stays set when the grid redraws
        grid.getAdapter().notifyDataSetChanged();
        AppRun.settle(() -> false, 300);
        assertTrue(cell(grid, 0).findViewById(R.id.bookmarkGridItemDeleteMark).isActivated());
        activity.findViewById(R.id.contentEditConfirmBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.settle(() -> serverItems() == 1 && platformItems() == 1, 20000));
        assertTrue(AppRun.settle(() -> grid.getAdapter().getItemCount() == 1, 5000));
        assertEquals(date.format(today.getReleaseDate()), text(grid, 0, R.id.bookmarkGridItemDateText));
        // the app left and come back to: the overview stays
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back to the app"));
        AppRun.settle(() -> false, 500);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.bookmarksFragmentBackButton).getVisibility());

        // the period popup's month keeps that month's issue
        String month = pickPeriod(activity, 2);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(month, ((TextView) activity.findViewById(R.id.bookmarksFragmentDatePicker)).getText().toString());
        // and its year (a node without a month) keeps that year's issue
        String year = pickPeriod(activity, 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(year, ((TextView) activity.findViewById(R.id.bookmarksFragmentDatePicker)).getText().toString());
    }

    /** Opens the period popup, picks its entry at the index and returns that entry's label. */
    private static String pickPeriod(FragmentActivity activity, int index) throws InterruptedException {
        activity.findViewById(R.id.bookmarksFragmentDatePicker).performClick();
        AppRun.settle(() -> activity.getSupportFragmentManager().findFragmentByTag("zeitraum") != null, 5000);
        ZeitraumFragment<?> popup = (ZeitraumFragment<?>) activity.getSupportFragmentManager().findFragmentByTag("zeitraum");
        String label = ((TextView) popup.container.getChildAt(index)).getText().toString();
        popup.container.getChildAt(index).performClick();
        AppRun.settle(() -> false, 500);
        return label;
    }

    /** Opens the home list's issue in the reader and bookmarks the pages there, as a user does. */
    private static void bookmarkPages(FragmentActivity main, int issue, int... pages) throws Exception {
        ActivityController<PdfActivity> reader = IssueReaderTest.tapAndOpen(main, R.id.issues_recycler_view, issue, R.id.issue_cover);
        for (int page : pages) {
            ((ViewPager) reader.get().findViewById(R.id.pdfViewPager)).setCurrentItem(page, false);
            AppRun.settle(() -> false, 1000);
            ReaderToolsTest.tools(reader.get());
            reader.get().findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        }
        reader.pause().stop().destroy();
    }

    private static String serverList() {
        try (java.io.InputStream in = new URL(server.get().baseUrl() + "/lz/bookmarks?action=list&v=2&appid="
                + Settings.getInstance().getAppId()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "[]";
        }
    }

    /** The bookmarks the server holds for the app id. */
    private static int serverItems() {
        try {
            JSONArray issues = new JSONArray(serverList());
            int n = 0;
            for (int i = 0; i < issues.length(); i++) {
                n += issues.getJSONObject(i).getJSONArray("mz").length();
            }
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The bookmarks of the server's list as the app last fetched it. */
    private static int platformItems() {
        try {
            return new JSONArray(App.getInstance().getSharedPreferences("Merkzettels", Context.MODE_PRIVATE)
                    .getString("platformItems", "[]")).length();
        } catch (Exception e) {
            return -1;
        }
    }

    private static View cell(RecyclerView grid, int position) throws InterruptedException {
        AppRun.settle(() -> grid.findViewHolderForAdapterPosition(position) != null, 5000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView grid, int position, int id) throws InterruptedException {
        return ((TextView) cell(grid, position).findViewById(id)).getText().toString();
    }
}
