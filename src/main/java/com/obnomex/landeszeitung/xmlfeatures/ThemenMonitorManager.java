/*
 * Keeps the list of monitored themes in a process-wide singleton. The list is stored in a binary
 * ".themes" file and synced with a remote topic-monitor service over HTTP. The constructor reads
 * the file, and each theme's articles come from ArticleManager. Public calls start AsyncTasks that
 * do the network work on a worker thread and change the shared list under the manager's lock.
 * Results reach listeners on the UI thread, which are held only weakly. Refreshing the list chains
 * into UpdateThemeTask, which fetches articles. That in turn chains into UpdateDeletedThemeTask,
 * which drops articles the server no longer lists.
 */
package com.obnomex.landeszeitung.xmlfeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.obnomex.events.EV;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.fragments.ThemenMonitorNewThemeDialogFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemenMonitorManager {
    
    /**
     * Null until initialize runs; getInstance returns whatever the last initialize call built.
     */
    private static ThemenMonitorManager instance;
    
    /**
     * Listeners are the keys and the values are unused, so a listener stays registered only while
     * something else still references it.
     */
    private WeakHashMap<ThemenMonitorManagerListener, Void> listeners = new WeakHashMap<ThemenMonitorManagerListener, Void>();
    /**
     * Directory that holds the ".themes" file; created on construction if absent.
     */
    private File storageDir;
    /**
     * Replaced outright by refreshThemes, so a reference obtained earlier through getThemes can go
     * stale; edits happen while holding the manager's monitor.
     */
    private List<Theme> themes;
    
    /**
     * Reads the ".themes" file in the format saveThemes writes: an int count, then that many
     * themes, each read by Theme from the same stream.
     */
    private ThemenMonitorManager(String storageDirPath) {
        storageDir = new File(storageDirPath);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        
        themes = new ArrayList<Theme>();
        synchronized(this) {
            themes.clear();
            FileInputStream ins = null;
            DataInputStream din = null;
            try {
                File themesFile = new File(storageDir, ".themes");
                if (themesFile.exists()) {
                    ins = new FileInputStream(themesFile);
                    din = new DataInputStream(ins);
                    // A failure partway through is swallowed, so the list keeps whichever themes
                    // were read before the error.
                    int size = din.readInt();
                    for (int i = 0; i < size; i++) {
                        Theme theme = new Theme(din);
                        // Articles are not stored in ".themes"; each theme's articles are loaded
                        // from ArticleManager right after the theme is read.
                        theme.setArticles(ArticleManager.getInstance().loadThemeArticles(theme));
                        themes.add(theme);
                    }
                }
            } catch (Throwable th) {
                
            } finally {
                try {
                    ins.close();
                    din.close();
                } catch (Throwable th) {
                    
                }
            }
        }
        
        // Clears the pending-activation flag in the "prefs" store on every construction; commit
        // writes synchronously.
        SharedPreferences prefs = LuneburgerApp.getInstance2().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("themenMonitorActivePending");
        prefsEditor.commit();
    }

    /**
     * Overwrites ".themes" with the current list, using the format the constructor reads back:
     * count first, then each theme's own serialized form. Callers that already hold the manager's
     * monitor re-enter it, since Java locks are reentrant.
     */
    private synchronized void saveThemes() {
        FileOutputStream ous = null;
        DataOutputStream dous = null;
        try {
            File themesFile = new File(storageDir, ".themes");
            ous = new FileOutputStream(themesFile, false);
            dous = new DataOutputStream(ous);
            // The count must come first because the reader loops exactly that many times.
            dous.writeInt(themes.size());
            for (int i = 0; i < themes.size(); i++) {
                themes.get(i).write(dous);
            }
        } catch (Throwable th) {
            
        } finally {
            try {
                ous.close();
                dous.close();
            } catch (Throwable th) {
                
            }
        }
    }
    
    /**
     * Locks both the manager and the listener map; notify methods lock only the map.
     */
    public synchronized void addListener(ThemenMonitorManagerListener listener) {
        synchronized(listeners) {
            listeners.put(listener, null);
        }
    }
    
    /**
     * Passes the name and search term as the task's two String params, in that order; the listener
     * gets the outcome once the request and any follow-up refresh finish.
     */
    public void createTheme(final String themename, final String searchterm, ProgressDialogProvider progressDialogProvider, CreateNewThemeMonitorListener listener) {
        CreateThemeTask task = new CreateThemeTask(null, listener);
        task.execute(new String[] { themename,  searchterm });
    }
    
    /**
     * Returns the live list, not a copy, so callers see removals made by DeleteThemesTask but not
     * a list replaced by refreshThemes.
     */
    public List<Theme> getThemes() {
        return themes;
    }
    
    /**
     * Converts the list to an array because the task takes its themes as varargs.
     */
    public void deleteThemes(ProgressDialogProvider progressDialogProvider, final List<Theme> themes) {
        DeleteThemesTask task = new DeleteThemesTask(null);
        task.execute(themes.toArray(new Theme[themes.size()]));
    }
    
    /**
     * Starts the full refresh chain: list refresh, then article fetches, then the stale-article
     * check.
     */
    public void updateThemes(final ProgressDialogProvider progressDialogProvider) {
        UpdateThemesListTask task = new UpdateThemesListTask(null);
        task.execute(new Void[0]);
    }
    
    /**
     * Copies the keys first so the callbacks run over a fixed snapshot, even if the weak map drops
     * entries during the loop.
     */
    static void notifyListeners(final ThemenMonitorManager manager) {
        synchronized(manager.listeners) {
            ArrayList<ThemenMonitorManagerListener> listeners = new ArrayList<ThemenMonitorManagerListener>();
            for (ThemenMonitorManagerListener listener : manager.listeners.keySet()) {
                listeners.add(listener);
            }
            for (ThemenMonitorManagerListener listener : listeners) {
                listener.onRefreshDone();           
            }
        }
    }
    
    /**
     * Callers pass false for a theme whose fetch is about to begin, or that is being flagged, and
     * true once its data is in place. False dispatches onThemeRemoved and true dispatches
     * onThemeUpdated.
     */
    static void notifyThemeChanged(final ThemenMonitorManager manager, final Theme themeChanged, boolean isOngoingUpdate) {
        if (themeChanged == null) {
            throw new NullPointerException();
        }
        synchronized(manager.listeners) {
            ArrayList<ThemenMonitorManagerListener> listeners = new ArrayList<ThemenMonitorManagerListener>();
            for (ThemenMonitorManagerListener listener : manager.listeners.keySet()) {
                listeners.add(listener);
            }
            for (ThemenMonitorManagerListener listener : listeners) {
                if (isOngoingUpdate) {
                    listener.onThemeUpdated(themeChanged);  
                } else {
                    listener.onThemeRemoved(themeChanged);  
                }
            }
            // Only the true path also goes out on the event bus, under the name "evThemeUpdated".
            if (isOngoingUpdate) {
                EV.post("evThemeUpdated", themeChanged);
            }
        }
    }
    
    /**
     * Walks App, app state and main JSON, returning null at the first missing link; otherwise
     * returns the "TopicMonitor" parameter.
     */
    private static String getServiceUrl() {
        if (App.getInstance() == null) {
            return null;
        }
        if (App.getInstance().getAppState() == null) {
            return null;
        }
        if (App.getInstance().getAppState().getMainJson() == null) {
            return null;
        }
        String url = App.getInstance().getAppState().getMainJson().getParameter("TopicMonitor");
        return url;
    }
    
    /**
     * Sums countUnread over all themes; gives 0 for a null or empty list.
     */
    public int countArticles() {
        int count = 0;
        if (themes != null && !themes.isEmpty()) {
            for (Theme theme : themes) {
                count += theme.countUnread();
            }
        }
        return count;
    }
    
    /**
     * Outcome of an add request: success is true only if the server answered OK and the follow-up
     * refresh returned at least one theme. alreadyExists is true only for an ERROR whose message
     * contains "already exists".
     */
    private class CreateThemeResult {
        public boolean success;
        public boolean alreadyExists;
    }
    
    /**
     * Runs on a worker thread and returns null when no app id is set. Otherwise it fetches the
     * theme list and, on a JSON array, rebuilds the manager's list and saves it to disk. A
     * successful body that is not an array empties the local list and yields null data. An HTTP
     * failure or any exception marks the result unsuccessful.
     */
    static Platform.PlatformResult<List<Theme>> refreshThemes(final ThemenMonitorManager manager) {
        String serviceUrl = getServiceUrl();
        String appId = Settings.getInstance().getAppId();
        
        if (appId == null || appId.length() == 0) {
            return null;
        }
        
        String url = null;
        try {
            url = String.format("%s?action=list&appid=%s", serviceUrl, appId);
        } catch (Throwable th) {
            
        }
        
        Platform.PlatformResult<List<Theme>> result = null;
        
        if (url != null) {
            result = new Platform.PlatformResult<List<Theme>>();
            try {
                HttpHelper.Response<String> response = HttpHelper.fetch(url);
                if (response.isSuccess()) {
                    String bodyString = response.getBody();
                    // The first non-blank character decides the case: '[' means a theme array,
                    // anything else is treated as "no themes". An empty body throws here and ends
                    // in the catch below.
                    if (bodyString.trim().charAt(0) != '[') {
                        synchronized(manager) {
                            manager.themes.clear();
                            manager.saveThemes();
                        }
                        result.data = null;
                    }
                    else {
                        result.data = new ArrayList<Theme>();
                        JSONArray themeArray = new JSONArray(bodyString);
                        synchronized(manager) {
                            for (int i = 0; i < themeArray.length(); i++) {
                                JSONObject themeObject = themeArray.getJSONObject(i);
                                Theme theme = new Theme(themeObject);
                                result.data.add(theme);
                                // Each new theme gets the chance to take state from the old list
                                // before that list is replaced.
                                theme.updateFrom(manager.themes);
                            }
                            // The new list replaces the old one and is saved while the lock is
                            // still held, so readers never see a half-built list.
                            manager.themes = result.data;
                            manager.saveThemes();
                        }
                    }
                } else {
                    result.success = false;
                }
            } catch (Throwable th) {
                result.success = false;
                result.data = null;
            }
        }
        
        return result;
    }
    
    /**
     * Refreshes the theme list in the background, then splits the refreshed themes into two
     * follow-up tasks.
     */
    private class UpdateThemesListTask extends AsyncTask<Void, Void, Platform.PlatformResult<List<Theme>> > {
        
        private ProgressDialogProvider progressDialog;
        
        public UpdateThemesListTask(ProgressDialogProvider progressDialog) {
            this.progressDialog = progressDialog;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.showProgressDialog();  
            }
        }
        
        protected Platform.PlatformResult<List<Theme>> doInBackground(Void ...x) {
            return refreshThemes(ThemenMonitorManager.this);
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<List<Theme>> result) {
            super.onPostExecute(result);
            
            if (progressDialog != null) {
                progressDialog.hideProgressDialog();
            }

            // Listeners hear about the refreshed list before any per-theme follow-up starts.
            notifyListeners(ThemenMonitorManager.this);
            
            List<Theme> infrequentlyUpdatedThemes = new ArrayList<Theme>();
            List<Theme> freimesUpdatedThemes = new ArrayList<Theme>();
            
            // Iterates the manager's list, which refreshThemes may just have replaced. Say t1 is
            // up to date, t2 has articles and is neither up to date nor recently deleted, and t3
            // has articles and is recently deleted. Then t1 goes to the first list, t3 to the
            // second, and t2 gets no notification and no follow-up.
            for (int i = 0; i < themes.size(); i++) {
                Theme nextTheme = themes.get(i);
                // A theme with no articles joins the first list whatever its up-to-date flag says.
                if (nextTheme.isUpToDate() || nextTheme.getArticles().size() == 0) {
                    infrequentlyUpdatedThemes.add(nextTheme);
                } else {
                    // This branch runs for a theme with articles that is not up to date; it is
                    // queued only if isDeletedRecently is true.
                    if (!nextTheme.isDeletedRecently()) {
                        continue;
                    }
                    freimesUpdatedThemes.add(nextTheme);
                }
                notifyThemeChanged(ThemenMonitorManager.this, nextTheme, false);
            }
            
            // Each follow-up task gets its own copy of the list, so later changes to these local
            // lists do not affect it.
            if (infrequentlyUpdatedThemes.size() > 0) {
                // Kickoff the first thread that retrieves the latest articles:
                (new UpdateThemeTask(infrequentlyUpdatedThemes)).execute(new Void[0]);
            }
            
            if (freimesUpdatedThemes.size() > 0) {
                (new UpdateDeletedThemeTask(freimesUpdatedThemes)).execute(new Void[0]);
            }
        }
    }
    
    /**
     * Sends an add request to the service and, on OK, refreshes the theme list in the same
     * background run before reporting to the listener.
     */
    private class CreateThemeTask extends AsyncTask<String, Void, Platform.PlatformResult<CreateThemeResult> > {
        private ProgressDialogProvider progressDialog = null;
        private CreateNewThemeMonitorListener listener;
        
        public CreateThemeTask(ProgressDialogProvider progressDialog, CreateNewThemeMonitorListener listener) {
            this.progressDialog = progressDialog;
            this.listener = listener;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.showProgressDialog();  
            }
        }
        
        /**
         * Takes params[0] as the name and params[1] as the phrase; with fewer than two params both
         * stay null and are still sent.
         */
        protected Platform.PlatformResult<CreateThemeResult> doInBackground(String ...params) {
            String serviceUrl = getServiceUrl(), name = null, phrase = null;
            if (params != null && params.length >= 2) {
                name = params[0];
                phrase = params[1];
            }
            String appId = Settings.getInstance().getAppId();
            if (appId == null || appId.length() == 0) {
                return null;
            }
            Map<String, String> urlParameters = null;
            try {
                urlParameters = new HashMap<String, String>();
                urlParameters.put("action", "add");
                urlParameters.put("name", name);
                urlParameters.put("phrase", phrase);
                urlParameters.put("appid", appId);
            } catch (Throwable th) {
                serviceUrl = null;  
            }
            
            Platform.PlatformResult<CreateThemeResult> result = null;

            if (serviceUrl != null) {
                result = new Platform.PlatformResult<CreateThemeResult>();
                try {
                    // The parameters go in the body of a PUT to the bare service URL, unlike the
                    // other actions, which use GET query strings.
                    HttpHelper.Response<String> response = HttpHelper.fetchPutWithParams(serviceUrl, urlParameters);
                    if (response.isSuccess()) {
                        String bodyString = response.getBody();
                        JSONObject returnedObject = new JSONObject(bodyString);
                        result.data = new CreateThemeResult();
                        // A missing "status" or "errorMessage" key reads as null, which leads to
                        // the last branch and reports plain failure.
                        String value = returnedObject.optString("status", null);
                        String errorMessage = returnedObject.optString("errorMessage", null);
                        if (value != null && value.equalsIgnoreCase("OK")) {
                            // We successfully added a theme. Let's trigger a refresh for the themes:
                            Platform.PlatformResult<List<Theme>> themes = refreshThemes(ThemenMonitorManager.this);
                            // The refresh runs synchronously on this worker thread, so by
                            // onPostExecute the manager's list already holds the new theme.
                            if (themes != null && themes.success && themes.data != null && themes.data.size() > 0) {
                                result.data.success = true;
                            } else {
                                result.data.success = false;
                            }
                            result.data.alreadyExists = false;
                        } else if (value != null && value.equalsIgnoreCase("ERROR") && errorMessage != null && errorMessage.contains("already exists")) {
                            // Server answered ERROR with a duplicate message; the listener can
                            // then say the theme already exists instead of reporting a generic
                            // failure.
                            result.data.success = false;
                            result.data.alreadyExists = true;
                        } else {
                            result.data.success = false;
                            result.data.alreadyExists = false;
                        }                       
                    } else {
                        result.success = false;
                    }
                } catch (Throwable th) {
                    result.success = false;
                    result.data = null;
                }
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<CreateThemeResult> result) {
            super.onPostExecute(result);
            
            if (progressDialog != null) {
                progressDialog.hideProgressDialog();
            }
            
            // A null result (no app id or no service URL), an unsuccessful result, or a result
            // without data is reported as (false, false). Any listener passed in must be a
            // ThemenMonitorNewThemeDialogFragment, since it is cast to that type.
            if (result == null || !result.success || result.data == null) {
                if (listener != null) {
                    ((ThemenMonitorNewThemeDialogFragment) listener).onAddThemeResult(false, false);
                }
            } else {
                if (listener != null) {
                    ((ThemenMonitorNewThemeDialogFragment) listener).onAddThemeResult(result.data.success, result.data.alreadyExists);
                }
            }
            
            notifyListeners(ThemenMonitorManager.this);
        }
    }
    
    /**
     * Deletes themes on the server one at a time and removes each one locally as soon as the
     * server confirms it.
     */
    private class DeleteThemesTask extends AsyncTask<Theme, Theme, Platform.PlatformResult<Boolean> > {
        
        private ProgressDialogProvider progressDialog = null;
        
        public DeleteThemesTask(ProgressDialogProvider progressDialog) {
            this.progressDialog = progressDialog;
        }
        
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.showProgressDialog();  
            }
        }
        
        /**
         * Goes through the themes in order. A non-OK status clears data but moves on to the next
         * theme. An HTTP failure or an exception stops the loop, so later themes are not sent.
         */
        protected Platform.PlatformResult<Boolean> doInBackground(Theme ...themes) {
            String serviceUrl = getServiceUrl();
            Platform.PlatformResult<Boolean> result = null;
            if (themes != null) {
                result = new Platform.PlatformResult<Boolean>();
                result.data = true;
                for (int i = 0; i < themes.length; i++) {
                    Theme nextTheme = themes[i];
                    // Locale.GERMAN fixes how %d is formatted regardless of the device locale; the
                    // theme id goes in as folderId.
                    String url = String.format(Locale.GERMAN, "%s?action=del&folderId=%d", serviceUrl, nextTheme.getId());
                    try {
                        HttpHelper.Response<String> response = HttpHelper.fetch(url);
                        if (response.isSuccess()) {
                            String bodyString = response.getBody();
                            JSONObject returnedObject = new JSONObject(bodyString);
                            String value = returnedObject.optString("status", null);
                            if (value != null && value.equalsIgnoreCase("OK")) {
                                // Hands the confirmed theme to onProgressUpdate, so the shared
                                // list is changed and saved on the UI thread rather than here.
                                publishProgress(nextTheme);           
                            } else {
                                result.data = false;
                            }
                        } else {
                            result.success = false;
                            return result;
                        }
                    } catch (Throwable th) {
                        result.success = false;
                        result.data = null;
                        return result;
                    }
                }
            } 
            return result;
        }
        
        protected void onProgressUpdate(Theme ...themes) {
            // We received notifications that some themes were successfully deleted through
            // publishProgress!
            if (themes != null) {
                synchronized(ThemenMonitorManager.this) {
                    for (int i = 0; i < themes.length; i++) {
                        Theme nextTheme = themes[i];
                        // Removal uses Theme's equals; a theme not in the list leaves it
                        // unchanged.
                        ThemenMonitorManager.this.themes.remove(nextTheme);           
                    }
                    // Saves once per progress batch after all removals in that batch.
                    saveThemes();
                }
            }
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
            super.onPostExecute(result);
            
            if (progressDialog != null) {
                progressDialog.hideProgressDialog();
            }
            
            // Listeners refresh whether all, some or none of the deletions succeeded.
            notifyListeners(ThemenMonitorManager.this);
        }
    }
    
    /**
     * Removes the given articles from one theme on the server in a single request, then removes
     * them from the theme locally if the server answers OK.
     */
    class DeleteArticlesTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean> > {
        
        private ProgressDialogProvider progressDialog = null;
        private Theme theme;
        private Collection<Article> articles;
        
        public DeleteArticlesTask(Theme theme, Collection<Article> articles, ProgressDialogProvider progressDialog) {
            this.theme = theme;
            this.articles = articles;
            this.progressDialog = progressDialog;
        }
        
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.showProgressDialog();  
            }
        }
        
        /**
         * Returns null when no app id is set, or when the theme or the collection is missing or
         * the collection is empty.
         */
        protected Platform.PlatformResult<Boolean> doInBackground(Void ...x) {
            String serviceUrl = getServiceUrl();
            
            String appId = Settings.getInstance().getAppId();
            
            if (appId == null || appId.length() == 0) {
                return null;
            }
            
            if (articles == null || theme == null || articles.size() == 0) {
                return null;
            }
        
            // Joins doc ids with commas: ids a, b, c build "a,b,c," and the trailing comma is then
            // cut off, giving "a,b,c".
            String articleids = "";
            for (Article nextArticle : articles) {
               articleids = new StringBuilder(articleids).append(nextArticle.getDocId()).append(",").toString();
            }
            
            if (articleids.length() > 0) {
                articleids = articleids.substring(0, articleids.length() - 1);
                String url = null;
                try {
                    url = String.format(Locale.GERMAN, "%s?action=delitem&folderId=%d&docId=%s", serviceUrl, theme.getId(), articleids);   
                } catch (Throwable th) {
                    
                }
                
                Platform.PlatformResult<Boolean> result = null;
                if (url != null) {
                    result = new Platform.PlatformResult<Boolean>();
                    try {
                        HttpHelper.Response<String> response = HttpHelper.fetch(url);
                        if (response.isSuccess()) {
                            String bodyString = response.getBody();
                            JSONObject returnedObject = new JSONObject(bodyString);
                            String value = returnedObject.optString("status", null);
                            if (value != null && value.equalsIgnoreCase("OK")) {
                                result.data = true;        
                                // The local removal happens on the worker thread and only after an
                                // OK status.
                                theme.removeArticles(articles);
                            } else {
                                result.data = false;
                            }
                        } else {
                            result.success = false;
                        }
                    } catch (Throwable th) {
                        result.success = false;
                        result.data = null;
                    }
                }
                
                return result;
            } 
            
            return null;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
            super.onPostExecute(result);
            
            if (progressDialog != null) {
                progressDialog.hideProgressDialog();
            }
            
            // Notifies as an update even when the request failed, so listeners redraw from the
            // theme's current articles.
            notifyThemeChanged(ThemenMonitorManager.this, theme, true);
        }
    }
    
    /**
     * Fetches articles for each theme in turn, merges them with the stored ones, and sends
     * per-theme progress to listeners.
     */
    private class UpdateThemeTask extends AsyncTask<Void, Theme, Platform.PlatformResult<Boolean>> {
        private List<Theme> themes;
        
        /**
         * Copies the list so this task's order and contents are fixed for the whole run.
         */
        public UpdateThemeTask(List<Theme> themes) {
            this.themes = new ArrayList<Theme>(themes);
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Marks the first theme before any fetch starts; later themes are marked from
            // onProgressUpdate.
            if (this.themes.size() > 0) {
                 notifyThemeChanged(ThemenMonitorManager.this, this.themes.get(0), false);
            }
        }
        
        /**
         * After announcing each finished theme, marks the theme that follows the last one in this
         * task's order. For [t1, t2, t3], finishing t1 marks t2, and finishing t3 marks nothing
         * because no theme follows it.
         */
        protected void onProgressUpdate(Theme ...updatedThemes) {
            // Notify any theme-monitor-users on every update of the themes in the
            // background.
            // Such an update might be the time, we successfully retrieved new articles for
            // "theme":
            if (updatedThemes != null) {
                for (int i = 0; i < updatedThemes.length; i++) {
                    // We're just doing that for those themes that did not trigger an error over
                    // retrieving articles:
                    notifyThemeChanged(ThemenMonitorManager.this, updatedThemes[i], true);
                }
                if (updatedThemes.length > 0) {
                    Theme updatedTheme = updatedThemes[updatedThemes.length - 1];
                    int index = themes.indexOf(updatedTheme);
                    if (index != -1 && index + 1 < themes.size()) {
                        Theme toUpdate = themes.get(index + 1);
                        notifyThemeChanged(ThemenMonitorManager.this, toUpdate, false);
                    }
                }
            }
        }
        
        /**
         * The x != null check passes for the empty array given to execute. A JSONException for one
         * theme clears data and the loop goes on; any other failure marks the result unsuccessful
         * and the loop still goes on.
         */
        protected Platform.PlatformResult<Boolean> doInBackground(Void ...x) {
            String serviceUrl = getServiceUrl();
            if (x != null) {
                Platform.PlatformResult<Boolean> result = new Platform.PlatformResult<Boolean>();
                result.data = true;
                // While a forced reload is needed, the timestamp parameter is left off, so the
                // server returns the full list. The current time is stored first, so once it is
                // past the cutoff later runs go back to incremental fetches.
                boolean forceUpdate = isForceReloadNeeded();
                if (forceUpdate) {
                    // Only once we'll be forced to re-query the articles. For future updates,
                    // we'll go back to normal behavior.
                    App.getPreferencesEditor().putLong("shared_force_theme_reloaded_key", new Date().getTime()).commit();
                }
                for (int i = 0; i < themes.size(); i++) {
                    Theme theme = themes.get(i);
                    String url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d", serviceUrl, theme.getId());
                    // The timestamp is the theme's last-modified text, URL-encoded as UTF-8 and
                    // added only when non-empty.
                    if (!forceUpdate) {
                      try {
                          String lastModifiedText = theme.getLastModifiedText();
                          if (lastModifiedText != null && lastModifiedText.length() > 0) {
                              url = url + "&timestamp=" + URLEncoder.encode(lastModifiedText, "UTF-8");
                          }
                      } catch (Throwable th) {
                          
                      }
                    }
                    if (url != null) {
                        try { 
                            HttpHelper.Response<String> response = HttpHelper.fetch(url);
                            if (response.isSuccess()) {
                                String bodyString = response.getBody();
                                JSONArray articleJsonObjects = new JSONArray(bodyString);
                                List<Article> articles = new ArrayList<Article>();
                                List<Article> currentArticles = ArticleManager.getInstance().loadThemeArticles(theme);
                                
                                // Start by adding all articles we probably already have (maybe outdated, but that's
                                // unimportant for now - we just don't want to query articles twice or more!)
                                if (currentArticles.size() > 0) {
                                    for (Article nextThemeArticle : currentArticles) {
                                        // Duplicates are judged by Article's equals, both among
                                        // stored articles and between stored and fetched ones.
                                        if (!articles.contains(nextThemeArticle)) {
                                            articles.add(nextThemeArticle);
                                        }
                                    }
                                }
                                
                                // Then add all new articles:
                                for (int j = 0; j < articleJsonObjects.length(); j++) {
                                    JSONObject nextArticleObject = articleJsonObjects.getJSONObject(j);
                                    Article nextArticle = new Article(nextArticleObject, theme);
                                    // Fetched articles without a title are dropped.
                                    if (nextArticle.getTitle() != null && !articles.contains(nextArticle)) {
                                        articles.add(nextArticle);
                                    }
                                }
                                
                                // Sorted before the cap, so the cap keeps the first 500 in the
                                // app's sort order. For example, 480 stored plus 40 new distinct
                                // articles give 520, sorted and cut to 500.
                                articles = LuneburgerApp.getInstance2().sortArticles(articles);
                                if (articles.size() > 500) {
                                    articles = articles.subList(0, Math.min(articles.size(), 500));
                                }
                                // The theme and ArticleManager's store get the same list, so the
                                // constructor reloads these articles on the next start.
                                theme.setArticles(articles);
                                ArticleManager.getInstance().writeThemeArticles(theme, articles, true);
                                
                                // Only themes whose fetch and parse succeeded reach
                                // onProgressUpdate.
                                publishProgress(theme);
                            } else {
                                result.success = false;
                            }  
                        } catch (JSONException ex) {
                            result.data = false;
                        } catch (Throwable th) {
                            result.success = false;
                            result.data = null;
                        }
                    }  
                }
                return result;
            }
            return null;
        }

        /**
         * The task result is not read here. Each theme is flagged or announced depending on
         * isDeletedRecently, and the flagged ones are chained into a stale-article check.
         */
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
            super.onPostExecute(result);
            // Themes flagged by isDeletedRecently() are re-checked for articles
            // that were removed on the server:
            ArrayList<Theme> deletedThemes = new ArrayList<Theme>();
            for (int i = 0; i < themes.size(); i++) {
                Theme nextTheme = themes.get(i);
                if (nextTheme.isDeletedRecently()) {
                    deletedThemes.add(nextTheme);
                    notifyThemeChanged(ThemenMonitorManager.this, nextTheme, false);
                } else { 
                    notifyThemeChanged(ThemenMonitorManager.this, nextTheme, true);
                }
            }
            if (deletedThemes.size() > 0) {
                (new UpdateDeletedThemeTask(deletedThemes)).execute(new Void[0]);
            }
        }
  }
  
  /**
   * For each theme, fetches only the article ids the server still lists and throws away stored
   * articles whose doc id is not among them.
   */
  private class UpdateDeletedThemeTask extends AsyncTask<Void, Theme, Platform.PlatformResult<Boolean>> {
    private List<Theme> themes;
        
    public UpdateDeletedThemeTask(List<Theme> themes) {
        this.themes = new ArrayList<Theme>(themes);
    }

    /**
     * Marks the first theme before its id check starts, in the same way as UpdateThemeTask.
     */
    protected void onPreExecute() {
        super.onPreExecute();

        if (this.themes.size() > 0) {
             notifyThemeChanged(ThemenMonitorManager.this, this.themes.get(0), false);
        }
    }
    
    /**
     * Announces each checked theme, then marks the next theme in this task's order, if there is
     * one.
     */
    protected void onProgressUpdate(Theme ...updatedThemes) {
        // Notify any theme-monitor-users on every update of the themes in the
        // background.
        if (updatedThemes != null) {
            for (int i = 0; i < updatedThemes.length; i++) {
                notifyThemeChanged(ThemenMonitorManager.this, updatedThemes[i], true);
            }
            if (updatedThemes.length > 0) {
                Theme updatedTheme = updatedThemes[updatedThemes.length - 1];
                int index = themes.indexOf(updatedTheme);
                if (index != -1 && index + 1 < themes.size()) {
                    Theme toUpdate = themes.get(index + 1);
                    notifyThemeChanged(ThemenMonitorManager.this, toUpdate, false);
                }
            }
        }
    }
    
    /**
     * Unlike UpdateThemeTask, an HTTP failure or a non-JSON exception returns at once and leaves
     * the remaining themes unchecked; a JSONException clears data and moves on.
     */
    protected Platform.PlatformResult<Boolean> doInBackground(Void ...x) {
        String serviceUrl = getServiceUrl();
        if (x != null) {
            Platform.PlatformResult<Boolean> result = new Platform.PlatformResult<Boolean>();
            result.data = true;
            for (int i = 0; i < themes.size(); i++) {
                Theme theme = themes.get(i);
                // The onlyid flag asks the service for ids only, not full articles.
                String url = String.format(Locale.GERMAN, "%s?action=get&folderId=%d&onlyid=true", serviceUrl, theme.getId());
                if (url != null) {
                    try { 
                        HttpHelper.Response<String> response = HttpHelper.fetch(url);
                        if (response.isSuccess()) {
                            String bodyString = response.getBody();
                            JSONArray articleJsonObjects = new JSONArray(bodyString);
                            List<String> articleIds = new ArrayList<String>();
                            for (int j = 0; j < articleJsonObjects.length(); j++) {
                                // Each entry is read as a string with "-1" as the fallback;
                                // entries that come back as "-1" are skipped.
                                String nextArticleId = articleJsonObjects.optString(j, "-1");
                                if (!nextArticleId.equals("-1")) {
                                    articleIds.add(nextArticleId);
                                }
                            }
                            
                            List<Article> currentArticles = ArticleManager.getInstance().loadThemeArticles(theme);
                            
                            // throw away every article we have that's no longer in "articleIds":
                            if (currentArticles.size() > 0) {
                                List<Article> articlesToThrowAway = new ArrayList<Article>();
                                for (Article nextArticle : currentArticles) {
                                    // An article survives only if its doc id is in the server's
                                    // list; an empty id list therefore removes every stored
                                    // article.
                                    if (!articleIds.contains(nextArticle.getDocId())) {
                                        articlesToThrowAway.add(nextArticle);
                                    }
                                }
                                if (articlesToThrowAway.size() > 0) {
                                    theme.removeSomeArticles(articlesToThrowAway);
                                    currentArticles.removeAll(articlesToThrowAway);
                                    // Rewrites storage only when something was removed, passing
                                    // false as the third argument, where UpdateThemeTask passes
                                    // true.
                                    ArticleManager.getInstance().writeThemeArticles(theme, currentArticles, false);
                                }
                            }
                            
                            publishProgress(theme);
                        } else {
                            result.success = false;
                            return result;
                        }  
                    } catch (JSONException ex) {
                        result.data = false;
                    } catch (Throwable th) {
                        result.success = false;
                        result.data = null;
                        return result;
                    }
                }  
            }
            return result;
        }
        return null;
    }

    /**
     * Announces every theme in this task as updated, including those the loop never reached after
     * an early return.
     */
    protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
        super.onPostExecute(result);
        for (int i = 0; i < themes.size(); i++) {
            Theme nextTheme = themes.get(i);
            notifyThemeChanged(ThemenMonitorManager.this, nextTheme, true);
        }
    }
  }
  
    /**
     * Returns null until initialize has been called.
     */
    public static ThemenMonitorManager getInstance() {
        return instance;
    }
    
    /**
     * Each call builds a new instance, reading ".themes" again and dropping listeners registered
     * on the old instance.
     */
    public static void initialize(String path) {
        instance = new ThemenMonitorManager(path);
    }

    /**
     * True when no force-reload time was ever stored (read as Long.MIN_VALUE) or when the stored
     * time is before the fixed cutoff. UpdateThemeTask stores the current time when this is true.
     */
    public static boolean isForceReloadNeeded() {
        boolean needForceReload = false;
        long lastForceReload = App.getPreferences().getLong("shared_force_theme_reloaded_key", Long.MIN_VALUE);
        if (lastForceReload == Long.MIN_VALUE) {
            // Never forced before:
            needForceReload = true;
        } else {
            Date date = new Date(lastForceReload);
            if (date.before(new Date(1517788800000L))) {
                needForceReload = true;
            }
        }
        return needForceReload;
    }

    /**
     * Declares no members of its own, so a concrete subclass must supply compare for PdfDocument.
     */
    static abstract class PdfDocumentComparator implements Comparator<PdfDocument> {
    }
}
