/*
 * Stand-in for the publisher's platform server (STANDINS.md). A small HTTP server on this machine
 * (JDK com.sun.net.httpserver) that serves the endpoints the apps call, computing each answer from
 * its data folder (stubs/server/data) and from what the apps sent before (app ids it issued, themes
 * and bookmarks stored, push and message state). Every endpoint that would grant access stays
 * shut; only a test's own call (grantPurchase) puts a purchase into the payments list.
 *
 * Start: StubServer.start(dataDir, port) (port 0 = a free port), or
 *   java com.obnomex.stubserver.StubServer [port] [dataDir]
 */
package com.obnomex.stubserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer
{
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final StubData data;
    private final ContentRoutes content;
    private final PlatformRoutes platform;
    private final LifeRoutes life;
    private final ReaderRoutes reader;
    private final SsoRoutes sso;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean helloMessagesActive = false;

    private StubServer(File dataDir, int port) throws IOException
    {
        try
        {
            this.data = new StubData(dataDir);
        }
        catch (JSONException e)
        {
            throw new IOException("bad data in " + dataDir + ": " + e.getMessage(), e);
        }
        this.content = new ContentRoutes(this, data);
        this.platform = new PlatformRoutes(data);
        this.life = new LifeRoutes(this, data);
        this.reader = new ReaderRoutes(this, data);
        this.sso = new SsoRoutes(this, data);
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server on the given port (0 = a free port) serving the data folder. */
    public static StubServer start(File dataDir, int port) throws IOException
    {
        StubServer s = new StubServer(dataDir, port);
        s.http.start();
        return s;
    }

    /** e.g. "http://127.0.0.1:8765" - what the app's server setting (obnomex.serverUrl) takes. */
    public String baseUrl()
    {
        return baseUrl;
    }

    public void stop()
    {
        http.stop(0);
        executor.shutdownNow();
    }

    private void serve(com.sun.net.httpserver.HttpExchange h) throws IOException
    {
        Exchange ex = null;
        try
        {
            ex = new Exchange(h);
            boolean handled = content.handle(ex) || platform.handle(ex) || life.handle(ex)
                    || reader.handle(ex) || sso.handle(ex);
            if (!handled)
            {
                ex.notFound();
            }
        }
        catch (Throwable t)
        {
            if (ex != null && !ex.answered())
            {
                ex.text(500, "stub server error: " + t);
            }
        }
        finally
        {
            String q = h.getRequestURI().getRawQuery();
            requestLog.add(h.getRequestMethod() + " " + h.getRequestURI().getRawPath() + (q == null ? "" : "?" + q)
                    + " -> " + (ex == null ? 500 : ex.status));
            h.close();
        }
    }

    boolean helloMessagesActive()
    {
        return helloMessagesActive;
    }

    // ---- for tests -------------------------------------------------------------------------

    /**
     * Puts a purchase into the payments list (and the device-register answer) of an app id; appId
     * null means every app id. productId is a product of the places data (its subscription period is
     * taken from there, 1 otherwise); issueId is the document id of a single issue, or -1 for a
     * subscription of the group. The purchase is dated the issue's release day (else today).
     */
    public void grantPurchase(String appId, String productId, int groupId, int issueId, int days)
    {
        platform.grant(appId, productId, groupId, issueId, days);
    }

    /** "METHOD path?query -> status" of every request so far, in order. */
    public List<String> requestLog()
    {
        synchronized (requestLog)
        {
            return new ArrayList<>(requestLog);
        }
    }

    /** The usage events the tracker uploaded, each with "_udid" and "_application_id" added. */
    public List<JSONObject> trackedEvents()
    {
        return life.events();
    }

    /** The push-open track ids the app confirmed. */
    public List<String> pushOpens()
    {
        return life.pushOpens();
    }

    /** Adds an in-app message (id, msg, format, type, ...) that every device gets until it confirms it. */
    public void addInappMessage(JSONObject message)
    {
        life.addInappMessage(message);
    }

    /** Sets messageActive in the app config, which makes the app load its hello messages. */
    public void setHelloMessagesActive(boolean active)
    {
        helloMessagesActive = active;
    }

    /** Runs the server until the process ends: [port (default 8765)] [data dir (default stubs/server/data)]. */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = start(dir, port);
        System.out.println("stub server " + s.baseUrl() + " serving " + dir.getAbsolutePath());
        Object forever = new Object();
        synchronized (forever)
        {
            forever.wait();
        }
    }
}
