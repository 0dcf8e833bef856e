/*
 * Singleton holding the base URL and the local directory that cloud files download from and into.
 */
package com.obnomex.p4p.cloud;

import java.io.File;

public class CloudManager {

    protected String baseUrl;
    protected File directory;

    private static CloudManager instance;

    public static CloudManager getInstance() {
        return instance;
    }

    protected void notifyChanged() {
        throw null;
    }
}
