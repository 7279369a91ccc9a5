/*
 * Caches one bitmap per tile, built on demand in create, and keeps at most one evicted bitmap as a
 * spare to reuse on the next miss instead of allocating. Eviction resets the tile and hides its
 * view. A resize to zero or less skips that handling and drops the spare.
 */
package com.valrino.PathPixLib.tiles;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.valrino.PixLib.ObjectCache;
import com.valrino.PixLib.ObjectPool;

class TilePool extends ObjectCache<Tile, Bitmap> {

    /**
     * True only during a resize to zero or less; entryRemoved then returns at once.
     */
    private boolean trimming;

    private int reuseCount;

    /**
     * Guarded by spareLock because create can run on the UI thread or on a load task's thread.
     */
    private Bitmap spare;
    private final Object spareLock;

    TilePool(int size) {
        super(size);
        this.trimming = false;
        this.reuseCount = 0;
        this.spare = null;
        this.spareLock = new Object();
    }

    private void keepSpare(Bitmap spareBitmap) {
        if (spareBitmap != null) {
            synchronized (spareLock) {
                this.spare = spareBitmap;
            }
        }
    }

    private Bitmap takeSpare() {
        synchronized (spareLock) {
            Bitmap result = this.spare;
            this.spare = null;
            return result;
        }
    }

    @Override
    protected Bitmap create(Tile tile) {
        // A reused or new bitmap holds stale contents, so the tile is reset to a full redraw
        // before it is handed out.
        tile.reset();
        Bitmap result = takeSpare();
        if (result != null)
            ++this.reuseCount;
        else {
            Rect bSize = ObjectPool.obtainRect();
            tile.getPaddedBounds(bSize);
            result = Bitmap.createBitmap(bSize.width(), bSize.height(), Tile.BITMAP_CONFIG);
            ObjectPool.recycle(bSize);
        }
        return result;
    }

    /**
     * Evicts every tile, so they are rebuilt, and drops the spare, which may be sized for another
     * tile set.
     */
    public void clearTiles() {
        this.evictAll();
        this.takeSpare();
    }

    @Override
    public void resize(int newSize) {
        this.trimming = (newSize <= 0);
        super.resize(newSize);
        if (this.trimming) {
            synchronized (this.spareLock) {
                this.spare = null;
            }
        }
        this.trimming = false;
    }

    @Override
    protected void entryRemoved(boolean evicted, Tile tile, Bitmap oldBitmap, Bitmap newBitmap) {
        if (this.trimming) return;
        // Only an evicted bitmap that neither the UI nor a load task is using becomes the spare.
        if (evicted && oldBitmap != null && tile.getBitmapUser() == Tile.TileState.NONE)
            this.keepSpare(oldBitmap);
        tile.reset();
        tile.hideView();
        // A null newBitmap means the entry was removed, not replaced, so the tile no longer counts
        // as cached.
        if (newBitmap == null)
            tile.setCached(false);
    }

    /**
     * clearTiles runs after evictAll as well, so a spare kept during those evictions is dropped.
     */
    void flush() {
        this.clearTiles();
        this.evictAll();
        this.clearTiles();
    }
}
