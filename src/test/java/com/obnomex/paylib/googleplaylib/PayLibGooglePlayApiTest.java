package com.obnomex.paylib.googleplaylib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.obnomex.paylib.PayLib;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A purchase the store reports is handed on by PayLibGooglePlayApi's own code only with a
 * signature that the licence key verifies (BuyTest takes the unpaid purchase path).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayLibGooglePlayApiTest {

    private PayLibGooglePlayApi api;

    @Before
    public void setUp() throws Exception {
        PlayStoreStandIn.getInstance().resetForTest();
        assertTrue(PayLib.initGooglePlay(RuntimeEnvironment.getApplication(), null, false));
        api = (PayLibGooglePlayApi) PayLib.getInstance();
        api.connect();
    }

    @After
    public void tearDown() {
        api.release();
        PlayStoreStandIn.getInstance().resetForTest();
    }

    private static void waitFor(AtomicBoolean done) throws InterruptedException {
        // Billing answers reach the listener through the main looper, so each round drains it; 500
        // rounds of 10 ms give about 5 seconds.
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the billing thread", done.get());
    }

    @Test
    public void ownedPurchaseWithoutValidSignatureIsNotRestored() throws Exception {
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA.0000-0000");
        purchase.put("productId", "lz.single.2024");
        purchase.put("purchaseTime", new Date().getTime());
        purchase.put("purchaseToken", "token-1");
        purchase.put("developerPayload", "lz.single.2024&1&0");
        // The store reports this purchase as owned, with a signature that is not a valid one.
        PlayStoreStandIn.getInstance().addOwnedPurchaseForTest("inapp", purchase.toString(), "Zm9yZ2VkLXNpZ25hdHVyZQ==");

        final List<String> handedOn = new ArrayList<>();
        final boolean[] completeAnswer = { false };
        final AtomicBoolean finished = new AtomicBoolean();
        PayLib.PayLibRestoreListener listener = new PayLib.PayLibRestoreListener() {
            @Override
            public void onPurchaseResult(String productId, String accountId, Object meta, String serverAccountId, String orderId, String gpProductId) {
                handedOn.add(productId);
            }

            @Override
            public void processAutoAbo(String productId, String accountId, Object payload, String serverAccountId, Date from, Date until, String orderId, String gpProductId) {
                handedOn.add(productId);
            }

            @Override
            public void reapplyDownloads(boolean delete, int version) {
                // This callback marks the end of a restore, which lets waitFor return.
                completeAnswer[0] = delete;
                finished.set(true);
            }
        };

        // no licence key: nothing passes
        assertTrue(api.restorePurchases(listener, null));
        waitFor(finished);
        // Even with nothing passed on, the restore still ends and asks for a delete.
        assertTrue(completeAnswer[0]);
        assertTrue(handedOn.isEmpty());

        // a key is set, but the store's signature is not one it verifies
        finished.set(false);
        PayLib.setLicenseKey("bm90LWEta2V5");
        assertTrue(api.restorePurchases(listener, null));
        waitFor(finished);
        assertTrue(handedOn.isEmpty());
    }
}
