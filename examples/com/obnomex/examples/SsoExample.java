package com.obnomex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.sso.SSOWebViewActivity;

import org.robolectric.Robolectric;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** SSO and SSOWebViewActivity: the SSO state refreshed, then the login page, whose every login the stand-in refuses. */
final class SsoExample {

    static void run() throws Exception {
        // an SSO id kept from an earlier session: storing it refreshes the SSO state, and the server knows no such session
        Settings.getInstance().setSsoId("SSO-1001");
        // Waits up to 20 s for the refresh to clear the stored id.
        AppRun.settle(() -> Settings.getInstance().getSsoId() == null, 20000);
        System.out.println("SSO: state refreshed for the stored id SSO-1001, which the server knows no session of; stored id now "
                + Settings.getInstance().getSsoId());

        Intent login = new Intent(App.getInstance(), SSOWebViewActivity.class)
                .putExtra("EXTRA_ENTRY_POINT", "login").putExtra("EXTRA_TITLE", "Anmelden");
        SSOWebViewActivity activity = Robolectric.buildActivity(SSOWebViewActivity.class, login).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        // The shadow records the URL only; the form is posted separately below.
        String page = shadowOf(web).getLastLoadedUrl();
        // the user sends the page's form; the web view posts it and shows the answer
        String answer = new OkHttpClient().newCall(new Request.Builder().url(page).post(new FormBody.Builder()
                .add("email", "leser@example.org").add("password", "geheim").build()).build()).execute().body().string();
        // The page URL is the base, so relative links in the answer resolve against the login
        // page.
        web.loadDataWithBaseURL(page, answer, "text/html", "utf-8", page);
        // Text of the first <p>, matched lazily. Without a <p> the whole answer is left.
        String shown = shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*?<p>(.*?)</p>.*", "$1");
        System.out.println("SSOWebViewActivity \"" + ((TextView) activity.findViewById(R.id.webViewTitleTextView)).getText()
                + "\" opened " + page + "; login answered \"" + shown + "\"; activity still open: " + !activity.isFinishing()
                + ", stored SSO id " + Settings.getInstance().getSsoId());
    }
}
