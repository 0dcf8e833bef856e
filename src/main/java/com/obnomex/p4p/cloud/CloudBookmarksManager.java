package com.obnomex.p4p.cloud;

import com.obnomex.events.EvReceiver;

public class CloudBookmarksManager implements EvReceiver {

    private static CloudBookmarksManagerFactory factory;
    static {
        // The factory is created once, when the class loads, and every caller shares it.
        factory = new CloudBookmarksManagerFactory();
    }

    public static CloudBookmarksManagerFactory getFactory() {
        return factory;
    }
}
