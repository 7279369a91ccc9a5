/*
 * Mutable row and column pair; TileGrid iteration yields these.
 */
package com.valrino.PixLib;

/** Row and column of a grid position. */
public class GridPoint {
    public int row;
    public int column;

    public GridPoint() {
    }

    public GridPoint(int row, int col) {
        this.row = row;
        this.column = col;
    }
}
