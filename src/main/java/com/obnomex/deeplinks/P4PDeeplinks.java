package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.List;

public abstract class P4PDeeplinks {

    private static List<P4PDeeplinkHandler> handlers;

    static {
        handlers = new ArrayList<>();
        // -- default --
        handlers.add(new BuyDeeplinkHandler());
        handlers.add(new RedeemCouponDeeplinkHandler());
        // -- end default --
    }

    public static P4PDeeplinkHandler findHandler(String uri) {
        synchronized(handlers) {
            for (int i=0; i<handlers.size(); i++) {
                P4PDeeplinkHandler currentHandler = handlers.get(i);
                if (uri.startsWith(currentHandler.prefix)) {
                    return currentHandler;
                }
            }
        }
        return null;
    }

}
