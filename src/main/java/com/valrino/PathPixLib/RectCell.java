/*
 * Draws a square-grid cell on an Android Canvas according to a display state, and relates it to
 * the cells next to it in four directions. drawState paints its layers in a fixed order:
 * background, hairline border, path strokes with centre discs, walls, chain markers, then the
 * mosaic outline, so each later layer covers the earlier ones. drawOverlay adds the thumbnail and
 * picture fills. Paints and rectangles are borrowed from ObjectPool and handed back before each
 * draw returns. Neighbours are found through the grid fragment held by PuzzleActivity, so lookups
 * only work while that fragment exists.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valrino.PixLib.ObjectPool;
import com.valrino.util.log.Log;

class RectCell extends Cell
{
	RectCell(int row, int column)
	{
		super(row, column);
	}

	/**
	 * Each link gets a stroke from the centre to that side, so a middle cell of a path shows two
	 * strokes that meet its neighbours' strokes, and a cell with one link shows a single stub.
	 */
	private void drawEnds(Canvas canvas, Rect boundingRect, Paint paint)
	{
		if (getRightLink() != emptyOrientation)
			drawArrow(canvas, boundingRect, getRightLink(), paint);
		if (getLeftLink() != emptyOrientation)
			drawArrow(canvas, boundingRect, getLeftLink(), paint);
	}

	private void drawArrow(Canvas canvas, Rect boundingRect, Orientation dir, Paint paint)
	{
		float cx = boundingRect.exactCenterX();
		float cy = boundingRect.exactCenterY();
		float ex = cx;
		float ey = cy;

		// Only Direction2 values pass this cast; any other Orientation type throws
		// ClassCastException.
		switch ((Direction2)dir)
		{
			case dirLeft:
				// The stroke ends 2 pixels past the cell edge so that it overlaps the matching
				// stroke of the adjacent cell.
				ex = boundingRect.left - 2;
				break;
			case dirRight:
				ex = boundingRect.right + 2;
				break;
			case dirUp:
				ey = boundingRect.top - 2;
				break;
			case dirDown:
				ey = boundingRect.bottom + 2;
				break;
			default:
				// dirSelf, dirNowhere and any other value draw nothing.
				return;
		}
		canvas.drawLine(cx, cy, ex, ey, paint);
	}

	private void drawWalls(Canvas canvas, Rect boundingRect, Paint paint)
	{
		// With no walls, the paint keeps its colour and stroke width.
		if (wallBits == 0)
			return;

		paint.setColor(Color.RED);
		// Walls are one ninth of the cell height, so a 90 px cell gets 10 px walls; each line is
		// centred half a width inside its edge, which keeps the whole stroke within the cell.
		float width = boundingRect.height() / 9.0f;
		paint.setStrokeWidth(width);
		float x1, y1, x2, y2;

		for (Direction2 dir : Direction2.cardinals)
		{
			if (!hasWall(dir))
				continue;
			switch (dir)
			{
				case dirLeft:
					x1 = x2 = boundingRect.left + width / 2;
					y1 = boundingRect.top;
					y2 = boundingRect.bottom;
					break;
				case dirRight:
					x1 = x2 = boundingRect.right + -width / 2;
					y1 = boundingRect.top;
					y2 = boundingRect.bottom;
					break;
				case dirUp:
					y1 = y2 = boundingRect.top + width / 2;
					x1 = boundingRect.left;
					x2 = boundingRect.right;
					break;
				case dirDown:
					y1 = y2 = boundingRect.bottom + -width / 2;
					x1 = boundingRect.left;
					x2 = boundingRect.right;
					break;
				default:
					continue;
			}
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	/**
	 * Gives a direction only, without checking adjacency: a cell three columns away in the same
	 * row still yields dirRight.
	 */
	@Override
	Orientation linkedOrientation(Cell link)
	{
		Orientation result;
		// A cell that shares neither the row nor the column gives emptyOrientation; the same
		// position gives dirSelf, a larger column gives dirRight, and a larger row gives dirDown.
		if (link == null)
			result = emptyOrientation;
		else if (link.row == this.row)
		{
			if (link.column == this.column)
				result = Direction2.dirSelf;
			else if (link.column > this.column)
				result = Direction2.dirRight;
			else
				result = Direction2.dirLeft;
		}
		else if (link.column != this.column)
			result = emptyOrientation;
		else if (link.row > this.row)
			result = Direction2.dirDown;
		else
			result = Direction2.dirUp;
		return result;
	}

	@Override
	void drawState(Canvas canvas, Rect boundingRect, CellState drawingMode)
	{
		// A THUMB request is handled like a null one: both fall back to the cell's own display
		// state, so the switches below never see THUMB.
		boolean neverDrawInhibited = drawingMode == CellState.THUMB;
		if (neverDrawInhibited)
			drawingMode = null;
		if (drawingMode == null)
			drawingMode = getDisplayState();

		// Each pooled object taken here is recycled at the end of the method, so any early return
		// added here must recycle them too.
		RectF boundingArea = ObjectPool.obtainRectF();
		boundingArea.set(boundingRect);
		float cellWidth = boundingArea.width();

		Paint backgroundPaint = ObjectPool.obtainPaint();
		backgroundPaint.setStyle(Paint.Style.FILL);

		Paint dividerPaint = ObjectPool.obtainPaint();
		dividerPaint.setStyle(Paint.Style.STROKE);

		/*=== fill in the background ===*/
		switch (drawingMode)
		{
			case FLASH:
				backgroundPaint.setColor(markerColors[markerIndex]);
				break;
			case HIGHLIGHTED:
				backgroundPaint.setColor(highlightedCellColor);
				break;
			case PICTURE:
			case MOSAIC:
				backgroundPaint.setColor(baseColor(getGroupColor()));
				break;
			case SINGLETON:
			case COMPLETE:
				backgroundPaint.setColor(completeCellColor);
				break;
			default:
				backgroundPaint.setColor(cellColor);
				break;
		}
		backgroundPaint.setAntiAlias(false);
		canvas.drawRect(boundingRect, backgroundPaint);

		/*=== pick the border color ===*/
		int insetColor;
		if (drawingMode == CellState.COMPLETE ||
				drawingMode == CellState.SINGLETON ||
				drawingMode == CellState.PICTURE)
			insetColor = completeBorderColor;
		else
			insetColor = borderColor;

		/*=== draw the cell border, if needed ===*/
		switch (drawingMode)
		{
			case PICTURE:
			case MOSAIC:
			case SINGLETON:
			case COMPLETE:
			case FLASH:
				break;
			default:
				// Android Rect right and bottom are exclusive, so moving them in one pixel keeps
				// the outline on the cell's own last row and column of pixels.
				Rect inset = ObjectPool.obtainRect();
				inset.set(boundingRect);
				inset.bottom -= 1;
				inset.right -= 1;
				// A stroke width of 0 draws a one-pixel hairline.
				dividerPaint.setStrokeWidth(0.0f);
				dividerPaint.setColor(insetColor);
				dividerPaint.setAntiAlias(false);
				canvas.drawRect(inset, dividerPaint);
				ObjectPool.recycle(inset);
				break;
		}

		/*=== thick paths ===*/
		switch (drawingMode)
		{
			case COMPLETE:
			case THIN:
			case HIGHLIGHTED:
				// THIN paths are a third of the cell wide and the others three quarters: a 90 px
				// cell gives 30 px or 67.5 px.
				float thickness = (drawingMode == CellState.THIN) ?
						cellWidth * 0.33333334f : cellWidth * 3 / 4;
				dividerPaint.setColor(baseColor(getGroupColor()));
				dividerPaint.setStrokeWidth(thickness);
				dividerPaint.setAntiAlias(false);
				drawEnds(canvas, boundingRect, dividerPaint);

				/*=== centre marker for cells without a chain ===*/
				if (!hasChain())
				{
					backgroundPaint.setColor(baseColor(getGroupColor()));
					backgroundPaint.setAntiAlias(true);
					float radius = thickness / 2;
					// A satisfied cell without a chain shows its group size in a disc: in
					// HIGHLIGHTED mode the disc keeps the group colour and the text uses
					// edgeColor, otherwise the disc is white with black text. An unsatisfied cell
					// gets a plain disc only when its left link is not the opposite of its right
					// link, so straight runs stay bare strokes.
					if (isSatisfied())
					{
						// filled circle showing the group size
						int txt_color = Color.BLACK;
						if (drawingMode == CellState.HIGHLIGHTED)
							txt_color = edgeColor(getGroupColor());
						else
						{
							txt_color = Color.BLACK;
							backgroundPaint.setColor(Color.WHITE);
						}
						canvas.drawCircle(boundingRect.exactCenterX(), boundingRect.exactCenterY(), radius, backgroundPaint);
						// With a 30 px stroke the radius is 15, so the number goes 7.5 px below
						// the centre at size 22.5.
						drawNumber(boundingRect.exactCenterX(),
								boundingRect.exactCenterY() + radius / 2,
								getGroupSize(),
								radius * 1.5f,
								txt_color,
								canvas);
					}
					else if (getLeftLink() != getRightLink().opposite())
						canvas.drawCircle(boundingRect.exactCenterX(), boundingRect.exactCenterY(), radius, backgroundPaint);
				}
				break;
		}

		/*=== draw walls ===*/
		switch (drawingMode)
		{
			case PICTURE:
			case MOSAIC:
			case FLASH:
				break;
			default:
				dividerPaint.setAntiAlias(false);
				// Walls come after the path strokes so that they stay visible on top of them.
				drawWalls(canvas, boundingRect, dividerPaint);
		}

		/*=== draw the singleton number ===*/
		if (hasChain())
			switch (drawingMode)
			{
				case THIN:
				case HIGHLIGHTED:
					// For a 90 px cell the ring's outer radius is 38.25 and the centre 29.25,
					// leaving a 9 px ring; FADED widens the centre to 33.75, leaving 4.5 px.
					float dotWidth = cellWidth * 0.75f / 2;
					float centerWidth = cellWidth * 0.325f;
					float outerWidth = cellWidth * 0.425f;
					int centerColor = baseColor(chainColor);
					int ringColor;
					switch (getColorScheme())
					{
						case MUTED:
							ringColor = highlightColor(chainColor);
							break;
						case BRIGHT:
							ringColor = paletteColor(chainColor);
							break;
						case FADED:
							ringColor = argbColor(chainColor);
							centerWidth = dotWidth;
							break;
						// Any other scheme uses colour 0, which is fully transparent, and a zero
						// centre radius, so only the number shows.
						default:
							ringColor = 0;
							centerWidth = 0.0f;
							break;
					}
					backgroundPaint.setAntiAlias(true);
					backgroundPaint.setColor(ringColor);
					canvas.drawCircle(boundingRect.exactCenterX(),
							boundingRect.exactCenterY(), outerWidth, backgroundPaint);
					backgroundPaint.setColor(centerColor);
					canvas.drawCircle(boundingRect.exactCenterX(),
							boundingRect.exactCenterY(), centerWidth, backgroundPaint);
					drawNumber(boundingRect.exactCenterX() - 1,
							boundingRect.exactCenterY() + outerWidth / 2,
							chainLength,
							dotWidth * 1.5f,
							edgeColor(getGroupColor()),
							canvas);
					break;

				case SINGLETON:
					// The square covers 75% of the cell and is centred by insetting each side by
					// half the rest: 11.25 px for a 90 px cell.
					float prcsq2 = cellWidth * 0.75f;
					float sqwid2 = prcsq2 / 2;
					RectF boundingRect2 = ObjectPool.obtainRectF();
					boundingRect2.set(boundingArea);
					float tgx = (cellWidth - prcsq2) / 2;
					float tgy = tgx;
					boundingRect2.inset(tgx, tgy);
					backgroundPaint.setColor(baseColor(getGroupColor()));
					backgroundPaint.setAntiAlias(false);
					canvas.drawRect(boundingRect2, backgroundPaint);
					// SINGLETON shows the chain length only while hints are on, whereas COMPLETE
					// below always shows it.
					if (getShowHints())
						drawNumber(boundingRect.exactCenterX() - 1,
								boundingRect.exactCenterY() + sqwid2 / 2,
								chainLength,
								sqwid2 * 1.5f,
								edgeColor(getGroupColor()),
								canvas);
					ObjectPool.recycle(boundingRect2);
					break;

				case COMPLETE:
					prcsq2 = cellWidth * 0.75f;
					sqwid2 = prcsq2 / 2;
					boundingRect2 = ObjectPool.obtainRectF();
					tgx = (cellWidth - prcsq2) / 2;
					tgy = tgx;
					boundingRect2.set(boundingRect);
					boundingRect2.inset(tgx, tgy);
					backgroundPaint.setColor(baseColor(getGroupColor()));
					backgroundPaint.setAntiAlias(false);
					canvas.drawRect(boundingRect2, backgroundPaint);
					drawNumber(boundingRect.exactCenterX() - 1,
							boundingRect.exactCenterY() + sqwid2 / 2,
							chainLength,
							sqwid2 * 1.5f,
							edgeColor(getGroupColor()),
							canvas);
					ObjectPool.recycle(boundingRect2);
					break;
			}

		/*=== draw the mosaic outline ===*/
		switch (drawingMode)
		{
			case MOSAIC:
				// The 4 px outline is drawn last so that it stays above everything else in the
				// cell.
				dividerPaint.setStrokeWidth(4);
				dividerPaint.setColor(mosaicOutlineColor);
				canvas.drawRect(boundingRect, dividerPaint);
				break;
		}
		ObjectPool.recycle(backgroundPaint);
		ObjectPool.recycle(dividerPaint);
		ObjectPool.recycle(boundingArea);
	}


	@Override
	void drawOverlay(Canvas canvas, Rect r, CellState drawingMode)
	{
		// Only THUMB and PICTURE draw an overlay; any other mode just logs a warning.
		switch (drawingMode)
		{
			case THUMB:
				// quarter uses integer division: a 40 px cell gives 10, so the centre square spans
				// 10 to 30.
				int quarter = r.width() / 4;
				// Cells that are neither in a done group nor chain cells get no overlay.
				if (!isGroupDone() && !hasChain())
					break;
				Rect end = ObjectPool.obtainRect();
				end.set(r);
				end.inset(quarter, quarter);
				Paint paint = ObjectPool.obtainPaint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(baseColor(getGroupColor()));
				paint.setAntiAlias(false);
				paint.setFilterBitmap(false);
				canvas.drawRect(end, paint);
				if (isGroupDone())
				{
					for (Direction2 dir : Direction2.cardinals)
					{
						// Only the cell's own two link directions are drawn.
						if (dir != getLeftLink() && dir != getRightLink())
							continue;
						switch (dir)
						{
							case dirLeft:
								// In a 40 px cell the left and up copies start at the cell edge
								// and reach the centre square, while the right and down copies
								// start at 30 px and extend 10 px past the cell's far edge.
								end.offsetTo(r.left, r.top + quarter);
								break;
							case dirRight:
								end.offsetTo(r.left + quarter * 3, r.top + quarter);
								break;
							case dirUp:
								end.offsetTo(r.left + quarter, r.top);
								break;
							case dirDown:
								end.offsetTo(r.left + quarter, r.top + quarter * 3);
								break;
						}
						canvas.drawRect(end, paint);
					}
				}
				ObjectPool.recycle(end);
				ObjectPool.recycle(paint);
				break;

			case PICTURE:
				paint = ObjectPool.obtainPaint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(baseColor(getGroupColor()));
				paint.setAntiAlias(false);
				canvas.drawRect(r, paint);
				ObjectPool.recycle(paint);
				break;

			default:
				Log.warn("unexpected drawing mode: " + drawingMode);
		}
	}

	@Override
	Cell neighbourVia(Orientation dir)
	{
		// Starting from this makes dirSelf return the cell itself.
		Cell result = this;
		PuzzleFragment parent = PuzzleActivity.getGridFragment();
		// Without a grid fragment, no direction has a neighbour.
		if (parent == null)
			result = null;
		else switch ((Direction2) dir)
		{
			case dirLeft:
				result = parent.cellAt(row, column - 1);
				break;
			case dirRight:
				result = parent.cellAt(row, column + 1);
				break;
			case dirUp:
				result = parent.cellAt(row - 1, column);
				break;
			case dirDown:
				result = parent.cellAt(row + 1, column);
				break;
			case dirSelf:
				break;
			case dirNowhere:
				result = null;
				break;
			default:
				result = null;
		}
		return result;
	}
}
