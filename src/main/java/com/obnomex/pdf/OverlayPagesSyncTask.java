/*
 * Runnable that asks the reader activity's overlay controller to resync its pages, and does
 * nothing when no controller exists yet.
 */
package com.obnomex.pdf;

class OverlayPagesSyncTask implements Runnable {
	final PdfReaderActivity activity;
	
	OverlayPagesSyncTask(PdfReaderActivity readerActivity) {
		activity = readerActivity;
	}

	@Override
	public void run() {
		PdfOverlayController overlayController = activity.overlayController;
		if(overlayController != null) {
			overlayController.syncPages();
		}
	}
}
