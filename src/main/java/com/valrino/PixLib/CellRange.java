/*
 * Turns a pixel area into the inclusive range of grid cells it overlaps and iterates those cells
 * row by row, creating a new CellPos for each step.
 */
package com.valrino.PixLib;

import android.graphics.Rect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Inclusive range of cell rows and columns, iterated row by row. */
public class CellRange implements Iterable<CellPos> {
    /**
     * maxRow and maxCol start at -1, so a range that was never set is empty and its iterator
     * yields nothing.
     */
    private int minRow, maxRow = -1, minCol, maxCol = -1;

    /** Sets the cells that overlap area; cell00 gives the grid origin and cell size. */
    public void setFromRects(Rect area, Rect cell00) {
        int w = cell00.width(), h = cell00.height();
        // floorDiv keeps areas left of or above the origin correct, and the minimum is clamped at
        // 0 while the maximum is not clamped; cell00 (10,10,30,30) with area left 5 and right 50
        // gives minCol max(0, floorDiv(-5,20)) = 0 and maxCol floorDiv(39,20) = 1.
        minCol = Math.max(0, Math.floorDiv(area.left - cell00.left, w));
        // right - 1 because right is exclusive: with cells 20 wide from 0, an area ending at 40
        // ends in column 1, not 2.
        maxCol = Math.floorDiv(area.right - 1 - cell00.left, w);
        minRow = Math.max(0, Math.floorDiv(area.top - cell00.top, h));
        maxRow = Math.floorDiv(area.bottom - 1 - cell00.top, h);
    }

    public int minRow() { return minRow; }
    public int maxRow() { return maxRow; }
    public int minCol() { return minCol; }
    public int maxCol() { return maxCol; }

    @Override
    public Iterator<CellPos> iterator() {
        return new Iterator<CellPos>() {
            private int row = minRow, col = minCol;

            @Override
            public boolean hasNext() {
                // The column test also makes the iterator empty at once when the column range is
                // empty.
                return row <= maxRow && minCol <= maxCol;
            }

            @Override
            public CellPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                CellPos pos = new CellPos();
                pos.row = row;
                pos.col = col;
                if (++col > maxCol) {
                    col = minCol;
                    ++row;
                }
                return pos;
            }
        };
    }
}
