package com.obnomex.deeplinks;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class P4PDeeplinksTest {

    @Test
    public void aLinkGoesToTheHandlerOfItsPrefixOnly() {
        assertTrue(P4PDeeplinks.findHandler("obnomex://engine/buy/12/lz.single.2024") instanceof BuyDeeplinkHandler);
        assertTrue(P4PDeeplinks.findHandler("obnomex://engine/redeem/ABC123") instanceof RedeemCouponDeeplinkHandler);
        assertNull(P4PDeeplinks.findHandler("obnomex://engine/other/1"));
        assertNull(P4PDeeplinks.findHandler("https://example.org/obnomex://engine/buy/12/x"));
    }
}
