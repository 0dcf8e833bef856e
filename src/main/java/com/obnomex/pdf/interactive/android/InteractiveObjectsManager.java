/*
 * Finds and persists interactive objects on PDF pages (crosswords so far), keeps their per-user
 * state and draws them over a page. A single-thread executor runs all disk and detection work.
 * Load tasks read a page's cached objects or detect them from a bitmap, then publish an
 * InteractivePage into the shared maps and post an event. Save tasks write each object's state
 * file. The lazily built singleton takes its folders and issue id from the running reader.
 * InteractivePage.draw reads the renderer's paints and the highlight that setSelectedCell stores
 * there.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4plib.P4PLibUtils;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveObjectsManager implements PdfTileListener {

    /**
     * Builds the state file name from the object's hash, the page's document id and the 1-based
     * page number; a page index of 0 gives a name ending in "-1.json". The object's user data must
     * already be an InteractivePage, which the InteractivePage constructor sets. State files for
     * every issue share stateDir, so the document id keeps them apart. The directory is created on
     * demand, so callers need no setup step.
     */
    static File getStateFile(InteractiveObjectsManager o, InteractiveObject object) {
        InteractivePage page = (InteractivePage)object.getUserData();
        StringBuilder fname = new StringBuilder(object.getHash()).append('-').append(page.documentId).append('-').append(page.pageIndex + 1);
        fname.append(".json");
        if (!o.stateDir.exists() || !o.stateDir.isDirectory())
            o.stateDir.mkdirs();

        return new File(o.stateDir, fname.toString());
    }

    /**
     * Loads one page's objects on the executor thread. It prefers the per-page JSON cache and
     * falls back to detection only when a bitmap was given.
     */
    public class InteractiveObjectsLoadTask implements Runnable {

        protected int pageIndex;

        protected Bitmap bitmap = null;


        /**
         * The bitmap argument is kept for detection; when it is null, run() returns after the
         * cache check.
         */
        public InteractiveObjectsLoadTask(Bitmap bmp, int pageIndex) {
            this.bitmap = bmp;
            this.pageIndex = pageIndex;
        }


        /**
         * Runs on the executor thread. The maps are updated under the pages lock, keyed by the
         * 0-based index in pages and by the 1-based page number in objectsByPage. After that,
         * saved user state is merged into the objects, and only then are listeners notified, so
         * they never see a page without its state.
         */
        private void publishPage(final List<InteractiveObject> objects,
                                 final boolean saveObjects
        ) {
            // readerMode holds the issue id set by getInstance or setDocument, and it becomes the
            // page's documentId in state file names.
            final InteractivePage page = new InteractivePage(readerMode, pageIndex, objects);
            synchronized (pages) {
                InteractiveObjectsManager.this.pages.put(pageIndex, page);
                InteractiveObjectsManager.this.objectsByPage.put(page.pageIndex + 1, page.objects);
            }
            // Only freshly detected objects are written back; objects that came from the cache are
            // not rewritten.
            if (saveObjects) {
                final File file = getPageFile(pageIndex);
                try {
                    final JSONArray root = P4PLibUtils.toJsonArray(objects);
                    final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
                    writer.print(root.toString());
                    writer.flush();
                    writer.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Rewrites the whole aggregate file from every page loaded so far, as one JSON
                // object keyed by 1-based page number in ascending order, for example
                // {"1":[...],"3":[...]}.
                final File file2 = new File(objectsDir, "interactiveObjects.json");
                final HashMap<Integer, List<InteractiveObject>> map = InteractiveObjectsManager.this.objectsByPage;
                try {
                    final ArrayList<Integer> p_indices = new ArrayList<Integer>(map.keySet());
                    Collections.sort(p_indices);
                    final JSONObject root = new JSONObject();
                    for (int i = 0; i < p_indices.size(); ++i) {
                        final Integer pidx = p_indices.get(i);
                        final List<InteractiveObject> objs = map.get(pidx);
                        final JSONArray objRoot = P4PLibUtils.toJsonArray(objs);
                        root.put(pidx.toString(), objRoot);
                    }
                    final String txtRoot = root.toString();
                    final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file2)));
                    writer.print(txtRoot);
                    writer.flush();
                    writer.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            for (int i = 0; i < objects.size(); ++i) {
                final InteractiveObject object = objects.get(i);
                final File file = InteractiveObjectsManager.getStateFile(InteractiveObjectsManager.this, object);
                // A missing or unreadable state file leaves the object as parsed or detected.
                if (file.exists() && file.canRead()) {//update object's state
                    JSONObject root = null;
                    try {
                        final String text = P4PLibUtils.readFileText(file, "utf-8");
                        root = new JSONObject(text);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // If the state file holds text that is not valid JSON, root stays null and
                    // null is passed here.
                    object.isValid(root);//update object in-place
                }
            }//for[i]

            // Drops the bitmap reference so the pixels can be freed once detection is done.
            this.bitmap = null;
            EV.post("interactiveObjsLoadedForPage", page);//notify listeners
        }//end publishPage()


        @Override
        public void run() {
            try {
                final File file = getPageFile(pageIndex);
                // A cache file that parses wins over detection even when a bitmap was supplied.
                if (file.exists()) {//try to read from aux cache
                    final InteractiveObjectFactory factory = objectFactory;
                    List<InteractiveObject> objects = null;
                    try {
                        String text = P4PLibUtils.readFileText(file, "utf-8");
                        JSONArray root = new JSONArray(text);
                        objects = factory.parseObjects(root);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (objects != null) {
                        publishPage(objects, false);
                        return;
                    } else {//malformed file
                        // Deleting the unreadable cache lets a later task with a bitmap detect the
                        // page again and write a fresh file.
                        file.delete();
                    }
                }
                // getPage queues tasks with a null bitmap, so such a task can only publish from
                // the cache; with no cache file, nothing is published and no event is posted.
                if (this.bitmap == null)
                    return;
                // Detection works on an 8-bit luminance matrix, not on the bitmap itself.
                final int[][] gray = toGrayMatrix(this.bitmap);
                this.bitmap = null;
                final List<InteractiveObject> objs = objectFactory.detect(gray);
                publishPage(objs, true);
            } catch (Throwable t) {
                Log.e("Interactive", "InteractiveObjectsLoadTask.run()", t);
            }
        }

    }//end InteractiveObjectsLoadTask


    /**
     * Writes the state file of each given object, in order. An exception stops the remaining
     * writes.
     */
    public class InteractiveObjectStateSaveTask implements Runnable {

        protected InteractiveObject objects[];

        public InteractiveObjectStateSaveTask(InteractiveObject... o) {
            this.objects = o;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < this.objects.length; ++i) {
                    final InteractiveObject o = this.objects[i];
                    final File file = InteractiveObjectsManager.getStateFile(InteractiveObjectsManager.this, o);
                    P4PLibUtils.writeJsonFile(file, o);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    /**
     * Writes the state of every object on one page. It runs on the same single-thread executor as
     * the other tasks, so all work queued earlier finishes before it, and before the process exits
     * when exitAfter is set.
     */
    public class InteractivePageStateSaveTask implements Runnable {

        protected InteractivePage page;
        protected boolean exitAfter = false;

        public InteractivePageStateSaveTask(InteractivePage p, boolean exitAfter) {
            this.page = p;
            this.exitAfter = exitAfter;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < this.page.objects.size(); ++i) {
                    final InteractiveObject o = this.page.objects.get(i);
                    final File file = InteractiveObjectsManager.getStateFile(InteractiveObjectsManager.this, o);
                    P4PLibUtils.writeJsonFile(file, o);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (this.exitAfter)
                System.exit(0);
        }
    }//end InteractivePageStateSaveTask



    /**
     * Objects found on one page. The constructor makes itself each object's user data, which
     * getStateFile and saveSelectedPageState later read back.
     */
    public class InteractivePage {

        public final int pageIndex;

        public final int documentId;

        public final List<InteractiveObject> objects;

        protected InteractivePage(int issueId, int pageIndex, List<InteractiveObject> objects) {
            this.documentId = issueId;
            this.pageIndex = pageIndex;
            this.objects = objects;

            for (InteractiveObject o : objects) {
                o.setUserData(this);
            }
        }//end InteractivePage.<init>()


        /**
         * Hit test that keeps only crosswords. padded is passed through to each object's
         * containsPoint.
         */
        public List<InteractiveObject> findCrosswordsAt(float x, float y, boolean padded) {
            final ArrayList<InteractiveObject> crosswords = new ArrayList<>();
            for (InteractiveObject o : this.objects) {
                if (o.containsPoint(x, y, padded)) {
                    if (o.getType() == InteractiveObject.TYPE.CROSSWORD)
                        crosswords.add(o);
                }
            }
            return crosswords;
        }


        /**
         * Draws only objects whose type ordinal is 1 and checks that this ordinal is CROSSWORD.
         * For each crossword it fills the highlighted cell and marks the next cell in the current
         * direction with an arrow. It shades the other cells of the highlighted word and writes
         * entered letters. On unselected crosswords it adds a centered activation hint sized from
         * the average cell width.
         */
        public void draw(Canvas canvas) {
            final InteractiveObjectsRenderer renderer = InteractiveObjectsManager.this.renderer;
            int otherIndex = 0;
            for (InteractiveObject object : this.objects) {
                final int typeOrdinal = object.getType().ordinal();
                if (typeOrdinal == 0) {
                    Integer.toString(otherIndex);
                    otherIndex++;
                    continue;
                }
                if (typeOrdinal != 1)
                    continue;

                final InteractiveObject.TYPE type = InteractiveObject.TYPE.CROSSWORD;
                if (object.getType() != type)
                    throw new IllegalArgumentException();
                canvas.save();
                final Crossword.Cell[][] cells = ((Crossword) object).getCells();
                int widthSum = 0;
                int cellCount = 0;
                for (int row = 0; row < cells.length; ++row) {
                    for (int col = 0; col < cells[row].length; ++col) {
                        // A true entry for CROSSWORD in typeVisibility suppresses both cell and
                        // word highlighting; with no entry, highlighting is on.
                        final InteractiveObjectsManager manager = InteractiveObjectsManager.getInstance();
                        final boolean highlightDisabled;
                        if (manager.typeVisibility.containsKey(type)) {
                            highlightDisabled = manager.typeVisibility.get(type).booleanValue();
                        } else {
                            highlightDisabled = false;
                        }
                        final Crossword.Cell cell = cells[row][col];
                        if (cell == null)
                            continue;

                        // Sums the pixel widths of the non-null cells, so the hint below scales
                        // with the printed grid.
                        widthSum = cell.getRightPx() - cell.getLeftPx() + widthSum;
                        cellCount++;
                        final Crossword.Cell highlighted = renderer.highlightedCell;
                        if (cell == highlighted && !highlightDisabled) {
                            canvas.drawRect(cell.getLeftPx(), cell.getTopPx(), cell.getRightPx(), cell.getBottomPx(), renderer.highlightPaint);
                            if (renderer.highlightDirection == Crossword.WORD_DIRECTION.HORIZONTAL && cell.getRight() != null) {
                                renderer.arrowPaint.setTextSize(cell.getRight().getHeight() * 0.8F);
                                final float x = cell.getRight().getCenterX();
                                final float y = cell.getRight().getCenterY();
                                // The arrow glyph is centered horizontally by the paint's CENTER
                                // alignment. Adding 0.16 of the text size to the center y moves
                                // the baseline down so the glyph sits near the cell's middle; the
                                // downward arrow uses 0.3.
                                canvas.drawText("\u21e8", x, renderer.arrowPaint.getTextSize() * 0.16F + y, renderer.arrowPaint);
                            } else if (renderer.highlightDirection == Crossword.WORD_DIRECTION.VERTICAL && cell.getDown() != null) {
                                renderer.arrowPaint.setTextSize(cell.getDown().getHeight() * 0.8F);
                                final float x = cell.getDown().getCenterX();
                                final float y = cell.getDown().getCenterY();
                                canvas.drawText("\u21e9", x, renderer.arrowPaint.getTextSize() * 0.3F + y, renderer.arrowPaint);
                            }
                        } else if (highlighted != null && !highlightDisabled && highlighted.indexInCurrentWord(cell) >= 0) {
                            //cell belongs to the highlighted word
                            canvas.drawRect(cell.getLeftPx(), cell.getTopPx(), cell.getRightPx(), cell.getBottomPx(), renderer.wordPaint);
                        }

                        // Cell state ordinals 0 and 1 only set a translucent red or yellow text
                        // color here. Ordinal 2 draws the cell's letter in black at 80% of the
                        // cell height, with the baseline 0.4 of the text size below the center.
                        final int stateOrdinal = cell.getType().ordinal();
                        if (stateOrdinal == 0) {
                            renderer.textPaint.setColor(0x99FF0000);
                        } else if (stateOrdinal == 1) {
                            renderer.textPaint.setColor(0x99FFFF00);
                        } else if (stateOrdinal == 2) {
                            renderer.textPaint.setColor(0xff000000);
                            renderer.textPaint.setTextSize(cell.getHeight() * 0.8F);
                            if (cell.getContent() != null) {
                                final String letter = cell.getContent();
                                final float x = cell.getCenterX();
                                final float y = cell.getCenterY();
                                canvas.drawText(letter, x, renderer.textPaint.getTextSize() * 0.4F + y, renderer.textPaint);
                            }
                        }
                    }
                }

                if (!object.isSelected()) {//draw the activation hint centered on the object
                    // With an average cell width of 40 px, the hint is 240×80 px centered on the
                    // object (left = centerX − 120), has a corner radius of 40 and a text size of
                    // 20 + 10 = 30.
                    final int avgWidth = widthSum / cellCount;
                    final int hintWidth = avgWidth * 6;
                    final int hintHeight = avgWidth * 2;
                    final int left = object.getCenterX() - (hintWidth >> 1);
                    final int top = object.getCenterY() - (hintHeight >> 1);
                    renderer.hintRect.set(left, top, left + hintWidth, top + hintHeight);
                    renderer.hintTextPaint.setTextSize((avgWidth >> 1) + (avgWidth >> 2));
                    final float radius = avgWidth;
                    canvas.drawRoundRect(renderer.hintRect, radius, radius, renderer.hintBackgroundPaint);
                    final float x = object.getCenterX();
                    final float y = object.getCenterY();
                    canvas.drawText(renderer.hintText, x, renderer.hintTextPaint.getTextSize() * 0.4F + y, renderer.hintTextPaint);
                }
                canvas.restore();
            }
        }


        /**
         * Passes the offsets to each object's scale method.
         */
        public void shiftObjects(int dx, int dy) {
            for (InteractiveObject object : this.objects) {
                object.scale(dx, dy);
            }
        }

    }//end InteractivePage


    protected int readerMode;

    protected File objectsDir;

    protected File stateDir;

    /**
     * Loaded pages by 0-based index. Access is guarded by synchronizing on this array, which
     * publishPage and setDocument both do.
     */
    protected SparseArray<InteractivePage> pages;

    protected HashMap<Integer, List<InteractiveObject>> objectsByPage;

    protected InteractiveObjectFactory objectFactory;

    protected ExecutorService executor = null;

    protected InteractiveObjectsRenderer renderer;

    /**
     * Per-type switch read by draw, where a true value turns highlighting off.
     */
    protected HashMap<InteractiveObject.TYPE, Boolean> typeVisibility = new HashMap<>();

    protected DbgRenderer debugRenderer;

    protected Crossword.Cell selectedCell;

    /**
     * Queues a save of the previously selected crossword when the selection is cleared or moves to
     * another crossword. Moving between cells of the same crossword saves nothing. The new cell
     * and direction are copied into the renderer so the next draw highlights them.
     */
    public void setSelectedCell(Crossword.Cell value, Crossword.WORD_DIRECTION currentDir) {
        if ((this.selectedCell != null)                      //deselect the cell
                && ((value == null)                          //deselect the cell here
                || (this.selectedCell.getCrossword() != value.getCrossword()) //select a different crossword here
        )) {//save state
            final InteractiveObjectStateSaveTask saveTask = new InteractiveObjectStateSaveTask(this.selectedCell.getCrossword());
            executor.execute(saveTask);
        }

        this.selectedCell = value;
        this.renderer.highlightedCell = value;
        this.renderer.highlightDirection = currentDir;
    }

    /**
     * Returns a matrix indexed [row][col] with values from 0 to 255, the plain average of the red,
     * green and blue channels, ignoring alpha. For example, 0xFF102030 gives (48 + 32 + 16) / 3 =
     * 32, and white gives 765 / 3 = 255.
     */
    public static int[][] toGrayMatrix(Bitmap bmp) {
        final int rows = bmp.getHeight();
        final int cols = bmp.getWidth();
        final int[][] gray = new int[rows][cols];

        for (int row = 0; row < gray.length; ++row) {
            final int[] out = gray[row];
            for (int col = 0; col < out.length; ++col) {
                final int rgb = bmp.getPixel(col, row);
                final int l = (rgb & 0xFF) + ((rgb >> 8) & 0xFF) + ((rgb >> 16) & 0xFF);
                final int L = (l / 3) & 0xff;
                out[col] = L;
            }
        }

        return gray;
    }


    private static InteractiveObjectsManager instance;

    /**
     * Lazily created singleton without synchronization; it captures the reader activity's
     * directory and issue id at first use, until a closing reader drops it (setDocument(null, null)).
     */
    public static InteractiveObjectsManager getInstance() {
        if (instance == null) {
            instance = new InteractiveObjectsManager();
            instance.executor = Executors.newSingleThreadExecutor();
            final File userDataDir = PdfReaderActivity.getInstance().getDirectory();

            instance.readerMode = PdfReaderActivity.getInstance().getIssueId();

            // Cached page objects live beside the document, while user state goes to the app-wide
            // stateDir.
            instance.objectsDir = new File(userDataDir, "interactiveObjects");

            instance.stateDir = new File(App.getInstance().getExternalFilesDirectory(), "interactiveObjectsState");

            if (!instance.objectsDir.exists())
                instance.objectsDir.mkdir();
            final DetectionParams detectionParams = DetectionParams.createDefault();
            // Detection always uses the version 1 crossword detector with default parameters.
            instance.objectFactory = new InteractiveObjectFactory(new CrosswordDetectorImplV1(detectionParams));

            instance.pages = new SparseArray<>();
            instance.objectsByPage = new HashMap<>();

            instance.debugRenderer = new DbgRenderer();
            instance.renderer = new InteractiveObjectsRenderer(App.getInstance());
        }//if[instance==null]
        return instance;
    }


    /**
     * True once getInstance() has created the manager (and no setDocument(null, null) dropped it);
     * unlike getInstance() this needs no running reader.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Points the manager at another issue: the issue folder holding "interactiveObjects" and the
     * issue id used in state file names. Loaded pages are forgotten. Null values detach it from
     * its issue: the manager is dropped (queued state saves still run) and the next getInstance()
     * takes folder and id from the running reader again.
     */
    public void setDocument(File documentDir, Integer issueId) {
        synchronized (pages) {
            pages.clear();
            objectsByPage.clear();
        }
        selectedCell = null;
        renderer.highlightedCell = null;
        if (documentDir == null || issueId == null) {
            // After shutdown, this executor accepts no new tasks, so this manager must not be
            // reused. Clearing instance makes the next getInstance build a fresh one, and the
            // equality check leaves a newer instance in place.
            executor.shutdown();
            if (instance == this)
                instance = null;
            return;
        }
        readerMode = issueId;
        objectsDir = new File(documentDir, "interactiveObjects");
        if (!objectsDir.exists())
            objectsDir.mkdir();
    }

    /**
     * Page index 0 maps to "1.json" inside the current document's objectsDir.
     */
    protected File getPageFile(int pageIndex) {
        final StringBuilder fname = new StringBuilder();
        fname.append(pageIndex + 1).append(".json");
        return new File(this.objectsDir, fname.toString());
    }

    /**
     * Returns null while the page is not loaded, and each such call queues another cache-only
     * load. Callers learn of the result from the "interactiveObjsLoadedForPage" event and then
     * call again.
     */
    public InteractivePage getPage(int pageIndex) {
        InteractivePage page = pages.get(pageIndex);
        if (page == null) {     // schedule load and return immediately
            final InteractiveObjectsLoadTask loadTask = new InteractiveObjectsLoadTask(null, pageIndex);
            executor.execute(loadTask);
        }
        return page;
    }


    /**
     * Returns false with no selection; otherwise saves the selected crossword's page on the
     * executor (a closing reader calls it, so letters typed since the last cell change are kept).
     */
    public boolean saveSelectedPageState() {
        if (this.selectedCell == null) {
            return false;
        }
        // The crossword's user data is its InteractivePage, set when the page was published.
        InteractivePage page = (InteractivePage) this.selectedCell.getCrossword().getUserData();
        final InteractivePageStateSaveTask saveTask = new InteractivePageStateSaveTask(page, false);
        executor.execute(saveTask);
        return true;
    }

    @Override
    public void onTileLoaded(PdfTileManager.Tile tile, boolean interactiveObjectsEnabled) {
    }
}//end InteractiveObjectsManager
