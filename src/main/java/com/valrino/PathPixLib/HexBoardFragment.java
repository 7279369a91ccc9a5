/*
 * Sets out the pixel geometry of a hexagonal board. chooseCellSize fixes the cell width and
 * derives the row step and cell height from it. initCells uses those values with the activity's
 * margin to build gridRect and viewRect, so chooseCellSize must run first or both would be zero.
 * rectForCell and pixelToPosition convert between cells and pixels, and positionsIn tests every
 * cell's rect against a region.
 */
package com.valrino.PathPixLib;

import android.graphics.Rect;

import com.valrino.PixLib.GridPoint;

import java.util.ArrayList;

/**
 * A board of pointy-topped hexagonal cells. Cells are cellSize apart horizontally and rows about
 * 0.866 cellSize apart vertically; odd rows are shifted right by half a cell.
 */
public class HexBoardFragment extends PuzzleFragment {

	/**
	 * Vertical distance between row tops; rows overlap because it is less than cellHeight.
	 */
	private int rowStep;
	private int cellHeight;

	@Override
	public int computeMaxLength(PuzzleActivity activity) {
		// Large boards get a coarser view tile set, as in BoardLayout.
		return (getCellCount() > 2500) ? 1 : 0;
	}

	@Override
	public float computeScale(PuzzleActivity activity) {
		// Follows computeMaxLength: 1.0 for boards of more than 2500 cells, otherwise 0.0.
		return (computeMaxLength(activity) != 0) ? 1.0f : 0.0f;
	}

	@Override
	protected void chooseCellSize(int memoryClass) {
		cellSize = 48;
		// With cellSize 48, rowStep is round(41.57) = 42 and cellHeight is round(55.43) = 55.
		rowStep = Math.round(cellSize * 0.8660254f);
		cellHeight = Math.round(cellSize * 1.1547005f);
	}

	@Override
	protected void initCells(PuzzleActivity activity) {
		cellOffset = activity.getGridSize(this);
		// Once there is a second, shifted row, the board is half a cell wider; 10 columns give 480
		// + 24 = 504 px.
		int width = cols * cellSize + ((rows > 1) ? cellSize / 2 : 0);
		// Every row but the last adds one row step, and the last adds its full height: 5 rows give
		// 4 * 42 + 55 = 223 px.
		int height = (rows > 0) ? (rows - 1) * rowStep + cellHeight : 0;
		gridRect = new Rect(0, 0, width, height);
		gridRect.offset(cellOffset, cellOffset);
		viewRect = new Rect(gridRect);
		// A negative inset grows viewRect by the margin on every side of the grid.
		viewRect.inset(-cellOffset, -cellOffset);
	}

	@Override
	Rect rectForCell(int row, int col, Rect r) {
		int shift = ((row & 1) == 1) ? cellSize / 2 : 0;
		r.set(0, 0, cellSize, cellHeight);
		r.offset(cellOffset + col * cellSize + shift, cellOffset + row * rowStep);
		return r;
	}

	@Override
	public Rect rectForIndex(int index, Rect r) {
		r.set(0, 0, cellSize * index, rowStep * index);
		if (cellOffset > 0) {
			r.offset(cellOffset - cellSize, cellOffset - rowStep);
		}
		return r;
	}

	/**
	 * Picks the row by the row spacing, then the column within that row's shift. Points in the
	 * slanted corners are given to the row whose band they lie in.
	 */
	@Override
	protected GridPoint pixelToPosition(float px, float py) {
		// Math.floor rather than a cast, so points above or left of the grid give -1 instead of
		// row or column 0.
		int row = (int) Math.floor((py - cellOffset) / rowStep);
		int shift = ((row & 1) == 1) ? cellSize / 2 : 0;
		// With cellOffset 0, the point (30, 50) gives row 1; that row's shift of 24 then gives
		// column floor(6 / 48) = 0.
		int col = (int) Math.floor((px - cellOffset - shift) / cellSize);
		return new GridPoint(row, col);
	}

	@Override
	public ArrayList<GridPoint> positionsIn(Rect rcIn) {
		ArrayList<GridPoint> places = new ArrayList<>();
		// One Rect is reused for every cell, so each cell's rect is only valid until the next
		// rectForCell call.
		Rect cell = new Rect();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (Rect.intersects(rectForCell(row, col, cell), rcIn)) {
					places.add(new GridPoint(row, col));
				}
			}
		}
		return places;
	}
}
