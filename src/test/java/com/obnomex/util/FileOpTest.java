package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileOpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void moveCopiesTheTreeAndRemovesTheSource() throws Exception {
        File source = new File(tmp.getRoot(), "old/.zips");
        write(new File(source, "4711/4711.pdf"), "pdf");
        write(new File(source, "4711/_zdlinfo_"), "info");
        write(new File(source, "4712/media.json"), "{}");
        File target = new File(tmp.getRoot(), "new/.zips");
        target.getParentFile().mkdirs();

        FileOp op = FileOp.move(source, target);
        assertTrue(op.prepare());
        // 3 files and 3 directories (.zips, 4711, 4712)
        assertEquals(6, op.getFileCount());
        assertTrue(op.run());

        assertEquals("pdf", TextUtils.readTextFile(new File(target, "4711/4711.pdf")));
        assertEquals("info", TextUtils.readTextFile(new File(target, "4711/_zdlinfo_")));
        assertEquals("{}", TextUtils.readTextFile(new File(target, "4712/media.json")));
        assertFalse(source.exists());
    }

    @Test
    public void deleteRemovesTheWholeTree() throws Exception {
        File dir = new File(tmp.getRoot(), "zips");
        write(new File(dir, "a/b/c.txt"), "c");
        write(new File(dir, "d.txt"), "d");

        FileOp op = FileOp.delete(dir);
        assertTrue(op.prepare());
        assertTrue(op.run());
        assertFalse(dir.exists());
        // nothing left to delete
        assertNull(FileOp.delete(dir));
    }
}
