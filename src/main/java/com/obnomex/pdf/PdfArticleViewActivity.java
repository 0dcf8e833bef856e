/*
 * Shows a swipeable sequence of PDF articles, each in a WebView inside its own fragment. onCreate
 * reads the media directory, the article JSON and the selected index from the launching Intent. It
 * puts the selected item first, appends the remaining HTML and JSON articles, and then builds the
 * pager. ArticlePagerAdapter creates one ArticleFragment per position, and the fragment it marks
 * primary becomes currentFragment, which the font buttons reload. All fragments share one font
 * size index, kept across recreation in the saved Bundle and across launches in the "pdfAV"
 * preferences. JSON articles are rendered through a loader held in a static field and reused while
 * the media directory stays the same.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.DisabledArticleTimeTracker;
import com.obnomex.util.gui.PageControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageControl.PageControlDelegate, ViewPager.OnPageChangeListener {
    public static final int INITIAL_PAGE = 0;
    /** internal statics */
    protected static PdfArticleJsonHtmlLoader sharedLoader;
    /**
     * Media directory the static loader was built for; getPdfLoader builds a new loader whenever
     * the current mediaDir differs from it.
     */
    private static File sharedLoaderMediaDir;

    /**
     * Articles in pager order: the selected item at index 0, then the remaining HTML and JSON
     * items in their parsed order.
     */
    protected List<PdfMedia.PdfMediaItem> articles;
    protected JSONArray articleJsonArray;
    protected PdfMedia media;
    protected File mediaDir;
    protected int pageNumber;
    /**
     * Raw page index from the Intent extra, handed together with the JSON to parseItems.
     */
    protected int rawPageIdx;
    /** views */
    protected PageControl pageControl;
    protected ViewGroup pageControlContainer;
    protected TextView pageNoTextView;
    protected String pageFormat;
    protected ViewPager viewPager;
    /** state */
    protected ArticlePagerAdapter pagerAdapter;
    protected ArticleFragment currentFragment;
    /** settings */
    protected int fontSizeIndex = 1;
    protected boolean killProcessOnExit = false;
    /**
     * Set from killProcessOnExit when back is pressed; onDestroy then ends the whole process with
     * System.exit(0).
     */
    protected boolean exitRequested = false;

    /**
     * Steps the font size one zoom level down, stopping at index 0, and reloads only the visible
     * article. The other fragments catch up through loadCurrentArticle when the pager makes them
     * primary. Any failure, such as there being no primary fragment yet, is swallowed.
     */
    public void layoutOnDecFontSize(View v) {
        boolean changed = false;
        try {
            if (fontSizeIndex > 0) {

                changed = true;
                fontSizeIndex--;
            }
            if (changed) {
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Zoom values indexed by fontSizeIndex and handed to the loader, so the valid index range is 0
     * to 2; getArticleUrl maps the same indexes to the small, other and big HTML URLs.
     */
    protected String[] zoomLevels = new String[]{"100%", "130%", "160%"};

    /**
     * Steps the font size up to at most zoomLevels.length - 1, e.g. from 1 to 2; a press at 2
     * changes nothing and triggers no reload.
     */
    public void layoutOnIncFontSize(View v) {
        boolean changed = false;
        try {
            if (fontSizeIndex < zoomLevels.length - 1) {

                changed = true;
                fontSizeIndex++;
            }
            if (changed) {
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable t) {
        }
    }

    public void setCurrentPage(int idx) {
        viewPager.setCurrentItem(idx);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When true, leaving through back terminates the process in onDestroy.
        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);

        // simple size store
        int fontSizeIdx = 1;
        // A saved Bundle wins over the stored preference, so recreation keeps the size chosen in
        // this session; a fresh launch falls back to the value onStop last wrote, or to 1.
        if (savedInstanceState != null) {
            try {
                fontSizeIdx = savedInstanceState.getInt("mSize", 1);
            } catch (Throwable t) {
                Log.e("PDF", "Error launching article act", t);
                finish();
                return;
            }
        } else {//bundle is null
            try {
                fontSizeIdx = getSharedPreferences("pdfAV", 0).getInt("pdfAvFontSize", 1);
            } catch (Throwable t) {
            }
        }
        try {
            this.fontSizeIndex = fontSizeIdx;
            articles = new ArrayList<PdfMedia.PdfMediaItem>();
            mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
            media = PdfMediaManager.loadMedia(mediaDir);
            String articleJson = getIntent().getStringExtra("pdfMediaJson");
            rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
            // A missing JSON extra yields an empty array rather than a parse failure.
            articleJsonArray = articleJson == null ? new JSONArray() : new JSONArray(articleJson);
            List<PdfMedia.PdfMediaItem> items = media.parseItems(articleJsonArray, rawPageIdx);
            // With either custom-set extra, handleCustomSet fills the list instead. The base class
            // leaves the list empty and returns false, which closes the activity. An override
            // returning true also takes its start position from pdfSelectedMediaIdx.
            if (getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath")){
                if (handleCustomSet(articles, getIntent())){
                    startIndex = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                } else {
                    layoutOnBackBtn(null);
                }
            } else {
                // The selected item moves to the front even if it is not an article type. E.g.
                // parsed items [A html, B json, C other, D html] with index 1 give articles [B, A,
                // D]. An out-of-range index throws and lands in the catch below, which finishes
                // the activity.
                int selectedMediaIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                PdfMedia.PdfMediaItem item = items.remove(selectedMediaIdx);
                // The page number shown in the header comes from the selected item only.
                pageNumber = (item.getPage());
                articles.add(item);
                for (int i = 0; i < items.size(); i++) {
                    item = items.get(i);
                    if (item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson) {
                        articles.add(item);
                    }
                }
            }
            // After recreation the saved pager position replaces any start index chosen above;
            // onResume applies it.
            if (savedInstanceState != null) {
                startIndex = savedInstanceState.getInt("artIdx", 0);
            }
            setUpViews(savedInstanceState);
        } catch (Throwable t) {
            Log.e("PDF", "Error launching article act", t);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the font size index so that the next fresh launch reads it in onCreate; commit
        // writes synchronously, and errors are ignored.
        int fontSize = this.fontSizeIndex;
        try {
            SharedPreferences.Editor editor = getSharedPreferences("pdfAV", 0).edit();
            editor.putInt("pdfAvFontSize", fontSize);
            editor.commit();
        } catch (Throwable t) {
        }
    }

    /**
     * Hook for an alternate article set: it must fill list and return true, otherwise onCreate
     * closes the activity.
     */
    protected boolean handleCustomSet(List<PdfMedia.PdfMediaItem> list, Intent intent) {
        return false;
    }

    /**
     * Returns the static loader, rebuilding it when none exists or when it was made for another
     * media directory; the loader is created with the zoom levels and font size index current at
     * that moment. If creation throws, the activity finishes and the previous, possibly null,
     * loader is returned.
     */
    protected PdfArticleJsonHtmlLoader getPdfLoader() {
        if (sharedLoader == null || !mediaDir.equals(sharedLoaderMediaDir)) {
            try {
                sharedLoader = createLoader();
                sharedLoaderMediaDir = mediaDir;
            } catch (Throwable t) {
                t.printStackTrace();
                finish();
            }
        }
        return sharedLoader;
    }

    protected void setUpViews(Bundle savedInstanceState) {

        // Returns early when onCreate has already decided to finish, e.g. after a declined custom
        // set, so no layout is inflated.
        if (isFinishing())
            return;
        setContentView(R.layout.pdf_article_activity);

        App.getInstance().isTablet();

        pageControlContainer = (ViewGroup) findViewById(R.id.pdfArticlePageCtrlContainer);
        // One indicator per article; after recreation it starts at the saved position without
        // waiting for a page change.
        pageControl = new PageControl(pageControlContainer, this, articles.size());
        if (savedInstanceState != null) {
            pageControl.setCurrentPage(savedInstanceState.getInt("artIdx", 0), false);
        }
        pageNoTextView = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
        pageFormat = getString(R.string.pdf_singlePageFormat);
        if (pageNoTextView != null) {
            pageNoTextView.setText(String.format(pageFormat, pageNumber));
        }
        pagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
        // The pager does not save its own position; onSaveInstanceState stores it as artIdx, and
        // onResume restores it through startIndex.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    protected PdfArticleJsonHtmlLoader createLoader() {
        return new PdfArticleJsonHtmlLoader(getTemplateDir(), mediaDir, zoomLevels, fontSizeIndex);
    }

    public void layoutOnBackBtn(View v) {
        onBackPressed();
    }

    public ArticleFragment createFragment(){
        return new ArticleFragment();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the page indicator in step with swipes and tells a fresh tracker instance which
        // article is now shown.
        pageControl.setCurrentPage(i, false);
        createTimeTracker().setCurrentArticle(i);
    }

    protected int getArticleCount() {
        return articles.size();
    }

    /**
     * The headline of the article the pager shows: the hauptzeile of a JSON article; null for an
     * HTML article or while there is none.
     */
    public String getArticleTitle() {
        if (viewPager == null || articles == null)
            return null;
        int idx = viewPager.getCurrentItem();
        if (idx < 0 || idx >= articles.size())
            return null;
        PdfMedia.PdfMediaItem item = articles.get(idx);
        if (item instanceof PdfMedia.PdfArticleJson)
            return ((PdfMedia.PdfArticleJson) item).getHauptzeile();
        return null;
    }

    /**
     * Displays the article at fragmentIndex in a WebView it creates itself. loadedIndex holds the
     * font size index of the last load, or -1 before any load, so loadCurrentArticle reloads only
     * when the shared font size has moved since then.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {

        protected WebView webView;
        protected int loadedIndex = -1;
        protected int fragmentIndex = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                fragmentIndex = savedInstanceState.getInt("fragmentIdxARG");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Saved state takes precedence over the adapter's arguments; both use the
            // fragmentIdxARG key.
            fragmentIndex = savedInstanceState != null ? savedInstanceState.getInt("fragmentIdxARG") : getArguments().getInt("fragmentIdxARG");
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            loadCurrentArticle();
            return webView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putInt("fragmentIdxARG", fragmentIndex);
        }

        /**
         * Loads articles[idx] at the activity's current font size: HTML articles by their
         * size-specific URL, JSON articles through the shared loader. Other item types load
         * nothing but still record the size. Does nothing once the view is destroyed or the
         * fragment is detached, and errors are only printed.
         */
        protected void loadArticle(int idx) {
            try {
                PdfArticleViewActivity context = (PdfArticleViewActivity)getActivity();
                if (webView == null || context == null)
                    return;
                PdfMedia.PdfMediaItem mi = context.articles.get(idx);
                loadedIndex = context.fontSizeIndex;
                if (mi instanceof PdfMedia.PdfArticleHtml) {
                    String targetUrl = context.getArticleUrl(idx);
                    webView.loadUrl(targetUrl);
                } else if (mi instanceof PdfMedia.PdfArticleJson) {
                    context.getPdfLoader().loadArticle((PdfMedia.PdfArticleJson) mi, webView, loadedIndex);
                }
            } catch (Throwable t) {t.printStackTrace();}
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The WebView is stopped, destroyed and dropped, so a later loadArticle call sees null
            // and is skipped.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        protected void loadCurrentArticle(){
            PdfArticleViewActivity activity = (PdfArticleViewActivity)getActivity();
            if (activity == null)
                return;
            // E.g. the fragment loaded at size 1 and the user then switched to 2 on another page:
            // when this fragment becomes primary, 1 != 2 and it reloads.
            if (loadedIndex != activity.fontSizeIndex) {
                loadArticle(fragmentIndex);
            }
        }
    }

    /**
     * Pages over articles, passing each new fragment its position through the fragmentIdxARG
     * argument.
     */
    public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = createFragment();
            Bundle args = new Bundle();
            args.putInt("fragmentIdxARG", position);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The primary fragment becomes the target of the font buttons and catches up on any
            // font change made while it was off screen.
            if (object != null) {
                currentFragment = (ArticleFragment)object;
                currentFragment.loadCurrentArticle();
            }
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pdf_av_hide_in, R.anim.pdf_av_hide_out);
        exitRequested = killProcessOnExit;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (exitRequested) {
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records reading time on a new tracker instance from createTimeTracker.
        createTimeTracker().recordArticleTime();
   }

    @Override
    protected void onResume() {
        super.onResume();
        // A startIndex of 0 needs no jump, since the pager starts there. Any other value is
        // applied once without animation and then cleared, so later resumes keep the user's
        // position.
        if (startIndex > 0) {
            viewPager.setCurrentItem(startIndex, false);
            startIndex = 0;
        }
        createTimeTracker().setCurrentArticle(viewPager.getCurrentItem());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mSize and artIdx are read back in onCreate and setUpViews.
        outState.putInt("mSize", fontSizeIndex);
        outState.putInt("artIdx", viewPager.getCurrentItem());
    }

    public List<PdfMedia.PdfMediaItem> getArticles() {
        return articles;
    }

    public PdfMedia getMedia() {
        return media;
    }

    protected SparseArray<View> pageCtrlItems = new SparseArray<View>();

    public View createPageCtrlItemView(int position) {
        return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, pageControlContainer, false);
    }

    /**
     * Chooses the HTML URL for the font size: 0 gives small, 1 the other URL, and 2 or anything
     * higher big. Non-HTML items give null.
     */
    protected String getArticleUrl(int fragmentIndex) {
        if (articles.get(fragmentIndex) instanceof PdfMedia.PdfArticleHtml) {
            switch (fontSizeIndex) {
                case 0:
                    return ((PdfMedia.PdfArticleHtml) articles.get(fragmentIndex)).getSmallUrl();
                case 1:
                    return ((PdfMedia.PdfArticleHtml) articles.get(fragmentIndex)).getOtherUrl();
                default:
                    return ((PdfMedia.PdfArticleHtml) articles.get(fragmentIndex)).getBigUrl();
            }
        }
        return null;
    }

    protected int startIndex = 0;

    /**
     * get tracker
     *
     * @return tracker
     */
    public ArticleTimeTracker createTimeTracker() {
        // Each call returns a new DisabledArticleTimeTracker instance; subclasses can override
        // this to return their own tracker.
        return new DisabledArticleTimeTracker();
    }
}
