package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** P1: the PDF test program starts, shows the server's issues, downloads, opens and deletes one. */
@RunWith(PdfTestRunner.class)
public class PdfTestArchiveTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void archiveDownloadOpenDelete() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        assertTrue(activity instanceof PdfTestMainActivity);
        GridView grid = activity.findViewById(R.id.archGridView);
        assertTrue(grid.getAdapter().getCount() > 1);

        // download the first issue
        View item = grid.getChildAt(0);
        PdfDocument doc = ((PdfTestArchivFragment.ItemViewHolder) item.getTag()).document;
        assertEquals(0, App.getInstance().getDownloadDir(doc).getState());
        grid.performItemClick(item, 0, 0);
        assertTrue(AppRun.settle(() -> App.getInstance().getDownloadDir(doc).getState() == 3, 30000));
        File dir = App.getInstance().getDownloadDir(doc).getDir();
        assertTrue(new File(dir, doc.getDocumentId() + ".pdf").exists());

        // a finished issue opens in the reader
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        PdfReaderActivity readerActivity = Robolectric.buildActivity(PdfReaderActivity.class, reader).setup().get();
        ViewPager pages = readerActivity.findViewById(R.id.pdfViewPager);
        assertTrue(AppRun.settle(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0, 10000));

        // edit mode: select the issue and confirm the delete
        activity.findViewById(R.id.archEditBtn).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        activity.findViewById(R.id.archEditConfirmBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.settle(() -> !dir.exists(), 20000));
        assertEquals(0, App.getInstance().getDownloadDir(doc).getState());
    }
}
