package com.obnomex.pdf;

/**
 * Posted task that resyncs the overlay pages. It does nothing when no overlay controller exists.
 */
class PdfReaderActivity$4 implements Runnable {
	final PdfReaderActivity activity;
	
	PdfReaderActivity$4(PdfReaderActivity readerActivity) {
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
