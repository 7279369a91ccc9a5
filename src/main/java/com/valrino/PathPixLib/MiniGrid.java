/*
 * Builds a small bitmap picture of a puzzle. The constructor reads the puzzle header and color
 * palette through PuzzleReader, then decodes one color index per cell into cells. render paints
 * each cell as a square of the palette color. If the header cannot be read, cells stays null and
 * render returns null.
 */
package com.valrino.PathPixLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valrino.PixLib.ObjectPool;
import com.valrino.util.log.Log;

/**
 * Renders a miniature picture of a puzzle's cells.
 */
class MiniGrid {

    private int rows = 0;
    private int cols = 0;
    /**
     * Indexed [row][column]; each value is a 5-bit palette index, 0 to 31.
     */
    private int[][] cells = null;
    private final PuzzleReader reader;

    MiniGrid(final BaseGameActivity context, final PuzzleData pzData, final int rows, final int cols) {

        // Only RECT and COOKIE are expected; other geometries log a warning but are still decoded
        // by the default branch.
        switch (Geometry.getGeometry()) {
            case RECT:
            case COOKIE:
                break;
            default:
                Log.warn("MiniGrid not implemented for geometry = " + Geometry.getGeometry());
                break;
        }

        this.rows = rows;
        this.cols = cols;

        this.reader = new PuzzleReader(pzData, rows, cols);
        if (reader.readHeader()) {

            // The palette comes from the options' cell settings and is what render later uses
            // through getColors.
            reader.loadColors(context.getConfig().getOptions().cells);

            // extract the color index of each cell
            this.cells = new int[rows][cols];
            byte[] raw = new byte[3];
            int i,j;
            // The grid data is read after the palette. It is one 3-byte record per cell, row by
            // row, and only the first byte of each record is used.
            switch (Geometry.getGeometry()) {
                // COOKIE remaps one index. The bytes at offsets 0 and 1 give the index to replace
                // and its replacement, so with 3 and 7 every cell of index 3 becomes 7.
                case COOKIE:
                    i = reader.readByteAt(0) & 0xFF;   // index to replace
                    j = reader.readByteAt(1) & 0xFF;   // replacement index
                    for (int r = 0; r < rows; r++) {
                        for (int k = 0; k < cols; k++) {
                            reader.readCellBytes(raw);
                            // color index is held in the top 5 bits
                            int v = (raw[0] & 0xFF) >> 3 & 0x1F;
                            cells[r][k] = (v == i) ? j : v;
                        }
                    }
                    break;
                default:
                    for (int r = 0; r < rows; r++) {
                        for (int k = 0; k < cols; k++) {
                            reader.readCellBytes(raw);
                            cells[r][k] = (raw[0] & 0xFF) >> 3 & 0x1F;
                        }
                    }
                    break;
            }

            // Moves the reader past the rest of this puzzle's data.
            reader.skipPuzzle();
        }
    }

    /**
     * The bitmap is cols*scale wide and rows*scale high, e.g. 15 columns, 10 rows and scale 4 give
     * 60 by 40 pixels. The pooled Rect, Canvas and Paint go back to ObjectPool, while the bitmap
     * belongs to the caller.
     */
    Bitmap render(final int scale) {

        if (this.cells == null) return null;

        Bitmap bitmap = null;
        Rect bounds = ObjectPool.obtainRect();
        bounds.set(0, 0, this.cols * scale, this.rows * scale);
        bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = ObjectPool.obtainCanvas();
        canvas.setBitmap(bitmap);
        Rect r = ObjectPool.obtainRect();
        Paint p = ObjectPool.obtainPaint();
        p.setStyle(Paint.Style.FILL);
        // Anti-aliasing is off so adjacent squares meet with hard edges.
        p.setAntiAlias(false);

        int[] colorsforLevels = reader.getColors();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                r.set(j*scale, i*scale, j*scale + scale, i*scale + scale);
                // The palette must have an entry for every index found in cells, otherwise the
                // lookup goes out of bounds.
                p.setColor(colorsforLevels[this.cells[i][j]]);
                canvas.drawRect(r, p);
            }
        }
        ObjectPool.recycle(bounds);
        ObjectPool.recycle(canvas);
        ObjectPool.recycle(r);
        ObjectPool.recycle(p);
        return bitmap;
    }
}
