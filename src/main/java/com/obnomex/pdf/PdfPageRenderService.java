/*
 * Renders one page of a PDF to an image file on the service's worker thread when a render-request
 * intent arrives, and reports the outcome through EV.post together with the cover file path.
 * onHandleIntent checks the action and extras, then renderPage validates the directory, cover
 * path, page index and target size. It opens the document only when the cached pdfLib points at a
 * different file, scales the page, draws it into an ARGB_8888 bitmap and compresses that into the
 * cover file. pdfLib survives between intents so back-to-back requests for one document reuse it,
 * and onDestroy closes it and ends the process.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {

	/**
	 * Document from the most recent open attempt. Later requests reuse it while they name the same
	 * PDF path, and it is null before the first attempt.
	 */
	protected PdfLib pdfLib = null;
	
	/**
	 * Encoding used for every page written; quality is passed to Bitmap.compress, whose scale runs
	 * from 0 to 100.
	 */
	protected Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;	
	protected int quality = 80;

	public PdfPageRenderService() {
		// IntentService uses this name for its worker thread.
		super("PageRenderService");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(pdfLib != null) {
			try {
				// Close failures are ignored so that the process exit below still happens.
				pdfLib.close(true);
			}
			catch(Throwable t) {}
		}
		// Terminates the whole process unconditionally once the service is destroyed.
		System.exit(0);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
		// Only the render-request action with extras is handled; any other intent gets no reply.
		if(action.equals(PDF_PAGERENDER_REQUEST) && extras != null) {
			// Read here as well so that both the success and the failure reply carry the path,
			// empty when absent.
			String coverFilePath = extras.getString("coverFile", "");
			boolean success = false;
			
			try {
				// An exception from renderPage is swallowed and reported as a failure below, the
				// same as a false result.
				success = renderPage(extras);
				if(success) {
					EV.post(PDF_PAGERENDER_RESPONSE_SUCCESS, coverFilePath);
					return;
				}
			}
			catch(Throwable t) {}
			
			EV.post(PDF_PAGERENDER_RESPONSE_FAILED, coverFilePath);		
		}
	}

	/**
	 * Returns true only when the page was drawn and compressed into the cover file. Missing string
	 * extras default to empty and a missing index to -1, and the checks below reject both.
	 */
	private boolean renderPage(Bundle extras) {
		String dirPath = extras.getString("dirPath", "");
		String coverFilePath = extras.getString("coverFile", "");

		File docDir = (!dirPath.isEmpty()) ? new File(dirPath) : null;
		File coverFile = (!coverFilePath.isEmpty()) ? new File(coverFilePath) : null;

		// The PDF is expected inside the directory and named after it, e.g. dirPath /x/issue is
		// read as /x/issue/issue.pdf.
		if(docDir == null || !docDir.exists()) return false;
		if(coverFile == null) return false;
		
		final int rawPageIdx = extras.getInt("rawPageIndex", -1);
		if(rawPageIdx < 0) return false;

		int imageWidth = extras.getInt("imageWidth", -1);
		int imageHeight = extras.getInt("imageHeight", -1);

		// Rejects the request only when both sizes are negative; one negative size means only the
		// other one drives scaling.
		if(imageWidth < 0 && imageHeight < 0) {
			return false; // invalid res-for-page specification
		}
		
		boolean ok = false;
		FileOutputStream os = null;
		PdfRawPage page = null;
		Bitmap bitmap = null;		
		Rect tilingBounds = new Rect();
		
		//	prepare all data
		boolean opened = docDir.exists();
		// Reopens only when nothing is cached or the cached path differs from
		// dirPath/<dirName>.pdf; otherwise the open instance is reused as is.
		if(opened && (pdfLib == null || !pdfLib.getPath().equals(new File(docDir, docDir.getName() + ".pdf").getAbsolutePath()))) {
			//close existing
			if(pdfLib != null) {
				try {
					pdfLib.close(false);
				}
				catch(Throwable t) {
				}
			}
			
			// open new
			try {
				final String publicationPath = new File(docDir, docDir.getName() + ".pdf").getAbsolutePath();
				pdfLib = new PDFCore(publicationPath, 64);
				// If open() returns false or the constructor throws, opened becomes false and the
				// render is aborted.
				if(!((PDFCore)pdfLib).open()) {
					opened = false;
				}
			}
			catch(Throwable t) {
				opened = false;
			}
		}
		if(!opened) return false;
		// Indices at or past the page count are rejected before getPage is called.
		if(rawPageIdx >= pdfLib.getPageCount()) {
			return false;
		}
		
		page = pdfLib.getPage(rawPageIdx);
		
		
		// Height only fits the height, and width only fits the width. With both set, the page
		// first fits the height and then shrinks to the width if it is still wider; e.g. height
		// 400 giving width 600 with imageWidth 300 ends at width 300. If either value is 0, no
		// branch matches and the page keeps its size.
		if(imageWidth >= 0 || imageHeight >= 0) {
			if(imageWidth < 0 && imageHeight > 0) {
				page.scaleToHeight(imageHeight);
			}
			else if(imageWidth > 0 && imageHeight < 0) {
				page.scaleToWidth(imageWidth);
			}
			else if(imageWidth > 0 && imageHeight > 0) {
				page.scaleToHeight(imageHeight);
				if(page.getWidth() > imageWidth) {
					page.scaleToWidth(imageWidth);
				}
			}
		}
		
		// One tile at origin 0,0 spanning the scaled page, so the bitmap is exactly page-sized.
		tilingBounds.set(0, 0, page.getWidth(), page.getHeight());

		bitmap = Bitmap.createBitmap(tilingBounds.width(), tilingBounds.height(), Bitmap.Config.ARGB_8888);
		if(bitmap == null) return false;
		
		// draw
		try {
			// The whole page is drawn in a single pass: bitmap size, offset 0,0 and tile size all
			// match the page.
			page.getLib().renderTile(rawPageIdx, bitmap, tilingBounds.width(), tilingBounds.height(), 
					tilingBounds.left, tilingBounds.top, 
					tilingBounds.width(), tilingBounds.height());
			
			// Overwrites the cover file. ok takes Bitmap.compress's result, and any exception
			// while rendering or writing leaves it false.
			os = new FileOutputStream(coverFile);
			ok = bitmap.compress(compressFormat, quality, os);
		}
		catch(Throwable t) {
			ok = false;
		}
		
		try {
			// Close errors are ignored, including the case where no stream was ever opened.
			os.close();				
		}
		catch(Throwable t) {}
		
	    return ok;
	}	

	/*
	 * INTENT ZEUG
	 */
	
	public static final String PFX = "pdfPageRenderService";

	
	/**
	 * Action of incoming requests; the two strings below are what EV.post receives on success or
	 * failure.
	 */
	public static final String PDF_PAGERENDER_REQUEST = "com.obnomex." + PFX + ".RENDER_PAGE";
	public static final String PDF_PAGERENDER_RESPONSE_SUCCESS = "com.obnomex." + PFX + ".RENDER_SUCCESS";
	public static final String PDF_PAGERENDER_RESPONSE_FAILED = "com.obnomex." + PFX + ".RENDER_FAILED";
		
}
