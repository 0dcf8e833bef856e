/*
 * Stand-in for the publisher's platform server (STANDINS.md): the SSO pages the app opens in its
 * web view (login, register, lost password) and the session check. An account exists only after it
 * was registered here; a login binds the account's SSO id to the app id the page was given and
 * ends on the callback URL .../webview/<appId>/<ssoId> that SSOWebViewActivity picks up. A login
 * is an identity only; it grants no access.
 */
package com.obnomex.stubserver;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class SsoRoutes
{
    static final class Account
    {
        String email;
        String password;
        String ssoId;
    }

    private final StubServer server;
    private final StubData data;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** ssoId -> app id of the open session */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    SsoRoutes(StubServer server, StubData data)
    {
        this.server = server;
        this.data = data;
    }

    boolean handle(Exchange ex) throws Exception
    {
        String p = ex.path;
        String base = ex.base(server.baseUrl());
        if (p.equals("/sso/login"))
        {
            if (!ex.method.equals("POST"))
            {
                page(ex, "sso_login.html", base, ex.param("appid", ""), "");
                return true;
            }
            String appId = ex.idParam("appid");
            Account acc = accounts.get(ex.param("email", "").trim().toLowerCase());
            if (acc == null || !acc.password.equals(ex.param("password", "")))
            {
                page(ex, "sso_login.html", base, appId == null ? "" : appId, "E-Mail-Adresse oder Passwort ist falsch.");
            }
            else if (!server.platform().isIssued(appId))
            {
                page(ex, "sso_login.html", base, "", "Die App-Kennung fehlt oder ist unbekannt.");
            }
            else
            {
                sessions.put(acc.ssoId, appId);
                ex.redirect(base + "/sso/webview/" + appId + "/" + acc.ssoId);
            }
        }
        else if (p.equals("/sso/register"))
        {
            if (!ex.method.equals("POST"))
            {
                page(ex, "sso_register.html", base, "", "");
                return true;
            }
            String email = ex.param("email", "").trim().toLowerCase();
            String password = ex.param("password", "");
            if (!email.contains("@") || password.length() < 4)
            {
                page(ex, "sso_register.html", base, "", "Bitte eine E-Mail-Adresse und ein Passwort (mind. 4 Zeichen) angeben.");
            }
            else if (accounts.containsKey(email))
            {
                page(ex, "sso_register.html", base, "", "Zu dieser E-Mail-Adresse gibt es schon ein Konto.");
            }
            else
            {
                Account acc = new Account();
                acc.email = email;
                acc.password = password;
                acc.ssoId = "SSO-" + (1000 + counter.incrementAndGet());
                accounts.put(email, acc);
                page(ex, "sso_login.html", base, "", "Konto angelegt. Bitte melden Sie sich an.");
            }
        }
        else if (p.equals("/sso/lost-password"))
        {
            page(ex, "sso_lost.html", base, "", "");
        }
        else if (p.equals("/sso/logout"))
        {
            // GET reports the session of p4pssoId (null values: no session); POST ends it
            String ssoId = ex.param("p4pssoId", "");
            if (ex.method.equals("POST"))
            {
                sessions.remove(ssoId);
            }
            String appId = sessions.get(ssoId);
            JSONObject o = new JSONObject();
            o.put("appId", appId == null ? JSONObject.NULL : appId);
            o.put("p4pssoId", appId == null ? JSONObject.NULL : ssoId);
            ex.json(o);
        }
        else if (p.startsWith("/sso/webview/"))
        {
            ex.html(200, "<!DOCTYPE html><html><body><p>Angemeldet.</p></body></html>");
        }
        else
        {
            return false;
        }
        return true;
    }

    private void page(Exchange ex, String name, String base, String appId, String message) throws IOException
    {
        String html = StubData.fill(data.read("pages/" + name), base)
                .replace("{appid}", StubData.escapeHtml(appId))
                .replace("{message}", StubData.escapeHtml(message));
        ex.html(200, html);
    }

    /** The SSO id logged in for an app id, or null. */
    String ssoIdOf(String appId)
    {
        for (Map.Entry<String, String> e : sessions.entrySet())
        {
            if (e.getValue().equals(appId))
            {
                return e.getKey();
            }
        }
        return null;
    }
}
