/*
 * Shows a newspaper issue as a PDF and sends taps on article links to a separate article screen,
 * leaving every other media type to the base reader. Once the shell page has loaded, a background
 * RessortLoader works out one section label per page and hands the array to the
 * LZPdfOverlayController on the UI thread. The overlay's thumbnail holders read that array when
 * they bind. The same controller also builds the release-date page title, toggles the thumbnail
 * strip, opens the index and search, bookmarks the visible pages and sets the mail body for sent
 * pages.
 */
package com.obnomex.landeszeitung.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.pdf.PdfOverlayController;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class PdfActivity extends PdfReaderActivity
{
    @Override
    public boolean openMedia(List<PdfMediaItem> mediaItems)
    {
        //override this method here to catch on article links

        final PdfMediaItem mainItem = mediaItems.get(0);
        // Only the first item is checked, so the list must hold at least one element. Only HTML or
        // JSON articles are diverted; any other type, or a null first item, goes to the base
        // reader.
        if (mainItem!=null && (mainItem instanceof PdfMedia.PdfArticleHtml || mainItem instanceof PdfMedia.PdfArticleJson))
        {
            final PdfMedia mediaList = pdfMedia;
            final ViewGroup avContainer = PdfAVActivity.videoContainer;

            // Stays false unless the article activity is really started, so the caller sees false
            // when no article view class is configured or the launch throws.
            boolean out=false;

            try {
                if (PdfReader.getInstance().getArticleViewActivityClass() != null)
                {
                    final Intent intent = new Intent(this, PdfReader.getInstance().getArticleViewActivityClass());
                    // The article screen gets the JSON of the item's whole page plus the item's
                    // index, so it can show the tapped article among its neighbours on that page.
                    intent.putExtra("pdfMediaJson", mediaList.getPageJson(mainItem.getDocumentIndex()).toString());
                    intent.putExtra("pdfSelectedMediaIdx", mainItem.getIndex());
                    intent.putExtra("pdfMediaDirPath", mediaList.getDirectory().getAbsolutePath());
                    intent.putExtra("pdfRawPageIdx", mainItem.getDocumentIndex());
                    // The same request code is used when the overlay opens the index activity.
                    startActivityForResult(intent, 8922);
                    // Applied right after the start call so that the custom animation replaces the
                    // default transition.
                    overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
                    out = true;
                }
            }catch (Throwable e)
            {
                // Any Throwable is caught, including one from getPageJson or the directory lookup.
                // It is logged and the method returns false.
                Log.e("PDF","Error launching article",e);
            }

            return out;
        }
        else return super.openMedia(mediaItems);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void closeActivity2() {
        // The close animation is set after the base close so that it overrides the one the base
        // class would use.
        super.closeActivity2();

        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    @Override
    protected void onCreateReader(Bundle savedInstanceState) {

    }

    @Override
    protected PdfOverlayController createOverlayController() {
        return new LZPdfOverlayController();
    }

    @Override
    protected void onPageLoaded(boolean shell) {
        // Only a shell load starts the loader, and each such load starts a new thread.
        if (!shell)
            return;
        if (getPdfMedia() != null)
        {
            new RessortLoader().start();
        }

    }


    /**
     * Builds one label per raw page from the "category" of the first JSON article on that page.
     * The label is blanked when it repeats the previous label, so only the first page of a run
     * shows it. Example: categories Lokal, Lokal, (page without JSON article), (empty page), Sport
     * give the array ["Lokal", "", null, "", "Sport"]. A page that has items but no JSON article
     * is skipped and keeps null. It also does not reset the last label.
     */
    class RessortLoader extends Thread
    {
        @Override
        public void run() {
            try
            {
                int pc = getRawPages().length;
                final String[] ressorts = new String[pc];
                final String default_ressort="";
                String last_ressort = default_ressort;
                for (int i=0;i<pc;i++) {
                    final List<PdfMediaItem> mediaItems = getPdfMedia().getItems(i);
                    if (mediaItems != null && !mediaItems.isEmpty()) {
                        // the first json article of the page defines its ressort
                        String ressort = null;
                        for (PdfMediaItem m : mediaItems) {
                            if (m instanceof PdfMedia.PdfArticleJson) {
                                // A JSON article without "category" yields the empty default. At
                                // the start that equals last_ressort, so the label stays empty.
                                ressort = ((PdfMedia.PdfArticleJson) m).getJson().optString("category", default_ressort);
                                break;
                            }
                        }
                        if (ressort == null)
                            continue;
                        if (ressort.equals(last_ressort))
                            ressort = "";
                        else
                            last_ressort = ressort;
                        ressorts[i] = ressort;
                    }
                    else
                    {
                        ressorts[i] = default_ressort;
                    }
                }

                // The overlay takes the ressorts and is refreshed on the UI thread because its
                // views may only be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The controller may not exist yet. In that case the labels are dropped
                        // until the next shell load.
                        if (overlayController!=null) {
                            ((LZPdfOverlayController) overlayController).ressorts = ressorts;
                            overlayController.notifyDataSetChanged();
                        }
                    }
                });
            }catch (Throwable t)
            {
                // On any failure the ressorts are never handed to the overlay, and thumbnails keep
                // showing no label.
                t.printStackTrace();
            }
        }
    }
    /**
     * Reader overlay with section labels under the thumbnails, a dated page title and a toggle for
     * the thumbnail strip.
     */
    class LZPdfOverlayController extends PdfOverlayController
    {
        TextView topBarTitleView2;
        TextView indexTitleDateView;
        String datePrefix;
        View thumbsToggleButton;
        /**
         * Null until the RessortLoader delivers its array. It is written only on the UI thread.
         */
        String[] ressorts;

        @Override
        protected PageThumbItemViewHolder createViewHolder(View root) {
            return new LZPageThumbItemViewHolder(root);
        }

        @Override
        protected SendPageByMailRequest createMailRequest(File[] attachments, int[] _pageIndices) {
            return new LZSendPageByMailRequest(attachments,_pageIndices);
        }

        /**
         * Page 1 always gets firstPageLabel, even if a second index follows. Otherwise one index
         * uses singlePageFormat and two use doublePageFormat, e.g. [4, 5] is formatted with 4 and
         * 5. At least one index is required.
         */
        @Override
        public String pageLabel(int[] indices) {
            final int pg = indices[0];
            final String pgStr;
            if (pg == 1)
                pgStr = firstPageLabel;
            else if (indices.length == 1)
                pgStr = String.format(singlePageFormat, pg);
            else pgStr = String.format(doublePageFormat, pg, indices[1]);

            return pgStr;
        }

        @Override
        public void closeOverlay() {
            // Closes by simulating a click on the visible outer layout, so the same handler runs
            // as for a user tap.
            if (outerLayout != null && outerLayout.getVisibility()==View.VISIBLE)
                outerLayout.performClick();
        }

        @Override
        protected View initViews() {
            final View v = super.initViews();

            topBarTitleView2 = (TextView)v.findViewById(R.id.pdfOverlayTopBarTitleTextView);
            indexTitleDateView = (TextView)v.findViewById(R.id.pdfIndexTitleDateTextView);
            if (topBarTitleView2!=null)
                topBarTitleView2.setText(getPdfTitle());

            // Weekday name, date and a trailing comma and space, in the default locale. The page
            // label is appended to this prefix.
            datePrefix = new SimpleDateFormat("EEEE dd.MM.yyyy, ").format(getReleaseDate());
            if (indexTitleDateView!=null)
                indexTitleDateView.setText(getVisibleLogicalPageNos()==null?"":(datePrefix + pageLabel(getVisibleLogicalPageNos())));

            thumbsToggleButton = v.findViewById(R.id.pdfThumbsToggleBtn);
            // The layout must contain the toggle button, because it is used here without a null
            // check.
            thumbsToggleButton.setOnClickListener(this);
            // Seeds pageIndices, which the bookmark branch of onClick reads before updatePages has
            // run.
            pageIndices = getVisiblePhysicalPageIdx();
            return v;
        }

        @Override
        public void updatePages(int[] pageIndices) {
            if (indexTitleDateView!=null)
                indexTitleDateView.setText(datePrefix + pageLabel(getVisibleLogicalPageNos()));
            super.updatePages(pageIndices);
        }

        @Override
        public void onClick(View v) {
            // While the thumbnail list is visible, every click lands here and toggles the list.
            // The later branches are not reached until it is hidden. The button's activated state
            // tracks the list's visibility.
            if (v == thumbsToggleButton || thumbsListView.getVisibility()==View.VISIBLE)
            {
                if (thumbsToggleButton.isActivated())
                {
                    thumbsListView.setVisibility(View.INVISIBLE);
                    thumbsToggleButton.setActivated(false);
                }else
                {
                    thumbsListView.setVisibility(View.VISIBLE);
                    thumbsToggleButton.setActivated(true);
                }
            }
            else if (v == thumbGridBtn)
            {
                final Intent intent = new Intent(getActivity(), PdfReader.getInstance().getIndexActivityClass());
                // Started from the hosting activity with the same request code used for articles.
                getActivity().startActivityForResult(intent, 8922);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
            else if (v == searchOptionBtn)
            {
                searchCloud.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                // The keyboard appears only when the current phrase is shorter than the search
                // minimum or the search controller's count is zero. Otherwise existing results
                // stay in view without it.
                if (searchEditText.getText().length() < getActivity().getTextSearchController().getMinPhraseLength()
                        || getActivity().getTextSearchController().getCount()==0)
                {
                    inputMethodManager.showSoftInput(searchEditText, 0);
                }
            }
            else if (v == bookmarkBtn)
            {
                // If every visible page is bookmarked, all of them are unbookmarked. Otherwise all
                // of them are bookmarked.
                if (allBookmarked(pageIndices))
                    unsetBookmarks(pageIndices);
                else setBookmarks(pageIndices);
            }
            else super.onClick(v);
        }


        class LZPageThumbItemViewHolder extends PageThumbItemViewHolder
        {

            TextView ressortView;

            public LZPageThumbItemViewHolder(View root) {
                super(root);
                ressortView = root.findViewById(R.id.pdfOThumbRessortTextView);
            }

            @Override
            public void bindPage(PdfRawPage page, int i) {
                super.bindPage(page, i);
                // Clears the label while the array is null. Page i must lie within the array, and
                // pages skipped by the loader show null.
                ressortView.setText(ressorts != null ? ressorts[i] : null);
            }
        }

        class LZSendPageByMailRequest extends SendPageByMailRequest
        {
            public LZSendPageByMailRequest(File[] attachments, int[] _pageIndices) {
                super(attachments, _pageIndices);
            }

            @Override
            protected String buildBody(int[] pageIndices) {
                // The body is always the fixed footer string, whatever pages are attached.
                return getString(R.string.sendArticleMailFooter);
            }
        }
    }
}
