/*
 * Stand-in for the publisher's SSO sign-in service (STANDINS.md): the login page SSOWebViewActivity
 * opens and the session check SSO.refreshSsoState makes. Every login is refused, so no session
 * ever exists: the check answers null values for any SSO id.
 */
package com.obnomex.stubserver;

import org.json.JSONObject;

final class SsoRoutes
{
    private final StubServer server;
    private final StubData data;

    SsoRoutes(StubServer server, StubData data)
    {
        this.server = server;
        this.data = data;
    }

    boolean handle(Exchange ex) throws Exception
    {
        if (ex.path.equals("/sso/login"))
        {
            // the form posts back here; whatever it holds, the login is refused
            String message = ex.method.equals("POST") ? "Die Anmeldung wurde abgelehnt." : "";
            ex.html(200, StubData.fill(data.read("pages/sso_login.html"), ex.base(server.baseUrl()))
                    .replace("{message}", message));
        }
        else if (ex.path.equals("/sso/logout"))
        {
            JSONObject o = new JSONObject();
            o.put("appId", JSONObject.NULL);
            o.put("p4pssoId", JSONObject.NULL);
            ex.json(o);
        }
        else
        {
            return false;
        }
        return true;
    }
}
