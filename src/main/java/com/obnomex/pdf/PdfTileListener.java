/*
 * Callback receiving a loaded tile and whether it arrived synchronously.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

public interface PdfTileListener {
    void onTileLoaded(PdfTileManager.Tile tile, boolean synch);
}
