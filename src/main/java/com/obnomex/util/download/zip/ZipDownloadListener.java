/*
 * Callback for ZipDownload state changes and progress relative to a scale.
 */
package com.obnomex.util.download.zip;

public interface ZipDownloadListener {

    void onStateChanged(ZipDownload zipDownload,int newState);

    void onProgress(ZipDownload zipDownloadTask,int current,int scale);

}
