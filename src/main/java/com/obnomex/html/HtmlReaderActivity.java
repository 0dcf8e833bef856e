package com.obnomex.html;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.OnPageChangeListener, PdfPPDService.PPDListener {

    protected ViewPager viewPager;

    protected int groupId;
    protected String title;
    protected String indexFilePath;
    protected File indexFile;
    protected int issueId;
    protected PdfDocument document;
    protected long releaseDate;
    protected Date releaseDateTime;
    protected PdfGroup group;

    protected String ppdUrlTemplate = null;
    protected String ppdAkamaiUrlTemplate = null;
    protected boolean ppdSecureDownload = false;
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

    // -- preview options --
    private int maxPreviewPages = -1;

    // -- pager history --
    protected class PagerStateHistory { }
    protected Stack<PagerStateHistory> pagerStateHistory = new Stack<PagerStateHistory>();
    
    // keyboard
    private InputMethodManager inputMethodManager;
    protected boolean statsRecorded = false;

    @Override
    public void onPageAvailable(int firstPage, int lastPage, boolean[] documentPages) {
        try {
            PdfPPDService.PPDListener listener = (HtmlPagerAdapter) viewPager.getAdapter();
            if (listener != null) {
                listener.onPageAvailable(firstPage, lastPage, documentPages);
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onPageSelected(int position) {
        HtmlPagerAdapter adapter = (HtmlPagerAdapter) viewPager.getAdapter();
        // the adapter may not be set yet
        if (adapter != null) {
            int realPosition = adapter.getPageIndex();
            int[] pages = {realPosition, realPosition + 1};
            // Preload current and next pages!
            PdfPPDService.startDownloadPages(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate,
                    ppdSecureDownload, pages);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (!(this.pagerStateHistory == null || this.pagerStateHistory.isEmpty())) {
            HtmlPagerAdapter adapter = (HtmlPagerAdapter) (viewPager.getAdapter() instanceof HtmlPagerAdapter ? viewPager.getAdapter() : null);
            adapter.attachViewPager(viewPager);
            this.pagerStateHistory.pop();
            // a saved pager state cannot be restored
            throw new NullPointerException();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        this.title = getIntent().getStringExtra("HTML_TITLE");
        if (this.title == null) {
            this.title = "";
        }
        this.groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
        this.releaseDate = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
        this.issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
        this.indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
        this.indexFile = new File(this.indexFilePath);

        this.ppdUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
        this.ppdAkamaiUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        this.ppdSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);

        this.releaseDateTime = new Date(this.releaseDate);

        this.maxPreviewPages = getIntent().getIntExtra("HTML_PREVIEW_MAX_PAGES", this.maxPreviewPages);
        boolean featureEnabled = ClientConfig.featureEnabled;

        if (App.getInstance() != null) {
            if (App.getInstance().getAppState() != null) {
                if (App.getInstance().getAppState().getPdfPlaces() != null) {
                    this.group = App.getInstance().getAppState().getPdfPlaces().getGroupById(this.groupId);
                    if (this.group != null) {
                        this.document = this.group.getDocumentById(this.issueId);
                        if (this.document == null) {
                            this.document = this.group.findDocument(this.releaseDateTime);
                        }
                    }
                    if (this.document == null) {
                        if (App.getInstance().getArchiveModel() != null) {
                            this.document = App.getInstance().getArchiveModel().getDocumentById(this.issueId);
                        }
                    }
                }
            }
        }

        // error => fallback
        if (this.document == null) {
            finish();
            return;
        }

        this.setContentView(R.layout.html_reader_activity);

        this.viewPager = (ViewPager) this.findViewById(R.id.htmlViewPager);
        if (this.viewPager == null) {
            finish();
            return;
        }
        this.viewPager.setSaveEnabled(false);
        this.viewPager.addOnPageChangeListener(this);

        this.loadContent(this.group, this.document, this.indexFilePath);

        new LoadHtmlTask().execute((Void) null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        GlobalAppMonitor.notifyComponentStart(this);

        boolean ppdLoadingEnabled = ((this.ppdUrlTemplate != null) || (this.ppdAkamaiUrlTemplate != null));
        if (ppdLoadingEnabled) {
            this.ppdReceiver = PdfPPDService.registerPageReceiver(this, this.indexFile, HtmlReaderActivity.this);
            PdfPPDService.startPdfService(this, this.indexFile, this.ppdAkamaiUrlTemplate, this.ppdUrlTemplate, this.ppdSecureDownload, true);
        }
    }

    protected abstract void loadContent(PdfGroup group, PdfDocument document, String indexFilePath);

    class LoadHtmlTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // no html content is loaded in the background
                throw new NullPointerException();
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                try {
                    
                } catch (Throwable t) {

                }
            }

            try {
                HtmlReaderActivity.this.onContentLoaded();
                if (!HtmlReaderActivity.this.statsRecorded) {
                    App.getInstance().getTracking().trackOpenIssue(HtmlReaderActivity.this.issueId, HtmlReaderActivity.this.groupId, 0, "html");
                    HtmlReaderActivity.this.statsRecorded = true;
                }
            } catch(Throwable t) { }
        }
    }

    protected void onContentLoaded() { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pagerStateHistory != null) {
            for (int i=0; i<this.pagerStateHistory.size(); i++) {
                try {
                    PagerStateHistory state = this.pagerStateHistory.get(i);
                } catch(Throwable t) { }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (P4PPopupRatingManager.getInstance() != null) {
            P4PPopupRatingManager.getInstance().onApplicationPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (P4PPopupRatingManager.getInstance() != null) {
            P4PPopupRatingManager.getInstance().onApplicationResume(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlobalAppMonitor.notifyComponentStop(this);

        if (this.ppdReceiver != null) {
            this.unregisterReceiver(this.ppdReceiver);
            this.ppdReceiver = null;
        }
    }
    
    public void hideKeyboard(View view) {
        this.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        this.inputMethodManager.showSoftInput(view, 0);
    }

    // ====================================
    // OnClick
    // ====================================

    public void layoutCloseReader(View v) {
        this.finish();
    }

    public void layoutOverlayBack(View v) {
        this.onBackPressed();
    }

}
