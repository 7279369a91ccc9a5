/*
 * Gives a hexagonal cell its neighbours, its link directions and its drawing. Neighbours are found
 * through the current PuzzleFragment using the offset-row rule. linkedOrientation maps a linked
 * cell back to the direction it lies in by trying each side. drawState fills a hexagon path in a
 * colour chosen by state and then strokes its border, and drawOverlay fills it with the group
 * colour; both borrow a Paint from ObjectPool and return it.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.valrino.PixLib.ObjectPool;

/**
 * A six-sided cell.
 */
class HexCell extends Cell
{
	HexCell(int row, int column)
	{
		super(row, column);
	}

	/**
	 * Gives the side facing an adjacent cell, dirSelf for this cell, and no direction otherwise.
	 */
	@Override
	Orientation linkedOrientation(Cell link)
	{
		if (link == null)
			return emptyOrientation;
		if (link == this)
			return HexDirection.dirSelf;
		// Tries each of the six sides in turn, comparing the neighbour with link by identity, so
		// each call looks up to six cells up through neighbourVia.
		for (HexDirection dir : HexDirection.values())
		{
			if (dir.isValid() && neighbourVia(dir) == link)
				return dir;
		}
		return emptyOrientation;
	}

	@Override
	Cell neighbourVia(Orientation dir)
	{
		// Without an active puzzle fragment, or with no direction, there is no neighbour and the
		// result is null.
		PuzzleFragment parent = PuzzleActivity.getGridFragment();
		if (parent == null || dir == null)
			return null;
		int r = row;
		int c = column;
		// Odd rows are shifted right by half a cell, so their upper and lower neighbours sit one
		// column further right than those of even rows.
		int shift = ((r & 1) == 1) ? 1 : 0;
		// A direction that is not a HexDirection causes a ClassCastException here.
		switch ((HexDirection) dir)
		{
			case dirLeft:
				return parent.cellAt(r, c - 1);
			case dirRight:
				return parent.cellAt(r, c + 1);
			case dirUpLeft:
				// Odd row 1, column 2 has upper neighbours (0,2) and (0,3); even row 2, column 2
				// has (1,1) and (1,2).
				return parent.cellAt(r - 1, c - 1 + shift);
			case dirUpRight:
				return parent.cellAt(r - 1, c + shift);
			case dirDownLeft:
				return parent.cellAt(r + 1, c - 1 + shift);
			case dirDownRight:
				return parent.cellAt(r + 1, c + shift);
			case dirSelf:
				return this;
			default:
				return null;
		}
	}

	/**
	 * A pointy-topped hexagon inscribed in the rect.
	 */
	private static Path hexagon(Rect r)
	{
		// The six corners are the top and bottom centres plus the left and right sides at a
		// quarter and three quarters of the height; for a 55 px tall rect that is about 13.75 px
		// in from each end.
		float cx = r.exactCenterX();
		float h = r.height();
		Path path = new Path();
		path.moveTo(cx, r.top);
		path.lineTo(r.right, r.top + h / 4);
		path.lineTo(r.right, r.bottom - h / 4);
		path.lineTo(cx, r.bottom);
		path.lineTo(r.left, r.bottom - h / 4);
		path.lineTo(r.left, r.top + h / 4);
		path.close();
		return path;
	}

	@Override
	void drawState(Canvas canvas, Rect boundingRect, CellState drawingMode)
	{
		// Thumbnails and calls with no mode both draw the cell's own display state.
		if (drawingMode == null || drawingMode == CellState.THUMB)
			drawingMode = getDisplayState();

		Paint paint = ObjectPool.obtainPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		switch (drawingMode)
		{
			case FLASH:
				paint.setColor(markerColors[markerIndex]);
				break;
			case HIGHLIGHTED:
				paint.setColor(highlightedCellColor);
				break;
			case PICTURE:
			case MOSAIC:
				paint.setColor(baseColor(getGroupColor()));
				break;
			case SINGLETON:
			case COMPLETE:
				paint.setColor(completeCellColor);
				break;
			default:
				paint.setColor(cellColor);
				break;
		}
		Path outline = hexagon(boundingRect);
		canvas.drawPath(outline, paint);

		// The same path is stroked after the fill, so the border lies on top of the fill.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(borderColor);
		canvas.drawPath(outline, paint);
		ObjectPool.recycle(paint);
	}

	@Override
	void drawOverlay(Canvas canvas, Rect r, CellState drawingMode)
	{
		// Only cells of a finished group or holding a chain are marked, as in RectCell's THUMB.
		if (drawingMode == CellState.THUMB && !isGroupDone() && !hasChain())
			return;
		Paint paint = ObjectPool.obtainPaint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(baseColor(getGroupColor()));
		paint.setAntiAlias(false);
		canvas.drawPath(hexagon(r), paint);
		ObjectPool.recycle(paint);
	}
}
