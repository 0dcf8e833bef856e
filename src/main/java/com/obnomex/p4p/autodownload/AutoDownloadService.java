/*
 * Runs queued download actions once the app state is ready, shows one shared progress or
 * completion notification for them, and stops the service when no work is left. onCreate registers
 * for events and resumes zip downloads. The evAppInitDone event then moves actions from the static
 * pendingActions list into the per-instance activeActions set by calling Action.start, which
 * launches an ActionRunner. Each runner resolves its documents, starts or checks their downloads,
 * and keeps a per-document progress array. Download events and page listeners update that array
 * and call notifyProgress; when every entry is finished, the action leaves activeActions and
 * stopIfIdle may stop the service.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

public class AutoDownloadService extends Service implements EvReceiver {

    public static final int DEFAULT_ID = 0;

    // IMPL OBJ

    protected static LinkedList<Action> pendingActions = new LinkedList<>();
    /**
     * Holds actions started by onEvent that have not yet finished. notifyProgress removes an
     * action when all of its documents are finished, and stopIfIdle stops the service only while
     * this set is empty.
     */
    protected Set<Action> activeActions = new HashSet<>();

    /**
     * Set true in onCreate and false in onDestroy or when stopIfIdle stops the service. While
     * false, the service's onEvent does nothing, and the runners' onEvent methods fold this flag
     * into their return values.
     */
    protected boolean running;

    // IMPL NOTI

    protected NotificationChannel notificationChannel;

    // IMPL SCHED

    ScheduledFuture<?> scheduledTask;
    /**
     * Released in onDestroy. Any failure there, including a null field, is caught and only logged.
     */
    protected PowerManager.WakeLock wakeLock;

    /* ------------------
     * PRIVATE UTIL
     * ------------------ */

    // DEBUG LOG HOOK, NO OUTPUT

    static void L(String msg, Object obj) {
    }

    // RETURNS TRUE IF ALL DONE (NOTIFICATION ADVANCED TO COMPLETE STATE)

    static boolean notifyProgress(AutoDownloadService service, Action action, int[] progress) {
        // Each progress entry is one document on a 0..1000 scale, and a negative entry marks a
        // failed or skipped document.
        L(service.hashCode()+"/"+action.getName()+".notifyProgress()", Arrays.toString(progress));

        // PREPARE

        int progressFalsified = 0;
        int progressSum = 0;
        // A negative entry counts as a full 1000, so a failed document never blocks completion,
        // but it is also counted as falsified so the completion notice reports failure. Example
        // {1000,-1,500}: sum 2500 of 3000, not done; later {1000,-1,1000}: 3000 of 3000, done with
        // success=false.
        for(int i=0; i<progress.length; i++) {
            if(progress[i] < 0) {
                progressSum += 1000;
                progressFalsified ++;
            }else {
                progressSum += progress[i];
            }
        }
        // An empty array gives a max of 0 and a sum of 0, so an action without documents counts as
        // done at once.
        int progressMax = progress.length * 1000;

        // COMPUTE -> NOTIFY/DETACH IF DONE

        boolean done;
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // The action is removed before stopIfIdle runs so the active count can reach zero; the
        // notification manager was already fetched, so the completion notice is still posted
        // afterwards.
        if(progressSum == progressMax) {
            done = true;
            service.activeActions.remove(action);
            service.stopIfIdle();

            // NOTIFY COMPLETION

            Notification notification =null;
            // A null builder means the action wants no notice. Both paths post under the same id,
            // so the completion notice replaces the progress notice.
            NotificationCompat.Builder builder = action.buildCompletionNotification(progressFalsified==0);
            if(builder != null) {
                builder.setChannelId(service.ensureNotificationChannel());
                // Passing zero max and zero progress removes the progress bar, and auto-cancel
                // dismisses the notice when it is tapped.
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true);
                notification = builder.build();
            }
            if(notification != null) notificationManager.notify(124, notification);
        }else {
            done = false;

            // NOTIFY PROGRESS

            Notification notification = null;
            NotificationCompat.Builder builder = action.buildProgressNotification();
            if(builder != null) {
                builder.setChannelId(service.ensureNotificationChannel());
                // The bar uses the combined scale; for example, two documents at 1000 and 250 show
                // 1250 of 2000.
                builder.setProgress(progressMax, progressSum, false);
                notification = builder.build();
            }
            if(notification != null) notificationManager.notify(124, notification);
        }

        return done;
    }

    /**
     * Synchronized on the service and reads each collection's size under that collection's own
     * lock. The service stops only when the zip download manager is idle and both collections are
     * empty. Returns true when it stopped the service.
     */
    private synchronized boolean stopIfIdle() {
        // STOP SERVICE IF ALL ACTIONS DONE
        try {
            int pending;
            int active;
            synchronized (pendingActions) {
                pending = pendingActions.size();
            }
            synchronized (activeActions) {
                active = activeActions.size();
            }

            if(ZipDlManager.isIdle() && pending == 0 && active == 0) {
                L(this.hashCode()+".stopIfIdle() STOPPING SERVICE", null);
                running = false;
                stopForeground(true);
                stopSelf();
                return true;
            }else {
                L(this.hashCode()+".stopIfIdle() NOT YET", pending + ", " + active);
                return false;
            }
        }catch (Throwable ex){
            L(this.hashCode()+".stopIfIdle() EX", ex);
            // Any exception is reported as true, the same as a stop, even though stopSelf may not
            // have run.
            return true;

        }
    }

    /* ------------------
     * EV
     * ------------------ */

    @Override
    public boolean onEvent(String evName, Object evObj) {
        // Once the service is no longer running, events are ignored and the method returns false.
        if(!running) return false;
        L(this.hashCode()+".onEvent("+evName+")", evObj);

        // A null state is ignored, so pending actions wait for an init event that carries a state.
        if(evName.equals("evAppInitDone") && evObj != null){

            // APPSTATE AVAILABLE -> RUN PENDING ACTIONS

            AppState state = (AppState) evObj;
            synchronized (pendingActions) {
                Iterator<Action> i = pendingActions.iterator();
                while(i.hasNext()) {
                    Action action = i.next();
                    // start returns false while the AppState is restored or has a negative
                    // timestamp; such actions stay pending for a later init event.
                    // activeActions is changed here under the pendingActions lock only, not
                    // the activeActions lock that stopIfIdle takes.
                    boolean added = activeActions.add(action);
                    if(action.start(this, state)) {
                        // A started action leaves the pending list but stays in activeActions
                        // until notifyProgress reports it done.
                        i.remove();
                    }else if(added) {
                        // The action is removed only if this call added it, so an entry that was
                        // already in the set stays there.
                        activeActions.remove(action);
                    }
                }

                // Returns false once every pending action has started; otherwise it falls through
                // to return running.
                if(pendingActions.isEmpty()) {
                    return false;
                }
            }

        }else if(evName.equals("evZipDirReady") || evName.equals("evZipDirDlError")) {

            // EV FOR OTHER ACTION -> MAYBE STOP?

            stopIfIdle();
        }

        // Download-ended events and inits that leave actions pending both end here and report
        // whether the service is still running.
        return running;
    }

    /* ------------------
     * SVC OVERRIDE
     * ------------------ */

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients must use start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the registrations below so that the first delivered events pass the running
        // check in onEvent.
        running = true;

        // RECEIVE THE EVENTS onEvent HANDLES: APPSTATE READY, DOWNLOADS ENDED
        EV.register("evAppInitDone", this);
        EV.register("evZipDirReady", this);
        EV.register("evZipDirDlError", this);

        // The zip download manager resumes its downloads when the service is created. stopIfIdle
        // waits for that manager to be idle.
        ZipDlManager.getInstance().resumeDownloads();

        L(this.hashCode()+".onCreate()", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes this service's onEvent ignore later events and makes the
        // runners' onEvent methods return false.
        running = false;

        // RELEASE WAKELOCK

        try {
            wakeLock.release();
            L(this.hashCode()+".onDestroy() WAKELOCK RELEASED?", wakeLock.isHeld());
        }catch (Throwable t) {
            L(this.hashCode()+".onDestroy() WAKELOCK RELEASE FAILED EX", t);
        }

        // CANCEL RUNNING TASK

        try {
            // A null or already finished task only raises an exception that is caught and ignored.
            scheduledTask.cancel(true);
        }catch (Throwable ignored) {

        }

        L(this.hashCode()+".onDestroy()", null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null) {
            // The disable intent stops the service and cancels the scheduled task. Any other
            // action string is only logged, and an intent without an action is just a plain start.
            if(intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.DISABLE")) {

                // SWITCH-OFF

                stopForeground(true);
                try {
                    scheduledTask.cancel(true);
                }catch (Throwable ignored) {

                }
                stopSelf();
                L("SERVICE.onStartCommand()/SWITCH-OFF", null);
            }else {

                // UNKNOWN ACTION

                L("SERVICE.onStartCommand()/UNKNOWN", intent.getAction());
            }

        }else {

            L("SERVICE.onStartCommand()/STARTED", null);
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    /* ------------------
     * IMPL DEFAULT NOTI CHANNEL
     * ------------------ */

    public String ensureNotificationChannel() {

        String notificationChannelId;
        // On Android 8 and later, the channel is created and registered once, then cached in the
        // field; later calls reuse its id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if(notificationChannel != null) {
                notificationChannelId = notificationChannel.getId();
            }else {
                // channel
                CharSequence name = App.getInstance().getString(R.string.autoDownloadNotificationChannelName);
                String description = App.getInstance().getString(R.string.autoDownloadNotificationChannelDescription);
                notificationChannelId=  "auto_download_channel_01";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel(notificationChannelId, name, importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);

                // register
                NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationChannelId = notificationChannel.getId();
            }
        }else {
            // Before Android 8, NotificationCompat ignores the channel id, so any fixed string
            // works here.
            notificationChannelId = "miscellaneous";
        }

        return notificationChannelId;
    }

    /* ------------------
     * AUTODOWNLOAD ACTION - SERVICE - CLASS
     * ------------------ */

    public static abstract class Action {

        /**
         * A new runner is created on each successful start, replacing any earlier one.
         */
        private ActionRunner runner;
        /**
         * Filled by ActionRunner.computeResult from resolveDocuments. Its order defines the
         * indexes used by the runner's progress, zipDirs and listeners arrays.
         */
        protected PdfDocument[] documents;

        /**
         * @return TRUE -> WORK STARTED; FALSE -> NO DATA TO START (YET)
         */
        public final boolean start(AutoDownloadService service, AppState state) {
            // Work starts only when the state is not restored and has a non-negative timestamp;
            // otherwise the caller keeps the action pending.
            if(!state.isRestored() && state.getTimestamp() >= 0) {
                runner = new ActionRunner(service, this, state);
                runner.startTask();
                return true;
            }else {
                return false;
            }
        }

        /**
         * May return null or an empty array, and the runner then reports the action as done
         * immediately.
         */
        public abstract PdfDocument[] resolveDocuments(AppState state);
        public abstract NotificationCompat.Builder buildProgressNotification();
        /**
         * Either builder may return null to post no notice; success is false when any document was
         * marked failed.
         */
        public abstract NotificationCompat.Builder buildCompletionNotification(boolean success);

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || Action.class != o.getClass()) return false;
            Action action = (Action) o;
            return Objects.equals(getName(), action.getName());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getName());
        }

        public String getName() {
            return Action.class.getSimpleName();
        }
    }

    /* ------------------
     * AUTODOWNLOAD ACTION - SERVICE - CLASS
     * ------------------ */

    static public class ActionRunner extends P4PSimpleAsyncTask<Void, Void, Boolean> implements EvReceiver {

        protected AppState appState;
        /**
         * Non-null only at indexes of page-by-page documents that got a page listener. onEvent
         * uses this to tell those documents from whole-archive ones.
         */
        protected ZipDir[] zipDirs;
        protected DocPPDListener[] listeners;
        /**
         * Shared with notifyProgress and the page listeners; each entry is 0..1000, or -1 for a
         * failed or skipped document.
         */
        protected int[] progress;

        protected Action action;
        protected AutoDownloadService service;

        public ActionRunner(AutoDownloadService service, Action action, AppState appState) {
            this.service = service;
            this.action = action;
            this.appState = appState;
        }

        @Override
        protected final Boolean computeResult() {
            try {
                // RESOLVE DOWNLOADS

                action.documents = action.resolveDocuments(appState);

                // When the document list is null, all arrays stay null and the empty-case block
                // below reports completion.
                if(action.documents != null) {
                    zipDirs = new ZipDir[action.documents.length];
                    listeners = new DocPPDListener[action.documents.length];
                    progress = new int[action.documents.length];
                    Arrays.fill(progress, 0);

                    // ENQUEUE DOWNLOADS & REGISTER LISTENERS

                    for(int i=0;i<action.documents.length;i++) {
                        // Each document ends one of four ways: a download starts and waits for
                        // events or a page listener; an existing dir in state 3 is reused; some
                        // other dir state is marked -1; or an inaccessible document is marked -1.
                        PdfDocument doc = action.documents[i];

                        // CHECK AVAILABLE

                        if(App.getInstance().getAboModel().isAccessible(doc)) {

                            // TRY START

                            if(App.getInstance().downloadDocument(doc)){
                                // The document is marked as tracked with the current time in
                                // seconds once its download has started.
                                App.getInstance().getTracking().setIssueTracked(doc.getDocumentId(), true, App.getInstance().getTimeSeconds());
                                EV.register("evZipDirDlError", this);

                                if(doc.isPageByPage()) {

                                    // tricky, not the simple work-around with the entire doc

                                    L(action.getName()+" PageByPage "+doc, null);
                                    // zipDirs[i] must be set before the listener is built, because
                                    // the DocPPDListener constructor reads zipDirs[index].
                                    ZipDir dir = App.getInstance().getDownloadDir(doc);
                                    zipDirs[i] = dir;
                                    listeners[i] = new DocPPDListener(service, i);

                                }else {

                                    // regular handling: addListener to document itself

                                    L(action.getName()+" EntireDoc "+doc, null);
                                    // Whole-archive documents listen on their own zip event key
                                    // and on the shared ready event; onEvent matches both to an
                                    // index by that key.
                                    EV.register(doc.getZipEventKey(), this);
                                    EV.register("evZipDirReady", this);
                                }

                            }else {

                                ZipDir dir = App.getInstance().getDownloadDir(doc);
                                if(dir.getState() == 3) {

                                    // ALREADY THERE

                                    if(doc.isPageByPage()) {

                                        // tricky, not the simple work-around with the entire doc

                                        zipDirs[i] = dir;
                                        listeners[i] = new DocPPDListener(service, i);

                                        boolean secure = App.getInstance().isSecureDownload();
                                        // The page receiver is registered first, then the PDF page
                                        // service is started on the existing dir, so page reports
                                        // for this dir reach the listener.
                                        PdfPPDService.startPdfService(App.getInstance(), dir.getDir(), doc.getZipUrl(), doc.getZipPathTemplate(), secure, false);

                                    }else {

                                        // regular handling: store progress, update notification

                                        progress[i] = 1000;
                                        // Documents not yet handled are still 0, so calls made
                                        // inside this loop cannot report completion before the
                                        // last document is set.
                                        AutoDownloadService.notifyProgress(service, action, progress);
                                    }
                                }else {

                                    // requires reconnect
                                    L(action.getName()+" SKIPPED DOWNLOAD - requires reconnect "+doc, null);
                                    // -1 makes this document count as finished but failed, so the
                                    // completion notice reports failure.
                                    progress[i] = -1;
                                    AutoDownloadService.notifyProgress(service, action, progress);
                                }
                            }

                            L("doc queued", doc);
                        }else {

                            // NO AVAILABLE

                            L("not available", doc);
                            progress[i] = -1;
                            AutoDownloadService.notifyProgress(service, action, progress);
                        }
                    }
                }

                // With no documents, notifyProgress gets an empty array, which completes the
                // action at once and may stop the service.
                if(action.documents == null || action.documents.length == 0) {
                    if(progress == null) {
                        progress = new int[0];
                    }
                    AutoDownloadService.notifyProgress(service, action, progress);
                }

                L(action.getName()+".runAction("+appState+") OK", null);
                return true;
            }catch (Throwable t) {
                L(action.getName()+".runAction("+appState+") EX", t);
                // Any exception ends the task with false; onPostExecute only logs the result
                // either way.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                L(action.getName()+".postRunAction("+appState+") OK", null);
            }catch (Throwable t) {
                L(action.getName()+".postRunAction("+appState+") EX", t);
            }
        }

        @Override
        protected final void onPreExecute() {
            try {
                // Falls back to the app's current state. If none exists, the exception below is
                // caught and only logged, so the task still proceeds.
                if(appState == null) appState = App.getInstance().getAppState();
                if(appState == null) {
                    throw new IllegalStateException("no AppState!");
                }

                L(action.getName()+".preRunAction("+appState+") OK", null);
            }catch (Throwable t) {
                L(action.getName()+".preRunAction("+appState+") EX", t);
            }
        }

        @Override
        public boolean onEvent(String evName, Object evObj) {
            L(this.hashCode()+".onEvent("+evName+")", evObj);

            // Matches the ready dir to a document by comparing its event name with the document's
            // zip event key, then stores that dir's progress on the 0..1000 scale.
            if(evName.equals("evZipDirReady")) {

                // ALL ZIPDIRS

                ZipDir zipDir = (ZipDir)evObj;
                for(int i=0;i<action.documents.length;i++) {
                    PdfDocument doc = action.documents[i];
                    if(doc.getZipEventKey().equals(zipDir.getEventName())) {

                        // FOUND DOC -> DEAL W/ ZIPDIRROGRESS

                        int value = zipDir.getProgress(1000);
                        progress[i] = zipDir.getProgress(1000);
                        AutoDownloadService.notifyProgress(service, action, progress);

                        // Returns false once the document reaches 1000 or the service stops
                        // running.
                        return service.running && value < 1000;
                    }
                }

                // DOC* NOT FOUND (*TRIED TO DL, BUT CAN NOT SAVE)

                return service.running;

            }else if(evName.equals("evZipDirDlError")) {

                // ALL ZIPDIRS

                ZipDir zipDir = (ZipDir)evObj;
                for(int i=0;i<action.documents.length;i++) {
                    PdfDocument doc = action.documents[i];
                    if(doc.getZipEventKey().equals(zipDir.getEventName())) {

                        // FOUND DOC -> DEAL W/ ZIPDIRDLERROR

                        progress[i] = -1;

                        // -1 marks the document failed. If that finishes the whole action, the
                        // document's page listener is unregistered.
                        boolean completed = AutoDownloadService.notifyProgress(service, action, progress);
                        if(completed) {
                            if(listeners != null && listeners[i] != null) {
                                listeners[i].unregister();

                            }
                        }
                        return service.running && !completed;
                    }
                }

                // DOC* NOT FOUND (*TRIED TO DL, BUT CAN NOT SAVE)

                return service.running;

            }else {

                // SINGLE ZIPDIR

                for(int i=0;i<action.documents.length;i++) {
                    PdfDocument doc = action.documents[i];
                    if(doc.getZipEventKey().equals(evName)) {

                        // FOUND DOC -> DEAL W/ ZIPDIRROGRESS

                        ZipDir dir = (ZipDir)evObj;
                        // For a page-by-page document this branch does nothing, and control falls
                        // through to the per-page calculation below.
                        if(zipDirs[i] != null) {

                            // PBP -> ZIPDIR triggers on each file downloaded, but we only update per page available

                        }else {

                            // ALL-IN-ONE -> ZIPDIR signals entire doc ready

                            int value = dir.getProgress(1000);
                            progress[i] = dir.getProgress(1000);
                            AutoDownloadService.notifyProgress(service, action, progress);

                            return service.running && value < 1000;
                        }

                        int pageCount = doc.getPageCount();
                        int totalProgress = dir.getProgress(1000);
                        // The dir's progress is divided by the page count; for example, 600 over 3
                        // pages stores 200.
                        progress[i] = totalProgress / pageCount;
                        AutoDownloadService.notifyProgress(service, action, progress);

                        return service.running && totalProgress < 1000;
                    }
                }
            }

            // An event that matches no document returns false.
            return false;
        }

        /* ------------------
         * DOC-P-P-D LISTENER
         * ------------------ */

        class DocPPDListener implements PdfPPDService.PPDListener {

            /**
             * Index of this document in the runner's zipDirs, listeners and progress arrays.
             */
            protected int index;
            /**
             * Counts reported pages that arrived unavailable. Any failure turns this document's
             * final progress into -1.
             */
            protected int failedCount;
            PdfPPDService.PPDBroadcastReceiver receiver;

            DocPPDListener(Context ctx, int index) {
                this.failedCount = 0;

                this.index = index;
                // Registers for page reports on this document's dir, so zipDirs[index] must
                // already be set.
                this.receiver = PdfPPDService.registerPageReceiver(ctx, zipDirs[index].getDir(), this);
            }

            void unregister() {
                try {
                    // Failures, such as a receiver that is already unregistered, are caught and
                    // logged.
                    service.unregisterReceiver(receiver);
                }catch (Throwable t) {
                    L("DocPPDListener["+index+"].unregister()", t);
                }
            }

            /**
             * Recomputes this document's progress from the availability array on each page report,
             * then posts the shared notification.
             */
            @Override
            public void onPageAvailable(int page, int totalDone, boolean[] available) {
                L("DocPPDListener["+index+"].onPageAvailable("+page+", "+totalDone+", boolean[])", null);
                boolean complete = false;

                int availableCount = 0;
                try {

                    // FAIL-SAFE: ONE FILE MISSING -> SET PROGRESS TO FALSE

                    if(page >= 0) {
                        // A negative page skips this check, so only explicit page reports can add
                        // failures.
                        if(!available[page]) failedCount ++;
                    }

                    for(int i=0;i<available.length;i++) {
                        if(available[i]) availableCount++;
                    }

                    // Progress is the share of available pages; for example, 3 of 4 available
                    // gives 750.
                    int value = availableCount*1000 / available.length;
                    progress[index] = value;

                }catch (Throwable t) {
                    L("DocPPDListener["+index+"].onPageAvailable("+page+", "+totalDone+", boolean[])", t);
                }

                int complDiscounted = availableCount+failedCount;
                int complAbsolute = availableCount;
                // The document is complete when available plus failed pages cover every entry, or,
                // for a negative page, when every entry is available. Example: 10 pages, 8
                // available and 2 failed is complete.
                if(complDiscounted == available.length || (page < 0 && complAbsolute == available.length)) {
                    complete = true;
                }

                // FAIL-SAFE: MARK PROGRESS AS FAILED IF ONE FILE MISSING

                if(complete && failedCount > 0) {
                    // A complete document with any failed page is marked -1, so the action's
                    // completion notice reports failure.
                    progress[index] = -1;
                }

                boolean done = AutoDownloadService.notifyProgress(service, action, progress);
                if(done || progress[index] == 1000 || complete) {
                    // Throws only after the notification is posted, once the action is done, this
                    // document reaches 1000, or it is complete.
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }
        }
    }
}
