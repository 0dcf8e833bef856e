/*
 * Shows a grid of page thumbnails for the document open in the PdfReaderActivity instance and
 * reports the chosen page back as the activity result. The page list, format strings and tile
 * manager all come from that reader instance, so it must exist before this screen opens. Each
 * cell's view holder requests its thumbnail tile and also listens for it to arrive later. A
 * broadcast receiver, registered only when a PPD URL exists, refreshes the grid as new pages
 * become available.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PPDListener {

    private PdfReaderActivity readerActivity;
    /** components */
    protected GridView gridView;
    /** defaults */
    protected String singlePageFormat;
    protected String doublePageFormat;
    /** internal ctx */
    protected PdfRawPage[] pages;
    /** ppd */
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    /** adapter */
    GridAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_reader_index_activity);
        readerActivity = PdfReaderActivity.getInstance();
        singlePageFormat = readerActivity.getString(R.string.pdf_singlePageFormat);
        doublePageFormat = readerActivity.getString(R.string.pdf_doublePageFormat);
        // Pages are read once; later changes reach the grid only through notifyDataSetChanged.
        pages = readerActivity.getRawPages();
        gridView = (GridView) findViewById(R.id.pdfIndexGrid);

        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);

        // scroll to the visible page
        gridView.setSelection(visiblePhysicalPageIdx[0]);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onPageAvailable(int idx, int ppdId, boolean[] pageFlags) {
        // The refresh is posted to the UI thread because adapter changes must happen there;
        // redrawing the cells lets newly available pages request their tiles.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseAdapter adapter = gridAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void closeIndex() {
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    public void layoutCloseIndex(View v) {
        // Result 0 means no page was chosen; onItemClick uses position + 1, so the first page
        // reports 1.
        setResult(0);
        closeIndex();
    }

    @Override
    public void onBackPressed() {
        setResult(0);
        closeIndex();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // E.g. tapping the third cell (position 2) returns 3.
        setResult(position + 1);
        closeIndex();
    }

    protected class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pages.length;
        }

        /**
         * Item lookup is not used by this screen; getView reads pages[position] directly.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell gets its holder once, stored in the view tag; recycled cells reuse it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.pdf_index_item, parent, false);
                convertView.setTag(new PageThumbItemViewHolder(convertView));
            }
            PageThumbItemViewHolder holder = (PageThumbItemViewHolder)convertView.getTag();
            PdfRawPage page = pages[position];
            // The holder remembers which page it shows now, so onTileLoaded ignores a late tile
            // for a page this recycled cell showed earlier.
            holder.page = page;
            // bookmark mark
            if (PdfReaderActivity.getInstance().isBookmarked(page)) {
                holder.bookmarkMark.setVisibility(View.VISIBLE);
            } else {
                holder.bookmarkMark.setVisibility(View.INVISIBLE);
            }
            // highlight current position
            boolean curr = false;
            if (visiblePhysicalPageIdx != null) {
                // The cell is marked when its page index matches either visible index; the second
                // index counts only when the array holds two.
                curr = visiblePhysicalPageIdx[0] == page.getPageIndex() ||
                    visiblePhysicalPageIdx.length > 1 && visiblePhysicalPageIdx[1] == page.getPageIndex();
            }
            if (curr) {
                holder.coverContainer.setBackgroundColor(getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            } else {
                holder.coverContainer.setBackgroundColor(0);
            }
            int[] pageNos = page.getPageNumbers();
            // A single page number uses the single format; otherwise the first two numbers fill
            // the double format.
            holder.titleText.setText(pageNos.length == 1 ? String.format(singlePageFormat, pageNos[0]) : String.format(doublePageFormat, pageNos[0], pageNos[1]));

            // load tile
            PdfTileManager.Tile tile = PdfReaderActivity.getInstance().tileManager.requestTile(position, holder);
            // A tile that is already loaded is shown now. Otherwise the image is cleared so a
            // recycled cell does not keep its old thumbnail, and the holder receives the tile
            // through onTileLoaded.
            if (tile != null && tile.getBitmap() != null) {
                holder.coverImage.setImageBitmap(tile.getBitmap());
            } else {
                holder.coverImage.setImageBitmap(null);
            }
            return convertView;
        }
    }

    protected class PageThumbItemViewHolder implements PdfTileListener {
        PdfRawPage page;
        TextView titleText;
        ImageView coverImage;
        View bookmarkMark;
        View coverContainer;

        public PageThumbItemViewHolder(View convView) {
            titleText = (TextView)convView.findViewById(R.id.pdfIndexItemTitleText);
            coverImage = (ImageView)convView.findViewById(R.id.pdfIndexCoverImageView);
            bookmarkMark = convView.findViewById(R.id.pdfIndexBookmarkMark);
            coverContainer = convView.findViewById(R.id.pdfIndexCoverContainer);
        }

        @Override
        public void onTileLoaded(final PdfTileManager.Tile tile, final boolean newUserTile) {
            if (page.getPageIndex() == tile.pageIndex && tile.getBitmap() != null) {
                // Posts to the image view so that the bitmap is set on the UI thread.
                coverImage.post(new Runnable() {
                    @Override
                    public void run() {
                        coverImage.setImageBitmap(tile.getBitmap());
                    }
                });
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver exists only between onStart and onStop, and only when a PPD URL is present.
        if (hasPpdUrl()) {
            ppdReceiver = PdfPPDService.registerPageReceiver(this, getDirectory(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ppdReceiver != null) {
            unregisterReceiver(ppdReceiver);
        }
    }
}
