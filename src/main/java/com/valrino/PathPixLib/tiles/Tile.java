/*
 * Renders one square of a tile set into a pooled bitmap and paints that bitmap for the square's
 * view. A tile holds the cells found in its padded bounds and a matrix from grid coordinates into
 * its bitmap. Bitmaps come from the shared TilePool, keyed by zoom, row and column. A draw is
 * either full (black fill, then every cell) or incremental (only cells pushed by enqueue), chosen
 * by drawTime. The UI thread (drawNow, drawCachedIfValid) and the background TileLoadTask both
 * render under lock, and bitmapUser records which side holds the bitmap.
 */
package com.valrino.PathPixLib.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.valrino.PathPixLib.BaseGameActivity;
import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.PixLib.GridPoint;
import com.valrino.PixLib.MatrixTransform;
import com.valrino.PixLib.ObjectPool;
import com.valrino.util.log.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

class Tile {
    final int row;
    final int column;
    final int zoom;

    /**
     * Weak, so a tile does not keep its set alive; once the set is gone getPaddedBounds yields an
     * empty rect.
     */
    private final WeakReference<TileSet> tileSet;
    private final MatrixTransform matrix;
    private final Cell[] items;
    private final boolean partial;
    private TileLoadTask loadTask;
    private boolean cached;
    private WeakReference<TileView> tileView;
    private final Object lock;

    private boolean dirty;
    /**
     * Id from BaseGameActivity.nextId taken when the last draw started; -1 means the next draw
     * must be full (see isFullRedraw).
     */
    private long drawTime;
    /**
     * Cells waiting for an incremental draw; popped in draw and emptied by a full redraw or reset.
     */
    private final Stack<Cell> pending;

    /**
     * Who holds the bitmap inside lock. TilePool.entryRemoved keeps an evicted bitmap as its spare
     * only when the tile's state is NONE.
     */
    enum TileState {
        UI,
        WORKER,
        NONE,
    }

    private TileState bitmapUser = TileState.NONE;

    Tile(PuzzleFragment p, TileSet tileSet, int iRow, int iCol) {
        this.lock = new Object();
        this.dirty = true;
        this.drawTime = -1;
        this.pending = new Stack<>();
        this.loadTask = null;
        this.cached = false;

        this.row = iRow;
        this.column = iCol;
        this.zoom = tileSet.zoom;
        this.tileSet = new WeakReference<>(tileSet);

        Rect tileBounds = tileSet.tileBounds(iRow, iCol, new Rect());

        List<GridPoint> itemPositions = p.positionsIn(tileBounds);

        // Two passes over the same positions: the first counts non-null cells to size items
        // exactly, the second fills it, so items holds no null.
        int memCount = 0;
        for (GridPoint pos : itemPositions)
            if (p.cellAtPosition(pos) != null)
                memCount++;

        this.items = new Cell[memCount];

        memCount = 0;
        for (GridPoint pos : itemPositions) {
            Cell cell = p.cellAtPosition(pos);
            if (cell != null)
                this.items[memCount++] = cell;
        }

        // Maps the tile bounds onto the padded bitmap rect. With a 100x100 zoom-0 extent at the
        // origin, tile (1,2) has bounds (198,98,302,202) and the bitmap rect is (0,0,104,104), so
        // the matrix is a translate by (-198,-98).
        RectF tDest = ObjectPool.obtainRectF();
        Rect tSSize = ObjectPool.obtainRect();
        getPaddedBounds(tSSize);
        tDest.set(tSSize);
        this.matrix = new MatrixTransform();
        RectF tSrc = ObjectPool.obtainRectF();
        tSrc.set(tileBounds);
        this.matrix.setRectToRect(tSrc, tDest, Matrix.ScaleToFit.FILL);
        ObjectPool.recycle(tSSize);
        ObjectPool.recycle(tDest);
        ObjectPool.recycle(tSrc);
        // A tile that reaches past the grid rect is partial. On a full redraw, such a tile also
        // paints the board frame through drawFrame.
        this.partial = ! p.getGridRect(new Rect()).contains(tileBounds);
        reset();
    }

    /**
     * Paints into the canvas renderBitmap prepared, and does nothing when the tile is clean or has
     * no view. The id is read before painting and stored in drawTime afterwards, and enqueue
     * compares against it.
     */
    private void draw(Canvas c) {
        if (this.dirty && this.getTileView() != null) {
            long startId = BaseGameActivity.nextId();
            this.dirty = false;
            if (this.isFullRedraw()) {
                for (Cell cell : items)
                    drawItem(c, cell);
                // Pending cells are already covered by the full pass.
                this.pending.clear();
            } else {
                while (!this.pending.isEmpty())
                    drawItem(c, this.pending.pop());
            }
            // A non-negative drawTime ends full-redraw mode until reset.
            this.drawTime = startId;
        }
    }

    /**
     * The cell rect comes from the current grid fragment; with no fragment the cell is skipped.
     */
    private void drawItem(Canvas c, Cell item) {
        PuzzleFragment tab = PuzzleActivity.getGridFragment();
        if (tab != null) {
            Rect itemRect = ObjectPool.obtainRect();
            tab.cellRect(item, itemRect);
            item.draw(c, itemRect);
            ObjectPool.recycle(itemRect);
        }
    }

    private void setBitmapUser(TileState user) {
        this.bitmapUser = user;
    }

    private TileView getTileView() {
        return this.tileView == null ? null : this.tileView.get();
    }

    private TileSet getTileSet() {
        return this.tileSet.get();
    }

    /**
     * Callers hold lock. The pooled bitmap is painted only when dirty, so a clean cached bitmap
     * comes back untouched. Returns null with no grid fragment or no attached view, since
     * acquireBitmap yields null then.
     */
    private Bitmap renderBitmap() {
        Bitmap result = null;
        PuzzleFragment tab = PuzzleActivity.getGridFragment();
        if (tab != null) {
            Bitmap spareBmp = this.acquireBitmap();
            if (spareBmp != null) {
                if (this.dirty) {
                    Canvas c = ObjectPool.obtainCanvas();
                    c.setBitmap(spareBmp);
                    c.setMatrix(matrix);
                    if (this.isFullRedraw()) {
                        // A full redraw clears the whole bitmap; a partial tile then paints the
                        // board frame under the cells.
                        c.drawColor(Color.BLACK);
                        if (partial) {
                            PuzzleActivity act = PuzzleActivity.getInstance();
                            if (act != null)
                                tab.drawFrame(c, act.views.boardFrame);
                        }
                    }
                    this.draw(c);
                    ObjectPool.recycle(c);
                }
                result = spareBmp;
            }
        }
        return result;
    }

    Rect getPaddedBounds(Rect recycle) {
        TileSet tileSet = getTileSet();
        if (tileSet == null)
            recycle.set(0, 0, 0, 0);
        else
            recycle = tileSet.getPaddedBounds(recycle);
        return recycle;
    }

    void clearView() {
        if (tileView != null)
            tileView.clear();
    }

    void attachView(TileView view) {
        this.clearView();
        this.tileView = new WeakReference<>(view);
    }

    /**
     * Skipped while a full redraw is pending, since that pass draws every cell. Otherwise the tile
     * turns dirty and the cell is pushed only when startId is below drawTime: with drawTime 10,
     * startId 7 is pushed, while startId 12 only marks the tile dirty.
     */
    void enqueue(Cell cell, long startId) {
        if (this.isFullRedraw()) return;
        this.dirty = true;
        if (startId < this.drawTime)
            this.pending.push(cell);
    }

    void setCached(boolean in) {
        this.cached = in;
    }

    /**
     * Renders on the caller's thread, then paints the bitmap at the origin. Returns false without
     * rendering while a load is pending or running, and false when no bitmap is available.
     */
    boolean drawNow(Canvas c, Paint p) {
        if (this.isLoading()) return false;

        boolean result = false;
        synchronized (lock) {
            // bitmapUser should be NONE here; any other value is only logged.
            if (bitmapUser != TileState.NONE)
                Log.log("bmpUser = " + bitmapUser);
            setBitmapUser(TileState.UI);
            Bitmap bmp = this.renderBitmap();
            if (bmp != null) {
                c.drawBitmap(bmp, 0, 0, p);
                result = true;
            }
            setBitmapUser(TileState.NONE);
        }
        return result;
    }

    boolean isCached() {
        return this.cached;
    }

    /**
     * Paints only when the tile is clean and cached and no load runs; a finished task is dropped
     * from loadTask. If acquireBitmap gets a fresh bitmap on a pool miss, TilePool.create has
     * reset the tile to dirty, so nothing is painted and false is returned.
     */
    boolean drawCachedIfValid(Canvas c, Paint p) {
        if (!isReady() || isLoading()) return false;

        this.loadTask = null;
        boolean result = false;
        synchronized (lock) {
            if (bitmapUser != TileState.NONE)
                Log.log("bmpUser = " + bitmapUser);
            setBitmapUser(TileState.UI);
            Bitmap bmp = acquireBitmap();
            if (bmp != null && ! this.dirty) {
                c.drawBitmap(bmp, 0, 0, p);
                result = true;
            }
            setBitmapUser(TileState.NONE);
        }
        return result;
    }

    /**
     * Consults the shared pool only while a view is attached, and a miss may make the pool create
     * a bitmap. cached records whether one came back.
     */
    Bitmap acquireBitmap() {
        Bitmap result = null;
        if (this.getTileView() != null) {
            result = TileManager.getInstance().getPool().get(this);
            this.cached = (result != null);
        }
        return result;
    }

    /**
     * A task that finished, or was never started, counts as not loading.
     */
    boolean isLoading() {
        return this.loadTask != null &&
                (this.loadTask.getStatus() == AsyncTask.Status.PENDING ||
                this.loadTask.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * A task cancelled with cancel(false) can still report RUNNING, so isCancelled lets a new task
     * replace it.
     */
    void startLoad() {
        if (! this.isLoading() || this.loadTask.isCancelled()) {
            this.loadTask = new TileLoadTask(this);
            this.loadTask.execute();
        }
    }

    /**
     * Identity is zoom, row and column, which is the pool's key; equal tiles map to one pooled
     * entry.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o)
            result = true;
        else if (o == null || getClass() != o.getClass())
            result = false;
        else {
            Tile rhs = (Tile) o;
            result = (this.zoom == rhs.zoom) &&
                    (this.row == rhs.row) &&
                    (this.column == rhs.column);
        }
        return result;
    }

    /**
     * cancel(false) does not interrupt a render in progress; renderTile checks isCancelled before
     * and after taking lock. loadTask is dropped either way.
     */
    void cancelLoad() {
        if (this.isLoading()) {
            synchronized (lock) {
                this.loadTask.cancel(false);
            }
        }
        this.loadTask = null;
    }

    boolean isReady() {
        return (! this.dirty) && this.cached;
    }

    void hideView() {
        TileView tv = this.getTileView();
        if (tv == null)
            Log.log("no tv!");
        else
            tv.scheduleHide();
    }

    /**
     * For zoom 1, row 2, column 3: 31*1+2 = 33, then 31*33+3 = 1026.
     */
    @Override
    public int hashCode() {
        int result = this.zoom;
        result = 31 * result + this.row;
        result = 31 * result + this.column;
        return result;
    }

    /**
     * Empties pending, marks the tile dirty and sets drawTime to -1, so the next draw is full.
     */
    void reset() {
        this.pending.clear();
        this.dirty = true;
        this.drawTime = -1;
    }

    boolean isFullRedraw() {
        return (this.drawTime < 0);
    }

    boolean isDirty() {
        return dirty;
    }

    /**
     * RGB_565 bitmaps carry no alpha; full redraws start from an opaque black fill.
     */
    static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

    TileState getBitmapUser() {
        return bitmapUser;
    }

    /**
     * Renders the tile off the UI thread, then on the UI thread either posts a view refresh or
     * hides the view. It holds the tile strongly for the task's life.
     */
    private static class TileLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final Tile tile;

        TileLoadTask(Tile tile) {
            this.tile = tile;
        }

        protected Boolean renderTile(Void... params) {
            if (this.tile.getTileView() == null) {
                return false;
            }
            if (this.isCancelled())
                return false;
            boolean result = false;
            // Cancellation is checked again inside lock, because the task can wait there while the
            // UI draws or cancelLoad runs.
            synchronized (tile.lock) {
                if (this.isCancelled())
                    return false;
                if (tile.bitmapUser != TileState.NONE)
                    Log.log("t.bmpUser = " + tile.bitmapUser);
                tile.setBitmapUser(TileState.WORKER);
                Bitmap bmp = tile.renderBitmap();
                result = (bmp != null);
                tile.setBitmapUser(TileState.NONE);
            }
            // A render that completed but was cancelled meanwhile still reports false.
            if ((! result) || this.isCancelled())
                return false;
            return true;
        }

        /**
         * On success the view gets a posted refresh(false), which shows or invalidates it; a null
         * or false result does nothing.
         */
        protected void finishLoad(Boolean result) {
            if (result != null && result) {
                TileView view = tile.getTileView();
                if (view == null) {
                    return;
                }
                if (this.isCancelled())
                    view.hideNow();
                else
                    view.scheduleRefresh();
            }
        }

        /**
         * Runs instead of finishLoad after cancellation; hideNow hides the view and cancels the
         * tile's load again.
         */
        protected void handleCancel(Boolean result) {
            TileView view = tile.getTileView();
            if (view == null)
                Log.log("no tv!");
            else
                view.hideNow();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return this.renderTile(params);
        }

        @Override
        protected void onCancelled(Boolean result) {
            this.handleCancel(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.finishLoad(result);
        }
    }

    @Override
    public String toString() {
        return "tile[" + row + "," + column + "]@" + zoom;
    }
}
