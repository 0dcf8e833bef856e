/*
 * Error details passed as the data of cloud error events.
 */
package com.obnomex.p4p.cloud;

public class CloudError {

    public CloudError(CloudManager manager, int level, String type, String msg, Throwable t, CloudSync sync, CloudFile file) {
    }
}
