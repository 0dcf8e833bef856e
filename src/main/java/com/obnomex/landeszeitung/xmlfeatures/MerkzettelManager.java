/*
 * Keeps the reader's page and article bookmarks as local files and keeps them in step with a
 * remote bookmark service. Local changes are first recorded in two queues in shared preferences,
 * one for additions and one for removals. syncWithPlatform then runs an add task or a remove task,
 * or, once both queues are empty, an update task that downloads the server list and imports what
 * is missing locally. All tasks run one at a time on a single background executor, and each
 * finished add or remove starts the next sync, at once on success or after a minute on failure.
 */
package com.obnomex.landeszeitung.xmlfeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the shared bookmark store with article bookmarks, whose file name carries the article
 * id, and with the queue-and-sync logic against the server. initialize stores the single instance
 * in the inherited static instance field, and getInstance3 reads it back from there.
 */
@SuppressLint("NewApi")
public class MerkzettelManager extends BookmarksManager {

    public static final int DEFAULT_FLAG = 0;
    /**
     * Set only by initialize. Every SharedPreferences access in this class goes through it, so it
     * must be assigned before any sync, queue or load call.
     */
    private static Context appContext;
    /**
     * Bookmarks deleted locally whose server removal has not been started yet. notifyChanged hands
     * them to a remove task and then empties this list.
     */
    private List<Bookmark> pendingRemovals = new ArrayList<Bookmark>();
    /**
     * Callback for a single bookmark whose page preview has just been downloaded and rewritten to
     * its file.
     */
    public interface MerkzetelManagerListener{
        public void onBookmarkUpdated(Bookmark bookmark);
    }
    /**
     * One background thread serves all add, remove, update and preview download tasks. They
     * therefore run strictly one after another in the order they were submitted, and two sync
     * steps never overlap.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Listeners are weak keys, so a listener that is no longer referenced elsewhere drops out
     * without being unregistered. The Void values are unused.
     */
    private WeakHashMap<MerkzetelManagerListener, Void> listeners = new WeakHashMap<MerkzetelManagerListener, Void>();

    /**
     * Casts whatever the inherited static instance holds. It is a MerkzettelManager only after
     * initialize has run; before that the call returns null or the cast fails.
     */
    public static MerkzettelManager getInstance3(){
        return (MerkzettelManager) BookmarksManager.instance;
    }

    protected MerkzettelManager() {
        super();
    }

    /**
     * Copies the current listeners into a list before calling them, so the calls iterate over a
     * fixed snapshot of the weak map. The callbacks run while the lock on the listener map is
     * held.
     */
    static void notifyListeners(MerkzettelManager manager, Bookmark bookmark){
        synchronized (manager.listeners){
            final ArrayList<MerkzetelManagerListener> oListeners = new ArrayList<MerkzetelManagerListener>();
            for(MerkzetelManagerListener oListener : manager.listeners.keySet()){
                oListeners.add(oListener);
            }
            for(MerkzetelManagerListener oListener : oListeners){
                oListener.onBookmarkUpdated(bookmark);
            }
        }
    }

    /**
     * Continuation after an add or remove task. On success the next sync starts at once, which
     * moves on to the remaining queue or to the update task. On failure, each retry creates a new
     * Timer, which calls syncWithPlatform on its own thread after 60 * 1000 = 60,000 ms.
     */
    static void scheduleSync(final MerkzettelManager manager, boolean wasOK){
        if(wasOK){
            manager.syncWithPlatform();
        }else{
            /* RETRY IN 1 MINUTE */
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                	manager.syncWithPlatform();
                }
            }, 60*1000);
        }
    }

    /**
     * Returns the "Bookmarks" parameter of the loaded main configuration, or null while the app,
     * its state or the configuration are not present yet. Every task skips the network when this
     * value is null or empty.
     */
    static String getBookmarksUrl(){
        if(App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getMainJson() != null){
            return App.getInstance().getAppState().getMainJson().getParameter("Bookmarks");
        }
        return null;
    }

    /**
     * File names have exactly five underscore-separated parts after a leading dot: publication,
     * document, date and page in base 36, then the article id. The id is URL-encoded, and its
     * underscores, which URLEncoder leaves unchanged, become "*ud*", so splitting on "_" still
     * yields five parts. Example: publication 35, document 36, date 0, page 1 and article "a_b"
     * give ".z_10_0_1_a*ud*b".
     */
    public static String buildFileName(int publicationId, int documentId, long date, int page, String articleId){
        try {
            articleId = URLEncoder.encode(articleId, "UTF-8");
            articleId = articleId.replace("_", "*ud*");
        } catch (UnsupportedEncodingException e) { }
        return String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", new Object[]{
                Integer.toString(publicationId, 36),
                Integer.toString(documentId, 36),
                Long.toString(date, 36),
                Integer.toString(page, 36),
                articleId
        });
    }

    /**
     * Scans the list linearly while holding the list lock. Only article bookmarks count, and
     * document, page and article id must all match. Returns false while the bookmark list is not
     * loaded.
     */
    public boolean containsArticle(int documentId, int page, String articleId) {
        if(bookmarks == null) return false;
        synchronized (bookmarks){
            for(Bookmark bm : bookmarks){
                if(bm instanceof ArticleBookmark){
                    ArticleBookmark abm = (ArticleBookmark) bm;
                    if(abm.getDocumentId() == documentId && abm.getPage() == page && abm.articleId.equals(articleId)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The article of the bookmark with the same article id and document, or null when none is
     * bookmarked.
     */
    public Article findArticle(Article article) {
        if(bookmarks == null) return null;
        synchronized (bookmarks){
            for(Bookmark bm : bookmarks){
                if(bm instanceof ArticleBookmark){
                    ArticleBookmark abm = (ArticleBookmark) bm;
                    // Page is not compared here. When one article is bookmarked on several pages,
                    // the first one in list order is returned.
                    if(abm.getDocumentId() == article.getDocumentId() && abm.articleId.equals(article.getArticleId())){
                        return abm.article;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Bookmarks the article on the given page of its issue, dated with the given publication date.
     * Returns the bookmarked article, or null when the issue is unknown or the bookmark could not be
     * written.
     */
    public Article addArticle(Article article, int page, Date publicationDate) {
        Article pageArticle = new Article(article.getArticleId(), article.getDocumentId(), page);
        PdfDocument document = pageArticle.getDocument();
        if(document == null) return null;
        // The group id of the issue is passed as the publication id, which becomes the first part
        // of the file name.
        Bookmark bookmark = addArticleBookmark(pageArticle, document.getGroupId(), publicationDate);
        return bookmark != null ? pageArticle : null;
    }

    /**
     * Removes every article bookmark with the same article id and page, first from the
     * per-document index and then from the main list, where the document must match as well. Each
     * removal from the main list deletes the file, queues the server removal and marks it pending.
     * The notifyChanged call at the end then starts the remove task. Returns the first bookmark
     * removed, or null if none matched.
     */
    public Bookmark removeArticleBookmarks(Article article){
        if(bookmarks == null) return null;
        Bookmark rValue = null;
        // Remove from docBookmarksById array
        final Integer documentId = article.getDocumentId();
        DocBookmarks docBookmarks = null;
        // The per-document index is already keyed by document id, so only article id and page are
        // compared inside it.
        if(docBookmarksById.containsKey(documentId)){
            docBookmarks = docBookmarksById.get(documentId);
        }
        if(docBookmarks != null){
            Iterator<Bookmark> bookmarksIterator = docBookmarks.getBookmarks().iterator();
            while(bookmarksIterator.hasNext()){
                Bookmark bookmark = bookmarksIterator.next();
                if(bookmark instanceof ArticleBookmark){
                    ArticleBookmark abm = (ArticleBookmark) bookmark;
                    if(abm.articleId.equals(article.getArticleId()) && abm.getPage() == article.getPage()){
                        bookmarksIterator.remove();
                        if(rValue == null){
                            rValue = abm;
                        }
                    }
                }
            }
        }
        // Remove from bookmarks array
        synchronized (bookmarks){
            Iterator<Bookmark> bookmarksIterator = bookmarks.iterator();
            while(bookmarksIterator.hasNext()){
                Bookmark bookmark = bookmarksIterator.next();
                if(bookmark instanceof ArticleBookmark){
                    ArticleBookmark abm = (ArticleBookmark) bookmark;
                    // The main list holds bookmarks of all issues, so here the document must match
                    // as well.
                    if(abm.articleId.equals(article.getArticleId()) && abm.getPage() == article.getPage()
                            && abm.getDocumentId() == article.getDocumentId()){
                        bookmarksIterator.remove();
                        // Calls the base class directly. The override's queue and pending-list
                        // steps are done explicitly on the next lines.
                        super.deleteFile(abm);
                        saveToPreferences(abm, false);// add it to remove items
                        pendingRemovals.add(abm);
                        if(rValue == null){
                            rValue = abm;
                        }
                    }
                }
            }
        }
        notifyChanged();
        return rValue;
    }

    /**
     * Picks the next sync step from the stored queues. Pending additions and removals are sent
     * first, and the server list is fetched only when both queues are empty. The add and remove
     * tasks call back here when done, so repeated calls walk through add, remove and finally
     * update.
     */
    public void syncWithPlatform(){
        final JSONArray itemsToAdd = getItemsToAdd();
        final JSONArray itemsToRemove = getItemsToRemove();
        if(itemsToAdd.length() > 0){
            startAddTask(null);
        }
        if(itemsToRemove.length() > 0){
            new MerkzettelRemoveTask(null).executeOnExecutor(executor);
        }
        if(itemsToAdd.length() == 0 && itemsToRemove.length() == 0){
            // updateTask is cleared in onPostExecute, so at most one update task is queued or
            // running at a time. Calls made in the meantime do nothing here.
            if(updateTask == null) {
            	updateTask  = new MerkzettelUpdateTask();
            	updateTask.executeOnExecutor(executor);
            }
        }
    }

    /**
     * Every file deletion also enters the server removal queue and the pending list. The removal
     * is sent on the next notifyChanged.
     */
    @Override
    public boolean deleteFile(Bookmark bookmark) {
        boolean rValue = super.deleteFile(bookmark);
        saveToPreferences(bookmark, false);
        pendingRemovals.add(bookmark);
        return rValue;
    }

    /**
     * Records one bookmark in the add queue (add true) or the remove queue (add false), and clears
     * any opposite entry with the same document, page and "article". Example: adding document 5,
     * page 3 while the remove queue holds that key appends it to itemsToAdd and empties its slot
     * in itemsToRemove. A bookmark that toJson cannot convert, such as null, leaves both queues
     * untouched.
     */
    public static void saveToPreferences(Bookmark bookmark, boolean add){
      // Locks the shared instance, which initialize sets to the manager. The tasks lock the same
      // object as MerkzettelManager.this, so queue edits here do not interleave with their
      // read-modify-write of the same keys.
      synchronized (instance){
        final JSONArray itemsToAdd = getItemsToAdd();
        final JSONArray itemsToRemove = getItemsToRemove();
        JSONObject itemJson = toJson(bookmark);
        if(itemJson == null) return;
        // -1 means the key is not present in that queue.
        int indexInAdd = -1, indexInRemove = -1;
        for(int i = 0; i < itemsToAdd.length(); i++){
            final JSONObject jItemToAdd = itemsToAdd.optJSONObject(i);
            if(jItemToAdd != null){
                if(jItemToAdd.optInt("document") == itemJson.optInt("document")
                        && jItemToAdd.optInt("page") == itemJson.optInt("page")
                        && jItemToAdd.optString("article").equals(itemJson.optString("article"))){
                    indexInAdd = i;
                    break;
                }
            }
        }
        for(int i = 0; i < itemsToRemove.length(); i++){
            final JSONObject jItemToRemove = itemsToRemove.optJSONObject(i);
            if(jItemToRemove != null){
                if(jItemToRemove.optInt("document") == itemJson.optInt("document")
                        && jItemToRemove.optInt("page") == itemJson.optInt("page")
                        && jItemToRemove.optString("article").equals(itemJson.optString("article"))){
                    indexInRemove = i;
                    break;
                }
            }
        }
        boolean addChanged = false, removeChanged = false;
        if(add){
            if(indexInAdd == -1){
                itemsToAdd.put(itemJson);
                addChanged = true;
            }
            if(indexInRemove != -1){
                try{
                    // The slot is set to null rather than removed from the array. The rewrite
                    // below skips every slot that is not an object, which compacts the queue.
                    itemsToRemove.put(indexInRemove, null);
                    removeChanged = true;
                }catch(JSONException e){ }
            }
        }else{
            if(indexInRemove == -1){
                itemsToRemove.put(itemJson);
                removeChanged = true;
            }
            if(indexInAdd != -1){
                try{
                    itemsToAdd.put(indexInAdd, null);
                    addChanged = true;
                }catch(JSONException e){ }
            }
        }
        // Only the queues that actually changed are rewritten, and both are written in the same
        // commit.
        if(addChanged || removeChanged){
            final SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
            if(addChanged == true){
                final JSONArray finalItemsToAdd = new JSONArray();
                for(int i = 0; i < itemsToAdd.length(); i++){
                    final JSONObject jItem = itemsToAdd.optJSONObject(i);
                    if(jItem != null){
                        finalItemsToAdd.put(jItem);
                    }
                }
                editor.putString("itemsToAdd", finalItemsToAdd.toString());
            }
            if(removeChanged == true){
                final JSONArray finalItemsToRemove = new JSONArray();
                for(int i = 0; i < itemsToRemove.length(); i++){
                    final JSONObject jItem = itemsToRemove.optJSONObject(i);
                    if(jItem != null){
                        finalItemsToRemove.put(jItem);
                    }
                }
                editor.putString("itemsToRemove", finalItemsToRemove.toString());
            }
            editor.commit();
        }
      }
    }

    /**
     * A null bookmark only resends what is already queued. A given bookmark is first appended to
     * the queue, unless an equal entry is already there.
     */
    private void startAddTask(Bookmark bookmark){
        new MerkzettelAddTask(bookmark).executeOnExecutor(executor);
    }

    /**
     * Builds the local view of server bookmarks: the stored server list, plus queued additions not
     * already in it, minus queued removals, all matched on document, page and "articleStr". A
     * stored list that cannot be parsed counts as empty but still receives the merge. When no list
     * has been stored yet, the result is empty and the queues are not read.
     */
    private synchronized JSONArray getPlatformItems(){
        final String platformItemsString = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("platformItems", null);
        JSONArray fetchedPlatformItems = null;
        if(platformItemsString != null){
            try{
                fetchedPlatformItems = new JSONArray(platformItemsString);
            }catch(JSONException e){
                fetchedPlatformItems = new JSONArray();
            }
            JSONArray itemsToAdd = getItemsToAdd();
            JSONArray itemsToRemove = getItemsToRemove();
            return excludeItems(mergeItems(fetchedPlatformItems, itemsToAdd), itemsToRemove);
        }
        return new JSONArray();
    }
    
    /**
     * Parses the stored add queue. A missing or unparsable value yields an empty array, so callers
     * never get null. Changes to the result reach the preferences only when written back.
     */
    private static synchronized JSONArray getItemsToAdd(){
        final String itemsToAddString = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("itemsToAdd", null);
        JSONArray itemsToAdd = null;
        if(itemsToAddString != null){
            try{
                itemsToAdd = new JSONArray(itemsToAddString);
            }catch(JSONException e){
                itemsToAdd = new JSONArray();
            }
        }else{
            itemsToAdd = new JSONArray();
        }
        return itemsToAdd;
    }

    /**
     * Same contract as getItemsToAdd, applied to the remove queue.
     */
    private static synchronized JSONArray getItemsToRemove(){
        final String itemsToRemoveString = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("itemsToRemove", null);
        JSONArray itemsToRemove = null;
        if(itemsToRemoveString != null){
            try{
                itemsToRemove = new JSONArray(itemsToRemoveString);
            }catch(JSONException e){
                itemsToRemove = new JSONArray();
            }
        }else{
            itemsToRemove = new JSONArray();
        }
        return itemsToRemove;
    }

    /**
     * Keeps every object entry of arr1 in order, then appends each object of arr2 that has no
     * document, page and "articleStr" match in arr1. Entries of arr2 are not checked against each
     * other, so duplicates inside arr2 remain. Entries that are not objects are dropped from both
     * arrays.
     */
    private static JSONArray mergeItems(JSONArray arr1, JSONArray arr2){
        final JSONArray merge = new JSONArray();
        for(int j = 0; j < arr1.length(); j++){
            final JSONObject jItem = arr1.optJSONObject(j);
            if(jItem != null){
                merge.put(jItem);
            }
        }
        for(int i = 0; i < arr2.length(); i++){
            final JSONObject item2 = arr2.optJSONObject(i);
            if(item2 != null){
                boolean foundMatch = false;
                for(int j = 0; j < arr1.length(); j++){
                    final JSONObject item1 = arr1.optJSONObject(j);
                    if(item1 != null){
                        if(item2.optInt("document") == item1.optInt("document")
                                && item2.optInt("page") == item1.optInt("page")
                                && item2.optString("articleStr").equals(item1.optString("articleStr")))
                        {
                            foundMatch = true;
                            break;
                        }
                    }
                }
                if(foundMatch == false){
                    merge.put(item2);
                }
            }
        }
        return merge;
    }

    /**
     * Returns the object entries of fromItems that have no document, page and "articleStr" match
     * in itemsToExclude, in their original order.
     */
    private static JSONArray excludeItems(JSONArray fromItems, JSONArray itemsToExclude){
        final JSONArray arrResult = new JSONArray();
        for(int i = 0; i < fromItems.length(); i++){
            final JSONObject item1 = fromItems.optJSONObject(i);
            if(item1 != null){
                boolean foundExclusion = false;
                for(int j = 0; j < itemsToExclude.length(); j++){
                    final JSONObject item2 = itemsToExclude.optJSONObject(j);
                    if(item2 != null){
                        if(item2.optInt("document") == item1.optInt("document")
                                && item2.optInt("page") == item1.optInt("page")
                                && item2.optString("articleStr").equals(item1.optString("articleStr")))
                        {
                            foundExclusion = true;
                            break;
                        }
                    }
                }
                if(foundExclusion == false){
                    arrResult.put(item1);
                }
            }
        }
        return arrResult;
    }
    
    /**
     * Set while an update task is queued or running, and cleared in its onPostExecute.
     * syncWithPlatform checks it to avoid starting a second update.
     */
    MerkzettelUpdateTask updateTask = null;
    
    /**
     * Updates local platform items using data from Merkzettel server
     */
    private class MerkzettelUpdateTask extends AsyncTask<Void, Void, Platform.PlatformResult>{
        public MerkzettelUpdateTask(){

        }
        @Override
        protected Platform.PlatformResult doInBackground(Void... params) {
            if(bookmarks != null && Settings.getInstance() != null){
                final String theUrl = getBookmarksUrl();
                final String appId = Settings.getInstance().getAppId();
                if(theUrl != null && theUrl.length() != 0 && appId != null && appId.length() != 0){
                    String fetchUrl = null;
                    try {
                        // The list request is the bookmarks URL with action=list, the app id and
                        // v=2 appended as query parameters.
                        fetchUrl = String.format("%s?action=list&appid=%s&v=2", theUrl, appId);
                    } catch (Throwable t) { }
                    if(fetchUrl != null){
                        final Platform.PlatformResult finalResult = new Platform.PlatformResult<String>();
                        try{
                            final HttpHelper.Response<String> response = HttpHelper.fetch(fetchUrl);
                            if(response.isSuccess()){
                                // An empty or blank body makes charAt(0) throw, and the outer
                                // catch turns that into a failed result.
                                final String body = response.getBody();
                                // A body that does not start with '[' is treated as bad data: the
                                // stored list is kept and the local bookmarks are left as they
                                // are.
                                if(body.trim().charAt(0) == '['){ /* starts with a [ meaning it's a JSON string, else it will be bad data from server */
                                    // The server returns one object per issue, each carrying its
                                    // bookmarks under "mz". The loop flattens these into one list,
                                    // where every bookmark gets the issue object as "issueDict"
                                    // and the issue id as "document". parseBookmark later reads
                                    // the group and the release time from "issueDict".
                                    final JSONArray rValues = new JSONArray();
                                    final JSONArray jArrRoot = new JSONArray(body);
                                    SparseArray<List<PdfDocument>> restoredDocs = new SparseArray<List<PdfDocument>>();
                                    for(int j = 0; j < jArrRoot.length(); j++){
                                        final JSONObject dict = jArrRoot.optJSONObject(j);
                                        if(dict != null){
                                            // getJSONArray throws when an issue has no "mz" array,
                                            // and the outer catch then fails the whole update.
                                            final JSONArray bookmarksList = dict.getJSONArray("mz");
                                            // Removing "mz" keeps the nested bookmark list out of
                                            // the issue object that is copied into each of its own
                                            // bookmarks.
                                            dict.remove("mz");
                                            final int issueDocumentId = dict.optInt("id");
                                            final int groupId = dict.optInt("groupId");
                                            // ================== IMPORT BOOKMARKS, IF AVAILABLE DATA =============================
                                            if(LuneburgerApp.getInstance2() != null && LuneburgerApp.getInstance2().getAppState() != null && LuneburgerApp.getInstance2().getAppState().getPdfPlaces() != null){
                                            	PdfGroup oGroup = LuneburgerApp.getInstance2().getAppState().getPdfPlaces().getGroupById(groupId);
	                                            // An issue whose group is known but whose document
	                                            // is no longer listed is rebuilt from the issue
	                                            // object, so its bookmarks still have a document to
	                                            // open. Restored documents are collected per group
	                                            // id. If rebuilding one issue fails, the failure is
	                                            // ignored and that issue's bookmarks are still
	                                            // imported.
	                                            if(oGroup != null && oGroup.getDocumentById(issueDocumentId) == null){
	                                                // The issue was removed
	                                                // Try and restore document
	                                                try{
	                                                    PdfDocument restoredDoc = HistoricalRestoreManager.createDocument(dict, oGroup,  LuneburgerApp.getInstance2().getAppState().getPdfPlaces());
	                                                    List<PdfDocument> groupDocs = restoredDocs.get(groupId);
	                                                    if(groupDocs == null){
	                                                        groupDocs = new ArrayList<PdfDocument>();
	                                                    }
	                                                    groupDocs.add(restoredDoc);
	                                                    restoredDocs.put(groupId, groupDocs);
	                                                }catch (Throwable e){ 
	                                                }
	                                            }
                                            }
                                            // ================== END IMPORT BOOKMARKS ============================================
                                            for(int i = 0; i < bookmarksList.length(); i++){
                                                final JSONObject bookmarkDict = bookmarksList.optJSONObject(i);
                                                bookmarkDict.put("issueDict", dict);
                                                bookmarkDict.put("document", issueDocumentId);
                                                rValues.put(bookmarkDict);
                                            }
                                        }
                                    }
                                    // All restored issues are handed over per group in one pass.
                                    // The restore data is then saved once and the data source
                                    // refreshed once, rather than once per issue.
                                    if(restoredDocs != null && restoredDocs.size() > 0){
                                        for(int i = 0; i < restoredDocs.size(); i++){
                                            int groupId = restoredDocs.keyAt(i);
                                            List<PdfDocument> groupDocs = restoredDocs.get(groupId);
                                            if(groupDocs != null && groupDocs.size() > 0){
                                                LuneburgerApp.getInstance2().getHistoricalRestoreManager().addDocuments(groupDocs, groupId);
                                            }
                                        }
                                        LuneburgerApp.getInstance2().getHistoricalRestoreManager().save();
                                        LuneburgerApp.getInstance2().restoreDataSourceIfNeeded(LuneburgerApp.getInstance2().getAppState());
                                    }

                                    // data true marks a readable list. The flattened server list
                                    // is stored first, because the merge below reads it back
                                    // through getPlatformItems.
                                    finalResult.data = true;
                                    final SharedPreferences.Editor editor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
                                    editor.putString("platformItems", rValues.toString());
                                    editor.commit();

                                }else{
                                    finalResult.data = false;
                                    return finalResult;
                                }
                                // Adds a local bookmark for each merged server entry that has no
                                // local counterpart, matched on document, page and article id,
                                // where page bookmarks compare as "". Existing bookmarks are not
                                // removed here. New ones are appended after the loop, so the list
                                // is not modified while it is being iterated.
                                JSONArray platformItems = getPlatformItems();
                                List<Bookmark> newPlatformBookmarks = new ArrayList<Bookmark>();
                                synchronized (bookmarks){
                                    for(int i = 0; i < platformItems.length(); i++){
                                        final JSONObject platformItem = platformItems.optJSONObject(i);
                                        if(platformItem != null){
                                            final String articleStrPlatform = platformItem.optString("articleStr");
                                            final int documentPlatform = platformItem.optInt("document");
                                            final int pagePlatform = platformItem.optInt("page");
                                            boolean foundMatch = false;
                                            for(final Bookmark bookmark : bookmarks){
                                                String bookmarkArticleStr = "";
                                                int documentBookmark = bookmark.getDocumentId(), pageBookmark = bookmark.getPage();
                                                if(bookmark instanceof ArticleBookmark){
                                                    bookmarkArticleStr = ((ArticleBookmark) bookmark).articleId;
                                                }
                                                if(documentPlatform == documentBookmark && articleStrPlatform.equals(bookmarkArticleStr) && pagePlatform == pageBookmark){
                                                    foundMatch = true;
                                                    break;
                                                }
                                            }
                                            if(foundMatch == false){
                                                // parseBookmark writes a new file for the entry. A
                                                // null result, such as for a "-1" entry, adds
                                                // nothing.
                                                final Bookmark bookmark = parseBookmark(MerkzettelManager.this, platformItem);
                                                if(bookmark != null){
                                                    newPlatformBookmarks.add(bookmark);
                                                }
                                            }
                                        }
                                    }
                                    if(newPlatformBookmarks.size() > 0){
                                        bookmarks.addAll(newPlatformBookmarks);
                                    }
                                    
                                }
                                MerkzettelManager.this.reload();
                            }else{
                                finalResult.success = false;
                            }
                        }catch(Exception e){
                            finalResult.success = false;
                            finalResult.data = null;
                        }
                        return finalResult;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult result) {
            // Posts the failure event for a null result, a failed request, or a body that was not
            // a list. The updated event is posted in every case, after the failure event.
            if(result == null || result.success == false || result.data == null || ((Boolean) result.data) == false){
                EV.post("EvMerkzettelUpdateFailed", null);
            }
            EV.post("EvMerkzettelUpdated", null);
            // Cleared last, so the next syncWithPlatform can start a fresh update.
            updateTask = null;
        }
    }

    /**
     * Uploads the whole add queue in one request. A record of the queue text being sent
     * ("itemsToAddSending") is written before the request and removed afterwards. The queue itself
     * is cleared only on an "ok" reply.
     */
    private class MerkzettelAddTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>>{
        private Bookmark bookmark;
        public MerkzettelAddTask(Bookmark bookmark){
            this.bookmark = bookmark;
        }
        @Override
        protected Platform.PlatformResult doInBackground(Void... args) {
            if(Settings.getInstance() != null){
                final String theUrl = getBookmarksUrl();
                final String appId = Settings.getInstance().getAppId();
                if(theUrl != null && theUrl.length() != 0 && appId != null && appId.length() != 0){
                    JSONArray itemsToAdd;
                    // The queue is read, extended and written back under the manager lock, the
                    // same lock saveToPreferences takes. A concurrent queue edit therefore cannot
                    // fall between the read and the write.
                    synchronized (MerkzettelManager.this){
                        itemsToAdd = getItemsToAdd();
                        if(bookmark != null){
                            final JSONObject jItemToAdd = toJson(bookmark);
                            boolean foundMatch = false;
                            for(int i = 0; i < itemsToAdd.length(); i++){
                                final JSONObject item = itemsToAdd.optJSONObject(i);
                                if(item != null){
                                    // Two entries are equal when every key of the queued entry has
                                    // an equal value in the new one. Example: a queued page
                                    // bookmark for document 5, page 3 equals the new entry for
                                    // that same bookmark, so it is not appended again. This is the
                                    // common case, since addArticleBookmark and createBookmark
                                    // queue the bookmark before starting this task.
                                    boolean equals = false;
                                    try{
                                        if(jItemToAdd != null){
                                            final Iterator<String> keys = item.keys();
                                            String key;
                                            Object value1, value2;
                                            boolean allEqual = true;
                                            while(keys.hasNext()){
                                                key = keys.next();
                                                value1 = item.opt(key);
                                                value2 = jItemToAdd.opt(key);
                                                if(value1 == null || value2 == null || !value1.equals(value2)){
                                                    allEqual = false;
                                                    break;
                                                }
                                            }
                                            equals = allEqual;
                                        }
                                    }catch(Throwable t){}
                                    if(equals){
                                        foundMatch = true;
                                        break;
                                    }
                                }
                            }
                            if(foundMatch == false){
                                itemsToAdd.put(jItemToAdd);
                            }
                        }
                        final SharedPreferences sharedPrefs = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                        final String itemsToAddStr = itemsToAdd.toString();
                        final String sentItemsToAddStr = sharedPrefs.getString("itemsToAddSending", "");
                        // Nothing is sent when the queue is empty or is exactly the text already
                        // recorded as being sent, compared ignoring case. Returning null then
                        // makes onPostExecute schedule a retry after a minute.
                        if(itemsToAdd.length() == 0 || itemsToAddStr.equalsIgnoreCase(sentItemsToAddStr)){
                            return null;
                        }else{
                            final SharedPreferences.Editor mEditor = sharedPrefs.edit();
                            mEditor.putString("itemsToAdd", itemsToAddStr);
                            mEditor.putString("itemsToAddSending", itemsToAddStr);
                            mEditor.commit();
                        }
                    }
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("action", "add");
                    params.put("appid", appId);
                    try{
                        // The server receives the queue wrapped as {"bookmarks": [...]} in a
                        // single "bookmarks" parameter, alongside action=add and the app id.
                        final JSONObject jToSend = new JSONObject();
                        jToSend.putOpt("bookmarks", itemsToAdd);
                        params.put("bookmarks", jToSend.toString());
                    }catch(JSONException e){ }

                    final Platform.PlatformResult<Boolean> finalResult = new Platform.PlatformResult<Boolean>();
                    try{
                        final HttpHelper.Response<String> response = HttpHelper.fetchPutWithParams(theUrl, params);
                        if(response.isSuccess()){
                            final String body = response.getBody();
                            // The reply must be a JSON object whose "status" is "ok", in any
                            // letter case. A missing status or a body that is not JSON throws, and
                            // is treated like a failed request.
                            final JSONObject jAddResult = new JSONObject(body);
                            final String statusStr = jAddResult.getString("status");
                            if(statusStr.equalsIgnoreCase("ok")){
                                finalResult.data = true;
                                synchronized (MerkzettelManager.this){
                                    final SharedPreferences.Editor mEditor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
                                    // The queue is cleared only after the server replies "ok". A
                                    // failed upload keeps the queue but drops the sent record
                                    // below, so the retry sends it again.
                                    mEditor.putString("itemsToAdd", null);  // reset it AFTER its been sent to platform
                                    mEditor.remove("itemsToAddSending");
                                    mEditor.commit();
                                }
                            }else{
                                finalResult.data = false;
                            }
                        }else{
                            finalResult.success = false;
                        }
                    }catch(Exception e){
                        finalResult.success = false;
                        finalResult.data = null;
                    }
                    if(!Boolean.TRUE.equals(finalResult.data)){
                        synchronized (MerkzettelManager.this){
                            appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit().remove("itemsToAddSending").commit();
                        }
                    }
                    return finalResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
            super.onPostExecute(result);
            // Only a reply with data true continues at once. Everything else, including a skipped
            // upload, retries after a minute.
            if(result != null && result.data != null && result.data == true){
                scheduleSync(MerkzettelManager.this, true);
            }else{
                scheduleSync(MerkzettelManager.this, false);
            }
        }
    }

    /**
     * Sends server ids to delete, taken from the remove queue and from the bookmarks passed in.
     * For entries without an "id", the id is looked up in the stored server list by document, page
     * and "articleStr".
     */
    private class MerkzettelRemoveTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>>{
        private List<Bookmark> bookmarks;
        public MerkzettelRemoveTask(Collection<Bookmark> bookmarks){
            // The passed collection is copied, so the caller may clear its own list right after
            // constructing the task, as notifyChanged does.
            this.bookmarks = new ArrayList<Bookmark>();
            if(bookmarks != null && bookmarks.size() > 0){
                this.bookmarks.addAll(bookmarks);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(bookmarks != null){
                for(Bookmark bookmark : bookmarks){
                    if(bookmark instanceof ArticleBookmark){
                        ArticleBookmark articleBookmark = (ArticleBookmark) bookmark;
                        ArticleManager.getInstance().deleteArticleContent(articleBookmark.article);
                    }
                }
            }
        }
        @Override
        protected Platform.PlatformResult<Boolean> doInBackground(Void... args) {
            final Settings settings = Settings.getInstance();
            if(settings != null){
                final String theUrl = getBookmarksUrl();
                final String appId = Settings.getInstance().getAppId();
                if(theUrl != null && theUrl.length() != 0 && appId != null && appId.length() != 0){
                    String idsToRemove = "";
                    {
                        synchronized (MerkzettelManager.this){
                            JSONArray toRemove = getItemsToRemove();
                            final SharedPreferences sharedPrefs = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
                            // Uses the raw stored server list rather than the merged view, since
                            // only entries that came from the server carry a server id.
                            final String strFromPrefs = sharedPrefs.getString("platformItems", null);
                            JSONArray platformItems = null;
                            if(strFromPrefs != null){
                                try{
                                    platformItems = new JSONArray(strFromPrefs);
                                }catch (JSONException e){}
                            }
                            // First pass: one id per queued removal, taken from its own "id" or
                            // from the matching server entry. Entries with no known id add
                            // nothing.
                            for(int i = 0; i < toRemove.length(); i++){
                                final JSONObject jRemoveItem = toRemove.optJSONObject(i);
                                Integer id = jRemoveItem.optInt("id", -1);
                                if(id == -1 && platformItems != null){
                                    for(int j = 0; j < platformItems.length(); j++){
                                        final JSONObject jPlatformItem = platformItems.optJSONObject(j);
                                        if(jPlatformItem != null){
                                            if(jPlatformItem.optInt("document") == jRemoveItem.optInt("document")
                                                    && jPlatformItem.optInt("page") == jRemoveItem.optInt("page")
                                                    && jPlatformItem.optString("articleStr").equals(jRemoveItem.optString("articleStr"))){
                                                id = jPlatformItem.optInt("id", -1);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if(id != -1){
                                    idsToRemove += id.toString() + ",";
                                }
                            }
                            // Second pass: passed bookmarks that are already in the queue were
                            // handled in the first pass and are skipped. The others get their id
                            // from the server list; when one is found, the bookmark is also
                            // appended to the queue, so a failed request retries it.
                            if(this.bookmarks != null){
                                for(int i = 0; i < this.bookmarks.size(); i++){
                                    final Bookmark bookmark = this.bookmarks.get(i);
                                    Integer id = -1;
                                    String articleStr = "";
                                    int documentId = bookmark.getDocumentId();
                                    int page = bookmark.getPage();
                                    if(bookmark instanceof ArticleBookmark){
                                        articleStr = ((ArticleBookmark) bookmark).articleId;
                                    }
                                    boolean foundItemToRemoveInRemoveArr = false;
                                    for(int j = 0; j < toRemove.length(); j++){
                                        final JSONObject jRemoveItem = toRemove.optJSONObject(j);
                                        if(documentId == jRemoveItem.optInt("document") && page == jRemoveItem.optInt("page")
                                                && articleStr.equals(jRemoveItem.optString("articleStr"))){
                                            foundItemToRemoveInRemoveArr = true;
                                            break;
                                        }
                                    }
                                    if(platformItems != null && foundItemToRemoveInRemoveArr == false){
                                        for(int j = 0; j < platformItems.length(); j++){
                                            final JSONObject jRemoveItem = platformItems.optJSONObject(j);
                                            if(jRemoveItem != null){
                                                if(documentId == jRemoveItem.optInt("document") && page == jRemoveItem.optInt("page")
                                                        && articleStr.equals(jRemoveItem.optString("articleStr"))){
                                                    id = jRemoveItem.optInt("id", -1);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if(id != -1){
                                        idsToRemove += id.toString() + ",";
                                        toRemove.put(toJson(bookmark));
                                    }
                                }
                            }
                            // When no id was found at all, the whole remove queue is dropped,
                            // including entries the server never had, and no request is made.
                            // onPostExecute then schedules a retry after a minute.
                            if(idsToRemove.length() == 0){
                                final SharedPreferences.Editor mEditor = sharedPrefs.edit();
                                mEditor.putString("itemsToRemove", null);
                                mEditor.commit();
                                return null;
                            }else{
                                final SharedPreferences.Editor mEditor = sharedPrefs.edit();
                                mEditor.putString("itemsToRemove", toRemove.toString());
                                mEditor.commit();
                            }
                        }
                    }
                    // Strips the trailing comma left by the loops. Example: ids 12 and 40 build
                    // "12,40,", which is sent as "12,40".
                    idsToRemove = idsToRemove.substring(0, idsToRemove.length() - 1);
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("action", "del");
                    params.put("appid", appId);
                    params.put("ids", idsToRemove);

                    final Platform.PlatformResult<Boolean> finalResult = new Platform.PlatformResult<Boolean>();
                    try{
                        final HttpHelper.Response<String> response = HttpHelper.fetchPutWithParams(theUrl, params);
                        if(response.isSuccess()){
                            final String body = response.getBody();
                            final JSONObject jResult = new JSONObject(body);
                            final String statusStr = jResult.getString("status");
                            // Only an "ok" status clears the remove queue. Any other outcome keeps
                            // the queue for the next sync.
                            if(statusStr.equalsIgnoreCase("ok")){
                                finalResult.data = true;
                                synchronized (MerkzettelManager.this){
                                    // reset cached items here
                                    final SharedPreferences.Editor mEditor = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).edit();
                                    mEditor.putString("itemsToRemove", null);  // reset it AFTER its been sent to platform
                                    mEditor.commit();
                                }
                            }else{
                                finalResult.data = false;
                            }
                        }else{
                            finalResult.success = false;
                        }
                    }catch(Exception e){
                        finalResult.success = false;
                        finalResult.data = null;
                    }
                    return finalResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
            super.onPostExecute(result);
            if(result != null && result.data != null && result.data == true){
                scheduleSync(MerkzettelManager.this, true);
            }else{
                scheduleSync(MerkzettelManager.this, false);
            }
        }
    }

    /**
     * Recognises an article bookmark file by its five-part name and by how its content starts, and
     * hands every other file to the base class. Three layouts are accepted: a single int equal to
     * the fifth name part read as base 36; an int 1 followed by that same number; or an int 2
     * followed by a UTF string equal to the decoded article id, which is the layout parseBookmark
     * writes.
     */
    @Override
    protected Bookmark createBookmarkFromFile(File file) {

        // substring(1) drops the leading dot added by buildFileName.
        final String[] nameParts = file.getName().substring(1).split("_");
        boolean isArticle = false;
        if(nameParts != null && nameParts.length == 5){
            FileInputStream fis = null;
            DataInputStream dis = null;
            try{
                fis = new FileInputStream(file);
                dis = new DataInputStream(fis);
                int version = -1;
                try{
                    // A fifth part that is not valid base 36 leaves -1, which the first two
                    // layouts then compare against.
                    version = Integer.parseInt(nameParts[4], 36);
                }catch(Throwable t){ }
                int currentVersion = dis.readInt();
                if(currentVersion == version && dis.available() == 0){
                    isArticle = true;
                }else if(currentVersion == 1){
                    if(dis.readInt() == version){
                        isArticle = true;
                    }
                }else if(currentVersion == 2){
                    String str = nameParts[4];
                    try {
                        // Reverses buildFileName: "*ud*" goes back to underscores, then the text
                        // is URL-decoded. Example: "a*ud*b" gives "a_b".
                        str = str.replace("*ud*", "_");
                        str = URLDecoder.decode(str, "UTF-8");
                    } catch (UnsupportedEncodingException e) { }

                    if(dis.readUTF().equals(str)){
                        isArticle = true;
                    }
                }
            }catch (Throwable t){ }finally{
                try{
                    fis.close();
                    dis.close();
                }catch(Throwable t){}
            }
        }
        if(isArticle){
            return new ArticleBookmark(file, this);
        }else{
            return super.createBookmarkFromFile(file);
        }
    }

    @Override
    public boolean loadBookmarks(AppState appState) {
        boolean rValue = super.loadBookmarks(null);
        if(rValue){
            final JSONArray platformItems = getPlatformItems();
            final ArrayList<Bookmark> contentUpdates = new ArrayList<Bookmark>();
            final ArrayList<Bookmark> bookmarksToRemove = new ArrayList<Bookmark>();
            synchronized (bookmarks){
                for(Bookmark bookmark : bookmarks){
                    boolean foundMatch = false;
                    for(int i = 0; i < platformItems.length(); i++){
                        final JSONObject jItem = platformItems.optJSONObject(i);
                        if(jItem != null){
                            final String articleStr = jItem.optString("articleStr");
                            final int jPage = jItem.optInt("page");
                            final int jDocumentId = jItem.optInt("document");
                            String bookmarkArticleStr = "";
                            if(bookmark instanceof ArticleBookmark){
                                bookmarkArticleStr = ((ArticleBookmark) bookmark).articleId;
                            }
                            if(jDocumentId == bookmark.getDocumentId() && articleStr.equals(bookmarkArticleStr) && jPage == bookmark.getPage()){
                                // An article bookmark counts as having content when ArticleManager
                                // can load it. A page bookmark counts when its file exists and is
                                // not empty, since a failed preview download leaves an empty file.
                                boolean hasContent = false;
                                if(bookmark instanceof ArticleBookmark){
                                    ArticleBookmark articleBookmark = (ArticleBookmark) bookmark;
                                    try{
                                        hasContent = ArticleManager.getInstance().loadArticleContent(articleBookmark.article, false);
                                    }catch(Throwable t){ }
                                }else{
                                    final File file = bookmark.getFile();
                                    if(file != null && file.exists() && file.length() != 0){
                                        hasContent = true;
                                    }
                                }
                                // matched bookmarks without local content get their content fetched again
                                if(!hasContent){
                                    contentUpdates.add(bookmark);
                                }
                                foundMatch = true;
                                break;
                            }
                        }
                    }
                    if(foundMatch == false){
                        bookmarksToRemove.add(bookmark);
                    }
                }
            }
            // Deletion happens after the scan, outside the list lock.
            if(bookmarksToRemove.size() > 0){
                for(Bookmark bookmark : bookmarksToRemove){
                    deleteFile(bookmark);
                }
                notifyChanged();
            }
            if(contentUpdates.size() > 0){
                addBookmarks(contentUpdates, false);
            }
        }
        return rValue;
    }

    @Override
    public void notifyChanged() {
        if(pendingRemovals.size() > 0){
            List<Bookmark> bmRemoveList = pendingRemovals;
            new MerkzettelRemoveTask(bmRemoveList).executeOnExecutor(executor);
            pendingRemovals.clear();
        }
        /* ====================================== CHECK MISSING ISSUES AND REMOVE UNUSED ARCHIVE OBJECTS ================================ */
        if(LuneburgerApp.getInstance2() != null && LuneburgerApp.getInstance2().getAppState() != null
                && LuneburgerApp.getInstance2().getAppState().getPdfPlaces() != null){
            final ArrayList<PdfDocument> docsToRemove = new ArrayList<PdfDocument>();
            HistoricalRestoreManager restoreManager = LuneburgerApp.getInstance2().getHistoricalRestoreManager();
            /* CHECK PUBLICATIONS */
            for(PdfGroup oPdfGroup : LuneburgerApp.getInstance2().getAppState().getPdfPlaces().getGroups()){
                List<PdfDocument> oGroupDocList = restoreManager.getDocuments(oPdfGroup);
                if(oGroupDocList != null){
                    for(PdfDocument oDoc : oGroupDocList){
                        synchronized (bookmarks){
                            boolean foundMatch = false;
                            for(Bookmark bm : bookmarks){
                                if(bm.getDocumentId() == oDoc.getDocumentId()){
                                    foundMatch = true;
                                }
                            }
                            if(foundMatch == false){
                                docsToRemove.add(oDoc);
                            }
                        }
                    }
                }
                /* CHECK SUBCATEGORIES */
                if(oPdfGroup.getSubgroups() != null && oPdfGroup.getSubgroups().size() > 0){
                	for(PdfGroup oSubGroup : oPdfGroup.getSubgroups()){
                		oGroupDocList = restoreManager.getDocuments(oSubGroup);
                        if(oGroupDocList != null){
                            for(PdfDocument oDoc : oGroupDocList){
                                synchronized (bookmarks){
                                    boolean foundMatch = false;
                                    for(Bookmark bm : bookmarks){
                                        if(bm.getDocumentId() == oDoc.getDocumentId()){
                                            foundMatch = true;
                                        }
                                    }
                                    if(foundMatch == false){
                                        docsToRemove.add(oDoc);
                                    }
                                }
                            }
                        }
                	}
                }
            }
            if(docsToRemove.size() > 0){
                restoreManager.removeDocuments(docsToRemove);
            }
        }
    }

    /**
     * Turns one merged server entry into a local bookmark file and returns the bookmark read back
     * from it. "-1" marks a non-article entry, which is rejected. "" is a page bookmark, stored as
     * an empty file whose preview is downloaded later. Anything else is an article bookmark,
     * written in the int 2 layout that createBookmarkFromFile checks. Returns null when the file
     * cannot be written.
     */
    static Bookmark parseBookmark(final MerkzettelManager manager, JSONObject platformItem){
        final String articleStr = platformItem.optString("articleStr");
        if(articleStr.equals("-1")){    // Special case, articleStr will return -1 if not an article object, therefore not valid
            return null;
        }
        int documentId = platformItem.optInt("document");
        int page = platformItem.optInt("page");
        int publicationId = platformItem.optJSONObject("issueDict").optInt("groupId");
        // The group and the release time come from the issue object the update task attached as
        // "issueDict".
        long date = platformItem.optJSONObject("issueDict").optLong("release_date_full_ts");
        try {
            // The release time is in seconds. Formatting it as dd/MM/yy and parsing it back drops
            // the time of day in the default time zone, so every release time on one day yields
            // the same file name part. Example: 90,061 s becomes 90,061,000 ms and, in a UTC zone,
            // 86,400,000 ms.
            Date d = new Date(date * 1000);
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy");
            date = f.parse(f.format(d)).getTime();
        } catch (ParseException e) {}

        File file = null;
        if(articleStr.equals("")){
            // Page bookmarks use the base class file name built from four values. addBookmarks
            // later treats the empty file as missing its preview.
            final String fileName = BookmarksManager.buildFileName(publicationId, documentId, date, page);
            file = new File(manager.directory, fileName);
            try {
                file.createNewFile();
            } catch (IOException e) { }
        }else{
            final String fileName = MerkzettelManager.buildFileName(publicationId, documentId, date, page, articleStr);
            file = new File(manager.directory, fileName);
            FileOutputStream fos = null;
            DataOutputStream dos = null;
            boolean success = true;
            try{
                fos = new FileOutputStream(file);
                dos = new DataOutputStream(fos);
                // Writes the int 2 layout: the marker 2 and then the article id, which
                // createBookmarkFromFile compares against the decoded file name.
                dos.writeInt(2);
                dos.writeUTF(articleStr);
            }catch (Throwable t){
                success = false;
            }finally{
                try {
                    fos.close();
                    dos.close();
                } catch (Throwable t) { }
                if(!success){
                    file = null;
                }
            }
        }
        if(file != null){
            return manager.createBookmarkFromFile(file);
        }else{
            return null;
        }
    }

    /**
     * Builds the queue entry key as document, page and article, with "-1" for page bookmarks, and
     * the article as the server list gives it ("articleStr", "" for page bookmarks) for the merge.
     * Returns null if building the entry fails.
     */
    private static JSONObject toJson(Bookmark bookmark){
        JSONObject jItem = new JSONObject();
        try{
            jItem.put("document", bookmark.getDocumentId());
            jItem.put("page", bookmark.getPage());
            // saveToPreferences matches queue entries on "article", while the merge, the exclusion
            // and the server id lookups use "articleStr".
            jItem.put("article", (bookmark instanceof ArticleBookmark) ? ((ArticleBookmark)bookmark).articleId : "-1");
            jItem.put("articleStr", (bookmark instanceof ArticleBookmark) ? ((ArticleBookmark)bookmark).articleId : "");
        }catch(Throwable t){
            jItem = null;
        }
        return jItem;
    }

    /**
     * Replaces any earlier manager in the shared instance field. The result is whatever setup
     * reports for the external files directory, the ".bookmarks" name and the 200 * 1024 value.
     */
    public static boolean initialize(Context context){
        appContext = context;
        File directory = context.getExternalFilesDir(null);
        instance = new MerkzettelManager();
        return instance.setup(directory, ".bookmarks", 200*1024);
    }

    /**
     * Writes the article to a new bookmark file, indexes it under its document and at the front of
     * the main list, saves its content, then queues and uploads the addition. When the file cannot
     * be written, no bookmark is added and null is returned. The content is still saved, and the
     * add task still runs to resend the existing queue.
     */
    public Bookmark addArticleBookmark(Article article, int publicationId, Date publicationDate){
        if(bookmarks == null) return null;

        Bookmark rValue = null;
        DocBookmarks docBookmarks = null;

        final Integer documentId = article.getDocumentId();
        // An issue seen for the first time gets a new DocBookmarks entry holding the publication
        // id and date passed in.
        if(docBookmarksById.containsKey(documentId)){
            docBookmarks = docBookmarksById.get(documentId);
        }else{
            docBookmarks = new DocBookmarks(this, publicationId, article.getDocumentId(), publicationDate);
            docBookmarksById.put(article.getDocumentId(), docBookmarks);
        }
        String fileName = MerkzettelManager.buildFileName(publicationId, article.getDocumentId(), publicationDate.getTime(), article.getPage(), article.getArticleId());
        File file = new File(this.directory, fileName);
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        boolean success = true;
        try {
            fos = new FileOutputStream(file);
            dos = new DataOutputStream(fos);
            article.write(dos);
        } catch (Throwable t) {
            success = false;
        } finally {
            try {
                fos.close();
                dos.close();
            } catch (Throwable e) {}
            if(!success){
                file = null;
            }
        }
        if (file != null) {
            rValue = new ArticleBookmark(file, this);
            docBookmarks.add(rValue);
            synchronized (bookmarks) {
                // Inserting at index 0 keeps the newest bookmark first.
                bookmarks.add(0, rValue);
            }
        }
        final JSONObject jContent = article.getContent();
        ArticleManager.getInstance().saveArticleContent(article, jContent);

        // notifyChanged runs before the queue update, so any pending removals are submitted to the
        // single executor ahead of this addition.
        notifyChanged();
        saveToPreferences(rValue, true);
        startAddTask(rValue);

        return rValue;
    }

    /**
     * Refetches missing content. Article bookmarks go to ArticleManager in one batch. Page
     * bookmarks without a usable file get their preview URL from the merged server view.
     * parseContent is passed only to ArticleManager.
     */
    public void addBookmarks(Collection<Bookmark> bookmarks, boolean parseContent) {
        final ArrayList<Article> articleBookmarks = new ArrayList<Article>();
        final ArrayList<Bookmark> thumbDownloads = new ArrayList<Bookmark>();
        for(Bookmark bm : bookmarks){
            if(bm instanceof ArticleBookmark){
                ArticleBookmark articleBookmark = (ArticleBookmark) bm;
                articleBookmarks.add(articleBookmark.article);
            }else{
                thumbDownloads.add(bm);
            }
        }
        if(articleBookmarks.size() > 0){
            ArticleManager.getInstance().updateArticleContent(articleBookmarks, parseContent);
        }
        if(thumbDownloads.size() > 0){
            HashMap<String, Bookmark> thumbUrlsToFetch = new HashMap<String, Bookmark>();
            final JSONArray platformItems = getPlatformItems();
            for(final Bookmark bookmark : thumbDownloads){
                final File file = bookmark.getFile();
                if(file == null || !file.exists() || file.length() <= 0){
                    final int documentId = bookmark.getDocumentId();
                    final int page = bookmark.getPage();
                    for(int i = 0; i < platformItems.length(); i++){
                        final JSONObject jItem = platformItems.optJSONObject(i);
                        if(jItem != null){
                            final String articleStr = jItem.optString("articleStr");
                            final int jDocumentId = jItem.optInt("document");
                            final int jPage = jItem.optInt("page");
                            // Only page entries, those with an empty "articleStr" and a non-empty
                            // "thumb", are used, taking the first such match per bookmark. The map
                            // is keyed by URL, so when two bookmarks share a URL only the later
                            // one is kept.
                            if(jDocumentId == documentId && articleStr.equals("") && jPage == page){
                                String thumbUrl = jItem.optString("thumb", null);
                                if(thumbUrl != null && thumbUrl.length() > 0){
                                    thumbUrlsToFetch.put(thumbUrl, bookmark);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if(thumbUrlsToFetch.size() > 0){
                // One task downloads all collected previews in sequence.
                new DownloadPageTask(thumbUrlsToFetch.entrySet()).executeOnExecutor(executor);
            }
        }
    }

    @Override
    public Bookmark createBookmark(Bitmap bitmap, String fileName) {
        Bookmark rValue = super.createBookmark(bitmap, fileName);
        // listed at once, so the server list that follows the add matches it
        if (rValue != null) {
            synchronized (bookmarks) {
                bookmarks.add(0, rValue);
            }
        }
        saveToPreferences(rValue, true);
        startAddTask(rValue);
        return rValue;
    }

    @Override
    public boolean removeDocBookmarks(int documentId) {
        return true;
    }

    /**
     * Downloads each preview into its bookmark's file, rescales it to the configured preview
     * height keeping the aspect ratio, and overwrites the file as PNG. Each successful bookmark is
     * published as progress, so listeners hear about it as soon as it is ready.
     */
    private class DownloadPageTask extends AsyncTask<Void, Bookmark, Void>{

        private Collection<Map.Entry<String, Bookmark>> entries;

        public DownloadPageTask(Collection<Map.Entry<String, Bookmark>> entries){
            this.entries = entries;
        }
        @Override
        protected Void doInBackground(Void... params) {
            boolean okFlag;
            if(entries != null && entries.size() != 0){
                for(Map.Entry<String, Bookmark> entry : entries){
                    Bookmark oBookmark = entry.getValue();
                    okFlag = true;
                    File file = oBookmark.getFile();
                    final String thumbUrl = entry.getKey();
                    try{
                        HttpHelper.downloadToFile(thumbUrl, file);
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        int width = App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
                        // The width follows the aspect ratio: a 600 x 800 download with a preview
                        // height of 200 px gives 600 * 200 / 800 = 150 px. The configured width is
                        // used only when the decoded size is not positive.
                        if(bitmap.getHeight() > 0 && bitmap.getWidth() > 0){
                            width = bitmap.getWidth() * App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight) / bitmap.getHeight();
                        }
                        Bitmap previewBitmap = Bitmap.createScaledBitmap(bitmap, width,
                                App.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight), true);
                        FileOutputStream fos;
                        fos = new FileOutputStream(file);
                        previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        bitmap.recycle();
                        previewBitmap.recycle();
                    }catch(Exception e){
                        // Any failure leaves an empty file in place. loadBookmarks and
                        // addBookmarks treat an empty file as missing content, so the preview is
                        // requested again later.
                        okFlag = false;
                        try{
                            if(file.exists()){
                                file.delete();
                            }
                            file.createNewFile();
                        }catch(IOException e1){ }
                    }
                    if(okFlag == true){
                        publishProgress(oBookmark);
                    }
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Bookmark... values) {
            super.onProgressUpdate(values);
            if(values != null && values.length > 0){
                for(Bookmark oBookmark : values){
                    notifyListeners(MerkzettelManager.this, oBookmark);
                }
            }
        }
    }
}
