/*
 * Callback that receives a ZipDownload registered through addCompletedListener.
 */
package com.obnomex.util.download.zip;

public interface ZipDownloadCompletedListener {

    void onCompleted(ZipDownload zipDownload);

}
