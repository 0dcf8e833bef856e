/*
 * Wraps the app's P4PHttp request builders into small typed results, and builds OkHttp clients
 * with digest authentication and certificate pinning. Each fetch variant picks a builder and
 * executes it. On success it copies code, Last-Modified and body into a Response; otherwise it
 * copies only the error. createClient caches one client per credential key in clientCache, and
 * createDefaultClient builds one without authentication using the same timeouts. testConnection
 * runs at most one polling thread per URL, registered in testThreads. That thread repeats a
 * request from head or headWithParams and lets the callback choose the next delay or stop.
 */
package com.obnomex.util;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import strings.builder.outline.support.ClientKeyUtil;

import android.net.Uri;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.p4p.P4PHttp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class HttpHelper {

    public final static int DEFAULT_VALUE = 0;

    static {
        MediaType.parse("application/json; charset=utf-8");
        MediaType.parse("application/octet-stream");
        MediaType.parse("text/plain; charset=utf-8");
    }
    /**
     * Keyed by ClientKeyUtil.buildKey(user, pass), so calls with the same credentials share one
     * client instance.
     */
    private static HashMap<String,OkHttpClient> clientCache = new HashMap<>();
    static {
        CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
    	pinnerBuilder.build();
    }

    /**
     * Result holder. When the request was not valid, code stays 0 and body stays null, with error
     * set instead. isSuccess accepts exactly 200, so 204 or 304 count as failures.
     */
    public static class Response<T> {
        protected int code = 0;
        protected T body;
        protected Throwable error;
        protected java.util.Date lastModified;

        public T getBody() {
            return body;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return this.code==200;
        }
    }

    /**
     * Sends a POST through the given client with checksumMap as headers.
     */
    public static Response<String> fetchWithClient(OkHttpClient client, String url, Map<String,String> checksumMap) {
        Response<String> result = new Response<>();
        P4PHttp.RequestBuilder builder = App.getInstance().getHttp().createPostBuilder(Uri.parse(url), client);
        builder.withHeaders(checksumMap);
        P4PHttp.Response response = builder.execute();
        // Only valid responses set code and body; lastModified is null when the header is absent
        // or cannot be parsed as a date.
        if (response.isValid()) {
            result.code = response.getCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();
        } else {
            result.error = response.getError();
        }
        return result;
    }

    public static Response<String> fetch(String url) {
        Response<String> result = new Response<>();
        P4PHttp.Response response = App.getInstance().getHttp().getWithParams(url).execute();
        if (response.isValid()) {
            result.code = response.getCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();
        } else {
            result.error = response.getError();
        }
        return result;
    }
    
    /**
     * true uses getWithParams(url) and false uses get(url); both builders are built before
     * execution, unlike in fetch.
     */
    public static Response<String> fetchGetOrPost(String url, boolean get) {
        Response<String> result = new Response<>();
        P4PHttp.Response response = get ?
                App.getInstance().getHttp().getWithParams(url).build().execute() :
                App.getInstance().getHttp().get(url).build().execute();
        if (response.isValid()) {
            result.code = response.getCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();
        } else {
            result.error = response.getError();
        }
        return result;
    }
    
    /**
     * Rewrites every charset=macintosh in the body to charset=utf-8; a null body is left as it is.
     */
    public static Response<String> fetchFixCharset(String url) {
        Response<String> result = fetch(url);
        if (result.body!=null)
            result.body = result.body .replaceAll("charset=macintosh", "charset=utf-8");
        return result;
    }

    /**
     * Issues the request from postWithParams with no extra headers; fetchPutWithParams adds
     * headers from a map.
     */
    public static Response<String> fetchPut(String url) {
        Response<String> result = new Response<>();
        P4PHttp.Response response = App.getInstance().getHttp().postWithParams(url).execute();
        if (response.isValid()) {
            result.code = response.getCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();
        } else {
            result.error = response.getError();
        }
        return result;
    }
    
    public static Response<String> fetchPutWithParams(String url, Map<String,String> o) {
        Response<String> result = new Response<>();
        P4PHttp.RequestBuilder builder = App.getInstance().getHttp().postWithParams(url);
        builder.withHeaders(o);
        P4PHttp.Response response = builder.execute();
        if (response.isValid()) {
            result.code = response.getCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();
        } else {
            result.error = response.getError();
        }
        return result;
    }

    /**
     * asZippedText configures the builder before execution; the result is then handled as in
     * fetch.
     */
    public static Response<String> fetchWithOptions(String url) {
        P4PHttp.RequestBuilder builder = App.getInstance().getHttp().getWithParams(url);
        builder.asZippedText();
        P4PHttp.Response response = builder.execute();
        Response<String> result = new Response<>();
        if (response.isValid()) {
            result.code = response.getCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
            result.body = response.getBody();
        } else {
            result.error = response.getError();
        }
        return result;
    }

    /**
     * The body goes to outputFile through toFile, so the returned Response has no body, only the
     * code and date or the error.
     */
    public static Response<Void> downloadToFile(String url, File outputFile) {
        Response<Void> result = new Response<>();
        P4PHttp.RequestBuilder builder = App.getInstance().getHttp().getWithParams(url);
        builder.toFile(outputFile);
        P4PHttp.Response response = builder.execute();
        if (response.isValid()) {
            result.code = response.getCode();
            result.lastModified = response.getHeaders().getDate("Last-Modified");
        } else {
            result.error = response.getError();
        }
        return result;
    }

    /**
     * Builds a client with digest authentication and certificate pinning, cached per user and
     * pass. Pins loaded from ClientConfig.getEntries() are read only when the client is first built; later
     * changes don't reach a cached client.
     */
    public static OkHttpClient createClient(String user, String pass) {
        final String key = ClientKeyUtil.buildKey(user, pass);
        OkHttpClient cachedClient = clientCache.get(key);
        if (cachedClient==null) {
            OkHttpClient client = new OkHttpClient();
            Credentials instance = new Credentials(user, pass);
            DigestAuthenticator digestAuthenticator = new DigestAuthenticator(instance);
            OkHttpClient.Builder builder = client.newBuilder();
            // 30 s to connect and 60 s per read or write; createDefaultClient uses the same
            // values.
            builder.connectTimeout(30000, MILLISECONDS);
            builder.readTimeout(60000, MILLISECONDS);
            builder.writeTimeout(60000, MILLISECONDS);
            String hostName = P4PConsts.Pinning.HOST;

            // All pins apply to one host. OkHttp accepts a connection to that host when the served
            // chain matches any one pin, and it does not pin other hosts.
            CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
            pinnerBuilder.add(hostName, P4PConsts.Pinning.PIN_PRIMARY);
            pinnerBuilder.add(hostName, P4PConsts.Pinning.PIN_SECONDARY);
            final String b = P4PConsts.Pinning.PIN_TERTIARY;
            pinnerBuilder.add(hostName, b);

            // Extra pins from config are added to the three fixed ones; a null or empty list adds
            // nothing.
            List<String> customEntries = ClientConfig.getEntries();
            if (customEntries!=null && customEntries.size()>0) {
                for (String s : customEntries)
                    pinnerBuilder.add(hostName, s);
            }

            CertificatePinner builtCertPinner = pinnerBuilder.build();
            builder.certificatePinner(builtCertPinner);
            builder.authenticator(digestAuthenticator);
            cachedClient = builder.build();
            // Cached after building, so later calls with the same key skip all of this.
            clientCache.put(key, cachedClient);
        }
        return cachedClient;
    }

    public static OkHttpClient createDefaultClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(30000, MILLISECONDS);
        builder.readTimeout(60000, MILLISECONDS);
        builder.writeTimeout(60000, MILLISECONDS);
        return builder.build();
    }

    /**
     * Maps each URL to its running test thread. It is guarded by its own monitor, both in
     * testConnection and when a thread removes itself.
     */
    private final static HashMap<String,HttpConnectionTestThread> testThreads = new HashMap<>();

    /**
     * Returns true when a new test thread was started. If one already runs for url, only its
     * callback is replaced and false is returned. headMethod is then ignored, so the running
     * thread keeps its original request type.
     */
    public static boolean testConnection(String url, boolean headMethod, HttpConnectionTestCallback callback) {
        synchronized(testThreads) {
            HttpConnectionTestThread thread = testThreads.get(url);
            if (thread!=null) {
                thread.setCallback(callback);
                return false;
            }
            thread = new HttpConnectionTestThread(url, headMethod, callback);
            testThreads.put(url, thread);
            thread.start();
        }
        return true;
    }

    /**
     * Called on the test thread after every request, not on the caller's thread.
     */
    public interface HttpConnectionTestCallback {
        /** @return time to next call in ms; neg value to abort test */
        int onResult(boolean success, int httpCode);
    }

    private static class HttpConnectionTestThread extends Thread {

        private String url;
        private boolean headMethod = false;
        private HttpConnectionTestCallback callback;

        public HttpConnectionTestThread(String url, boolean headMethodAllowed, HttpConnectionTestCallback callback) {
            this.url = url;
            this.headMethod = headMethodAllowed;
            this.callback = callback;
        }

        /**
         * Synchronized with the callback call in run, so a swap never happens while onResult is
         * running.
         */
        synchronized void setCallback(HttpConnectionTestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean running = true;
            while (running) {
                try {
                    P4PHttp.RequestBuilder builder;
                    if (headMethod) {
                        builder = App.getInstance().getHttp().headWithParams(url);
                    } else {
                        builder = App.getInstance().getHttp().head(url);
                    }
                    P4PHttp.Response res = builder.execute();
                    boolean success = res.hasResponse();
                    int code = res.getCode();
                    // Starts at -1, so a missing callback stops the thread after this request.
                    int waitTillNext = -1;
                    synchronized(this) {
                        if (callback!=null)
                            waitTillNext = callback.onResult(success, code);
                    }
                    // A negative delay ends the loop, and zero repeats at once without sleeping. A
                    // positive value, e.g. 5000, sleeps that many ms before the next request.
                    if (waitTillNext<0) {
                        running = false;
                    }
                    if (waitTillNext<=0)
                        continue;
                    try { Thread.sleep(waitTillNext); } catch (Throwable tt) { }
                } catch (Throwable t) {
                    running = false;
                }
            }
            // Unregistering lets a later testConnection for this url start a new thread.
            synchronized(testThreads) {
                testThreads.remove(url);
            }
        }
    }
}
