/*
 * Collects app events, keeps them in a local queue in the main process and posts them in batches
 * to a URL taken from the loaded config. An Initializer gathers app and device settings once and
 * then builds the single tracker. That tracker wires up the session tracker, event queue, config
 * and cross-process channel, and registers with TrackingManager. trackEvent builds a JSON event
 * and either enqueues it and calls scheduleSend, or, in a secondary process, dispatches it so the
 * main process's onMessage enqueues it. scheduleSend runs sendEvents on a single-thread scheduler,
 * spacing requests by a minimum interval measured from lastSendTime, and each batch is committed
 * as sent or not from the server's status reply.
 */
package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PConsts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PLifeTracker implements MultiProcessComm.Callback, TrackingManager.TrackingEntity {

    /**
     * Stays null until Initializer.initialize runs; getInstance returns it unchecked, and
     * isTesterDevice relies on its catch to turn a null here into false.
     */
    protected static P4PLifeTracker instance;

    public static P4PLifeTracker getInstance() {
        return instance;
    }

    /**
     * Immediate sends, delayed sends and session-end tasks all run on this one thread, so two
     * sendEvents calls never run at the same time.
     */
    protected ScheduledExecutorService scheduler;
    public static final int flagOff = 0;

    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    protected Initializer initializer;
    protected Config config;
    protected EventQueue eventQueue;
    protected SessionTracker sessionTracker;
    protected MultiProcessComm processComm;

    protected OkHttpClient httpClient;

    /**
     * Epoch seconds of the last send attempt, read and written under synchronized(this); it starts
     * at 0, so the first computed gap is huge and the first send is never delayed.
     */
    protected long lastSendTime;

    /**
     * processComm must exist before the SessionTracker is built, because SessionTracker's
     * constructor adds itself to processComm.callbacks and registers activity callbacks through
     * initializer.application.
     */
    protected P4PLifeTracker(Initializer initializer) {
        this.initializer = initializer;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        processComm = new MultiProcessComm(this);
        processComm.callbacks.add(this);
        sessionTracker = new SessionTracker(this);

        eventQueue = new EventQueue(this);
        config = new Config(this);
        TrackingManager.getInstance().addEntity(this);
    }


    /**
     * Errors are swallowed so that an exception here cannot escape TrackingManager's notify loop
     * and skip the other entities.
     */
    @Override
    public void onTrackingResumed() {

        try {
            sessionTracker.startSession();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onTrackingPaused() {

        try {
            eventQueue.pauseTracking();
        } catch (Throwable t) {
        }


    }

    /**
     * Refilled by the data provider before each send; its non-null values go out as strings inside
     * the "cp" JSON form field.
     */
    protected Map<String, Object> extraParams = new HashMap<String, Object>();

    /**
     * Applies the same gates as sendEvents, then decides the delay. With the default interval of
     * 10 s and a last send 4 s ago, waitSeconds is 6 and the send is scheduled 6 s later; force,
     * or a gap of 10 s or more, queues it at once on the scheduler.
     */
    public void scheduleSend(final boolean force) {
        if(TrackingManager.getInstance().isTrackingOff()) return;
        if (config == null) return;
        if (!config.isRecent()) return;
        if (!config.hasUsableUrl()) return;

        final long secondsSinceLastSend;
        final long now = currentTimeSeconds();
        synchronized (this) {
            secondsSinceLastSend = now - lastSendTime;
        }

        final long waitSeconds = config.json.optLong("minRequestIntervalSeconds", 10) - secondsSinceLastSend;
        if (force || waitSeconds <= 0) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    sendEvents(force);
                }
            });
        } else {

            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    sendEvents(force);
                }
            }, waitSeconds, TimeUnit.SECONDS);
        }
    }


    // initial XOR key of the local queue/cache file streams
    static final byte[] randMap = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Each byte read from the file is XORed with a rolling key copied from randMap. After every
     * key-length block the whole key is XORed with the last raw file byte, which is the same
     * encoded byte the writer used to update its key. A file written by openEncryptingStream
     * therefore reads back byte for byte, provided both sides start from the same key at offset 0.
     * Only the single-byte read is overridden, so bulk reads go through InputStream's default loop
     * over read().
     */
    InputStream openDecryptingStream(File file) throws FileNotFoundException {
        final FileInputStream fis = new FileInputStream(file);
        final BufferedInputStream bis = new BufferedInputStream(fis);
        final byte[] buff = new byte[randMap.length];
        System.arraycopy(randMap, 0, buff, 0, buff.length);
        return new InputStream() {

            int buffPos = 0;

            @Override
            public int read() throws IOException {
                int r = bis.read();
                if (r < 0) return r;
                // Masking keeps the result in 0..255, so -1 remains the only end-of-stream value.
                int res = (r ^ buff[buffPos]) & 0xFF;
                buffPos++;
                if (buffPos >= buff.length) {
                    buffPos = 0;
                    for (int k = 0; k < buff.length; ++k)
                        buff[k] = (byte) ((buff[k] ^ r) & 0xFF);
                }
                return res;
            }

            @Override
            public void close() throws IOException {
                fis.close();
            }
        };
    }


    /**
     * Mirror of openDecryptingStream. The key is advanced with the encoded byte w, not the input
     * i, because the reader only sees encoded bytes. FileOutputStream truncates an existing file,
     * so each open rewrites the whole file.
     */
    OutputStream openEncryptingStream(File file) throws IOException {


        if (!file.exists()) {
            file.createNewFile();
        }
        file.canWrite();

        final FileOutputStream fos = new FileOutputStream(file);
        final BufferedOutputStream bos = new BufferedOutputStream(fos);
        final byte[] buff = new byte[randMap.length];
        System.arraycopy(randMap, 0, buff, 0, buff.length);
        return new OutputStream() {

            int buffPos = 0;

            @Override
            public void write(int i) throws IOException {
                int w = (i ^ buff[buffPos]) & 0xFF;
                bos.write(w);
                buffPos++;
                if (buffPos >= buff.length) {
                    buffPos = 0;
                    for (int k = 0; k < buff.length; ++k)
                        buff[k] = (byte) ((buff[k] ^ w) & 0xFF);
                }
            }

            @Override
            public void close() throws IOException {
                bos.flush();
                bos.close();
                fos.close();
            }

            @Override
            public void flush() throws IOException {
                bos.flush();
            }
        };
    }


    /**
     * Rechecks the interval because a delayed run can find that a send has happened since it was
     * scheduled. It takes up to maxEventsPerRequest events (default 10) and posts them as a form.
     * It commits the batch as successful only when the reply's status is "ok" in any letter case.
     * Every path after takeBatch reaches commitBatch, including the catch block.
     */
    protected void sendEvents(boolean force) {
        if(TrackingManager.getInstance().isTrackingOff()) return;
        if (config == null) return;
        if (!config.isRecent()) return;
        if (!config.hasUsableUrl()) return;
        try {

            // check interval first

            long secondsSinceLastSend;
            long minRequestIntervalSeconds;
            final long now = currentTimeSeconds();
            synchronized (this) {
                secondsSinceLastSend = now - lastSendTime;
            }
            minRequestIntervalSeconds = config.json.optLong("minRequestIntervalSeconds", 10);
            long waitSeconds = minRequestIntervalSeconds - secondsSinceLastSend;

            if (!force && waitSeconds > 0) {
                log("sendEventsImpl needs to wait " + waitSeconds + " seconds..");
                return;
            }


            // The cast requires the data provider to be an App; any other type throws here, and
            // the catch commits a failed batch.
            String udid = ((App) initializer.dataProvider).getInstanceParams().getUdid();
            initializer.dataProvider.fillTrackingParams(extraParams);

            log("sendEventsImpl( force=" + force + " ) attempt to send..");
            synchronized (this) {
                // Set before the request goes out, so the minimum interval counts from the
                // attempt, including attempts that fail.
                lastSendTime = currentTimeSeconds();
            }

            JSONArray evBatch = eventQueue.takeBatch(config.json.optInt("maxEventsPerRequest", 10));
            if (evBatch.length() == 0) {
                if (initializer != null && initializer.loggingEnabled)
                    Log.i("P4PLifeTracker", " -> nothing to send..");

                // An empty batch is closed the same way as a failed one before returning.
                eventQueue.commitBatch(false);
                return;
            }


            OkHttpClient client = createHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(config.json.optString("url"));

            FormBody.Builder fb = new FormBody.Builder();
            fb.add("udid", udid);
            fb.add("application_id", initializer.applicationId);
            fb.add("pkg", initializer.packageName);
            fb.add("libv", "android-1");
            fb.add("os", Build.VERSION.RELEASE);
            fb.add("sys", "Android");
            fb.add("app", initializer.appVersion);
            fb.add("dev", initializer.deviceInfo);
            fb.add("lang", Locale.getDefault().getLanguage());
            Configuration cfg = initializer.application.getResources().getConfiguration();
            // Concatenates the two codes as decimal strings, so mcc 123 and mnc 45 give "12345".
            fb.add("car", Integer.toString(cfg.mcc) + Integer.toString(cfg.mnc));
            fb.add("time", Long.toString(currentTimeSeconds()));
            fb.add("push", NotificationManagerCompat.from(initializer.application).areNotificationsEnabled() ? "1" : "0");


            // -1 marks an unknown install time, and the field is then left out; firstInstallTime
            // is in milliseconds and is divided down to seconds.
            long installDate = -1;
            try {
                PackageInfo pi = initializer.application.getPackageManager().getPackageInfo(initializer.application.getPackageName(), 0);
                installDate = pi.firstInstallTime / 1000;
            } catch (Throwable t) {
            }
            if (installDate > -1) {
                fb.add("install_date", Long.toString(installDate));
            }

            // Null values are skipped. "tester" is set to "1" on a tester device and otherwise
            // removed, so a provider-supplied tester entry never reaches the server from a normal
            // device.
            JSONObject cp = new JSONObject();
            for( String k : extraParams.keySet()) {
                Object v = extraParams.get(k);
                if( v != null && v != null )
                    cp.put(k, v.toString());
            }
            if( isTesterDevice() ) {
                cp.put("tester", "1");
            } else {
                cp.remove("tester");
            }
            fb.add("cp", cp.toString());

            fb.add("ev", evBatch.toString());
            requestBuilder.method("POST", fb.build());


            Request request = requestBuilder.build();
            // This is a blocking call on the scheduler thread. A body that is not JSON throws into
            // the catch, and a missing status counts as "error".
            Response response = client.newCall(request).execute();
            response.headers().get("Last-Modified");
            String responseBody = response.body().string();

            String status = new JSONObject(responseBody).optString("status", "error");
            boolean send_success = status.equalsIgnoreCase("ok");
            eventQueue.commitBatch(send_success);
            // lastSendTime was just updated, so this chained call waits the full interval before
            // the next batch; repeated successes drain the queue one batch at a time.
            if (send_success)
                scheduleSend(false);


        } catch (Throwable t) {
            if (initializer != null && initializer.loggingEnabled)
                Log.e("P4PLifeTracker", "sendEventsImpl", t);
            eventQueue.commitBatch(false);
        }
    }

    /**
     * Index i of the trackEvent arguments is stored under p(i+1); the array length caps events at
     * 10 parameters, which trackEvent enforces.
     */
    private static final String[] eventParamNames = new String[]{
        "p1",
                "p2",
                "p3",
                "p4",
                "p5",
                "p6",
                "p7",
                "p8",
                "p9",
                "p10",};

    /**
     * The parameter-count check sits outside the try, so IllegalArgumentException is the only
     * error a caller sees. A null array means no parameters, while a null element throws on
     * toString and the event is silently dropped.
     */
    public void trackEvent(String e, Object... p) {
        if(TrackingManager.getInstance().isTrackingOff()) return;

        if (initializer == null) {
            log("NOT INITIALIZED -> dropping event: " + e);
            return;
        }
        if ((p != null) && (p.length > 10)) {
            throw new IllegalArgumentException("MAX_PARAM_NUMBER exceeded ( " + p.length + " )");
        }
        try {

            JSONObject eventObj = new JSONObject();
            long ts = currentTimeSeconds();
            eventObj.put("t", Long.toString(ts));
            eventObj.put("c", e);

            // The default of 1 survives only when the active network is connected but is neither
            // mobile nor Wi-Fi.
            int networkType = 1;
            //networkType UNKNOWN 1
            //networkType MOBILE  2
            //networkType WIFI    3
            //networkType OFFLINE 0

            // check network type
            try {
                ConnectivityManager conman = (ConnectivityManager) initializer.application.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni_active = conman.getActiveNetworkInfo();
                if (ni_active != null && ni_active.isConnected()) {
                    if (ni_active.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkType = 2;
                    } else if (ni_active.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = 3;
                    }
                } else {
                    networkType = 0;
                }

            } catch (Throwable t) {
                if (initializer != null && initializer.loggingEnabled)
                    Log.e("P4PLifeTracker", "getNetworkType", t);
                // Any failure while probing connectivity reports offline.
                networkType = 0;
            }

            eventObj.put("n", Integer.toString(networkType));

            // put in parameters
            if (p != null) {
                for (int i = 0; i < p.length; i++) {
                    eventObj.put(eventParamNames[i], p[i].toString());
                }
            }

            log("trackEvent: " + eventObj.toString());


            // In the main process the off switch is checked again just before enqueueing, since it
            // may have flipped while the event was being built.
            if (initializer.isMainProcess) {
                if(!TrackingManager.getInstance().isTrackingOff()) {
                    eventQueue.enqueue(eventObj);
                    scheduleSend(false);
                }
            } else {
                processComm.dispatch("sendEventMultiprocess", eventObj.toString());
            }
        } catch (Throwable t) {
            if (initializer != null && initializer.loggingEnabled)
                Log.e("P4PLifeTracker", "trackEvent", t);
        }
    }

    // 1 production, 0 staging; set when the tracker is initialized
    public static int mode = 1;

    public static Initializer createInitializer(Application application, AppInstanceDataProvider appDataProvider, boolean productionMode) {
        return new Initializer(application, appDataProvider, productionMode);
    }

    /**
     * Settings are collected by chained setters, and each setter is ignored once initialize has
     * run, so the values are frozen at the first initialize. Production and staging use different
     * queue and cache file names.
     */
    public static class Initializer {
        protected Application application;

        protected AppInstanceDataProvider dataProvider;
        protected File queueFile, cacheFile;

        protected Map<String, String[]> certificatePins;
        protected boolean loggingEnabled = false;
        protected boolean initialized = false;
        protected String configFileName;
        protected boolean productionMode;


        protected String
                applicationId = null,
                packageName = null,
                appVersion = null,
                deviceInfo = null,
                deviceSignature = null;
        protected boolean isMainProcess = true;
        protected String trackerUrl = null, siteName = null;
        protected String[] trackingIds;

        protected Initializer(Application application, AppInstanceDataProvider appDataProvider, boolean productionMode) {
            this.application = application;
            // TrackingManager is created here if absent, because the tracker constructor registers
            // with it and the send paths query it.
            if (TrackingManager.getInstance() == null) {
                TrackingManager.init(application);
            }
            dataProvider = appDataProvider;
            queueFile = new File(application.getFilesDir(), productionMode ? "p4plife.anq" : "p4plife-sta.anq");
            cacheFile = new File(application.getFilesDir(), productionMode ?  "p4plife.anc" : "p4plife-sta.anc");
            certificatePins = new HashMap<String, String[]>();
            this.productionMode = productionMode;
        }

        public Initializer setApplicationId(String applicationId) {
            if (initialized) return this;
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Pins are stored per host, so a second call for the same host replaces the earlier pins.
         */
        public Initializer addCertificatePin(String host, String... pins) {
            if (initialized) return this;
            certificatePins.put(host, pins);
            return this;
        }

        public Initializer setTrackingIds(String trackerUrl, String... ids) {
            if (initialized) return this;
            this.trackerUrl = trackerUrl;
            this.trackingIds = ids;
            return this;
        }

        public Initializer setSiteName(String siteName) {
            if (initialized) return this;
            this.siteName = siteName;
            return this;
        }

        public Initializer setLoggingEnabled(boolean loggingEnabled) {
            if (initialized) return this;
            this.loggingEnabled = loggingEnabled;
            return this;
        }

        public Initializer setMultiProcess() {
            if (initialized) return this;
            isMainProcess = false;
            return this;
        }

        /**
         * The config file name is built as prefix + applicationId + ".config.json". applicationId
         * and packageName default to the app's package name, and appVersion becomes
         * "versionName(versionCode)", or "0.0.0(0)" if the lookup fails. The tracker is created
         * last because its constructor reads these fields.
         */
        public void initialize() {
            if (initialized) return;
            initialized = true;


            // The config prefixes are read from P4PConsts.instance, so it must exist first.
            if( P4PConsts.instance == null )
                P4PConsts.init();

            configFileName = productionMode ? P4PConsts.instance.productionLifeConfigPrefix : P4PConsts.instance.stagingLifeConfigPrefix;
            mode = productionMode ? 1 : 0;
            if (packageName == null)
                packageName = application.getPackageName();

            if (applicationId == null) applicationId = application.getPackageName();


            configFileName += applicationId;
            configFileName += ".config.json";


            if (appVersion == null) {
                appVersion = "0.0.0(0)";
                try {
                    PackageInfo pi = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                    appVersion = pi.versionName + "(" + pi.versionCode + ")";
                } catch (Throwable t) {
                }
            }
            // Builds "brand;model;AxB;dpi" with the smaller dp size first. For a 1080x2340 px
            // screen at density 2.75 this gives 393 and 851 dp and 440 dpi, hence "393x851;440";
            // if the display metrics throw, the sizes stay "0x0;0".
            if (deviceInfo == null) {
                if (deviceSignature == null) {
                    String deviceBrand = Build.MANUFACTURER;
                    String deviceModel = Build.MODEL;
                    int[] sizeMetric = new int[3];
                    try {
                        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics m = new DisplayMetrics();
                        display.getMetrics(m);
                        display.getRealMetrics(m);
                        float density = application.getResources().getDisplayMetrics().density;
                        int w = Math.round(m.heightPixels / density);
                        int h = Math.round(m.widthPixels / density);
                        if (h > w) {
                            sizeMetric[0] = w;
                            sizeMetric[1] = h;
                        } else {
                            sizeMetric[0] = h;
                            sizeMetric[1] = w;
                        }
                        sizeMetric[2] = m.densityDpi;
                    } catch (Throwable t) {
                    }

                    deviceSignature = deviceBrand + ";" + deviceModel + ";" + sizeMetric[0] + "x" + sizeMetric[1] + ";" + sizeMetric[2];
                }
                deviceInfo = deviceSignature;
            }

            instance = new P4PLifeTracker(this);
        }
    }

    /**
     * Returns true only when a marker file named after the package exists in the app's external
     * files directory. Any failure, including an uninitialized tracker or a missing directory,
     * yields false.
     */
    public static boolean isTesterDevice() {
        try {
            File externalFilesDir = instance.initializer.application.getExternalFilesDir(null);
            File f = new File(externalFilesDir, "is_p4plife_tester_" + instance.initializer.application.getPackageName());
            return f.exists();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only the main process enqueues relayed events. The command still returns true in every
     * process so it counts as handled, and any other command returns false for other callbacks to
     * take.
     */
    @Override
    public boolean onMessage(String cmd, String pay) {
        if (cmd.equals("sendEventMultiprocess")) {
            if (initializer.isMainProcess) {
                // we were called from another process
                // dispatch event from within here
                try {
                    JSONObject eventObj = new JSONObject(pay);
                    eventQueue.enqueue(eventObj);
                    scheduleSend(false);
                } catch (Throwable t) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Built once and cached in httpClient, with 60 s connect, read and write timeouts. Hosts with
     * a null or empty pin array are skipped, and a pinner is installed only if at least one pin
     * was added.
     */
    OkHttpClient createHttpClient() {
        if (httpClient != null) return httpClient;

        OkHttpClient.Builder b = new OkHttpClient().newBuilder();
        b.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        b.readTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        b.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);


        if (!initializer.certificatePins.isEmpty()) {
            CertificatePinner.Builder pinBuilder = new CertificatePinner.Builder();
            boolean hasPins = false;
            for (String hostName : initializer.certificatePins.keySet()) {
                String[] pins = initializer.certificatePins.get(hostName);
                if (pins == null) continue;
                if (pins.length == 0) continue;
                for (int i = 0; i < pins.length; i++) {
                    pinBuilder.add(hostName, pins[i]);
                }
                hasPins = true;
            }
            // one pinner for all hosts, a later one would replace the earlier
            if (hasPins) {
                b.certificatePinner(pinBuilder.build());
            }
        }

        return (httpClient = b.build());
    }

    /**
     * Epoch seconds, truncated; used for event timestamps, the "time" field and the send-interval
     * arithmetic.
     */
    public long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public void log(String msg) {
        if (initializer != null && initializer.loggingEnabled)
            Log.i("P4PLifeTracker", msg);
    }

}
