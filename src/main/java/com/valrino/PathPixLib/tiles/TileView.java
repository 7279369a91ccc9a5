/*
 * Android view that shows one tile's bitmap, scaled up by 2 to its owner's zoom, and decides when
 * the tile must be rendered. refresh and onDraw share one gate: nothing happens while the tile
 * loads, and the view hides when it or its owner is inactive. Visibility changes are posted as
 * runnables. The drawn flag lets onDraw render once synchronously through drawNow before falling
 * back to a background load.
 */
package com.valrino.PathPixLib.tiles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valrino.PixLib.ObjectPool;

import java.lang.ref.WeakReference;

class TileView extends View {

    final int row;
    final int column;
    private final WeakReference<TileViewOwner> owner;
    private final Tile tile;
    private final int zoom;
    private boolean active;
    private final Runnable showTask;
    private final Runnable hideTask;
    private final Runnable refreshTask;

    /**
     * False lets the next onDraw render synchronously with drawNow when no clean cached bitmap
     * exists; true makes it start a background load instead.
     */
    private boolean drawn;

    TileView(Activity activity, TileViewOwner owner, Tile tile) {
        super(activity);

        this.drawn = true;
        this.active = false;
        this.showTask = new Runnable() {
            @Override
            public void run() {
                TileView.this.setVisibility(View.VISIBLE);
            }
        };
        this.hideTask = new Runnable() {
            @Override
            public void run() {
                TileView.this.setVisibility(View.INVISIBLE);
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                refresh(false);
            }
        };

        this.row = tile.row;
        this.column = tile.column;
        this.zoom = owner.zoom;
        this.owner = new WeakReference<>(owner);
        this.tile = tile;
        // Links the tile back to this view; the tile holds it weakly, and acquireBitmap needs it.
        this.tile.attachView(this);
    }

    private TileViewOwner getOwner() {
        return this.owner.get();
    }

    private boolean isOwnerActive() {
        TileViewOwner owner = getOwner();
        return (owner != null && owner.isActive());
    }

    /**
     * Posts refresh(false) to the UI thread; load tasks call this when a render finishes.
     */
    void scheduleRefresh() {
        this.post(refreshTask);
    }

    /**
     * With redraw true and the tile not ready, a background load starts and drawn stays false.
     * With redraw false, drawn is reset so onDraw may render synchronously, and the view is shown
     * or invalidated.
     */
    void refresh(boolean redraw) {
        if (this.isTileLoading())
            return;
        if (! this.isOwnerActive()) {
            if (this.isDisplayed())
                hideNow();
            return;
        }
        if (! this.active) {
            if (this.isDisplayed())
                this.hideNow();
            return;
        }
        this.drawn = redraw;
        if (redraw && ! this.tile.isReady()) {
            this.tile.startLoad();
            this.drawn = false;
        }
        else if (! this.isDisplayed())
            this.post(showTask);
        else
            this.postInvalidate();
    }

    Tile getTile() {
        return this.tile;
    }

    /**
     * Skipped for a clean tile that is already showing.
     */
    void requestRefresh(boolean redraw) {
        if (this.tile.isDirty() || ! this.isDisplayed())
            this.refresh(redraw);
    }

    void scheduleHide() {
        this.post(hideTask);
    }

    void setActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * The load is cancelled first, so a pending load does not start for a hidden view.
     */
    void hideNow() {
        cancelTile();
        if (this.isDisplayed())
            this.setVisibility(View.INVISIBLE);
    }

    boolean isDisplayed() {
        return this.getVisibility() == View.VISIBLE;
    }

    boolean isTileCached() {
        return this.tile.isCached();
    }

    void cancelTile() {
        this.tile.cancelLoad();
    }

    boolean isTileLoading() {
        return this.tile.isLoading();
    }

    void unlinkTile() {
        this.tile.clearView();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate(Rect dirty) {
        super.invalidate(dirty);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (this.isTileLoading())
            return;
        if (! this.isOwnerActive()) {
            if (this.isDisplayed())
                hideNow();
            return;
        }
        if (! this.active) {
            if (this.isDisplayed())
                this.hideNow();
            return;
        }
        // A hidden view is only made visible here; painting happens in a later pass.
        if (! this.isDisplayed())
            this.post(showTask);
        else {
            Paint p = ObjectPool.obtainPaint();
            if (this.getTile().zoom == 0)
                p.setFilterBitmap(true);
            c.save();
            // Bitmaps hold content at base size, so the canvas is scaled by 2 to the zoom: at zoom
            // 1 a 104-pixel bitmap covers 208 pixels.
            c.scale(1<<this.zoom, 1<<this.zoom);
            boolean drew = this.tile.drawCachedIfValid(c, p);
            if (drew)
                this.drawn = true;
            boolean hasBmp = drew;
            // Renders synchronously only when the view was not drawn yet; otherwise a missing
            // cached bitmap leads to the background load below.
            if (! drew && ! this.drawn) {
                this.tile.drawNow(c, p);
                this.drawn = true;
                hasBmp = true;
            }
            c.restore();
            ObjectPool.recycle(p);

            if (! hasBmp) {
                this.tile.startLoad();
                this.drawn = false;
            }
            // Zoomed views that showed a bitmap pass their tile to the PLAY owner.
            if (hasBmp && this.zoom > 0 && this.isOwnerActive()) {
                TileViewOwner tvo = TileManager.getInstance().getViewOwner(TileManager.ViewMode.PLAY);
                if (tvo != null)
                    tvo.attachTile(this.tile);
            }
        }
    }

    @Override
    public String toString() {
        return "tv[" + this.row + "," + this.column + "]@" + this.zoom;
    }
}
