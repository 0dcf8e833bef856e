/*
 * Callback for a ready tile file, with its PDF file id and page.
 */
package com.obnomex.pdf;

import java.io.File;

public interface PdfTileFileListener {
    void onTileFileReady(File file, int pdfFileId, int pageNum);
}
