/*
 * Searches page text using per-page JSON word files in a "wordindex" subdirectory. Each page's
 * file is parsed once into a cached PdfRawPageWordIndex, and each match in the lowercased text
 * becomes a result holding a text snippet and the rects of the words it covers. startSearch flags
 * any previous scan as cancelled and starts a ScanTask thread, which scans every raw page in turn.
 * That thread pushes progress and results into the listener, a PdfTextSearchController, while
 * holding its lock. Pushes happen only while the task is still the controller's searchTask.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider {


    // --------------------------------------------------------------------------------------------
    // fields
    private PdfRawPage[] rawPages;
    /**
     * Folder holding one JSON file per page, named by 1-based page number.
     */
    private File indexDirectory;
    /**
     * True only if the folder exists and holds at least one file matching FilesUtil.jsonFilter;
     * isSearchActive reports this value.
     */
    private boolean indexAvailable = false;
    /**
     * One slot per raw page, null until searchPage first loads that page.
     */
    private PdfRawPageWordIndex[] wordIndexes;

    /**
     * Upper bound on snippet length; 80 is used only if reading the resource value fails.
     */
    private int minResultChars = 80;

    private ScanTask activeScan = null;

    /**
     * Any failure here, including a missing activity or a null file listing, is caught and leaves
     * indexAvailable false.
     */
    public PdfServerWordIndexSearchProvider(File dir, PdfLib lib) {

        try {
            rawPages = lib.getPages();
            wordIndexes = new PdfRawPageWordIndex[rawPages.length];

            indexDirectory = new File(dir, "wordindex");
            this.indexAvailable = indexDirectory.exists() && indexDirectory.isDirectory();

            if (indexAvailable) {

                File[] allFiles = indexDirectory.listFiles(FilesUtil.jsonFilter);
                indexAvailable = allFiles.length > 0;
            }

            // Reading this resource needs the activity instance; without it the call throws and
            // the catch disables the index.
            this.minResultChars = PdfReaderActivity.getInstance().getResources().getInteger(R.integer.pdfTextSearchMinCharsInResult);

        } catch (Throwable err) {
            Log.e(PdfServerWordIndexSearchProvider.class.getSimpleName(), "Error PdfServerWordIndexSearchProvider init", err);
            indexAvailable = false;
        }
    }


    /**
     * cancel2 only sets a flag, so the old thread stops when it next checks it. The new task
     * starts its thread inside its own constructor.
     */
    @Override
    public PdfTextSearchTask startSearch(String searchText, PdfTextSearchListener listener) {
        if (this.activeScan != null)
            this.activeScan.cancel2();

        this.activeScan = new ScanTask(searchText, listener);

        return activeScan;
    }


    /**
     * Returns an empty list for an out-of-range page index.
     */
    public List<PdfTextSearchResult> searchPage(int pageIdx, String filter) {

        List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();

        // sanity
        if (pageIdx < 0 || pageIdx >= this.wordIndexes.length) {
            return results;
        }

        if (this.wordIndexes[pageIdx] == null) {
            // File names are 1-based, so page index 0 reads "1.json".
            File indexFile = new File(this.indexDirectory, (pageIdx + 1) + ".json");

            PdfRawPageWordIndex wordIndex = new PdfRawPageWordIndex();
            try {
                String jsonText = TextUtils.readTextFile(indexFile);
                JSONObject json = new JSONObject(jsonText);
                JSONArray words = json.getJSONArray("words");
                float pageWidth = (float) json.getDouble("pageWidth");
                float pageHeight = (float) json.getDouble("pageHeight");

                wordIndex.rects = new PdfTextRect[words.length()];

                for (int i = 0; i < words.length(); i++) {
                    JSONObject word = words.getJSONObject(i);
                    String text = word.getString("t");

                    // Each word starts at the current length of the lowercased text and is
                    // followed by a space. For "Hello" then "World", the offsets are 0 and 6 in
                    // "hello world ", and the display text is built the same way.
                    int startPos = wordIndex.normalizedText.length();
                    wordIndex.normalizedText.append(text.toLowerCase()).append(' ');
                    wordIndex.displayText.append(text).append(' ');

                    float x1 = Float.parseFloat(word.getString("x1"));
                    float y1 = Float.parseFloat(word.getString("y1"));
                    float x2 = Float.parseFloat(word.getString("x2"));
                    float y2 = Float.parseFloat(word.getString("y2"));

                    float left = x1;
                    // The y values are flipped against pageHeight, and min/max order them. With
                    // pageHeight 800, y1 700 and y2 690, top is 100 and bottom is 110.
                    float top = pageHeight - y1;
                    float right = x2;
                    float bottom = pageHeight - y2;

                    float finalTop = Math.min(top, bottom);
                    float finalBottom = Math.max(top, bottom);

                    // The matching code below reads each rect's pageNumber as this word's start
                    // offset.
                    PdfTextRect wordRect = new PdfTextRect(text, startPos, pageWidth, pageHeight, left, finalTop, right, finalBottom);
                    wordIndex.rects[i] = wordRect;
                }


            } catch (Throwable err) {
                // A missing or malformed file leaves an empty cached index, so the file is not
                // read again for this page.
                wordIndex.rects = new PdfTextRect[0];
                wordIndex.normalizedText.setLength(0);
            }

            this.wordIndexes[pageIdx] = wordIndex;

        }



        PdfRawPageWordIndex wordIndex = this.wordIndexes[pageIdx];

        String lowerFilter = filter.toLowerCase();

        List<PdfTextRect> resultRects = new ArrayList<PdfTextRect>();
        // Both the text and the filter are lowercased, so matching ignores case.
        int indexOfPos = wordIndex.normalizedText.indexOf(lowerFilter);



        // Each following search starts one character after the previous match, so overlapping
        // matches are kept: "aa" in "aaa " matches at 0 and 1.
        while (indexOfPos >= 0) {

            resultRects.clear();

            // find rect
            int rectIndex = -1;
            // Finds the first word starting after the match, then steps back one to reach the word
            // that contains the match start. In "hello world " (starts 0, 6), a match at 2 picks
            // word 0. A match at 6 finds no later word and falls through to the last word.
            for (int i = 0; i < wordIndex.rects.length; i++) {
                if (wordIndex.rects[i].pageNumber > indexOfPos) {

                    rectIndex = i;
                    if (rectIndex > 0)
                        rectIndex--;
                    break;
                }
            }

            // When no word starts after the match, the match lies in the last word.
            if (rectIndex < 0)
                rectIndex = wordIndex.rects.length - 1;

            // now, loop over all rects that are affected and put them into our result
            int endPos = indexOfPos + filter.length();
            // Collects words from that one until a word starts at or after the match end. For "lo
            // wo" at 3 (end 8), words starting at 0 and 6 are both taken.
            for (PdfTextRect rect = wordIndex.rects[rectIndex]; rect.pageNumber < endPos; rect = wordIndex.rects[rectIndex]) {

                resultRects.add(rect);
                rectIndex++;
                if (rectIndex >= wordIndex.rects.length) {
                    break;
                }
            }

            // The snippet is display text from the match start, capped at minResultChars
            // characters and at the text end.
            PdfTextSearchResult result = new PdfTextSearchResult(filter, indexOfPos, wordIndex.displayText.substring(indexOfPos, Math.min(indexOfPos + this.minResultChars, wordIndex.displayText.length())), this.rawPages[pageIdx], resultRects.toArray(new PdfTextRect[resultRects.size()]));

            results.add(result);

            indexOfPos = wordIndex.normalizedText.indexOf(lowerFilter, indexOfPos + 1);
        }

        return results;
    }


    @Override
    public boolean isSearchActive() {
        // Reports index availability, not whether a scan is running.
        return this.indexAvailable;
    }

    @Override
    public void cancel() {

        if (this.activeScan != null)
            this.activeScan.cancel2();

        this.activeScan = null;
    }


    // --------------------------------------------------------------------------------------------
    // inner classes

    class ScanTask extends Thread implements PdfTextSearchTask {

        /**
         * Checked before each page and before each push to the controller; cancel2 sets it.
         */
        private boolean cancelled = false;

        private String query;
        private PdfTextSearchListener listener;

        private List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();

        ScanTask(String query, PdfTextSearchListener listener) {
            this.query = query;
            this.listener = listener;

            start();
        }

        public void cancel2() {
            cancelled = true;
        }

        public String getQuery() {
            return query;
        }

        @Override
        public void run() {

            // Without an activity the thread ends silently and the controller gets no updates.
            if (PdfReaderActivity.getInstance() == null)
                return;

            PdfRawPage[] pages = PdfReaderActivity.getInstance().getRawPages();
            for (int i = 0; i < pages.length; i++) {

                // cancelled ?
                if (cancelled)
                    return;

                // just post progress as GUI update
                final PdfTextSearchListener l = this.listener;

                if (l != null) {

                    PdfRawPage pdfRawPage = pages[i];
                    PdfTextSearchController controller = (PdfTextSearchController) l;

                    synchronized (controller) {

                        try {

                            // Progress is pushed only while this task is still the controller's
                            // current one. The page numbers go into scanPosition, and the update
                            // runnable is posted to the main thread.
                            if (this == controller.searchTask) {
                                controller.scanPosition = pdfRawPage.getPageNumbers();
                                new Handler(Looper.getMainLooper()).post(controller.updateRunnable);
                                controller.listView.postInvalidateDelayed(500);
                            }

                        } catch (Throwable err) {
                            // do nothing
                        }
                    }
                }

                // Runs on this worker thread, filling the page cache as it goes.
                List<PdfTextSearchResult> pageResults = searchPage(i, this.query);

                results.addAll(pageResults);

                // post update to gui any way to at least display intermediate results
                if (this.listener != null && cancelled == false) {

                    PdfTextSearchController controller = (PdfTextSearchController) this.listener;

                    synchronized (controller) {

                        try {

                            // A replaced task skips this page's push and moves on to the next
                            // page.
                            if (this != controller.searchTask)
                                continue;

                            controller.results.addAll(pageResults);
                            new Handler(Looper.getMainLooper()).post(controller.updateRunnable);
                            controller.listView.postInvalidateDelayed(500);

                        } catch (Throwable err) {
                            // do nothing
                        }
                    }
                }
            }

            // notify listener?
            if (this.listener != null && cancelled == false) {

                final List<PdfTextSearchResult> finalResults = results;

                PdfTextSearchController controller = (PdfTextSearchController) this.listener;

                synchronized (controller) {

                    try {

                        if (this != controller.searchTask)
                            return;

                        // Page-by-page additions are replaced with the full list, so the final
                        // list holds each result once.
                        controller.results.clear();
                        controller.results.addAll(finalResults);
                        // Clearing searchTask and setting scanDone marks the scan complete, and no
                        // later push from this task passes the identity check.
                        controller.searchTask = null;
                        controller.scanDone = true;
                        controller.scanPosition = null;

                        new Handler(Looper.getMainLooper()).post(controller.updateRunnable);
                        controller.listView.postInvalidateDelayed(500);

                    } catch (Throwable err) {
                        // do nothing
                    }
                }
            }
        }
    }


}
