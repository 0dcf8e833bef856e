package com.obnomex.deeplinks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.PlayStoreStandIn;
import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J18: buy and redeem deeplinks tapped in the app's web view go to the store and the platform;
 * both answer no, so nothing is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        PlayStoreStandIn.getInstance().offerProductForTest("lz.einzelausgabe", "inapp", "Einzelausgabe", 1490000, "EUR");
    }

    @AfterClass
    public static void resetStandIns() {
        PlayStoreStandIn.getInstance().resetForTest();
    }

    @Test
    public void buyAndRedeemLinksInTheWebViewAreHandledAndGrantNothing() throws Exception {
        Activity main = AppRun.launchAndSettle();
        InappBrowserActivity.launch(main, server.get().baseUrl() + "/", null, false);
        Activity browser = Robolectric.buildActivity(InappBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "obnomex://engine/redeem/LZ-GESCHENK-2"));
        assertTrue(AppRun.settle(() -> server.get().requestLog().stream().anyMatch(r -> r.contains("LZ-GESCHENK-2")), 10000));

        String buy = "obnomex://engine/buy/101/lz.einzelausgabe";
        assertTrue(client.shouldOverrideUrlLoading(web, buy));
        BuyDeeplinkHandler handler = (BuyDeeplinkHandler) P4PDeeplinks.findHandler(buy);
        assertTrue(AppRun.settle(() -> handler.skuItem != null, 10000));
        AppRun.settle(() -> false, 1000);
        assertTrue(App.getInstance().getAboModel().getItems().isEmpty());
    }
}
