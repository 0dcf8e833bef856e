package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** P1: the PDF test program starts, shows the server's issues, downloads, opens and deletes one. */
@RunWith(PdfTestRunner.class)
public class PdfTestArchiveTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void archiveDownloadOpenDelete() throws Exception {
        // the server's issues as its data lists them: each one's group name and page count
        Map<Integer, String> names = new HashMap<>();
        Map<Integer, Integer> pageCounts = new HashMap<>();
        // The path is relative to the test's working directory.
        JSONArray groups = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/places.json")), StandardCharsets.UTF_8));
        for (int g = 0; g < groups.length(); g++) {
            JSONArray docs = groups.getJSONObject(g).getJSONArray("documents");
            for (int d = 0; d < docs.length(); d++) {
                // Both maps are keyed by document id, so one entry per issue.
                names.put(docs.getJSONObject(d).getInt("id"), groups.getJSONObject(g).getString("groupName"));
                pageCounts.put(docs.getJSONObject(d).getInt("id"), docs.getJSONObject(d).getInt("pages"));
            }
        }

        Activity activity = AppRun.launchAndSettle();
        assertTrue(activity instanceof PdfTestMainActivity);
        GridView grid = activity.findViewById(R.id.archGridView);
        // The grid shows one item per issue the server lists.
        assertEquals(names.size(), grid.getAdapter().getCount());
        // Only the cells laid out as child views are checked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            PdfTestArchivFragment.ItemViewHolder shown = (PdfTestArchivFragment.ItemViewHolder) grid.getChildAt(i).getTag();
            // The first line of a cell's details is the issue's group name.
            assertEquals(names.get(shown.document.getDocumentId()), shown.detailsText.getText().toString().split("\n")[0]);
        }

        // download the first issue
        View item = grid.getChildAt(0);
        PdfDocument doc = ((PdfTestArchivFragment.ItemViewHolder) item.getTag()).document;
        assertEquals(0, App.getInstance().getDownloadDir(doc).getState());
        grid.performItemClick(item, 0, 0);
        // settle polls the condition until it holds or the given limit is reached.
        assertTrue(AppRun.settle(() -> App.getInstance().getDownloadDir(doc).getState() == 3, 30000));
        File dir = App.getInstance().getDownloadDir(doc).getDir();
        assertTrue(new File(dir, doc.getDocumentId() + ".pdf").exists());

        // a finished issue opens in the reader
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The started activity is only recorded, so the reader is built from the captured intent.
        PdfReaderActivity readerActivity = Robolectric.buildActivity(PdfReaderActivity.class, reader).setup().get();
        ViewPager pages = readerActivity.findViewById(R.id.pdfViewPager);
        assertTrue(AppRun.settle(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0, 10000));
        assertEquals((int) pageCounts.get(doc.getDocumentId()), pages.getAdapter().getCount());

        // edit mode: select the issue and confirm the delete
        activity.findViewById(R.id.archEditBtn).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        activity.findViewById(R.id.archEditConfirmBtn).performClick();
        // The latest dialog is the delete confirmation that the edit-confirm button opened.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.settle(() -> !dir.exists(), 20000));
        assertEquals(0, App.getInstance().getDownloadDir(doc).getState());

        // the program left while the next issue downloads: the download still ends
        PdfDocument next = ((PdfTestArchivFragment.ItemViewHolder) grid.getChildAt(1).getTag()).document;
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // its cell bound again at once, as the grid's next layout does: it follows the download's progress
        grid.getAdapter().getView(1, grid.getChildAt(1), grid);
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy, in the order Android ends an activity.
        inst.callActivityOnPause(activity);
        inst.callActivityOnStop(activity);
        inst.callActivityOnDestroy(activity);
        // The download has to end even though the activity that started it is gone.
        assertTrue(AppRun.settle(() -> App.getInstance().getDownloadDir(next).getState() == 3, 30000));
    }
}
