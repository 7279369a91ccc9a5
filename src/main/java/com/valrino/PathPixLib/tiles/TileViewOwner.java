/*
 * Creates one TileView per tile of a TileSet, places them in the board's parent ViewGroup, and
 * switches them between displayed, hidden and loading as the shown grid rect changes. The views
 * are created once in the constructor and are dropped only by release, which also unlinks them
 * from their tiles. setActive only hides views when the owner goes from active to inactive, while
 * showRect sets each view's own active state from the rect. detach and attach pair up around board
 * animations: detach cancels the tile loads and attach asks for background loads again.
 */
package com.valrino.PathPixLib.tiles;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valrino.PixLib.GridPoint;
import com.valrino.PixLib.ObjectPool;
import com.valrino.PixLib.TileGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * The TileViews of one TileSet inside the board view, one per tile. Each view sits at its tile's
 * bounds in grid coordinates and is sized to the padded bitmap scaled by 2^zoom. Only the owner
 * TileManager selects is active, and only its views inside the last shown rect are displayed.
 */
public class TileViewOwner {
    /**
     * Power-of-two scale of the views: each view's size is the padded bitmap size shifted left by
     * zoom.
     */
    final int zoom;
    private final TileSet tileSet;
    private final List<TileView> views;
    private boolean active;

    TileViewOwner(Activity act, TileSet tileSet) {
        this.zoom = tileSet.zoom;
        this.tileSet = tileSet;
        this.views = new ArrayList<>();
        this.active = false;
        // Views are built once here, one per grid point, in the grid's iteration order.
        TileGrid grid = tileSet.copyGrid(new TileGrid());
        for (GridPoint gp : grid)
            this.views.add(new TileView(act, this, tileSet.getTile(gp.row, gp.column)));
    }

    /**
     * Adds every view to the parent at its tile bounds.
     */
    void addViews(ViewGroup parent) {
        Rect bounds = ObjectPool.obtainRect();
        // Every view gets the same size, taken from the padded bounds; only the margins differ
        // from view to view.
        Rect padded = this.tileSet.getPaddedBounds(ObjectPool.obtainRect());
        for (TileView view : this.views) {
            this.tileSet.tileBounds(view.row, view.column, bounds);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    padded.width() << this.zoom, padded.height() << this.zoom);
            params.leftMargin = bounds.left;
            params.topMargin = bounds.top;
            parent.addView(view, params);
        }
        // Both rects go back to the pool and must not be used after this point.
        ObjectPool.recycle(padded);
        ObjectPool.recycle(bounds);
    }

    void removeFrom(ViewGroup parent) {
        for (TileView view : this.views)
            parent.removeView(view);
    }

    /**
     * Leaving the active state hides the views at once; they show again through showRect or
     * setVisible.
     */
    public void setActive(boolean isActive) {
        // Only a change from true to false hides views; setting true, or setting false twice,
        // leaves the views alone.
        if (this.active && !isActive) {
            for (TileView view : this.views)
                if (view.isDisplayed())
                    view.hideNow();
        }
        this.active = isActive;
    }

    boolean isActive() {
        return this.active;
    }

    /**
     * Displays the tiles whose bounds meet gridRect (grid coordinates) and hides the others.
     * bgLoad lets tiles that are not ready load in the background; otherwise they are painted on
     * their next draw.
     */
    public void showRect(Rect gridRect, boolean bgLoad) {
        Rect bounds = ObjectPool.obtainRect();
        for (TileView view : this.views) {
            this.tileSet.tileBounds(view.row, view.column, bounds);
            // Rect.intersects is strict, so a tile whose edge only touches gridRect counts as
            // outside.
            boolean inside = Rect.intersects(bounds, gridRect);
            view.setActive(inside);
            // Visible tiles only queue a refresh, while the others call refresh directly once
            // setActive(false) has been applied.
            if (inside)
                view.requestRefresh(bgLoad);
            else
                view.refresh(bgLoad);
        }
        ObjectPool.recycle(bounds);
    }

    /**
     * Refreshes the views whose tiles changed or that are hidden: false repaints them on the next
     * draw, true loads them in the background.
     */
    public void setVisible(boolean bgLoad) {
        for (TileView view : this.views)
            view.requestRefresh(bgLoad);
    }

    /**
     * Lets the tiles load again after detach.
     */
    public void attach() {
        for (TileView view : this.views)
            view.requestRefresh(true);
    }

    /**
     * Stops the tiles' background loads while the board animates away from this owner.
     */
    public void detach() {
        for (TileView view : this.views)
            view.cancelTile();
    }

    /**
     * Ties the tile back to this owner's view for it, if the owner has one.
     */
    void attachTile(Tile tile) {
        for (TileView view : this.views)
            if (view.getTile().equals(tile))
                tile.attachView(view);
    }

    void clear() {
        for (TileView view : this.views)
            view.hideNow();
    }

    /**
     * Unlinks the tiles from the views and takes the views out of their parent.
     */
    void release() {
        for (TileView view : this.views) {
            // Hides and unlinks before removing the view, so the tile keeps no link to a view that
            // has left the hierarchy.
            view.hideNow();
            view.unlinkTile();
            // The parent check skips views that were never added or were already removed.
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        // With the list empty, later calls on this owner have no views to act on.
        this.views.clear();
    }
}
