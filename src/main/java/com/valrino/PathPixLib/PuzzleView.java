/*
 * Keeps the puzzle view scrolled so that some non-picture cell stays on screen. Every matrix
 * change goes through applyMatrix, which asks needsAutoScroll whether the visible part of the
 * puzzle rect still holds such a cell. If it does not, the view jumps or animates to the nearest
 * one, as computed by computeScrollMatrix. The cellBounds field is shared: needsAutoScroll and
 * stepFling fill it and computeScrollMatrix reads it, so it must be refreshed before a scroll
 * matrix is computed.
 */
package com.valrino.PathPixLib;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Scroller;
import com.valrino.PathPixLib.tiles.TileViewOwner;
import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.MatrixTransform;
import com.valrino.PixLib.ObjectPool;
import com.valrino.util.log.Log;

public class PuzzleView extends PuzzleView2 {

  private final Rect puzzleRect = new Rect();
  private final CellRange cellBounds = new CellRange();

  public PuzzleView(PuzzleActivity activity, Bundle state,
                    PuzzleData level, PuzzleFragment fragment) {
    super(activity, state, level, fragment);
    fragment.getGridRect(puzzleRect);
  }

  /**
   * Takes the non-picture cell nearest the current cellBounds, centres on it through
   * computeFocusMatrix and returns the new matrix, which the caller owns; the pooled rect, point
   * and matrix copy go back to the pool.
   */
  private MatrixTransform computeScrollMatrix(final PuzzleGrid grid) {
    Rect cellRect = grid.cellRect(grid.nearestNonPictureCell(cellBounds), ObjectPool.obtainRect());
    PointF center = ObjectPool.obtainPoint();
    center.set(cellRect.exactCenterX(), cellRect.exactCenterY());
    MatrixTransform mcur = ObjectPool.obtainMatrix();
    mcur.set(getMatrix());
    MatrixTransform mnew = computeFocusMatrix(center, mcur);
    ObjectPool.recycle(cellRect);
    ObjectPool.recycle(center);
    ObjectPool.recycle(mcur);
    return mnew;
  }

  private void animateToCell(final PuzzleGrid grid) {
    setCurMode(Mode.AUTOSCROLL);
    final MatrixTransform mnew = computeScrollMatrix(grid);
    // The target is saved before the animation starts, so the saved matrix already holds the end
    // position while the translation runs over 500 ms.
    setSavedMatrix(mnew);
    PointF newLoc = mnew.getTranslation(ObjectPool.obtainPoint());
    animate().translationX(newLoc.x).translationY(newLoc.y)
              .setDuration(500).start();
    ObjectPool.recycle(newLoc);
  }

  private boolean needsAutoScroll(final PuzzleGrid grid) {
    boolean scrollNeeded = true;
    Rect srect = getVisibleArea(ObjectPool.obtainRect());
    // Rect.intersect clips srect to the puzzle rect in place; when the two do not overlap, no
    // cells are visible and a scroll is needed.
    boolean intersects = srect.intersect(puzzleRect);
    if (intersects) {
      Rect cell1 = grid.rectForCell(0, 0, ObjectPool.obtainRect());
      cellBounds.setFromRects(srect, cell1);
      ObjectPool.recycle(cell1);
      if (grid.hasNonPictureCell(cellBounds)) {
        scrollNeeded = false;
      }
    }
    ObjectPool.recycle(srect);
    return scrollNeeded;
  }

  @Override
  protected void stepFling(PuzzleFragment grid,
                           TileViewOwner tileOwner,
                           Scroller scroller, ValueAnimator animator) {
    super.stepFling(grid, tileOwner, scroller, animator);
    final PuzzleGrid igrid = (PuzzleGrid) grid;
    Rect srect = getVisibleArea(ObjectPool.obtainRect());
    if (!srect.intersect(puzzleRect)) {
      Log.error("srect " + srect + " and puzzrect " + puzzleRect +
            " are disjoint");
      ObjectPool.recycle(srect);
      return;
    }
    Rect cell1 = igrid.rectForCell(0, 0, ObjectPool.obtainRect());
    cellBounds.setFromRects(srect, cell1);
    // With no non-picture cell in view, a fling that is within 16 pixels of its end on both axes
    // is stopped now. For example, x at 100 with final 110 and y at 40 with final 52 give rx 10
    // and ry 12, both within 16, so it ends.
    if (!igrid.hasNonPictureCell(cellBounds)) {
      int rx = Math.abs(scroller.getCurrX() - scroller.getFinalX());
      int ry = Math.abs(scroller.getCurrY() - scroller.getFinalY());
      final int dectol = 16;
      boolean closeEnough = ((rx <= dectol) && (ry <= dectol));
      if (closeEnough) {
        scroller.forceFinished(true);
      }
    }
    ObjectPool.recycle(srect);
    ObjectPool.recycle(cell1);
  }

  @Override
  void stopAutoScroll(Mode nextMode) {
    if (getCurMode() == Mode.AUTOSCROLL) {
      // The listener is detached before cancel so that endListener does not react to this
      // cancellation, and is then reattached for later animations.
      animate().setListener(null);
      animate().cancel();
      animate().setListener(endListener);
      MatrixTransform mnew = new MatrixTransform();
      mnew = computeMatrixFor(mnew);
      setMatrix(mnew);
      captureTouchCenter();
      if (nextMode == Mode.PLAY) {
        applyMatrix(mnew);
      } else {
        transitionTo(nextMode);
      }
    }
  }

  @Override
  protected void applyMatrix(MatrixTransform mnew) {
    final Mode prevMode = getCurMode();
    final PuzzleGrid grid = (PuzzleGrid) PuzzleActivity.getGridFragment();
    if (grid == null) {
      super.applyMatrix(mnew);
      return;
    }
    if (needsAutoScroll(grid)) {
      // From START the view jumps straight to the cell; while already auto-scrolling, the given
      // matrix passes through; in any other mode the move is animated.
      switch (prevMode) {
        case START:
          mnew = computeScrollMatrix(grid);
          super.applyMatrix(mnew);
          captureTouchCenter();
          break;
        case AUTOSCROLL:
          super.applyMatrix(mnew);
          break;
        default:
          animateToCell(grid);
          break;
      }
    } else {
      super.applyMatrix(mnew);
    }
  }

}
