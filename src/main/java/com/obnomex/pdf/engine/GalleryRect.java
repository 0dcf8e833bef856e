/*
 * Draws a photo or a swipeable gallery of image files, either inside the item's page bounds or as
 * a dimmed full-canvas overlay, and handles drag, swipe and hit tests on it. The object is itself
 * the RectF that draw resets each frame, and the layout and input methods read left, top, width()
 * and height() from it. Page i is laid out at x offset width()*i and the canvas is shifted by
 * -scrollOffset. Input moves scrollOffset or pageIndex, and draw eases scrollOffset toward
 * targetScroll, returning true while more frames are needed. Caption bitmaps are rendered lazily
 * from gallery descriptions and freed by recycleBitmaps.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextImageRenderer;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {

    /**
     * Shared holder; only setInstance writes it.
     */
    private static GalleryRect instance;

    private PdfMedia.PdfMediaItem item;

    private File[] files = new File[0];
    /**
     * Caption bitmaps per file, filled lazily by getCaptionBitmap. The array stays null until
     * setItem sees a photo or a gallery.
     */
    private Bitmap[] bitmaps = null;
    /**
     * Caption source text per file. A null entry means that file gets no caption.
     */
    private String[] texts = new String[0];
    private String[] descriptions = new String[0];

    /**
     * Scratch rects reused by every layout call; tileRect and captionRect hold the page laid out
     * last.
     */
    private RectF tileRect = new RectF();
    private RectF captionRect = new RectF();
    private RectF bounds = new RectF();
    private Rect sourceRect = new Rect();
    private int pageIndex = 0;

    private int lastCanvasWidth;
    private int lastCanvasHeight;

    /**
     * Current horizontal scroll in pixels, where page i starts at width()*i. targetScroll is the
     * resting offset for pageIndex that draw eases toward.
     */
    private float scrollOffset = 0;
    private float targetScroll;

    /**
     * While true, draw stops easing scrollOffset toward targetScroll, so stopDragging must be
     * called once a drag ends or the offset stays where the drag left it.
     */
    private boolean dragging = false;

    private boolean overlay; // when this is true, the gallery is shown as big overlay

    /**
     * width() is zero until draw first sets the rect, so the initial scroll to pageIndex waits for
     * the first draw.
     */
    private boolean firstDraw = true;

    private int closeBtnMargin;
    private int landscapeMarginTop,landscapeMarginBottom;

    private static Paint transparentWhite = new Paint();

    private Bitmap closeButton;
    private Bitmap[] indicators;

    private Matrix srcMatrix = new Matrix();

    /**
     * Reads margins and shared bitmaps from the reader activity instance, which must exist before
     * construction.
     */
    public GalleryRect(boolean overlay, PdfMedia.PdfMediaItem item) {
        this.overlay = overlay;
        setItem(item);
        closeBtnMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        landscapeMarginTop = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        landscapeMarginBottom = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
        closeButton = PdfReaderActivity.getInstance().getCloseButtonBitmap();
        indicators = PdfReaderActivity.getInstance().getDotBitmaps();
    }

    public GalleryRect(boolean overlay, PdfMedia.PdfMediaItem item, int pageIndex) {
        this.overlay = overlay;
        setItem(item);
        // Checked after setItem so files already has the item's length. An out-of-range index
        // keeps page 0.
        if (pageIndex >= 0 && pageIndex < files.length)
            this.pageIndex = pageIndex;
        closeBtnMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        landscapeMarginTop = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        landscapeMarginBottom = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
        closeButton = PdfReaderActivity.getInstance().getCloseButtonBitmap();
        indicators = PdfReaderActivity.getInstance().getDotBitmaps();
    }

    /**
     * Fits the tile into this rect keeping its aspect ratio, centers it, then moves it to page
     * slot pageIndex. Example: a 400x300 rect and an 800x400 tile (ratio 2 > 1.33) give width 400
     * and height 200, dy = 50 and dx = 0. Page 2 then lands at left + 800, top + 50, before half a
     * pixel is subtracted.
     */
    protected void layoutTile(int pageIndex, Bitmap tile) {
        if(((float)tile.getWidth()/tile.getHeight()) > (width()/height())) {
            tileRect.set(left, top, left + width(), top + width() * tile.getHeight() / tile.getWidth());
        }
        else {
            tileRect.set(left, top, left + height() * tile.getWidth() / tile.getHeight(), top + height());
        }
        // center the rect
        float dy = (height() - tileRect.height()) / 2;
        // abs makes this the horizontal centering gap in both branches; in the width-fit branch it
        // is zero.
        float dx = Math.abs(tileRect.width() - width()) / 2;
        tileRect.offset(dx + width() * pageIndex - 0.5f, dy - 0.5f);
    }

    /**
     * Scales the caption to the tile's width, fits tile plus caption as one block, then splits the
     * block so the caption takes the bottom part. Example: an 800x600 tile and a 400x50 caption
     * give captionHeight 100 (integer math) and bounds 800x700. In a 400x300 rect 800/700 < 4/3,
     * so the block is about 342.9x300, centered with dx about 28.6, and the caption starts about
     * 257.1 below top (300*600/700).
     */
    protected void layoutCaption(int pageIndex, Bitmap tile, Bitmap caption) {
        int captionHeight = (tile.getWidth() * caption.getHeight() / caption.getWidth());
        bounds.set(0, 0, tile.getWidth(), tile.getHeight() + captionHeight);

        if (bounds.width() / bounds.height() > (width() / height())) {
            tileRect.set(left, top, left + width(), top + width() * bounds.height() / bounds.width());
        } else {
            tileRect.set(left, top, left + height() * bounds.width() / bounds.height(), top + height());
        }
        // center the rect
        float dy = (height() - tileRect.height()) / 2;
        float dx = Math.abs(tileRect.width() - width()) / 2;
        tileRect.offset(dx + width() * pageIndex - 0.5f, dy - 0.5f);
        captionRect.set(tileRect);

        captionRect.top = tileRect.top + (tileRect.height() * tile.getHeight() / (tile.getHeight() + captionHeight));
        // adjust the tile rect height, so it doesn't hide the caption rect
        tileRect.bottom = captionRect.top;
    }

    public static GalleryRect getInstance() {
        return instance;
    }

    public static void setInstance(GalleryRect rect) {
        instance = rect;
    }

    /**
     * Renders the caption once at the given rect's width and caches it. Later calls return the
     * cached bitmap even if the width has changed. Returns null when the file has no text.
     */
    private Bitmap getCaptionBitmap(int index, RectF rect) {
        if(bitmaps[index] == null && texts[index] != null) {
            TextImageRenderer renderer = PdfReaderActivity.getInstance().getPhotoDescriptionRenderer();
            renderer.setWidth((int) rect.width());
            bitmaps[index] = renderer.renderText(texts[index]);
        }
        return bitmaps[index];
    }

    /**
     * Returns true while scrollOffset has not reached targetScroll, so the caller should draw
     * again. The save here is matched by the restore near the end.
     */
    public boolean draw(Canvas canvas, PdfView pdfView) {

        canvas.save();
        boolean updateNext = false;

        // detect a canvas size change since the last draw
        boolean boundsChanged = (lastCanvasWidth != canvas.getWidth() || lastCanvasHeight != canvas.getHeight());

        // The canvas-size check above applies in overlay mode. Inline mode replaces it by
        // comparing the item bounds with the rect's size before the rect is reset.
        if(overlay) {
            // After clipping to the canvas, the clip bounds become the rect. The vertical margins
            // then shrink it, and the ARGB fill dims everything behind the gallery.
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());

            // if overlay mode, use the full canvas size
            set(canvas.getClipBounds());
            top +=landscapeMarginTop;
            bottom -=landscapeMarginBottom;
            canvas.drawARGB(100,0,0,0);
        }
        else {
            // check bounds change
            boundsChanged = (item.getBounds().width() != width() || item.getBounds().height() != height());

            // if non overlay mode, use the assigned rect in page coordinates
            set(item.getBounds());

            // clip gallery rect
            canvas.clipRect(this);
        }

        lastCanvasWidth = canvas.getWidth();
        lastCanvasHeight = canvas.getHeight();

        if(firstDraw) {
            firstDraw = false;
            this.scrollOffset = getPageOffset();
            targetScroll = getPageOffset();
        }

        // draw the object
        if(this.files == null || this.files.length == 0) {
            // nothing to draw
        }
        else if (this.files.length == 1) {
            // A null tile skips drawing this file for the frame.
            PdfTileManager.Tile tile = pdfView.getTileManager().getFileTile(files[0], item.getDocumentIndex(), pdfView.getViewBounds().width(), pdfView.getViewBounds().height(), pdfView);
            if (tile != null) {
                layoutTile(0, tile.getBitmap());
                Bitmap caption = getCaptionBitmap(0, tileRect);
                // Captions are drawn only in overlay mode. Inline, the tile alone fills tileRect
                // even when a caption bitmap exists.
                if(caption != null && overlay) {
                    layoutCaption(0, tile.getBitmap(), caption);
                    canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                    sourceRect.set(0,0,caption.getWidth(),caption.getHeight());
                    canvas.drawBitmap(caption, sourceRect, captionRect, null);
                }
                else {
                    canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                }
                if (overlay) {
                    // Close button sits at the tile's top right corner, inset by closeBtnMargin.
                    canvas.drawBitmap(closeButton, tileRect.right - closeBtnMargin - closeButton.getWidth(), tileRect.top + closeBtnMargin, null);
                }
            }
        }
        else {
            canvas.save();

            // Rounds scrollOffset to the nearest page, using width()-1 as the page width. Example:
            // width 401 gives divisor 400; offset 650 yields 1 with remainder 250, which exceeds
            // 200, so page 2. The result is then clamped to valid indices.
            int currentPageIndex = (int)scrollOffset / ((int)width()-1);
            int modX = (int)scrollOffset % ((int)width()-1);

            if(modX > ((int)width()-1)>>1)
                currentPageIndex++;
            if(currentPageIndex >= files.length)
                currentPageIndex = files.length-1;
            if(currentPageIndex < 0)
                currentPageIndex = 0;

            // Recomputed every frame because width() can change with the bounds. On a bounds
            // change the offset jumps straight to the target instead of animating.
            targetScroll = getPageOffset();

            if(boundsChanged) {
                scrollOffset = targetScroll;
            }
            canvas.translate(-scrollOffset,0);

            // Neighbors are drawn first and the current page last, so the current page is painted
            // over them.
            if(currentPageIndex > 0) {
                PdfTileManager.Tile tile = pdfView.getTileManager().getFileTile(files[currentPageIndex - 1], item.getDocumentIndex(), pdfView.getViewBounds().width(), pdfView.getViewBounds().height(), pdfView);
                if (tile != null) {
                    layoutTile(currentPageIndex - 1, tile.getBitmap());
                    Bitmap caption = getCaptionBitmap(currentPageIndex - 1, tileRect);
                    if(caption != null && overlay) {
                        layoutCaption(currentPageIndex - 1, tile.getBitmap(), caption);
                        canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                        sourceRect.set(0,0,caption.getWidth(),caption.getHeight());
                        canvas.drawBitmap(caption, sourceRect, captionRect, null);
                    }
                    else {
                        canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                    }
                    if (overlay)
                        canvas.drawBitmap(closeButton, tileRect.right - closeBtnMargin - closeButton.getWidth(), tileRect.top + closeBtnMargin, null);
                }
            }

            if (currentPageIndex < files.length-1) {
                PdfTileManager.Tile tile = pdfView.getTileManager().getFileTile(files[currentPageIndex + 1], item.getDocumentIndex(), pdfView.getViewBounds().width(), pdfView.getViewBounds().height(), pdfView);
                if (tile != null) {
                    layoutTile(currentPageIndex + 1, tile.getBitmap());
                    Bitmap caption = getCaptionBitmap(currentPageIndex + 1, tileRect);
                    if(caption != null && overlay) {
                        layoutCaption(currentPageIndex + 1, tile.getBitmap(), caption);
                        canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                        sourceRect.set(0,0,caption.getWidth(),caption.getHeight());
                        canvas.drawBitmap(caption, sourceRect, captionRect, null);
                    }
                    else
                        canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                    if (overlay)
                        canvas.drawBitmap(closeButton, tileRect.right - closeBtnMargin - closeButton.getWidth(), tileRect.top + closeBtnMargin, null);
                }
            }

            PdfTileManager.Tile tile = pdfView.getTileManager().getFileTile(files[currentPageIndex], item.getDocumentIndex(), pdfView.getViewBounds().width(), pdfView.getViewBounds().height(), pdfView);
            if (tile != null) {
                layoutTile(currentPageIndex, tile.getBitmap());
                Bitmap caption = getCaptionBitmap(currentPageIndex, tileRect);
                if(caption != null && overlay) {
                    layoutCaption(currentPageIndex, tile.getBitmap(), caption);
                    canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                    sourceRect.set(0,0,caption.getWidth(),caption.getHeight());
                    canvas.drawBitmap(caption, sourceRect, captionRect, null);
                }
                else
                    canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), tileRect, null);
                if(overlay)
                    canvas.drawBitmap(closeButton, tileRect.right - closeBtnMargin - closeButton.getWidth(), tileRect.top + closeBtnMargin, null);
            }

            // Undoes the scroll translation so the indicators are placed in unscrolled
            // coordinates.
            canvas.restore();
            // draw the position indicator
            if(files.length > 1 && overlay) {
                // Dots are centered horizontally, with their vertical middle at the middle of the
                // bottom margin. dotMargin is half that margin and also serves as the gap.
                // Example: 5 dots 10 px wide with a 20 px margin (gap 10) span 90 px, so in a 400
                // px wide rect the first dot starts at 155.
                int dotWidth = indicators[0].getWidth();
                int dotHeight = indicators[0].getHeight();
                int dotMargin = landscapeMarginBottom>>1;

                float posY = bottom + dotMargin - (dotHeight>>1);
                float posX = (width() - (files.length * dotWidth + (files.length -1) * dotMargin)) / 2f;
                for(int i = 0; i < files.length; i++) {
                    // indicators[1] marks the current page and indicators[0] the others.
                    int indicatorIndex = i == currentPageIndex ? 1 : 0;
                    canvas.drawBitmap(indicators[indicatorIndex], posX, posY, null);
                    posX += (dotWidth + dotMargin);
                }
            }
        }
        canvas.restore();

        // Decided before the easing step, so a frame that snaps to the target still asks for one
        // more draw.
        if(scrollOffset != targetScroll)
            updateNext = true;

        // Eases by 20% of the remaining distance per frame and snaps once the gap measured before
        // the step is under 1% of width(). Example: target 800, offset 600, width 400 gives offset
        // 640; the snap happens once the gap falls below 4.
        if(!dragging) {
            float dx = targetScroll - scrollOffset;
            scrollOffset += dx * 0.2;
            if(Math.abs(dx) < width() * 0.01) {
                scrollOffset = targetScroll;
            }
        }
        return updateNext;
    }

    /**
     * Allows half a page of overscroll past the last page. onScroll allows the same half page
     * before the first.
     */
    private float getMaxScroll() {
        return width() * (files.length-1) + 0.5f * width();
    }
    private float getPageOffset() {
        return width() * pageIndex;
    }

    /**
     * Frees the cached captions. Cleared slots let getCaptionBitmap render them again on the next
     * draw. Errors are swallowed.
     */
    public void recycleBitmaps() {
        try {
            if (bitmaps != null) {
                for (int i = 0; i < bitmaps.length; i++) {
                    if(bitmaps[i] != null) {
                        Bitmap tmp = bitmaps[i];
                        bitmaps[i] = null;
                        tmp.recycle();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Two gallery rects are equal when they share the same item instance and overlay mode;
     * coordinates and page are ignored.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other!=null && other instanceof GalleryRect ) {
            // Downcast to GalleryRect
            GalleryRect otherRect = (GalleryRect)other;
            result = otherRect.item == item && otherRect.overlay==overlay;
        }
        return result;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public PdfMedia.PdfMediaItem getItem() {
        return item;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public void stopDragging() {
        dragging = false;
    }

    /**
     * The offsets move the touch point into the rect's coordinate space. Overlay rects span the
     * canvas, so the offsets are dropped there. A touch outside returns false and leaves the state
     * unchanged.
     */
    public boolean onScroll(float offsetX, float offsetY, MotionEvent event, float delta) {
        if(overlay) {
            // reset offsets
            offsetX = 0;
            offsetY = 0;
        }
        if(!contains(event.getX() + offsetX,event.getY() + offsetY))
            return false;

        // Marks the drag so draw stops easing. delta moves the offset directly, clamped between
        // -0.5*width() and getMaxScroll().
        dragging = true;
        scrollOffset += delta;
        if (scrollOffset > getMaxScroll())
            scrollOffset = getMaxScroll();
        if (scrollOffset < -0.5 * width())
            scrollOffset = (float) (-0.5 * width());
        return true;
    }

    /**
     * Moves pageIndex one step, forward for a negative delta and back for a positive one, bounded
     * by the file count, then retargets the easing. draw animates scrollOffset afterwards.
     */
    public boolean onSwipe(float offsetX, float offsetY, MotionEvent event, float delta) {
        if(overlay) {
            // reset offsets
            offsetX = 0;
            offsetY = 0;
        }
        if(!contains(event.getX() + offsetX,event.getY() + offsetY))
            return false;

        if (delta < 0 && pageIndex < files.length-1)
            pageIndex++;
        if (delta > 0 && pageIndex > 0)
            pageIndex--;
        targetScroll = getPageOffset();
        return true;
    }

    /**
     * Same coordinate handling as onScroll, with no change of state.
     */
    public boolean hitTest(float offsetX, float offsetY, MotionEvent event) {
        if(overlay) {
            // reset offsets
            offsetX = 0;
            offsetY = 0;
        }
        if(!contains(event.getX() + offsetX,event.getY() + offsetY))
            return false;

        return true;
    }

    /**
     * Photos get one-slot arrays. Galleries get arrays sized to their file list, with descriptions
     * copied into texts for captions and titles into descriptions. Shorter description arrays
     * leave trailing nulls, meaning no caption. Other item types, or a gallery without files, keep
     * the current arrays.
     */
    public void setItem(PdfMedia.PdfMediaItem item) {
        this.item = item;
        if (item instanceof PdfMedia.PdfPhoto) {
            this.files = new File[1];
            this.bitmaps = new Bitmap[1];
            this.texts = new String[1];
            this.descriptions = new String[1];
            files[0] = ((PdfMedia.PdfPhoto) item).getFile();
        }
        else if (item instanceof PdfMedia.PdfGallery) {
            File[] prevFiles = ((PdfMedia.PdfGallery)item).getFiles();
            if(prevFiles != null) {
                this.files = new File[prevFiles.length];
                this.bitmaps = new Bitmap[prevFiles.length];
                System.arraycopy(prevFiles, 0, files, 0, prevFiles.length);
                this.texts = new String[prevFiles.length];
                System.arraycopy(((PdfMedia.PdfGallery)item).getDescriptions(), 0, texts, 0, ((PdfMedia.PdfGallery)item).getDescriptions().length);
                this.descriptions = new String[prevFiles.length];
                System.arraycopy(((PdfMedia.PdfGallery)item).getTitles(), 0, descriptions, 0, ((PdfMedia.PdfGallery)item).getTitles().length);
            }
        }
    }
}
