/*
 * Builds and runs HTTP calls on OkHttp: a factory method (get, head, their WithParams variants,
 * postWithParams) picks a plain client or a digest-authenticated pinned client and returns a
 * RequestBuilder. The builder's build() adds the User-Agent, headers and body and attaches a
 * ResponseProcessor. The resulting Request runs synchronously with execute(), or asynchronously
 * with enqueue(), which reports completion by posting the request on the event bus as
 * "P4PHttp_asyncReqDone". Each processor fills the Response object, turning the body into a
 * string, a file or unzipped text, and stores failures in it instead of throwing.
 */
package com.obnomex.p4p;

import android.net.Uri;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.analytics.TrackingManager;
import com.obnomex.events.EV;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

/**
 * Utility for http requests.
 */
@SuppressWarnings("unused")
public class P4PHttp {

    /**
     * Content type given to the file part of multipart uploads in build().
     */
    private static final MediaType octetStreamType;
    /**
     * Authenticated clients keyed by partner id concatenated with partner secret; filled lazily by
     * getAuthenticatedClient and never removed from.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private HashMap<String, OkHttpClient> clientCache;

    static {
        MediaType.parse("application/json; charset=utf-8");
        octetStreamType = MediaType.parse("application/octet-stream");
        MediaType.parse("text/plain; charset=utf-8");
        MediaType.parse("text/xml; charset=utf-8");
    }

    /**
     * Package-private, so instances are created only from within this package.
     */
    P4PHttp() {
        clientCache = new HashMap<>();
    }

    /**
     * Only the values build() branches on (HEAD, DELETE, POST) change the OkHttp method from its
     * default GET.
     */
    public enum  METHOD{ GET, POST, PUT, HEAD, DELETE}

    /**
     * Builds a fresh client on every call with a 30 s connect timeout and 60 s read and write
     * timeouts; the unauthenticated factory methods call it per request, so those clients are not
     * shared.
     */
    public OkHttpClient createBaseClient(){
        OkHttpClient c_base = new OkHttpClient();
        OkHttpClient.Builder clientBuilder = c_base.newBuilder();
        clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(60000, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        return clientBuilder.build();
    }

    public OkHttpClient getAuthenticatedClient(){

        // The cache key is the two strings joined, e.g. "abc" and "xyz" give "abcxyz"; if the
        // config changes, a new client is built for the new pair and the old one stays cached.
        final ClientConfig config = ClientConfig.instance;
        String partnerId = config.partnerId;
        String partnerSecret = config.partnerSecret;
        String key = partnerId + partnerSecret;
        OkHttpClient c = clientCache.get(key);
        if(c == null){
            OkHttpClient c_base = createBaseClient();
            // Digest authentication answers server challenges with the partner credentials.
            DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(partnerId, partnerSecret));

            OkHttpClient.Builder clientBuilder = c_base.newBuilder();
            clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(60000, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(60000, TimeUnit.MILLISECONDS);
            // Pins the API host to three built-in pins plus any extra pins from ClientConfig, so a
            // TLS connection to that host succeeds only if its chain matches one of them; other
            // hosts are not pinned.
            final String host = P4PConsts.Pinning.HOST;
            CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();
            certBuilder.add(host, P4PConsts.Pinning.PIN_PRIMARY);
            certBuilder.add(host, P4PConsts.Pinning.PIN_SECONDARY);
            certBuilder.add(host, P4PConsts.Pinning.PIN_TERTIARY);
            final List<String> entries = ClientConfig.getEntries();
            // A null or empty entries list adds no extra pins.
            if(entries != null && entries.size() > 0) {
                for (String eBuilder : entries) certBuilder.add(host, eBuilder);
            }
            clientBuilder.certificatePinner(certBuilder.build());
            clientBuilder.authenticator(authenticator);
            // Built once per credential pair, so later calls with the same pair reuse this client
            // and its connection pool.
            c = clientBuilder.build();
            clientCache.put(key, c);
        }
        return c;

    }

    /**
     * One runnable call: client, OkHttp request and processor are set by RequestBuilder.build(),
     * and response holds the outcome once execute() or the async callback has finished.
     */
    public static class Request {
        protected OkHttpClient client;
        protected ResponseProcessor processor;
        protected okhttp3.Request okRequest;
        protected Response response;
        /**
         * Guards execute() so a second run of the same request cannot start while one is in
         * progress.
         */
        protected AtomicBoolean running = new AtomicBoolean(false);

        protected Request(){}

        /**
         * The callbacks run on an OkHttp background thread; listeners receive this Request and
         * read the outcome through getResponse().
         */
        public void enqueue() {
            client.newCall(okRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failures become a Response with requestError set and no raw
                    // response, so getCode() returns -1.
                    response = new Response(Request.this, e);
                    running.set(false);
                    EV.post("P4PHttp_asyncReqDone", Request.this);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    try {
                        Response p4PResponse = new Response(Request.this, response);
                        // The processor consumes the body and returns the Response to keep; any
                        // throw replaces it with a new Response that carries the throwable as
                        // requestError and no raw response.
                        Request.this.response = processor.process(p4PResponse);
                    } catch (Throwable t) {
                        Request.this.response = new Response(Request.this, t);
                    }
                    running.set(false);
                    EV.post("P4PHttp_asyncReqDone", Request.this);
                }
            });
        }

        public Response execute(){
            // getAndSet returns the previous flag, so a call made while another execute() is
            // running returns null at once.
            if(running.getAndSet(true)) return null;
            running.set(true);
            Response response = null;
            try {
                // Blocks the calling thread; on Android's main thread this throws
                // NetworkOnMainThreadException, which ends up as the response's requestError.
                okhttp3.Response rawresponse = client.newCall(okRequest).execute();
                response = new Response(this, rawresponse);
                // The processor fills body or processError on the same Response and returns it.
                this.response = processor.process(response);
            } catch (Throwable t){
                // Covers network failures and processor throws alike, so execute() never throws.
                this.response = new Response(this, t);
            }
            running.set(false);
            return this.response;
        }

        public Response getResponse(){
            return this.response;
        }

    }

    /**
     * Outcome of one call: raw is set when the server answered, requestError when the call or
     * processor failed, and body or processError by the processor.
     */
    public static class Response {
        protected okhttp3.Response raw = null;
        protected String body = null;
        protected Throwable requestError = null;
        protected Throwable processError = null;

        protected Response(Request request, okhttp3.Response raw){
            this.raw = raw;
        }

        protected Response(Request request, Throwable requestError){
            this.requestError = requestError;
        }

        /**
         * -1 means no HTTP answer, e.g. a connection failure.
         */
        public int getCode(){
            if(raw == null) return -1;
            return raw.code();
        }

        /**
         * True when the server answered, even if reading the body failed afterwards; isValid()
         * also checks that.
         */
        public boolean hasResponse(){
            return raw != null && requestError == null;
        }

        public String getBody(){return body;}

        /**
         * A call error takes precedence over a processing error.
         */
        public Throwable getError(){
            if(requestError != null) return requestError;
            return processError;
        }

        public Headers getHeaders() {
            if(raw == null) return null;
            return raw.headers();
        }

        /**
         * Valid only with a raw answer and no error at either stage; the HTTP status is not
         * checked, so a 500 with a readable body still counts as valid.
         */
        public boolean isValid() {
            return raw != null && requestError == null && processError == null;
        }
    }

    /**
     * Receives a Response holding raw and returns the Response to keep; implementations record
     * failures in processError instead of throwing.
     */
    public interface ResponseProcessor {
        public Response process(Response response);
    }

    /**
     * Reads the whole body into memory as a string; build() uses it when no processor was chosen.
     */
    protected static class StringResponseProcessor implements ResponseProcessor {
        @Override
        public Response process(Response response) {
            try {
                // string() reads to the end and closes the body.
                response.body = response.raw.body().string();
            } catch (Throwable t) {
                response.processError = t;
            }
            return response;
        }

    }

    /**
     * Streams the body into target, replacing any existing file; body stays null.
     */
    protected static class DownloadFileProcessor implements ResponseProcessor {
        protected File target;
        protected DownloadFileProcessor(File target) {
            this.target = target;
        }

        @Override
        public Response process(Response response) {
            try {
                InputStream is = response.raw.body().byteStream();
                // 100 KiB buffer; the loop ends when a read returns -1 at end of stream.
                byte[] buffer = new byte[102400];
                if (target.exists()) target.delete();
                FileOutputStream fos = new FileOutputStream(target);
                int readLen = is.read(buffer, 0, 102400);
                while (readLen >= 0) {
                    fos.write(buffer, 0, readLen);
                    // After a read shorter than the buffer the thread pauses 5 ms before reading
                    // again.
                    if(readLen < 102400) try { Thread.sleep(5);}catch (Exception ignored){}
                    // Later reads go through FilesUtil.readFully; the loop writes whatever length
                    // it returns and stops once that length is negative.
                    readLen = FilesUtil.readFully(is, buffer);
                }
                is.close();
                fos.flush();
                fos.close();
            } catch (Throwable t) {
                response.processError = t;
            }
            return response;
        }
    }

    /**
     * Decodes only the first entry of a zip body as UTF-8 text into body.
     */
    protected static class ZippedTxtFileProcessor implements ResponseProcessor {

        @Override
        public Response process(Response response) {
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(response.raw.body().byteStream());
                ZipInputStream zipStream = new ZipInputStream(bufferedInputStream);
                ZipEntry entry;
                entry = zipStream.getNextEntry();
                // An archive with no entries leaves body null without an error, so isValid() is
                // true while getBody() returns null.
                if (entry == null) return response;

                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                byte[] buffer = new byte[102400];
                // ZipInputStream returns -1 at the end of the current entry, so the loop stops
                // there and later entries are ignored.
                int readLen = zipStream.read(buffer, 0, 102400);
                while (readLen >= 0) {
                    bao.write(buffer, 0, readLen);
                    readLen = zipStream.read(buffer, 0, 102400);
                }
                zipStream.closeEntry();
                zipStream.close();
                bao.close();
                // Decoded only after the whole entry is buffered, so a multi-byte character split
                // across two reads stays intact.
                response.body = new String(bao.toByteArray(), "utf-8");

            } catch (Throwable t) {
                response.processError = t;
            }
            return response;
        }
    }

    /**
     * Collects options, then build() turns them into a Request; each build() or execute() makes a
     * new Request from the same okBuilder.
     */
    public static class RequestBuilder {
        protected okhttp3.Request.Builder okBuilder;
        protected METHOD method;
        protected Request request;
        protected ResponseProcessor processor;
        protected OkHttpClient client;

        /**
         * Each entry becomes a request header in build().
         */
        protected Map<String, String> params = new HashMap<>();
        /**
         * Form fields for POST, taken from the URL query in the constructor.
         */
        protected Map<String, String> formParams = new HashMap<>();


        /**
         * file and partName together switch POST to a multipart upload.
         */
        protected File file;
        protected String partName;

        /**
         * build() sends these only for POST, as form or multipart fields merged with formParams,
         * which win on equal keys; other methods ignore them.
         */
        protected Map<String, String> extraHeaders = new HashMap<>();

        protected RequestBuilder(Uri url, METHOD method, okhttp3.Request.Builder okBuilder, OkHttpClient client) {
            this.method = method;
            this.okBuilder = okBuilder;
            this.client = client;

            // For POST the query parameters move into the form body, and createPostBuilder leaves
            // the query out of the URL, e.g. .../login?user=a gives the field user=a and the URL
            // .../login.
            if (method == METHOD.POST) {
                Set<String> names = url.getQueryParameterNames();
                String name;
                String val;
                // getQueryParameter returns the first value, so a repeated name keeps only its
                // first value.
                for (String n : names) {
                    name = n;
                    val = url.getQueryParameter(name);
                    formParams.put(name, val);
                }

            }
        }




        /**
         * Builds a fresh Request and runs it synchronously on the calling thread.
         */
        public Response execute() {

            Request request = build();
            return request.execute();
        }

        public Request build() {
            request = new Request();
            request.client = client;


            // The User-Agent is computed once and cached on the shared instance params; the
            // tracking callbacks there rebuild it.
            final P4PInstanceParams instanceParams = App.getInstance().getInstanceParams();
            if(instanceParams.userAgent == null){
                TrackingManager.getInstance().isTrackingOn();
                instanceParams.userAgent = instanceParams.buildUserAgent();
            }

            String userAgent = instanceParams.userAgent;
            this.okBuilder.header("User-Agent", userAgent);
            // header() replaces an earlier value with the same name, so a params entry named
            // User-Agent overrides the computed one.
            if (params != null) {
                for (String key : params.keySet()) {
                    String val = params.get(key);
                    this.okBuilder.header(key, val);
                }
            }

            if(method != METHOD.GET) {

                // HEAD must have a null body; DELETE is sent with an empty body.
                if(method == METHOD.HEAD) {
                    this.okBuilder.method("HEAD", null);
                } else if(method == METHOD.DELETE){
                    this.okBuilder.method("DELETE", Util.EMPTY_REQUEST);
                } else if(method == METHOD.POST) {

                    // Extra headers are copied first so formParams overwrite them on equal keys.
                    Map<String, String> combinedParams = new HashMap<>(extraHeaders);
                    for(Map.Entry e : formParams.entrySet()) combinedParams.put((String) e.getKey(), (String) e.getValue());

                    // Without a file the fields go as an application/x-www-form-urlencoded body;
                    // an empty map gives an empty form.
                    if (file == null) {

                        FormBody.Builder b = new FormBody.Builder();

                        for(Map.Entry<String, String> p : combinedParams.entrySet()) {
                            b.add(p.getKey(), p.getValue());
                        }
                        RequestBody body = b.build();
                        okBuilder.method("POST", body);
                    } else {

                        if(partName != null) {
                            // The text fields come first, then the file as an octet-stream part
                            // named partName carrying the file's own name.
                            MultipartBody.Builder b = new MultipartBody.Builder();
                            b.setType(MultipartBody.FORM);

                            for(Map.Entry<String, String> p : combinedParams.entrySet()) {
                                b.addFormDataPart(p.getKey(), p.getValue());
                            }

                            RequestBody file = RequestBody.create(octetStreamType, this.file);
                            b.addPart(MultipartBody.Part.createFormData(partName, this.file.getName(), file));

                            RequestBody body = b.build();
                            okBuilder.method("POST", body);
                        }
                    }
                }
            }
            // Built from the shared okBuilder, so repeated builds reuse the same URL and headers.
            request.okRequest = okBuilder.build();
            // Without asString, asZippedText or toFile the body is read as a string.
            if(processor == null) {
                request.processor = new P4PHttp.StringResponseProcessor();
            } else {
                request.processor = processor;
            }
            return request;

        }


        /**
         * Copies the entries at call time; later calls add or replace keys.
         */
        public RequestBuilder withHeaders(Map<String, String> headers){
            extraHeaders.putAll(headers);
            return this;
        }


        public RequestBuilder asString() {
            processor = new P4PHttp.StringResponseProcessor();
            return this;
        }

        public RequestBuilder asZippedText() {
            processor =  new P4PHttp.ZippedTxtFileProcessor();
            return this;
        }


        /**
         * target is touched only when a response arrives; it is deleted and rewritten then.
         */
        public RequestBuilder toFile(File target) {
            processor =  new P4PHttp.DownloadFileProcessor(target);
            return this;
        }

    }


    /**
     * A get request to the specified url
     */
    public RequestBuilder get(String apiUrl) {
        // A new client without authentication or pinning for each request.
        OkHttpClient client = createBaseClient();
        Uri apiUri = Uri.parse(apiUrl);
        okhttp3.Request.Builder okBuilder = new okhttp3.Request.Builder();
        okBuilder.url(apiUri.toString());
        RequestBuilder rb = new RequestBuilder(apiUri, METHOD.GET, okBuilder, client);
        return rb;
    }

    /**
     * get request to the specified url with standard params
     */
    public RequestBuilder getWithParams(String apiUrl) {
        Uri apiUri = Uri.parse(apiUrl);
        // appendParams adds the device and app parameters the URL does not already carry.
        apiUri = App.getInstance().getInstanceParams().appendParams(apiUri);
        // Shares the cached digest client with certificate pinning.
        OkHttpClient client = getAuthenticatedClient();
        okhttp3.Request.Builder okBuilder = new okhttp3.Request.Builder();
        okBuilder.url(apiUri.toString());
        RequestBuilder rb = new RequestBuilder(apiUri, METHOD.GET, okBuilder, client);
        return rb;
    }





    public RequestBuilder head(String apiUrl) {
        OkHttpClient client = createBaseClient();
        Uri apiUri = Uri.parse(apiUrl);
        okhttp3.Request.Builder okBuilder = new okhttp3.Request.Builder();
        okBuilder.url(apiUri.toString());
        RequestBuilder rb = new RequestBuilder(apiUri, METHOD.HEAD, okBuilder, client);
        return rb;
    }

    public RequestBuilder headWithParams(String apiUrl) {
        Uri apiUri = Uri.parse(apiUrl);
        apiUri = App.getInstance().getInstanceParams().appendParams(apiUri);
        OkHttpClient client = getAuthenticatedClient();
        okhttp3.Request.Builder okBuilder = new okhttp3.Request.Builder();
        okBuilder.url(apiUri.toString());
        RequestBuilder rb = new RequestBuilder(apiUri, METHOD.HEAD, okBuilder, client);
        return rb;
    }


    /**
     * A post request with the standard params
     */
    public RequestBuilder postWithParams(String apiUrl) {
        // Standard params are appended to the query, then moved into the form body by the
        // RequestBuilder constructor.
        Uri apiUri = Uri.parse(apiUrl);
        apiUri = App.getInstance().getInstanceParams().appendParams(apiUri);
        return createPostBuilder(apiUri, getAuthenticatedClient());
    }

    public RequestBuilder createPostBuilder(Uri apiUri, OkHttpClient client) {

        // Rebuilds the URL from scheme, authority and path, dropping query and fragment, since the
        // query values travel in the body.
        StringBuilder hostPath = new StringBuilder().append(apiUri.getScheme()).append("://").append(apiUri.getEncodedAuthority()).append(apiUri.getEncodedPath());
        okhttp3.Request.Builder okBuilder = new okhttp3.Request.Builder();
        okBuilder.url(hostPath.toString());
        RequestBuilder rb = new RequestBuilder(apiUri, METHOD.POST, okBuilder, client);
        return rb;
    }




}
