package com.obnomex.deeplinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.PlayStoreStandIn;
import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.uilib.InAppMessageDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J18, J20: links tapped in the hello page the app shows at start: buy and redeem deeplinks go to
 * the store and the platform, which both answer no, so nothing is granted; a web link opens in
 * the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        // Offered before the app starts, so the buy deeplink finds the product.
        PlayStoreStandIn.getInstance().offerProductForTest("lz.einzelausgabe", "inapp", "Einzelausgabe", 1490000, "EUR");
    }

    @AfterClass
    public static void resetStandIns() {
        // Reset so that later test classes start without the offer.
        PlayStoreStandIn.getInstance().resetForTest();
    }

    /** The web view of the hello page the app shows. */
    private static WebView helloPage(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof InAppMessageDialogFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.HelloMessageDialog_HelloWebView);
            }
        }
        // Null until the dialog fragment has its view; settle polls until it does.
        return null;
    }

    @Test
    public void linksInTheHelloPageAreHandledAndGrantNothing() throws Exception {
        server.get().setHelloMessagesActive(true);
        Activity main = AppRun.launchAndSettle();
        // An array so that the lambda can assign it.
        WebView[] web = {null};
        assertTrue(AppRun.settle(() -> (web[0] = helloPage(main)) != null, 10000));
        WebViewClient client = shadowOf(web[0]).getWebViewClient();

        // True means the client handled the link itself instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(web[0], "obnomex://engine/redeem/LZ-GESCHENK-2"));
        // The redeem counts as sent once its code reaches the server.
        assertTrue(AppRun.settle(() -> server.get().requestLog().stream().anyMatch(r -> r.contains("LZ-GESCHENK-2")), 10000));

        String buy = "obnomex://engine/buy/101/lz.einzelausgabe";
        assertTrue(client.shouldOverrideUrlLoading(web[0], buy));
        BuyDeeplinkHandler handler = (BuyDeeplinkHandler) P4PDeeplinks.findHandler(buy);
        assertTrue(AppRun.settle(() -> handler.skuItem != null, 10000));
        // The condition never holds, so this waits the full second for a purchase to show up.
        AppRun.settle(() -> false, 1000);
        assertTrue(App.getInstance().getAboModel().getItems().isEmpty());

        String page = server.get().baseUrl() + "/pages/help.html";
        assertTrue(client.shouldOverrideUrlLoading(web[0], page));
        // The web link started an activity, which is built here from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity browser = Robolectric.buildActivity(InappBrowserActivity.class, started).setup().get();
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
