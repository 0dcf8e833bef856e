/*
 * Fragment that hosts a PdfView for one view page and serves as its delegate and tile listener.
 * Reader state, such as the current page, overlay visibility and the media catalogue, is read from
 * the PdfReaderActivity singleton. Exceptions are swallowed, and neutral defaults are returned
 * when that singleton is absent. Neighbour-change callbacks decide whether the view aligns to the
 * left edge, and pause and resume switch the view between its free and rect cut modes.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements PdfViewDelegate, PdfTileListener {

	public final static int DEFAULT_PAGE_INDEX = 0;

	/**
	 * Set only in onCreateView, so callers null-check it before the view exists.
	 */
	PdfView pdfView;

	/**
	 * Taken in the constructor when the activity already exists, otherwise fetched lazily in
	 * getMediaItems.
	 */
	PdfMedia media;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pdf_page_fragment, container, false);
		pdfView = (PdfView) view.findViewById(R.id.pdfView);
		pdfView.setDelegate(this);
		if (getCurrentPage() != null && getViewPage() != null) {
			// Aligns left when the reader's current page lies before this fragment's view page, or
			// when this fragment shows the current page.
			pdfView.setAlignLeft(getCurrentPage().isBefore(getViewPage()) || isCurrentPage());
		}
		return view;
	}

	/**
	 * Hides the reader overlay; any exception is ignored.
	 */
	public void reloadReader() {
		try {
			if (PdfReaderActivity.getInstance() != null)
				PdfReaderActivity.getInstance().hideOverlay();
		} catch (Exception e) {
		}
	}

	public boolean isCurrentPage() {

		try {
			if (PdfReaderActivity.getInstance() == null)
				return false;
			// Compares by reference, so it is true only for the very same PdfViewPage instance.
			return PdfReaderActivity.getInstance().getCurrentViewPage() == getViewPage();
		} catch (Exception e) {
		}
		return false;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Shows the reader overlay; any exception is ignored.
	 */
	public void closeReader() {
		try {
			if (PdfReaderActivity.getInstance() != null)
				PdfReaderActivity.getInstance().showOverlay();
		} catch (Exception e) {
		}
	}

	@Override
	public void onTileLoaded(PdfTileManager.Tile tile, boolean isFinished) {
	}

	@Override
	public boolean isRetained() {
		// False when there is no view yet; otherwise the view's cancelCut result decides.
		return pdfView != null && pdfView.cancelCut();
	}

	public PdfViewPageFragment() {
		if (PdfReaderActivity.getInstance() != null)
			media = PdfReaderActivity.getInstance().getPdfMedia();
	}

	/**
	 * @see PageFragment#onPreviousPageChanged(PageFragment)
	 */
	@Override
	public void onPreviousPageChanged(PageFragment newPage) {

		if (pdfView != null) {
			// Aligns left when this fragment's page index is greater than the new neighbour's.
			pdfView.setAlignLeft(getPageIndex() > newPage.getPageIndex());
			pdfView.postInvalidate();
		}
	}

	/**
	 * @see PageFragment#onNextPageChanged(PageFragment)
	 */
	@Override
	public void onNextPageChanged(PageFragment newPage) {

		if (pdfView != null) {
			pdfView.setAlignLeft(getPageIndex() > newPage.getPageIndex());
			pdfView.postInvalidate();
            // A second redraw after 1000 ms follows the immediate one, and then the cut overlay is
            // set up again.
            pdfView.postInvalidateDelayed(1000);
            pdfView.initCutOverlay();
		}
	}

	@Override
	public void onPositionChanged(int newPosition) {

		if (pdfView != null) {
			// The new position value is passed directly as the redraw delay in milliseconds.
			pdfView.postInvalidateDelayed(newPosition);
		}
	}


	/**
	 * get current page from reader, if any
	 * @return {@link PdfViewPage} or null
	 */
	public PdfViewPage getCurrentPage() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance().getCurrentViewPage();
			}
		} catch (Exception e) {
		}
		return null;
	}

	public List<PdfMedia.PdfMediaItem> getMediaItems(int rawIndex) {

		// Check if media has initialized, get instance from reader (if possible)
		if (media == null && PdfReaderActivity.getInstance() != null)
			media = PdfReaderActivity.getInstance().getPdfMedia();
		// Returns null when no media catalogue is available, which getMediaItemsAt treats as no
		// items.
		if (media == null)
			return null;
		return media.getItems(rawIndex);
	}

	/**
	 * Pausing switches the view to free cut mode, while resumeRendering switches it to rect cut
	 * mode.
	 */
	public void pauseRendering() {

		if (pdfView != null)
			pdfView.startFreeCut();
	}

	public void resumeRendering() {

		if (pdfView != null)
			pdfView.startRectCut();
	}

	public boolean isFullscreen() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				// Reports whether the reader's overlay is shown; false without an activity or on
				// any exception.
				return PdfReaderActivity.getInstance().isOverlayShown();
			}
		} catch (Exception e) {

		}
		return false;
	}
}
