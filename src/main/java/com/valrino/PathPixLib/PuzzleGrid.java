package com.valrino.PathPixLib;

import com.valrino.PixLib.CellPos;
import com.valrino.PixLib.CellRange;
import com.valrino.util.log.Log;

public class PuzzleGrid extends BoardLayout {

  private int replacedColor;

  private int replacementColor;

  public int getReplacementColor() {
    return replacementColor;
  }

  @Override
  protected void loadPuzzleData(PuzzleActivity activity, int idx) {
    super.loadPuzzleData(activity, idx);
    // Both colour indices are read as unsigned bytes, so each is 0 to 255.
    replacedColor = puzzleData.readByteAt(0) & 0xff;
    replacementColor = puzzleData.readByteAt(1) & 0xff;
  }

  /**
   * True when the bounds contain at least one non-picture cell.
   */
  boolean hasNonPictureCell(CellRange bounds) {
    PictureCell chromaCell = firstNonPictureCell(bounds);
    return (chromaCell != null);
  }

  /**
   * Returns the first non-picture cell in the iteration order of bounds, or null if every cell is
   * a picture cell or bounds is empty.
   */
  PictureCell firstNonPictureCell(CellRange bounds) {
    PictureCell chromaCell = null;
    for (CellPos j : bounds) {
      PictureCell c = (PictureCell) cells[j.row][j.col];
      if (!c.isPicture()) {
        chromaCell = c;
        break;
      }
    }
    return chromaCell;
  }

  /**
   * Falls back to searching outward from bounds, one ring per pass, and returns the first non-picture
   * cell met.
   */
  PictureCell nearestNonPictureCell(CellRange bounds) {
    PictureCell chromaCell = firstNonPictureCell(bounds);
    if (chromaCell == null) {
      int x1 = bounds.minCol(), x2 = bounds.maxCol();
      int y1 = bounds.minRow(), y2 = bounds.maxRow();
      // Grow the bounds one ring at a time until a non-picture cell is found.
      for (boolean done = false; !(done); ) {
        done = true;
        if (x1 > 0) {
          --x1;
          for (int sy = y1; sy <= y2; ++sy) {
            PictureCell c2 = (PictureCell) cells[sy][x1];
            if (!c2.isPicture()) {
              return c2;
            }
          }
          // A pass that grows no side leaves done true, so the loop ends once the box covers the
          // whole grid.
          done = false;
        }
        if (y2 < (rows - 1)) {
          ++y2;
          for (int sx = x1; sx <= x2; ++sx) {
            PictureCell c2 = (PictureCell) cells[y2][sx];
            if (!c2.isPicture()) {
              return c2;
            }
          }
          done = false;
        }
        if (x2 < (cols - 1)) {
          ++x2;
          for (int sy = y2; sy >= y1; --sy) {
            PictureCell c2 = (PictureCell) cells[sy][x2];
            if (!c2.isPicture()) {
              return c2;
            }
          }
          done = false;
        }
        if (y1 > 0) {
          --y1;
          for (int sx = x2; sx >= x1; --sx) {
            PictureCell c2 = (PictureCell) cells[y1][sx];
            if (!c2.isPicture()) {
              return c2;
            }
          }
          done = false;
        }
      }
      Log.error("could not find any fg cells: this can't happen!");
      // Reached only when no cell in the grid is non-picture; the centre cell is returned so callers
      // never get null.
      return (PictureCell) cells[rows / 2][cols / 2];
    }
    return chromaCell;
  }

}
