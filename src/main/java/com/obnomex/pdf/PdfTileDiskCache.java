/*
 * Stores page thumbnails as JPEG files named "<page>.thumb" in a "cache" subdirectory of the given
 * project directory and reads them back as bitmaps. While saveBitmap writes a file, the page sits
 * in pendingPages, so isCached reports false and loadBitmap returns null until the write ends.
 * thumbFile memoizes the File objects that all three use.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfTileDiskCache {
    /**
     * Memo of thumbnail File objects indexed by page. Only pages 1 to 1023 are stored; any other
     * number gets a fresh File on each call.
     */
    protected File[] fileCache = new File[1024];
    protected List<Integer> pendingPages = new ArrayList<Integer>();
    protected File cacheDir;

    private File thumbFile(int page) {
        File ff = null;

        if (page > 0 && page < fileCache.length)
            ff = fileCache[page];
        if (ff != null)
            return ff;

        ff = new File(cacheDir, Integer.toString(page)+".thumb");

        if (page > 0 && page < fileCache.length)
            fileCache[page] = ff;

        return ff;
    }

    /**
     * mkdir creates only the last directory level, so projectCacheDir must already exist for the
     * cache directory to be made.
     */
    protected PdfTileDiskCache(File projectCacheDir) {
        cacheDir = new File(projectCacheDir, "cache/");
        if (!cacheDir.exists())
            cacheDir.mkdir();
    }

    /**
     * Returns null instead of propagating any failure thrown by the constructor.
     */
    public static PdfTileDiskCache create(File projectCacheDir) {
        PdfTileDiskCache instance;
        try {
            instance = new PdfTileDiskCache(projectCacheDir);
        } catch (Throwable e) {
            return null;
        }
        return instance;
    }

    public boolean isCached(int page) {
        boolean hasFile = thumbFile(page).exists();
        boolean isPending = pendingPages.contains(page);
        return hasFile && !isPending;
    }

    public Bitmap loadBitmap(int page) {
        Bitmap bitmap;
        if (pendingPages.contains(page)) {
            return null;
        }
        String fileName = thumbFile(page).getAbsolutePath();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // From API 26 the decode asks for a hardware bitmap config. prepareToDraw readies a
            // decoded bitmap before its first draw.
            if (Build.VERSION.SDK_INT >= 26)
                options.outConfig = Bitmap.Config.HARDWARE;
            bitmap = BitmapFactory.decodeFile(fileName,options);
            if (bitmap != null)
                bitmap.prepareToDraw();
        } catch (Throwable e) {
            return null;
        }
        return bitmap;
    }

    public void saveBitmap(int page, Bitmap bitmap) {
        pendingPages.add(page);
        FileOutputStream fos = null;
        try {
            File file = thumbFile(page);

            fos = new FileOutputStream(file);
            // Writes JPEG at quality 80. Any open, compress or close failure is swallowed, leaving
            // whatever was written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (Throwable t) {
        } finally {
            try {
                fos.close();
            } catch (Throwable t) {
            }
        }
        // The Integer cast selects List.remove(Object), so it removes the page value rather than
        // the element at index page.
        pendingPages.remove((Integer)page);
    }

}
