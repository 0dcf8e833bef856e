/*
 * Wraps a native PDF library, loaded as "pdf", behind PdfLib. open passes the path and dpi to the
 * native side and builds one PdfRawPage per page from the native page sizes. The native side keeps
 * one selected page: noteRecentPage selects it, and renderTile uses the selected-page render when
 * the target matches and the general render otherwise. When a PPDCore is supplied, every page
 * number maps to native page 0 and page notes are forwarded to it. The methods that touch native
 * page state are synchronized on the instance.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;

public class PDFCore implements PdfLib {

    private int pageCount;
    private PdfRawPage[] pages;
    /**
     * Native page currently selected; -1 before any selection and after close.
     */
    private int currentPage = -1;
    private PPDCore core = null;
    private String path;
    private File file;
    private File parentDir;
    private String fileName;
    private int resolution = 16;

    private long handle;

    static
    {
        System.loadLibrary("pdf");
    }

    private native int openFile(String filename, int dpi);
    private native void selectPage(int page);
    private native void releaseFile();
    private native boolean renderSelectedPage(Bitmap bit, int pageSliceX, int pageSliceY, int pageSliceWidth, int pageSliceHeight, int srcWidth, int srcHeight);
    private native boolean renderPage(int page, Bitmap bit, int pageSliceX, int pageSliceY, int pageSliceWidth, int pageSliceHeight, int srcWidth, int srcHeight);
    private native int getPageWidth(int page);
    private native int getPageHeight(int page);

    @Override
    public synchronized void noteRecentPage(int pageNum) {
        boolean pixelMode = false;
        if ((core!=null)) {
            core.noteRecentPage(pageNum);
            pixelMode = true;
        }
        // In pixel mode the native document is addressed as page 0 whatever pageNum is. The early
        // return avoids reselecting a page that is already selected.
        int coreNum = pixelMode ? 0 : pageNum;
        if(currentPage == coreNum)
            return;
        selectPage(coreNum);
        currentPage = coreNum;
    }

    @Override
    public synchronized boolean renderTile(int pageNum, Bitmap dst, int x, int y, int tileWidth, int tileHeight, int canvasW, int canvasH) {
        boolean pixelMode = false;
        if ((core!=null))
            pixelMode = true;
        int coreNum = pixelMode ? 0 : pageNum;

        boolean done;
        System.currentTimeMillis();
        // Fast path for the page last selected by noteRecentPage.
        if(coreNum == currentPage) {
            done = renderSelectedPage(dst, x, y, tileWidth, tileHeight, canvasW, canvasH);
        }
        else {
            done = renderPage(coreNum, dst, x, y, tileWidth, tileHeight, canvasW, canvasH);
        }
        System.currentTimeMillis();
        return done;
    }

    public PDFCore(PPDCore core, File fileObject, int resolutionDpi) {
        file = fileObject;
        path = file.getAbsolutePath();
        parentDir = file.getParentFile();
        // The name comes from the containing directory, not from the file itself.
        fileName = parentDir.getName() + ".pdf";
        resolution = resolutionDpi;
        this.core = core;
    }

    public PDFCore(String path, int resolutionDpi) {
        this.path = path;
        file = new File(path);
        parentDir = file.getParentFile();
        fileName = parentDir.getName();
        // Strips from the first dot onward, unless the dot is the first character.
        if(fileName.indexOf('.') > 0)
            fileName = fileName.substring(0,fileName.indexOf('.'));
        try {
            Integer.parseInt(fileName);
        }
        catch(Throwable t) {
        }
        fileName += ".pdf";
        resolution = resolutionDpi;
    }

    /**
     * close(true) leaves everything open. close(false) releases the native file and resets pages,
     * page count and selection.
     */
    @Override
    public synchronized void close(boolean b) {
        if (b)
            return;
        releaseFile();
        pages = null;
        pageCount = -1;
        currentPage = -1;
    }

    /**
     * Text search is not provided: no task is returned, and isSearchActive always reports false.
     */
    @Override
    public PdfTextSearchTask startSearch(String text, PdfTextSearchListener listener) {
        return null;
    }

    @Override
    public PdfRawPage[] getPages() {
        return pages;
    }

    /**
     * Returns the containing directory rather than the PDF file.
     */
    @Override
    public File getFile() {
        return parentDir;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    /**
     * Returns null before open or after close. The index must be below the page count.
     */
    @Override
    public PdfRawPage getPage(int i) {
        if(pages == null)
            return null;
        return pages[i];
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Returns true only when the native open reports at least one page. A thrown error or a count
     * of zero or less gives false.
     */
    public synchronized boolean open() {
        boolean valid = false;
        try {
            pageCount = openFile(path, resolution);
            if(pageCount > 0) {
                pages = new PdfRawPage[pageCount];
                for(int i = 0; i < pageCount; i++) {
                    pages[i] = new PdfRawPage(this, i, getPageWidth(i), getPageHeight(i));
                }
                valid = true;
            }
        }
        catch(Throwable t) {
            // open failed
            valid =  false;
        }
        return valid;
    }

    @Override
    public void cancel() {
    }
}
