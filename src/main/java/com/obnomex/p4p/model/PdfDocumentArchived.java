/*
 * Merges an old and a new copy of a document into one. For the PDF, media JSON and media update
 * times it keeps the newer value each time, and the media size follows the media update. The
 * changed flag is set when any of the three differs, and resetChanged clears it.
 */
package com.obnomex.p4p.model;

public class PdfDocumentArchived extends PdfDocument {

	protected boolean changed = false;
	
	public PdfDocumentArchived(PdfDocument oldScore) {
		super();
		copyFrom(oldScore);
	}
	
	public PdfDocumentArchived(PdfDocument oldScore, PdfDocument newScore) {
		super();
		// Base fields come from the copy with the later pdfUpdate; for example, old 100 and new
		// 200 give -100, so the new copy is used. On a tie the old copy is kept, unless its
		// release date string is null.
		long diff = oldScore.pdfUpdate.getTime() - newScore.pdfUpdate.getTime();
		if (diff != 0) {
			changed = true;
			if (diff <= 0) {
				copyFrom(newScore);
			} else {
				copyFrom(oldScore);
			}
		} else {
			if (oldScore.releaseDateFullStr == null) {
				copyFrom(newScore);
			} else {
				copyFrom(oldScore);
			}
		}
		diff = oldScore.mediaJsonUpdate.getTime() - newScore.mediaJsonUpdate.getTime();
		if (diff != 0) {
			changed = true;
			this.mediaJsonUpdate = (diff > 0) ? oldScore.mediaJsonUpdate : newScore.mediaJsonUpdate;
		}
		diff = oldScore.mediaUpdate.getTime() - newScore.mediaUpdate.getTime();
		if (diff != 0) {
			changed = true;
			if (diff > 0) {
				this.mediaUpdate = oldScore.mediaUpdate;
				this.mediaSize = oldScore.mediaSize;
			} else {
				this.mediaUpdate = newScore.mediaUpdate;
				this.mediaSize = newScore.mediaSize;
			}
		}
	}
	
	public boolean isChanged() {
		return changed;
	}

	public void resetChanged() {
		this.changed = false;
	}
	
}
