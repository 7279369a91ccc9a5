/*
 * Holds a list of (row, column) tile positions on a grid of equal tiles whose tile (0,0) is the
 * given tile rect. setBounds fills the list with every tile from (0,0) across an area, and
 * computeTiles replaces it with the tiles whose padded rects overlap an item. Both clear the list
 * first, so it only ever holds the latest result. Row and column counts change only in setBounds
 * and copyFrom. Iteration goes through an unmodifiable view, so callers cannot add or remove
 * tiles.
 */
package com.valrino.PixLib;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Set of tile positions on a grid of equal tiles anchored at a tile rect's top-left corner. */
public class TileGrid implements Iterable<GridPoint> {
    private final List<GridPoint> tiles = new ArrayList<>();
    private int rows;
    private int cols;

    /** Row and column (floored) of the tile that holds p. */
    public static GridPoint originOf(Point p, Rect tile, GridPoint out) {
        // floorDiv rounds toward negative infinity, so a point above or left of the anchor gets a
        // negative index. For example, with top 0 and height 10, y = -1 gives row -1, not 0. A
        // tile of zero width or height makes this throw ArithmeticException.
        out.row = Math.floorDiv(p.y - tile.top, tile.height());
        out.column = Math.floorDiv(p.x - tile.left, tile.width());
        return out;
    }

    /** Every tile from the anchor tile (0,0) through the one holding area's bottom-right pixel. */
    public TileGrid setBounds(Rect area, Rect tile) {
        // area.bottom is exclusive, hence the -1. For example, bottom 25, top 0 and height 10 give
        // floorDiv(24, 10) + 1 = 3 rows. When the area ends above the anchor, max clamps the count
        // to 0, and negative indices are never produced.
        rows = Math.max(0, Math.floorDiv(area.bottom - 1 - tile.top, tile.height()) + 1);
        cols = Math.max(0, Math.floorDiv(area.right - 1 - tile.left, tile.width()) + 1);
        tiles.clear();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                tiles.add(new GridPoint(r, c));
            }
        }
        return this;
    }

    /** Number of tile rows. */
    public int getRowCount() {
        return rows;
    }

    /** Number of tile columns. */
    public int getColumnCount() {
        return cols;
    }

    /** Keeps the tiles, of extent's size, whose padded bounds (paddedTile00 moved by whole tiles) meet item. */
    public void computeTiles(Rect item, Rect extent, Rect paddedTile00) {
        int w = extent.width(), h = extent.height();
        tiles.clear();
        Rect padded = new Rect();
        // The scan reaches one tile beyond the item on every side, so that neighbours whose
        // padding extends into the item are tested. The lower bounds are clamped to 0, so negative
        // tiles are never kept. For example, with extent 0..10 and an item spanning 25..35, rows 1
        // through 4 are tested.
        int rLo = Math.max(0, Math.floorDiv(item.top - extent.top, h) - 1);
        int rHi = Math.floorDiv(item.bottom - extent.top, h) + 1;
        int cLo = Math.max(0, Math.floorDiv(item.left - extent.left, w) - 1);
        int cHi = Math.floorDiv(item.right - extent.left, w) + 1;
        for (int r = rLo; r <= rHi; r++) {
            for (int c = cLo; c <= cHi; c++) {
                // Each candidate starts from tile (0,0)'s padded rect and moves by whole tiles, so
                // every tile gets the same padding.
                padded.set(paddedTile00);
                padded.offset(c * w, r * h);
                // Rect.intersects needs overlap with positive area, so rects that only share an
                // edge are not kept.
                if (Rect.intersects(padded, item)) tiles.add(new GridPoint(r, c));
            }
        }
    }

    public int size() {
        return tiles.size();
    }

    public Iterable<GridPoint> getTiles() {
        return this;
    }

    public void copyFrom(TileGrid other) {
        rows = other.rows;
        cols = other.cols;
        tiles.clear();
        // New GridPoint objects are made, so later changes to the other grid's points do not reach
        // this one.
        for (GridPoint p : other.tiles) tiles.add(new GridPoint(p.row, p.column));
    }

    @Override
    public Iterator<GridPoint> iterator() {
        // Calling remove on this iterator throws UnsupportedOperationException.
        return Collections.unmodifiableList(tiles).iterator();
    }
}
