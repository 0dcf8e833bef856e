package com.obnomex.p4p.cloud;

/**
 * Runnable, so a sync can be handed to a thread or executor.
 */
public class CloudSync implements Runnable {

    /**
     * Tells the listeners of the cloud manager that the synced data changed, so they reload it.
     */
    @Override
    public void run() {
        CloudManager manager = CloudManager.getInstance();
        if (manager != null) {
            manager.notifyChanged();
        }
    }
}
