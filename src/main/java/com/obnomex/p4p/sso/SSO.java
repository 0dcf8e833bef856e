/*
 * Keeps the SSO endpoint paths from the app settings and keeps the locally stored SSO id in step
 * with the server. The constructor reads base, login and logout paths from the "SSO" settings
 * section. refreshSsoState runs in the background: it calls the logout URL for the stored id,
 * clears that id when the server reports no user, re-fetches the app id, posts evSsoStateChanged
 * and passes a changed app id to App. updateSsoId stores an id pushed from elsewhere and posts the
 * same event when the login state flips.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import org.json.JSONObject;

public class SSO {
    /**
     * Prefix joined by plain concatenation with loginUrl or logoutUrl; SSOWebViewActivity also
     * compares its host and scheme against navigated URLs.
     */
    protected final String baseUrl;
    protected final String loginUrl;
    protected final String logoutUrl; //params: {udid}, {p4pssoId}

    public void refreshSsoState() {
        // With no stored id there is nothing to put into {p4pssoId}, so no request is made.
        if(Settings.getInstance().getSsoId() == null) return;
        App.getScheduledExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Any failure, including a bad response body, is swallowed: the stored id
                        // stays as it was and no event is posted.
                        try {

                            String udid = Settings.getInstance().getHashedAndroidId();
                            String p4pssoId = Settings.getInstance().getSsoId();

                            // Placeholders are replaced as plain text and the values are not
                            // URL-encoded here.
                            HttpHelper.Response<String> r = HttpHelper.fetch(baseUrl+logoutUrl.replace("{udid}",udid)
                                    .replace("{p4pssoId}",p4pssoId));
                            JSONObject jsonObject = new JSONObject(r.getBody());
                            // optString gives "" for a missing key, and org.json renders a JSON
                            // null as the text "null", which is what the check below looks for.
                            String appId = jsonObject.optString("appId");
                            String ssoId = jsonObject.optString("p4pssoId");

                            // Both fields must be null; a response missing either key leaves the
                            // stored id in place.
                            if(appId.equals("null") && ssoId.equals("null")) {
                                //vorheriger User wurde ausgeloggt
                                Settings.getInstance().setSsoId(null);
                            }
                            final Platform.AppIdGetResult result = App.getInstance().fetchAppId(true);
                            EV.post("evSsoStateChanged",SSO.this);
                            // A null result or an unchanged id needs no action; sameAsStored is
                            // tested first, so it wins if both flags are set.
                            if(result==null) {

                            } else if(result.sameAsStored) {

                            } else if(result.changed) {
                                // onAppIdChanged runs on the UI thread when an activity exists,
                                // otherwise directly on this executor thread.
                                if(App.getInstance().getActivity()!=null) {
                                    App.getInstance().getActivity().runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            App.getInstance().onAppIdChanged(result.appId);
                                        }
                                    });
                                } else App.getInstance().onAppIdChanged(result.appId);
                            }

                        }  catch (Throwable e) {}
                    }
                }
        );
    }

    /**
     * Throws unless all three required settings are present, so a built instance always has
     * non-null baseUrl, loginUrl and logoutUrl.
     */
    public SSO(AppState appState) throws Exception {
        baseUrl = appState.getMainJson().getAppSettings().getSetting("SSO","baseUrl", null);
        loginUrl = appState.getMainJson().getAppSettings().getSetting("SSO","login", null);
        logoutUrl = appState.getMainJson().getAppSettings().getSetting("SSO","logout", null);
        if(baseUrl == null || loginUrl == null || logoutUrl == null) {
            throw new Exception("SSO Not enabled");
        }

        String regUrl = appState.getMainJson().getAppSettings().getSetting("SSO","register", null);
        String lostUrl = appState.getMainJson().getAppSettings().getSetting("SSO","lost-password", null);
        String loginEP = appState.getMainJson().getAppSettings().getSetting("SSO","loginEndpoint", null);

    }

    /**
     * The id is always stored, but the event fires only when login state flips: null to "a" posts,
     * "a" to "b" does not.
     */
    public void updateSsoId(String ssoId) {
        String currentSso = Settings.getInstance().getSsoId();
        Settings.getInstance().setSsoId(ssoId);
        if ((ssoId!=null && currentSso == null) || (ssoId==null && currentSso != null)) {
            EV.post(
                    "evSsoStateChanged",
                    SSO.this
            );
        }

    }

}
