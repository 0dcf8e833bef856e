/*
 * Drives a PDF text-search UI as a ListView adapter. Edits in an attached EditText cancel a task
 * whose query differs and, once the query is long enough, start a new search through the provider.
 * The list shows one row per entry in results, plus an optional status row at the end. Rows cache
 * their views in ItemViewHolder, which also gets page thumbnails from the tile manager after
 * binding. Clicking a result cancels the provider and sends the reader activity to that result's
 * page. Row data and the row count are changed on the main thread, and many methods synchronize on
 * this instance.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfTileManager;

import java.util.ArrayList;
import java.util.List;

public class PdfTextSearchController extends BaseAdapter implements PdfTextSearchListener, AdapterView.OnItemClickListener, TextWatcher {
    protected EditText searchField;
    protected ListView listView;
    /**
     * Set only when a result row is clicked, inside the posted main-thread runnable; cleared on
     * every text change.
     */
    protected PdfTextSearchResult selectedResult;

    protected PdfTextSearchProvider provider;
    /**
     * Backs rows 0 to size-1; the status row, when shown, sits at index results.size().
     */
    protected List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();
    protected PdfTextSearchTask searchTask;

    /**
     * Queries shorter than this start no search; the constructor overwrites the default 3 from a
     * resource.
     */
    protected int minPhraseLength = 3;
    protected boolean scanDone = false;
    /**
     * Row count reported to the ListView. It is recomputed only by the update runnable or a text
     * change, so it can lag behind results.
     */
    protected int resultCount = 0;
    /**
     * When non-null, the status row shows the scanning title with this value rendered as a page
     * label; null selects the completed message instead.
     */
    protected int[] scanPosition;
    /**
     * Format string that receives the result count for the completed status row.
     */
    protected String scanCompletedMessage;

    /**
     * Recomputes the row count and notifies the list, so it must run on the main thread; the
     * status row is counted once a scan is done or a scan position is set.
     */
    protected Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            resultCount = results.size();

            // one extra row for the status item
            if (scanDone || (scanPosition != null)) resultCount++;
            notifyDataSetChanged();
        }
    };

    /**
     * Row view cache stored as the row's tag. It is also the tile listener, so a thumbnail that is
     * not ready at bind time can be filled in later.
     */
    protected class ItemViewHolder implements PdfTileListener {
        protected PdfTextSearchResult result;

        protected ImageView doubleThumbView;
        protected ImageView thumbView;
        protected TextView titleView;
        protected TextView snippetView;

        public ItemViewHolder(View row) {
            titleView = (TextView) row.findViewById(R.id.pdfTextSearchResultTitle);
            snippetView = (TextView) row.findViewById(R.id.pdfTextSearchResultText);
            thumbView = (ImageView) row.findViewById(R.id.pdfTextSearchResultThumbImg);
            doubleThumbView = (ImageView) row.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);
        }

        public void bind(PdfTextSearchResult result) {
            this.result = result;
            // The tile may be null when it is not available yet; passing this holder as listener
            // lets onTileLoaded set the bitmap later.
            PdfTileManager.Tile tile = PdfReaderActivity.getInstance().getTileManager().requestTile(this.result.getPage().getPageIndex(), this);

            // Landscape pages use the single thumbnail view and other pages the double one. The
            // unused view is hidden so a recycled row shows no stale image.
            if (this.result.getPage().isLandscape()) {
                thumbView.setVisibility(View.VISIBLE);
                doubleThumbView.setVisibility(View.GONE);
                thumbView.setImageBitmap((tile != null ? tile.getBitmap() : null));
            } else {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.VISIBLE);
                doubleThumbView.setImageBitmap((tile != null ? tile.getBitmap() : null));
            }

            titleView.setVisibility(View.VISIBLE);
            snippetView.setVisibility(View.VISIBLE);
            titleView.setText(PdfReaderActivity.getInstance().getOverlayController().pageLabel(this.result.getPage().getPageNumbers()));
            snippetView.setText(this.result.getText());
        }

        /**
         * Turns the row into the completed-status row, filling the snippet with
         * scanCompletedMessage formatted with the count. Any exception, such as a format mismatch,
         * is swallowed and leaves the row as far as it got.
         */
        public void showProgress(int resultCount) {
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                snippetView.setVisibility(View.VISIBLE);
                snippetView.setText(String.format(scanCompletedMessage, resultCount));
            } catch (Throwable e) {
            }
        }

        /**
         * Turns the row into the scanning-status row, with scanPosition rendered through the
         * overlay controller's page label.
         */
        public void showScanning() {
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                snippetView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.pdf_text_search_item_scanning);
                snippetView.setText(PdfReaderActivity.getInstance().getOverlayController().pageLabel(scanPosition));
            } catch (Throwable e) {
            }
        }

        @Override
        public void onTileLoaded(final PdfTileManager.Tile t, boolean cached) {
            // The callback may arrive off the main thread, so the view update is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Rows are recycled by the ListView, so the bitmap is applied only if this
                    // holder still shows a result on the tile's page index.
                    if (result != null && t.getPageIndex() == result.getPage().getPageIndex()) {
                        if (result.getPage().isLandscape()) {
                            thumbView.setImageBitmap((t != null ? t.getBitmap() : null));
                        } else {
                            doubleThumbView.setImageBitmap((t != null ? t.getBitmap() : null));
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the minimum phrase length and the status message from resources via the reader
     * activity singleton, which must already exist.
     */
    public PdfTextSearchController(PdfTextSearchProvider provider) {
        this.provider = provider;
        this.minPhraseLength = PdfReaderActivity.getInstance().getResources().getInteger(R.integer.pdfTextSearchMinPhraseLen);
        this.scanCompletedMessage = PdfReaderActivity.getInstance().getResources().getString(R.string.pdf_text_search_scanning_completed);
    }

    /**
     * Errors from the provider's cancel are swallowed.
     */
    public void cancelSearch() {
        try {
            provider.cancel();
        } catch (Throwable e) {
        }
    }

    public int getMinPhraseLength() {
        return minPhraseLength;
    }

    /**
     * Includes the status row when it is shown, so it can be results.size() + 1.
     */
    @Override
    public synchronized int getCount() {
        return resultCount;
    }

    /**
     * Rows are resolved through results and the row holder, not through this method.
     */
    @Override
    public synchronized Object getItem(int i) {
        return null;
    }

    @Override
    public synchronized long getItemId(int i) {
        return i;
    }

    /**
     * New rows are inflated and tagged with a holder; recycled rows reuse it. Index results.size()
     * is the status row, and its holder.result is cleared so onItemClick ignores it.
     */
    @Override
    public synchronized View getView(int i, View row, ViewGroup viewGroup) {
        if (row == null) {
            row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pdf_text_search_result_item, viewGroup, false);
            row.setTag(new ItemViewHolder(row));
        }

        ItemViewHolder holder = (ItemViewHolder) row.getTag();
        if (i == results.size()) {
            holder.result = null;
            if (scanPosition == null) {
                holder.showProgress(results.size());
            } else {
                holder.showScanning();
            }
        } else {
            holder.bind(results.get(i));
        }

        return row;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public synchronized PdfTextSearchResult getSelectedResult() {
        return selectedResult;
    }

    public synchronized void attachListView(ListView v) {
        listView = v;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * The running task's query is restored before the watcher is added, so this setText does not
     * trigger afterTextChanged. The cast requires the task to be a
     * PdfServerWordIndexSearchProvider.ScanTask.
     */
    public synchronized void attachSearchField(EditText field) {
        searchField = field;
        if (searchTask != null)
            searchField.setText(((PdfServerWordIndexSearchProvider.ScanTask) searchTask).getQuery());

        searchField.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Resets selection and scan state, then rebuilds or trims the list on the main thread.
     * Exceptions anywhere in this method are swallowed.
     */
    @Override
    public synchronized void afterTextChanged(Editable editable) {
        try {
            final String query = editable.toString();
            synchronized (this) {
                selectedResult = null;
            }

            scanDone = false;

            // A running task is cancelled only when the text differs ignoring case; going from
            // "Berlin" to "berlin" keeps it and its scanPosition.
            if (searchTask != null) {
                if (!((PdfServerWordIndexSearchProvider.ScanTask) searchTask).getQuery().equalsIgnoreCase(query)) {
                    ((PdfServerWordIndexSearchProvider.ScanTask) searchTask).cancel2();
                    scanPosition = null;
                }
            }

            // A query of at least minPhraseLength characters clears the list and starts a new
            // search. A shorter one keeps the old results but drops the status row from the count.
            // With a minimum of 3, "ab" keeps the old rows and "abc" starts a search.
            PdfReaderActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultCount = results.size();
                    if (query.length() >= minPhraseLength) {
                        resultCount = 0;
                        results.clear();
                        searchTask = provider.startSearch(query, PdfTextSearchController.this);
                    }

                    notifyDataSetChanged();
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Ignores the status row, whose holder has no result. Otherwise it cancels the provider and
     * posts selection and navigation to the main thread.
     */
    @Override
    public synchronized void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        final ItemViewHolder holder = (ItemViewHolder) view.getTag();
        if (holder == null || holder.result == null) return;

        try {
            provider.cancel();
        } catch (Throwable e) {
        }

        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        selectedResult = holder.result;
                        PdfReaderActivity.getInstance().getOverlayController().closeOverlay();
                        PdfReaderActivity.getInstance().getOverlayController().hideContainer();
                        PdfReaderActivity.getInstance().goToLogicalPage(holder.result.getPage().getSourcePages(), false);
                        // Scrolling is requested after a 500 ms delay, following the page change.
                        PdfReaderActivity.getInstance().scrollToPageDelayed(500);
                    }
                }
        );

        // Redraws the list 200 ms after the click.
        parent.postInvalidateDelayed(200);
    }
}
