/*
 * Shows a swipeable set of PDF-derived articles, each rendered as HTML in a video-capable web view
 * inside a pager fragment. The list comes either from the open reader's pages, keeping articles
 * with a non-empty body, or from a custom set handed over by launch as a parcelable list or a file
 * that handleCustomSet reads back and matches to media items. Each selected page updates title and
 * subtitle and, for custom sets, sends the article to the bound Merkzettel service through
 * SetReadTask. loaderFor picks the HTML loader per article id, and the share button mails the
 * current article's text and HTML.
 */
package com.obnomex.landeszeitung.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.views.VideoEnabledWebView.VideoEnabledWebChromeClient;
import com.obnomex.landeszeitung.views.VideoEnabledWebView.VideoEnabledWebView;
import com.obnomex.landeszeitung.xmlfeatures.ArticleManager;
import com.obnomex.landeszeitung.xmlfeatures.IMerkzettellInterface;
import com.obnomex.landeszeitung.xmlfeatures.MerkzettelService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.ShareUtil;
import com.obnomex.util.gui.FixedViewPager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class for the articles list, pager adapter, page control and startIndex.
 * onPageSelected, onClick and SetReadTask read articles and articles2 with the same pager index.
 */
public class PdfAVActivity extends PdfArticleViewActivity implements View.OnClickListener {

    /**
     * Source articles of a custom set; stays null unless handleCustomSet ran, and its null state
     * is what marks the non-custom mode in onPageSelected and SetReadTask.
     */
    protected List<com.obnomex.landeszeitung.xmlfeatures.Article> articles2;
    /**
     * Produces the weekday name followed by day.month.year; day names follow the default locale.
     */
    protected SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy");

    protected View shareButton;
    protected TextView titleView;
    protected TextView subtitleView;
    /**
     * Read from the removeGalleryExtra intent extra; switches loaderFor from the shared base
     * loader to per-article loaders.
     */
    protected boolean galleryRemoved;

    /**
     * Last formatted release or article date, prefixed to the page number in the subtitle by
     * onPageSelected.
     */
    protected String dateText;
    /**
     * Static so the static WAZArticleFragment can hand both containers to its chrome client;
     * assigned in setUpViews.
     */
    protected static ViewGroup videoContainer;
    protected static View nonVideoContainer;
    /**
     * One name per article as passed by launch; onClick reads it by pager index with a bounds
     * check.
     */
    protected String[] publisherNames;
    protected FixedViewPager viewPager2;
    /**
     * Article currently shown; drives the result code in onBackPressed and the re-match when
     * setUpViews rebuilds the list.
     */
    private PdfMedia.PdfArticleJson currentArticleJson;

    static {
        new ArrayList<>(1);
    }

    /**
     * Pager pages use the video-capable fragment defined below.
     */
    @Override
    public ArticleFragment createFragment() {
        return new WAZArticleFragment();
    }

    @Override
    protected PdfArticleJsonHtmlLoader createLoader() {
        // Uses the base class's media dir, zoom labels and font size index.
        return new PdfArticleJsonHtmlLoader(getTemplateDir(), mediaDir, zoomLevels, fontSizeIndex);
    }

    /**
     * Media file path per article id, filled by findArticleJson only when the id was actually
     * found in that media file.
     */
    private Map<String, String> mediaPathsByArticle = new HashMap<String, String>();

    /**
     * Without the gallery flag every article shares the base loader. With it the order is: a
     * cached loader for the id, then a new loader on the media file recorded for the id (cached
     * for later calls), then one shared LZ loader on the default media dir that hides the gallery.
     * A recorded path whose file no longer exists falls through to that shared loader.
     */
    protected PdfArticleJsonHtmlLoader loaderFor(String articleId) {
        if (!galleryRemoved) {
            return getPdfLoader();
        }
        PdfArticleJsonHtmlLoader loader = loaderCache.get(articleId);
        if (loader != null) {
            return loader;
        }

        String mediaPath = mediaPathsByArticle.get(articleId);
        if (mediaPath != null) {
            File mediaFile = new File(mediaPath);
            if (mediaFile.exists()) {
                loader = new PdfArticleJsonHtmlLoader(
                        getTemplateDir(),
                        mediaFile,
                        zoomLevels,
                        fontSizeIndex
                );
                loaderCache.put(articleId, loader);
                return loader;
            }
        }

        if (defaultLoader == null) {
            defaultLoader = new LZPdfArticleJsonHtmlLoader(getTemplateDir(), mediaDir, zoomLevels, fontSizeIndex);
        }
        return defaultLoader;
    }

    /**
     * On connect, the current pager item is reported at once, because SetReadTask skips its work
     * while no interface is set, so pages selected before binding finished sent nothing.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            merkzettelInterface = IMerkzettellInterface.Stub.asInterface(service);
            int idx = viewPager2.getCurrentItem();
            new SetReadTask().execute(idx);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            merkzettelInterface = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (merkzettelInterface == null) {
            bindService(new Intent(this, MerkzettelService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService throws IllegalArgumentException when the connection is not bound, for
        // example if binding never completed, so that case is swallowed.
        try {
            unbindService(serviceConnection);
        } catch (Throwable ignore) {
        }
        // Cleared so onStart binds again and SetReadTask skips reporting while unbound.
        merkzettelInterface = null;
    }

    /**
     * Binder proxy to the Merkzettel service; null while unbound. Read on the SetReadTask
     * background thread.
     */
    IMerkzettellInterface merkzettelInterface;
    /**
     * Date for the mail subject, without weekday.
     */
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * One loader per article id whose own media file is known; only consulted when galleryRemoved
     * is set.
     */
    private Map<String, PdfArticleJsonHtmlLoader> loaderCache = new HashMap<String, PdfArticleJsonHtmlLoader>();

    /**
     * Lazily created shared LZ loader for articles without a recorded media file.
     */
    private PdfArticleJsonHtmlLoader defaultLoader = null;

    /**
     * Loader variant that renders an article with its gallery block hidden through an inline
     * style.
     */
    class LZPdfArticleJsonHtmlLoader extends PdfArticleJsonHtmlLoader {

        public LZPdfArticleJsonHtmlLoader(File templateDir, File mediaDir, String[] zoomLevels, int zoomIdx) {
            super(templateDir, mediaDir, zoomLevels, zoomIdx);
        }

        @Override
        public PdfArticleJsonHtmlLoader.Article loadArticle(PdfArticleJsonHtmlContentProvider provider, WebView webView, int fontSizeIdx) {
            try {
                Article article = articleCache.get((PdfMedia.PdfArticleJson) provider);
                if (article == null) {
                    article = new PdfArticleJsonHtmlLoader.Article(provider);
                    articleCache.put((PdfMedia.PdfArticleJson) provider, article);
                }
                article.applyFontSize(fontSizeIdx);
                // Relative image paths in the HTML resolve against this base URL.
                String baseUrl = imageBaseUrl;
                int action = PdfArticleViewActivity.INITIAL_PAGE;
                // the gallery block is hidden in this view
                webView.loadDataWithBaseURL(baseUrl, article.getHtml(true).replace("<div class=\"gallery\">", "<div class=\"gallery\" style=\"display: none\">"), "text/html", "utf-8", null);
                return article;
            } catch (Throwable ignore) {
            }
            return null;
        }
    }

    /**
     * Starts the registered article view activity for the given articles, with startId as the
     * selected index. Returns false when no activity class is registered, the article file cannot
     * be written, or anything throws; true once the activity has been started.
     */
    public static boolean launch(Activity activity, List<com.obnomex.landeszeitung.xmlfeatures.Article> articles, int startId, boolean galleryRemoved) {
        try {
            if (PdfReader.getInstance().getArticleViewActivityClass() == null) {
                return false;
            }
            Intent intent = new Intent(activity, PdfReader.getInstance().getArticleViewActivityClass());
            // Sets of fewer than 50 articles, for example 49, travel as parcelables; 50 or more
            // take the file route that handleCustomSet reads back.
            if (articles.size() < 50) {
                ArrayList<com.obnomex.landeszeitung.xmlfeatures.Article> parcelables = new ArrayList<com.obnomex.landeszeitung.xmlfeatures.Article>(articles);
                intent.putParcelableArrayListExtra("CustomSetOfArticles", parcelables);
            } else {
                // large sets are passed through a file instead of the intent
                File file = ArticleManager.getInstance().writeArticles(articles, "avargs");
                // A null file means nothing was written, so nothing is launched.
                if (file == null) {
                    return false;
                }
                intent.putExtra("CustomSetOfArticlesFilePath", file.getAbsolutePath());
            }
            intent.putExtra("pdfSelectedMediaIdx", startId);
            intent.putExtra("PDF_FILE_PATH", PdfReader.getTemplateDir().getAbsolutePath());
            intent.putExtra("pdfMediaDirPath", PdfReader.getTemplateDir().getAbsolutePath());
            intent.putExtra("killProcessOnExit", true);
            if (galleryRemoved) {
                intent.putExtra("removeGalleryExtra", galleryRemoved);
            }

            // Every article gets the app name as publisher name, so the array length equals the
            // article count.
            String[] strings = new String[articles.size()];
            for (int i = 0; i < articles.size(); i++) {
                strings[i] = App.getInstance().getString(R.string.app_name);
            }
            intent.putExtra("publisherNamesArray", strings);
            activity.startActivity(intent);
            // Enter and exit animations for the new activity.
            activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
            return true;
        } catch (Throwable e) {
            Log.e("PDF", "Error launching article", e);
        }
        return false;
    }

    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        super.setUpViews(savedInstanceState);
        // Five font size steps from 60% to 160%, indexed by fontSizeIndex.
        zoomLevels = new String[]{"60%", "80%", "100%", "130%", "160%"};
        videoContainer = (ViewGroup) findViewById(R.id.videoLayout);
        nonVideoContainer = findViewById(R.id.nonVideoLayout);
        // With no start position the first article is remembered so it can be located again in the
        // rebuilt list below.
        if (currentArticleJson == null && startIndex <= 0) {
            currentArticleJson = (PdfMedia.PdfArticleJson) getArticles().get(0);
        }
        // While a reader activity exists, the list is replaced by the JSON articles of every page
        // that have a non-empty body, page by page in item order. The one matching the remembered
        // article by document index and id becomes current and sets startIndex, so the pager
        // reopens on the same article.
        if (PdfReaderActivity.getInstance() != null) {
            articles.clear();
            int len = PdfReaderActivity.getInstance().getRawPages().length;
            for (int i = 0; i < len; i++) {
                List<PdfMedia.PdfMediaItem> items = PdfReaderActivity.getInstance().getMediaItems(i);
                if (items == null) {
                    continue;
                }
                for (PdfMedia.PdfMediaItem item : items) {
                    if (!(item instanceof PdfMedia.PdfArticleJson)) {
                        continue;
                    }
                    PdfMedia.PdfArticleJson json = (PdfMedia.PdfArticleJson) item;
                    // A missing body reads as an empty string and is skipped just like an empty
                    // one.
                    String body = json.getContent().optString("body", "");
                    if (body.isEmpty()) {
                        continue;
                    }
                    articles.add(json);
                    if (currentArticleJson != null
                            && json.getDocumentIndex() == currentArticleJson.getDocumentIndex()
                            && json.getId().equals(currentArticleJson.getId())) {
                        currentArticleJson = json;
                        startIndex = articles.indexOf(json);
                    }
                }
            }
            // The adapter must be told of the replaced list before the pager reads it again.
            pagerAdapter.notifyDataSetChanged();
        }
        this.titleView = (TextView) findViewById(R.id.pdfTitle2);
        this.subtitleView = (TextView) findViewById(R.id.pdfTitle3);
        // Subtitle is the date alone for a negative first visible page, date plus page range
        // otherwise, and blank when date or page numbers are missing; onPageSelected at the end
        // sets it again for the start page.
        if (getReleaseDate() != null) {
            dateText = longDateFormat.format(getReleaseDate());
            if (getVisibleLogicalPageNos() != null) {
                if (getVisibleLogicalPageNos()[0] < 0) {
                    subtitleView.setText(dateText);
                } else {
                    subtitleView.setText(dateText + ", " + formatPageRange(getVisibleLogicalPageNos()));
                }
            } else {
                subtitleView.setText("");
            }
        } else {
            subtitleView.setText("");
        }
        viewPager2 = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);
        this.shareButton = findViewById(R.id.pdfOverlayShareBtn);

        shareButton.setOnClickListener(this);

        // With a single article the page indicator is hidden but keeps its layout space.
        if (getArticleCount() < 2) {
            pageControl.setVisibility(View.INVISIBLE);
        }
        // Fills title, subtitle and read state for the start page before any swipe.
        onPageSelected(startIndex);
    }

    /**
     * One number gives the single-page string, otherwise the first two numbers give the
     * double-page string, e.g. {3, 4} uses pages 3 and 4; an empty array throws.
     */
    public String formatPageRange(int[] pageNos) {
        if (pageNos.length == 1) {
            return getString(R.string.pdf_singlePageFormat, pageNos[0]);
        } else {
            return getString(R.string.pdf_doublePageFormat, pageNos[0], pageNos[1]);
        }
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        publisherNames = getIntent().getStringArrayExtra("publisherNamesArray");
        galleryRemoved = getIntent().getBooleanExtra("removeGalleryExtra", false);
    }

    @Override
    protected void putStateExtras(Intent intent) {
        super.putStateExtras(intent);
        if (publisherNames != null) {
            intent.putExtra("publisherNamesArray", publisherNames);
        }
        if (galleryRemoved) {
            intent.putExtra("removeGalleryExtra", galleryRemoved);
        }
    }

    @Override
    public void onPageSelected(int idx) {
        super.onPageSelected(idx);
        String title = getArticleTitle();
        // An index past the item list skips the first pass and leaves only the source-article
        // pass.
        if (idx < articles.size()) {
            PdfMedia.PdfMediaItem article = articles.get(idx);
            if (article instanceof PdfMedia.PdfArticleJson) {
                currentArticleJson = (PdfMedia.PdfArticleJson) article;
            }
            subtitleView.setText(dateText + ", " + formatPageRange(new int[]{article.getPage()}));
        }
        if (articles2 != null) {
            com.obnomex.landeszeitung.xmlfeatures.Article article = articles2.get(idx);
            if (article.getDate() == null) {
                subtitleView.setText("");
            } else {
                dateText = longDateFormat.format(article.getDate());
                if (article.getPage() >= 0) {
                    subtitleView.setText(dateText + ", " + formatPageRange(new int[]{article.getPage()}));
                } else {
                    subtitleView.setText(dateText);
                }
            }
            if (title == null || title.length() == 0) {
                title = article.getTitle();
            }
            // Runs the service call in the background; nothing is sent until the service is bound.
            new SetReadTask().execute(idx);
        }
        titleView.setText(title);
    }

    /**
     * This always yields an item for a non-null article. When the path is missing, the media file
     * is absent or the id is not found on page getPage() - 1, it falls back to an item built from
     * getContent() and getArticleId(). A media path is recorded only on a real match, so loaderFor can use that file.
     */
    private PdfMedia.PdfArticleJson findArticleJson(Map<String, PdfMedia> mediaBySrc, com.obnomex.landeszeitung.xmlfeatures.Article article) {
        if (article == null) {
            return null;
        }
        String articleId = article.getArticleId();
        String pdfPath = article.getBaseDir();
        if (articleId == null || pdfPath == null || pdfPath.length() <= 0) {
            return getMedia().createArticleJson(article.getContent(), article.getArticleId());
        }

        // mediaBySrc holds each loaded media by path for one handleCustomSet call, so many
        // articles from one PDF share a single load.
        PdfMedia media = mediaBySrc.get(pdfPath);
        if (media == null) {
            File mediaFile = new File(article.getBaseDir());
            if (!mediaFile.exists()) {
                return getMedia().createArticleJson(article.getContent(), article.getArticleId());
            }
            media = PdfMediaManager.loadMedia(mediaFile);
            mediaBySrc.put(pdfPath, media);
        }
        // loadMedia can yield null, which is handled like a missing file.
        if (media == null) {
            return getMedia().createArticleJson(article.getContent(), article.getArticleId());
        }
        // getPage() is used here as a 1-based page number, hence the minus one for the media's 0-based
        // page index.
        List<PdfMedia.PdfMediaItem> items = media.getItems(article.getPage() - 1);
        if (items == null) {
            return getMedia().createArticleJson(article.getContent(), article.getArticleId());
        }
        for (PdfMedia.PdfMediaItem item : items) {
            if (item instanceof PdfMedia.PdfArticleJson) {
                PdfMedia.PdfArticleJson json = (PdfMedia.PdfArticleJson) item;
                if (articleId.equals(json.getId())) {
                    mediaPathsByArticle.put(articleId, pdfPath);
                    return json;
                }
            }
        }
        return getMedia().createArticleJson(article.getContent(), article.getArticleId());
    }

    @Override
    protected boolean handleCustomSet(List<PdfMedia.PdfMediaItem> items, Intent intent) {
        FileInputStream fis = null;
        DataInputStream dis = null;
        final Map<String, PdfMedia> mediaBySrc = new HashMap<String, PdfMedia>();
        if (intent.hasExtra("CustomSetOfArticlesFilePath")) {
            articles2 = new ArrayList<com.obnomex.landeszeitung.xmlfeatures.Article>();
            try {
                File argsFile = new File(intent.getStringExtra("CustomSetOfArticlesFilePath"));
                fis = new FileInputStream(argsFile);
                dis = new DataInputStream(fis);
                int len = dis.readInt();
                for (int i = 0; i < len; i++) {
                    try {
                        com.obnomex.landeszeitung.xmlfeatures.Article article = new com.obnomex.landeszeitung.xmlfeatures.Article(dis);
                        articles2.add(article);
                        PdfMedia.PdfArticleJson json = findArticleJson(mediaBySrc, article);
                        if (json != null) {
                            items.add(json);
                        }
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    fis.close();
                    dis.close();
                } catch (Throwable ignore) {
                }
            }
        } else {
            articles2 = intent.getParcelableArrayListExtra("CustomSetOfArticles");
            for (int i = 0; i < articles2.size(); i++) {
                PdfMedia.PdfArticleJson json = findArticleJson(mediaBySrc, articles2.get(i));
                if (json != null) {
                    items.add(json);
                }
            }
        }
        // An empty set leaves nothing to show, so the activity closes as if back were pressed.
        if (articles2.size() == 0) {
            onBackPressed();
        }
        // Drops the loaded media references once matching is done.
        mediaBySrc.clear();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (currentArticleJson != null) {
            setResult(currentArticleJson.getDocumentIndex() + 1);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == shareButton) {
            try {
                int idx = viewPager2.getCurrentItem();
                String publisherName = null;
                if (publisherNames != null && idx < publisherNames.length) {
                    publisherName = publisherNames[idx];
                }
                PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) articles.get(idx);
                String text = article.getContent().getString("body");
                text += getString(R.string.sendArticleMailFooter);

                // Uses the same loader choice as the page display, so the mailed HTML follows what
                // loaderFor renders.
                PdfArticleJsonHtmlLoader.Article loader = loaderFor(article.getId()).getArticle(article);
                String html = null;
                if (loader != null) {
                    html = loader.getHtml(false);
                    html += getString(R.string.sendArticleMailFooter);
                }
                String subject = getString(R.string.sendArticleMailSubject);
                Date releaseDate = getReleaseDate();
                if (releaseDate == null && articles2 != null) {
                    com.obnomex.landeszeitung.xmlfeatures.Article art = articles2.get(idx);
                    releaseDate = art.getDate();
                }
                if (releaseDate != null) {
                    subject += " " + shortDateFormat.format(releaseDate);
                }
                // The non-greedy any-character match removes each slideshow paragraph separately,
                // line breaks included, without swallowing text between two of them.
                text = text.replaceAll("<p box=\"3\" class=\"gallery-slideshow\">(\\S|\\s)*?</p>", "");
                html = html.replaceAll("<p box=\"3\" class=\"gallery-slideshow\">(\\S|\\s)*?</p>", "");
                ShareUtil.shareByMail(this, subject, text, html);
            } catch (Throwable e) {
                showAlert(0, R.string.noEmailAppFound, R.string.ok, null);
            }
        }
    }

    /**
     * Pager page that renders one article in a VideoEnabledWebView whose chrome client moves
     * fullscreen video between the activity's two static containers.
     */
    public static class WAZArticleFragment extends ArticleFragment {
        protected VideoEnabledWebView webView2;
        protected VideoEnabledWebChromeClient chromeClient;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Restored state takes precedence over the fragment arguments for the page index.
            if (savedInstanceState != null) {
                fragmentIndex = savedInstanceState.getInt("fragmentIdxARG");
            } else {
                fragmentIndex = getArguments().getInt("fragmentIdxARG");
            }
            webView2 = new VideoEnabledWebView(getActivity());

            // JavaScript and file access are enabled for local article HTML, while file URLs may
            // not reach other origins.
            webView2.getSettings().setJavaScriptEnabled(true);
            webView2.getSettings().setAllowFileAccess(true);
            webView2.getSettings().setAllowUniversalAccessFromFileURLs(false);

            // Initialize chromeClient which extends VideoEnabledWebChromeClient
            chromeClient = new VideoEnabledWebChromeClient(nonVideoContainer, videoContainer) {
                // Progress updates are ignored.
                @Override
                public void onProgressChanged(WebView view, int progress) {
                }
            };
            chromeClient.setToggledFullscreenCallback(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            });

            webView2.setWebChromeClient(chromeClient);
            webView2.setWebViewClient(new InsideWebViewClient());
            // Content starts loading before the view is returned.
            loadCurrentArticle();
            return webView2;
        }

        @Override
        protected void loadArticle(int idx) {
            try {
                PdfAVActivity act = (PdfAVActivity) getActivity();
                if (webView2 == null || act == null) {
                    return;
                }
                PdfMedia.PdfMediaItem article = act.articles.get(idx);
                loadedIndex = act.fontSizeIndex;
                if (article instanceof PdfMedia.PdfArticleHtml) {
                    String url = act.getArticleUrl(idx);
                    webView2.loadUrl(url);
                } else if (article instanceof PdfMedia.PdfArticleJson) {
                    PdfMedia.PdfArticleJson articleJson = (PdfMedia.PdfArticleJson) article;
                    PdfArticleJsonHtmlLoader loader = act.loaderFor(articleJson.getId());
                    loader.loadArticle(articleJson, webView2, loadedIndex);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroyView() {
            try {
                super.onDestroyView();
            } catch (NullPointerException ignore) {
            }
            webView2.stopLoading();
            webView2.destroy();
            webView2 = null;
        }

        private class InsideWebViewClient extends WebViewClient {

            @Override
            public boolean shouldOverrideUrlLoading(WebView paramWebView, String url) {
                if (url != null) {
                    try {
                        Intent viewIntent = new Intent("android.intent.action.VIEW");
                        viewIntent.setDataAndType(Uri.parse(url), "video/*");
                        startActivity(viewIntent);
                    } catch (Exception e) {
                    }
                }
                return true;


            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewPager2 != null) {
            startIndex = viewPager2.getCurrentItem();
        }
    }

    private ArticleTimeTracker articleTracker;

    @Override
    public ArticleTimeTracker createTimeTracker() {
        if (articleTracker == null) {
            articleTracker = new PdfMediaItemArticleTimeTracker(articles, getIssueId()) {

                @Override
                public void recordArticleTime() {
                    P4PLifeTracker.getInstance().trackEvent("open_article",
                            getArticleIdentifier(currentArticleId),
                            getResortName(currentArticleId),
                            getCategory(currentArticleId) != null ? getCategory(currentArticleId).toUpperCase() : "",
                            getTitle(currentArticleId));
                }
            };
        }
        return articleTracker;
    }

    // Reports the article at the given index to the Merkzettel service.
    class SetReadTask extends AsyncTask<Integer, Object, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                if (merkzettelInterface != null) {
                    int idx = params[0];
                    PdfMedia.PdfMediaItem article = (PdfMedia.PdfArticleJson) articles.get(idx);
                    int currentArticleId = getIssueId();
                    if (articles2 != null) {
                        // For custom sets the id comes from the article's own document id instead of the
                        // issue id.
                        currentArticleId = articles2.get(idx).getDocumentId();
                    }
                    return merkzettelInterface.bookmarkArticle(article.getJson().toString(), currentArticleId);
                }
            } catch (Throwable ignore) {
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {

        }
    }
}
