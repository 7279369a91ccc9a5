/*
 * Builds the tiles for one zoom level and routes cell changes to them. The zoom-0 constructor
 * aligns a base tile rect to the view; the scaled one multiplies a base set's tile size by 2 to
 * the zoom while keeping the base bitmap size. buildTiles then creates one Tile per grid point and
 * fills tilesByCell, which queueDraw walks.
 */
package com.valrino.PathPixLib.tiles;

import android.graphics.Point;
import android.graphics.Rect;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.PixLib.GridPoint;
import com.valrino.PixLib.TileGrid;
import com.valrino.util.log.Log;

/**
 * Grid of tiles covering the view at one zoom level. tilesByCell lists, for each cell, the tiles
 * its rect overlaps, so a cell change reaches only those tiles.
 */
public final class TileSet {
    public final int zoom;
    final String label;
    private final Rect bounds;
    /**
     * Rect of tile (0,0) in grid coordinates; tileBounds shifts it by whole tile sizes.
     */
    private final Rect extent;
    /**
     * Bitmap size shared by every tile of the set.
     */
    private final Rect paddedExtent;
    private final Tile[][] tiles;
    private final Tile[][][] tilesByCell;
    private final TileGrid grid;

    TileSet(PuzzleFragment p, String label, Rect gridBounds) {
        this.zoom = 0;
        this.label = label;
            this.bounds = p.getViewRect(new Rect());
        // gridBounds, the caller's rect, is moved in place by whole tile widths and heights to the
        // grid origin TileGrid.originOf gives for the view's top-left corner.
        GridPoint viewPos = TileGrid.originOf(new Point(this.bounds.left, this.bounds.top),
                gridBounds, new GridPoint());
        gridBounds.offset(viewPos.column * gridBounds.width(), viewPos.row * gridBounds.height());
        this.extent =  new Rect(gridBounds);
        // Two pixels of padding per side, matching the inset in tileBounds: a 100x100 tile gets a
        // 104x104 bitmap.
        this.paddedExtent = new Rect(0, 0, gridBounds.width() + 4, gridBounds.height() + 4);

        this.grid = new TileGrid().setBounds(this.bounds, gridBounds);
        this.tiles = new Tile[this.grid.getRowCount()][this.grid.getColumnCount()];
        this.tilesByCell = new Tile[p.getRows()][p.getCols()][];
        this.buildTiles(p);
    }

    TileSet(PuzzleFragment p, String label, TileSet baseTS, int sFactor) {
        this.zoom = sFactor;
        this.label = label;
        this.bounds = p.getViewRect(new Rect());
        if (this.zoom < 0)
            Log.warn("sFactor is negative: " + this.zoom);
        if (baseTS.zoom != 0)
            Log.warn("baseTS sFactor is not 0: " + baseTS.zoom);
        // Tile size grows by 2 to the zoom while paddedExtent stays the base one, so Tile's matrix
        // scales content down. At zoom 1 a 100x100 base tile becomes 200x200, and its 204x204
        // padded bounds go into a 104x104 bitmap.
        int scale = 1 << this.zoom;
        Rect r = new Rect(0, 0, baseTS.extent.width() * scale, baseTS.extent.height() * scale);
        r.offset(baseTS.extent.left, baseTS.extent.top);
        this.extent = new Rect(r);
        this.paddedExtent = baseTS.getPaddedBounds(new Rect());
        this.grid = new TileGrid().setBounds(this.bounds, this.extent);
        this.tiles = new Tile[this.grid.getRowCount()][this.grid.getColumnCount()];
        this.tilesByCell = new Tile[p.getRows()][p.getCols()][];

        this.buildTiles(p);
    }

    /**
     * Tiles must exist before the cell pass, which stores references to them. Tile (0,0)'s padded
     * bounds are passed to computeTiles as the reference tile.
     */
    private void buildTiles(PuzzleFragment p) {
        for (GridPoint gp : this.grid)
            this.tiles[gp.row][gp.column] = new Tile(p, this, gp.row, gp.column);
        TileGrid intersect = new TileGrid();
        Rect itemRect = new Rect();
        Rect exRect = this.tileBounds(0, 0, new Rect());
        for (Cell item : p) {
            p.cellRect(item, itemRect);
            intersect.computeTiles(itemRect, this.extent, exRect);
            this.tilesByCell[item.row][item.column] = new Tile[intersect.size()];
            int tiX = 0;
            for (GridPoint tp : intersect.getTiles())
                this.tilesByCell[item.row][item.column][tiX++] = tiles[tp.row][tp.column];
        }
    }

    /**
     * Tile (iRow, iCol) is extent shifted by iCol widths and iRow heights, grown by 2 per side;
     * with a 100x100 extent at the origin, (0,1) gives (98,-2,202,102).
     */
    public Rect tileBounds(int iRow, int iCol, Rect recycle) {
        recycle = this.getExtent(recycle);
        recycle.offset(recycle.width() * iCol, recycle.height() * iRow);
        recycle.inset(-2, -2);
        return recycle;
    }

    public Rect getExtent(Rect recycle) {
        recycle.set(this.extent);
        return recycle;
    }

    /**
     * The first argument indexes rows of tiles, the second columns.
     */
    Tile getTile(int x, int y) {
        return tiles[x][y];
    }

    TileGrid copyGrid(TileGrid recycle) {
        recycle.copyFrom(this.grid);
        return recycle;
    }

    /**
     * Only tiles holding a pool bitmap are evicted; TilePool.entryRemoved then resets them and
     * hides their views.
     */
    public void trimTiles() {
        for (Tile[] row : this.tiles)
            for (Tile tile : row)
                if (tile.isCached())
                    TileManager.getInstance().getPool().evict(tile);
    }

    /**
     * Only the tiles buildTiles recorded for this cell hear about the change.
     */
    void queueDraw(Cell cell, long startId) {
        for (Tile tile : this.tilesByCell[cell.row][cell.column])
            tile.enqueue(cell, startId);
    }

    public int getTileCount() {
        return this.grid.size();
    }

    Rect getPaddedBounds(Rect recycle) {
        recycle.set(this.paddedExtent);
        return recycle;
    }

    Rect getBounds(Rect recycle) {
        recycle.set(this.bounds);
        return recycle;
    }

    /**
     * Stops every load, then evicts the tiles' bitmaps from the pool.
     */
    public void release() {
        for (Tile[] row : this.tiles)
            for (Tile tile : row)
                tile.cancelLoad();
        this.trimTiles();
    }

    @Override
    public String toString() {
        return "TS@" + label;
    }

    void resetTiles() {
        for (Tile[] row : this.tiles)
            for (Tile tile : row)
                tile.reset();
    }
}
