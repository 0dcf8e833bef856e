/*
 * Configures this edition's application: at start-up it builds the client configuration,
 * initialises Google Play payments, the media store and the PDF reader, and registers MainActivity
 * as main activity. It acts as the abo model's document access filter, granting PRP issues always,
 * MGZ issues through the LAND issue of the same release date, and other issues through active
 * external subscriptions, whose product ids it caches for getAllowedProductIds. Once the archive
 * loads it opens the feature stores in the external files directory, and loadDocSets turns LAND
 * issues into DocSets, newest first. It also opens a pending issue when its download completes and
 * runs the old app id dialog.
 */
package com.obnomex.landeszeitung;

import android.app.Activity;
import android.os.Handler;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.landeszeitung.activities.LZPdfIndexActivity;
import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.landeszeitung.activities.PdfAVActivity;
import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.landeszeitung.model.LZExternalAbo;
import com.obnomex.landeszeitung.util.LogUtils;
import com.obnomex.landeszeitung.xmlfeatures.Article;
import com.obnomex.landeszeitung.xmlfeatures.ArticleManager;
import com.obnomex.landeszeitung.xmlfeatures.HistoricalRestoreManager;
import com.obnomex.landeszeitung.xmlfeatures.MerkzettelManager;
import com.obnomex.landeszeitung.xmlfeatures.SearchManager;
import com.obnomex.landeszeitung.xmlfeatures.ThemenMonitorManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.pdf.PdfReader;
import com.obnomex.uilib.GetStringDialog;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadTask;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LuneburgerApp extends App implements DocAccessFilter {
    /**
     * Non-null while the old app id dialog is open; onAppIdChanged returns early while it is set,
     * and the dialog callback clears it after every result.
     */
    GetStringDialog appIdDialog = null;

    private static final String TAG = LogUtils.makeLogTag(LuneburgerApp.class);

    /**
     * Name of the download directory of pendingDocument, matched against each finished
     * ZipDownloadTask's directory name in onCompleted; openPendingDocument clears both fields
     * together.
     */
    private String pendingDocumentPath;
    private PdfDocument pendingDocument;
    /**
     * Casts the activity to MainActivity, so callers must pass one; clearing both pending fields
     * afterwards lets setPendingDocument accept the next issue.
     */
    public void openPendingDocument(Activity activity){
        ((MainActivity)activity).openPdf(pendingDocument, -1, false);
        pendingDocument = null;
        pendingDocumentPath = null;
    }


    /**
     * key = PdfDocument().getDocumentId(), value = String[] == productId/PayLib Product Key String.
     */
    private SparseArray<String[]> filteredDocumentInfo = new SparseArray<>();

    /**
     * Decision order: the PRP group grants access at once; an MGZ issue takes the answer for the
     * LAND issue released the same day, and falls through to the subscription check when there is
     * none; otherwise the first active external abo that grants access wins. Every active abo must
     * be an LZExternalAbo or the cast throws.
     */
    @Override
    public boolean isAccessible(PdfDocument aDoc) {
        //prp immer freigeschalten
        if (aDoc != null && aDoc.getGroup() != null && "PRP".equals(aDoc.getGroup().getShortName())) {
            return true;
        }
        if (aDoc != null && aDoc.getGroup() != null && "MGZ".equals(aDoc.getGroup().getShortName())) {
            PdfDocument landDocument = findLandDocument(aDoc);
            if (landDocument != null) {
                return App.getInstance().getAboModel().isAccessible(landDocument);
            }
        }
        List<ExternalAbo> abos = ExternalAbo.findAllActive();
        //Abo Aktiv, Access checken
        for (ExternalAbo abo : abos) {
            // Product ids are cached under the document id only on a grant; getAllowedProductIds
            // returns them later, and nothing here removes an entry once stored.
            if (((LZExternalAbo) abo).isAccessible(aDoc)) {
                //Globalize productIds
                filteredDocumentInfo.put(aDoc.getDocumentId(), getAboModel().getProductIds(aDoc, this));
                return true;
            }
        }

        // Reached when no abo is active or none grants access.
        return false;
    }

    /**
     * Starts with an empty DocSet list so getDocSets returns an empty list, not null, before
     * loadDocSets has run.
     */
    public LuneburgerApp() {
        //Use List of DocSets!

        docSets = new ArrayList<DocSet>();
    }

    /**
     * Throws ClassCastException if the App singleton is not a LuneburgerApp.
     */
    public static LuneburgerApp getInstance2() {
        return (LuneburgerApp) App.getInstance();
    }

    /**
     * Joins the documents of every group from getGroups whose short name equals the argument, so
     * two groups sharing a name both contribute; subgroups are not searched, and a missing state,
     * places or group list yields an empty list.
     */
    private List<PdfDocument> getDocumentsByGroup(String group) {
        List<PdfDocument> documents = new ArrayList<PdfDocument>();
        if (getAppState() != null && getAppState().getPdfPlaces() != null && getAppState().getPdfPlaces().getGroups() != null) {
            for (PdfGroup pdfGroup : getAppState().getPdfPlaces().getGroups()) {
                if (group.equals(pdfGroup.getShortName())) {
                    documents.addAll(pdfGroup.getDocuments());
                }
            }
        }
        return documents;
    }

    /**
     * Returns the first active abo or null; any Throwable is swallowed, so an empty list, where
     * get(0) throws, and an abo of another type both end as null.
     */
    public LZExternalAbo getExternalAbo() {
        try {
            List<ExternalAbo> abos = ExternalAbo.findAllActive();
            return (LZExternalAbo) abos.get(0);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Null when there is no app state. A LAND issue is returned as found; another issue whose
     * group's place type is LAND is swapped for the LAND issue of its release date, falling back
     * to the issue itself when none matches.
     */
    public PdfDocument getDocumentById(int id) {
        if(getAppState()==null) return null;
        PdfDocument pdfDocument = getAppState().getPdfPlaces().getDocumentById(id);
        if (isLandDocument(pdfDocument)) return pdfDocument;
        else {
            PdfDocument landDocument = findLandDocument(pdfDocument);
            if (landDocument != null) {
                return landDocument;
            }
            return pdfDocument;
        }

    }

    private HistoricalRestoreManager historicalRestoreManager;

    public HistoricalRestoreManager getHistoricalRestoreManager() {
        return historicalRestoreManager;
    }

    public List<PdfDocument> getPrpDocuments() {
        return getDocumentsByGroup("PRP");
    }

    public List<PdfDocument> getMgzDocuments() {
        return getDocumentsByGroup("MGZ");
    }

    public boolean hasActiveExternalAbo() {

        // Uses findActive, a single abo, and also requires isValid; isAccessible and
        // getExternalAbo use the findAllActive list instead.
        ExternalAbo externalAbo = ExternalAbo.findActive();
        if (externalAbo != null && externalAbo.isValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null document or a document without a group gives false rather than an exception.
     */
    public boolean isLandDocument(PdfDocument aDocument) {
        if (aDocument == null) return false;
        PdfGroup pdfGroup = aDocument.getGroup();
        if (pdfGroup == null) return false;
        return "LAND".equals(pdfGroup.getShortName());
    }

    private SkuItem skuItem = null;
    /**
     * loadDocSets replaces this list as a whole and never changes it in place, so a list obtained
     * from getDocSets stays the same after a reload.
     */
    protected List<DocSet> docSets = new ArrayList<DocSet>();

    /**
     * Compares two integer resources and returns true only when swdp is strictly below
     * min_tablet_swdp; for example 400 against 600 gives true, and 600 against 600 gives false.
     */
    public boolean isTablet2() {
        int swdp = getResources().getInteger(R.integer.min_tablet_swdp);
        int s = getResources().getInteger(R.integer.swdp);
        return s < swdp;
    }

    /**
     * Returns a new list holding every input article, including those with null content, ordered
     * by Article's natural ordering; the input list keeps its order, and null input gives an empty
     * list.
     */
    public List<Article> sortArticles(List<Article> articles) {
        List<Article> ret = new ArrayList<Article>();
        if (articles == null) return ret;

        HashMap<String, List<Article>> articleCategoryMap = new HashMap<String, List<Article>>(200);
        for (int i = 0; i < articles.size(); i++) {
            Article article = articles.get(i);
            if (article.getContent() == null) continue;
            List<Article> articlesForCat = articleCategoryMap.get(article.getCategory());
            if (articlesForCat == null) {
                articlesForCat = new ArrayList<Article>();
                articleCategoryMap.put(article.getCategory(), articlesForCat);
            }
            articlesForCat.add(article);
        }
        ret.addAll(articles);
        Collections.sort(ret);
        return ret;
    }

    @Override
    protected void initPayLib() {
        // Initialises Google Play billing with the edition's Play Store key from Const.CURRENT.
        PayLib.initGooglePlay(getApplicationContext(), Const.CURRENT.playStoreKey, false);
    }

    /**
     * Synchronized so concurrent reloads do not interleave; each call builds a fresh list and
     * publishes it in one assignment.
     */
    synchronized public void loadDocSets() {

        ArrayList<DocSet> docSets = new ArrayList<DocSet>();
        PdfDocument pdfDocument = null;
        ArrayList<PdfDocument> pdfDocuments = new ArrayList<PdfDocument>();

        PdfGroup pdfGroup = App.getInstance().getAppState().getPdfPlaces().findGroupByShortName("LAND");
        // With no LAND group, docSets keeps its previous content and no update event is posted.
        if (pdfGroup == null) {
            return;
        }
        ArchiveModel archiveModel = App.getInstance().getArchiveModel();
        pdfDocuments.addAll(pdfGroup.getDocuments());
        // Newest release first, so index 0 of the posted list is the latest issue.
        Collections.sort(pdfDocuments, PdfDocument.RELEASE_DATE_DESC);

        for (int i = 0; i < pdfDocuments.size(); i++) {
            pdfDocument = pdfDocuments.get(i);
            // Each DocSet wraps what the archive model returns for the issue.
            docSets.add(new DocSet(archiveModel.getArchivedDocument(pdfDocument)));
        }
        this.docSets = docSets;
        // Listeners of evMainDocsUpdated receive the same list that getDocSets now returns.
        EV.post("evMainDocsUpdated", docSets);
    }

    public List<DocSet> getDocSets() {
        return docSets;
    }

    public void setSkuItem(SkuItem skuItem) {
        this.skuItem = skuItem;
    }

    public SkuItem getSkuItem() {
        return this.skuItem;
    }

    /**
     * Records an issue to open once its download finishes; further calls are ignored until
     * openPendingDocument clears both fields. When the issue has no download directory,
     * pendingDocumentPath stays null and onCompleted will not open it.
     */
    public void setPendingDocument(PdfDocument document) {
        if (pendingDocument == null && pendingDocumentPath == null) {
            pendingDocument = document;
            ZipDir downloadDir = getDownloadDir(document);
            if (downloadDir != null) {
                pendingDocumentPath = downloadDir.getName();
            }
        }
    }

    @Override
    protected void onAboModelLoaded(AboModel aboModel) {
        new LZExternalAbo();
        // The filter is installed before the notification, so the access update already goes
        // through this class.
        aboModel.setDocAccessFilter(this);
        notifyDocAccessUpdated();

    }

    @Override
    protected void onAccountChanged(String newUid, String oldUid) {
        ThemenMonitorManager.getInstance().updateThemes(null);
    }

    @Override

    protected void onArchiveLoaded(ArchiveModel archiveModel) {

        MerkzettelManager.initialize(getApplicationContext());

        // Each store lives in the external files directory under the MD5 hex of a fixed dotted
        // name.
        String fileName = Settings.md5Hex(".historicalRestore");
        File dir = getExternalFilesDirectory();
        String path = new File(dir, fileName).getAbsolutePath();
        // The restore manager's key is derived from a fixed label joined with the hashed Android
        // id.
        byte[] y = ClientConfig.instance.deriveFirstKey("historicalRestore" + Settings.getInstance().getHashedAndroidId());
        historicalRestoreManager = new HistoricalRestoreManager(path, y);
        // Loaded only after MerkzettelManager is initialized.
        historicalRestoreManager.load();

        String articleFileName = Settings.md5Hex(".articles");
        dir = getExternalFilesDirectory();
        ArticleManager.init(new File(dir, articleFileName).getAbsolutePath());
        BookmarksManager.getInstance().reload();
        String themenPath = Settings.md5Hex(".themen");
        dir = getExternalFilesDirectory();
        ThemenMonitorManager.initialize(new File(dir, themenPath).getAbsolutePath());

        SearchManager.init();
    }

    @Override
    public synchronized void onAppInitFinished() {
        // Refreshes the current activity, if there is one, before the base class finishes
        // start-up.
        if (getActivity() != null) {
            getActivity().refreshState();
        }
        super.onAppInitFinished();

        // After App has handled status 3 (the old app id dialog), it is turned into 1, and
        // listeners are told of the state change.
        if (getAppState().getStatusCode() == 3) {
            getAppState().setStatusCode(1);
            onStateLoaded();
        }
    }

    @Override
    public void onUnregistered(boolean success) {
        // "forgot id" in the old app id dialog: once the old id is unregistered, start-up finishes
        if (success) {
            // On failure nothing happens here, so start-up is not finished.
            onAppInitFinished();
        }
    }

    @Override
    public void onCompleted(ZipDownload download) {
        // Both fields must be set; setPendingDocument sets them together only when a download
        // directory exists.
        if (pendingDocument != null && pendingDocumentPath != null) {
            final Activity activity = getActivity();
            // The download must be a ZipDownloadTask or the cast throws; the issue opens only when
            // its directory name matches and the current activity is a MainActivity, otherwise the
            // pending fields stay set.
            if (pendingDocumentPath.equals(((ZipDownloadTask) download).getDir().getName()) && activity instanceof MainActivity) {
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one; the issue opens 100 ms later in the activity captured now.
                new Handler().postDelayed(() -> openPendingDocument(activity), 100);
            }
        }
    }

    @Override
    public String[] getAllowedProductIds(PdfDocument doc) {
        // Ids are present only for documents that isAccessible cleared through an external abo;
        // other documents, including PRP and MGZ grants, get an empty array.
        String[] info = filteredDocumentInfo.get(doc.getDocumentId());
        if (info == null)
            info = new String[0];
        return info;
    }

    @Override
    synchronized public boolean syncPurchases(List<Platform.PaymentsResult> paylibPurchases, AppState currentAppState,
                                              AboModel currentAboModel, ArchiveModel model,
                                              boolean syncWithServer, boolean waitForServer) {
        boolean something_changed = super.syncPurchases(paylibPurchases, currentAppState, currentAboModel, model, syncWithServer, waitForServer);
        // Uses getAboModel(), not currentAboModel, so the filter is set on whatever model the app
        // holds after the base sync.
        getAboModel().setDocAccessFilter(this);

        return something_changed;
    }

    @Override
    synchronized public void onAppIdChanged(String appId) {
        // APPID CHANGE DIALOG
        if (appIdDialog != null) {
            // Only one dialog at a time; a further change notification while it is open is
            // dropped.
            return;
        }
        appIdDialog = GetStringDialog.create(getActivity(), R.layout.get_string_old_appid_dialog, null, getString(R.string.settAppIdEnterId),
                getString(R.string.settAppIdOldIdVerifyBtn), getString(R.string.settAppIdForgotIdBtn), new GetStringDialog.Callback() {
            @Override
            public void onResult(GetStringDialog dialog, String result) {
                if (result == null) {
                    // UNREG
                    getActivity().hideProgressDialog();

                    // Unregisters the id that onAppIdChanged received, since the result here is
                    // null.
                    AppIdUnregisterTask task = new AppIdUnregisterTask(appId, LuneburgerApp.this);
                    task.execute((Void) null);
                } else {
                    // Input shorter than the id is rejected before comparing: with an 8-character
                    // id, 6 typed characters show the too-short message, while 9 reach the
                    // comparison and fail as invalid.
                    if (result.length() < appId.length()) {
                        dialog.setMessage(getString(R.string.settAppIdEnterIdTooShort));
                        dialog.showDelayed(getActivity(), 100);
                    } else {
                        // The comparison ignores case, so the id typed in lower case still
                        // verifies.
                        boolean success = result.equalsIgnoreCase(appId);
                        if (success) {
                            // execute OldIDVerifiedTask
                            AppIdOldIdVerifiedTask task = new AppIdOldIdVerifiedTask(getAppState());
                            task.execute((Void) null);
                        } else {
                            // FAILURE MSG
                            dialog.setMessage(getString(R.string.settAppIdEnterIdInvalid));
                            dialog.showDelayed(getActivity(), 100);
                        }
                    }
                }
                // Cleared after every result, including when the dialog is shown again for another
                // try.
                appIdDialog = null;
            }
        });

        appIdDialog.show(getActivity());
        // END APPID CHANGE DIALOG
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // FCMIntentService reads this back through getMainActivityClass as the push notification
        // target.
        setMainActivityClass(MainActivity.class);
    }

    @Override
    protected ClientConfig createConfig() {
        // Runs first because every ClientConfig argument below comes from Const.CURRENT.
        Const.initialize();
        ClientConfig ret = new ClientConfig
                (Const.CURRENT.userAgent, Const.CURRENT.apiVersion, Const.CURRENT.platformName,
                        Const.CURRENT.storeName, Const.CURRENT.clientId, Const.CURRENT.clientSecret, Const.CURRENT.serverUrl, Const.CURRENT.pollingDelay,
                        "", "",
                        Const.CURRENT.publisherCode, Const.CURRENT.productCode, null,
                        null);
        ret.setUserAgentOverride(Const.CURRENT.userAgent);
        String forcedAppId = Const.CURRENT.forcedAppId;
        ClientConfig.testMode = true;

        boolean featureEnabled = ClientConfig.featureEnabled;
        ClientConfig.offlineMode = true;

        ClientConfig.inAppMessageLayout = R.layout.in_app_message_dialog;
        ClientConfig.inAppDialogLayout = R.layout.in_app_message_dialog;

        ClientConfig.defaultMode = 1;
        // phones show in-app messages inside the container view
        if (isTablet2()) {
            ClientConfig.retryCount = R.id.in_app_message_container;
            ClientConfig.errorCount = R.id.in_app_message_container ;
        }

        // Thumbnail limits: thumbLimit of 1536 and a cache of 50000 KB, about 49 MiB.
        ThumbsManager.thumbLimit = 1536;
        ThumbsManager.maxCacheKb = 50000;

        // Media zips go into the .zips folder of the app's external files directory.
        PdfMediaManager.initialize(new File(getExternalFilesDir(null), ".zips"));

        // Registers PdfActivity as the reader, with separate index and article-view activities;
        // init() applies the settings.
        PdfReader.Initializer init = new PdfReader.Initializer(this, PdfActivity.class);
        init.setIndexActivityClass(LZPdfIndexActivity.class);
        init.setArticleViewActivityClass(PdfAVActivity.class);
        init.init();

        return ret;
    }

    /**
     * Only the place type in the group's properties decides, not the group's short name. Returns
     * null when the group or the app state is missing or the place type is not LAND; otherwise
     * returns the LAND group's document with the same release date.
     */
    public PdfDocument findLandDocument(PdfDocument mgzDocument) {
        PdfGroup mgzGroup = mgzDocument.getGroup();
        if (mgzGroup != null && getAppState() != null) {
            if ("LAND".equals(mgzGroup.getProperties().getPlaceType())) {
                // Requires a LAND group in the places, since the result of findGroupByShortName is
                // used directly; matching is by release date only.
                PdfDocument locationMatchDocument = getAppState().getPdfPlaces().findGroupByShortName("LAND").findDocument(mgzDocument.getReleaseDate());
                return locationMatchDocument;
            } else return null;
        }
        return null;
    }

    /**
     * The regional editions of an issue: the documents of its root group's subgroups released on
     * the same date, without the issue itself. Empty when the issue has no group.
     */
    public List<PdfDocument> findLandVersisions(PdfDocument mainDocument) {
        List<PdfDocument> versions = new ArrayList<PdfDocument>();
        // Searches the subgroups of the root group, so editions in sibling groups of the issue's
        // own group are found.
        if (mainDocument.getGroup() == null || mainDocument.getGroup().getRootGroup().getSubgroups() == null) {
            return versions;
        }
        for (PdfGroup subgroup : mainDocument.getGroup().getRootGroup().getSubgroups()) {
            for (PdfDocument doc : subgroup.getDocuments()) {
                if (doc.getDocumentId() != mainDocument.getDocumentId()
                        && mainDocument.getReleaseDate().equals(doc.getReleaseDate())) {
                    versions.add(doc);
                }
            }
        }
        return versions;
    }

    /**
     * Makes the issues kept by the historical restore manager (issues of Merkzettel entries that
     * are no longer in the places list) known to the state's places, so they can be found by id.
     * Issues the places already know are left as they are.
     */
    public void restoreDataSourceIfNeeded(AppState state) {
        if (state == null || state.getPdfPlaces() == null || historicalRestoreManager == null) {
            return;
        }
        // Flattens one level, taking top-level groups plus their direct subgroups; deeper
        // subgroups are not visited.
        List<PdfGroup> groups = new ArrayList<PdfGroup>();
        for (PdfGroup group : state.getPdfPlaces().getGroups()) {
            groups.add(group);
            if (group.getSubgroups() != null) {
                groups.addAll(group.getSubgroups());
            }
        }
        for (PdfGroup group : groups) {
            List<PdfDocument> restored = historicalRestoreManager.getDocuments(group);
            if (restored == null) {
                continue;
            }
            for (PdfDocument doc : restored) {
                // Looks the id up before adding, so an issue restored under two groups, or already
                // present, is added only once.
                if (state.getPdfPlaces().getDocumentById(doc.getDocumentId()) == null) {
                    state.getPdfPlaces().addDocument(doc);
                }
            }
        }
    }

    @Override
    protected String getMainProcessName() {
        return "com.obnomex.landeszeitung";
    }

}
