/*
 * Defines the handle for one ZIP download. ZipDlManager calls tryStart on the queue head and drops
 * that head when it returns false, calls stop, and lets listeners follow state and progress.
 */
package com.obnomex.util.download.zip;

import com.obnomex.pdf.PdfPPDService;

public interface ZipDownload {

    void addCompletedListener(ZipDownloadCompletedListener listener);

	public boolean tryStart();

    public void setListener(ZipDownloadListener listener);

    public void removeListener(ZipDownloadListener listener);

	public ZipDir getDir();

    public int getProgressScale();

	public int getProgress();
	
	public void stop();

	/**
	 * Adds the page-by-page download that continues once this ZIP is complete.
	 */
	public void addPartsDownload(PdfPPDService.PPDPartsDownload partsDownload);
	
}
