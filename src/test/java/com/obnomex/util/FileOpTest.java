package com.obnomex.util;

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

    /**
     * Creates missing parent folders first, so nested paths such as a/b/c.txt can be written.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void deleteRemovesTheWholeTree() throws Exception {
        File dir = new File(tmp.getRoot(), "zips");
        write(new File(dir, "a/b/c.txt"), "c");
        write(new File(dir, "d.txt"), "d");

        // prepare comes before run; the tree holds files at the top and two folders deep, and all
        // of it must go.
        FileOp op = FileOp.delete(dir);
        assertTrue(op.prepare());
        assertTrue(op.run());
        assertFalse(dir.exists());
        // nothing left to delete
        assertNull(FileOp.delete(dir));
    }
}
