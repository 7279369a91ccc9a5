/*
 * Mutable row and column pair; CellRange's iterator creates a new one for each cell.
 */
package com.valrino.PixLib;

/** Row and column of a cell. */
public class CellPos {
    public int row;
    public int col;
}
