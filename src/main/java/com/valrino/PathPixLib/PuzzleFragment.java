/*
 * Holds a rows-by-columns grid of Cell objects for a path puzzle, loads it from puzzle data,
 * rebuilds path groups from saved link bytes, tracks whether it is solved, and renders snapshots
 * and thumbnails. loadPuzzle sizes and fills the grid for the current geometry, lets the subclass
 * finish the cells, reads each cell's data and then builds the activeCells and markedCells lists.
 * The restore, reset, solved and visibility methods all walk those lists, so they need loadPuzzle
 * to have run first. Cells are visited in row-major order by CellIterator. The thumbnail is shared
 * with a background AsyncTask and guarded by thumbnailLock.
 */
package com.valrino.PathPixLib;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.PixLib.GridPoint;
import com.valrino.PixLib.MatrixTransform;
import com.valrino.PixLib.ObjectPool;
import com.valrino.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implements a path puzzle fragment. Various geometries are accomodated by
 * subclassing.
 */
public abstract class PuzzleFragment extends Fragment implements Iterable<Cell> {

	/**
	 * Orientation meaning "no link"; finishPlacement compares links against it by identity, and
	 * writeLink writes it in place of a null link.
	 */
	private static final Orientation noLink  = Geometry.getNoDirection();
	/**
	 * Picture state applied to every active group once the puzzle is ready; loadPuzzle sets it to
	 * PICTURE for RECT and COOKIE and to MOSAIC for HEX.
	 */
	private static Cell.CellState pictureMode = null;

	/**
	 * Cells with a chain, in row-major order; markedCells is the subset whose chain is long. Both
	 * stay null until updateCellLists runs.
	 */
	private Cell[]     activeCells  = null;
	private Cell[]     markedCells  = null;
	protected Cell[][]  cells;

	protected int       rows;
	protected int       cols;
	/**
	 * Stays -1 until loadPuzzle reads the number from the activity.
	 */
	private   int       puzzleIndex  = -1;
	protected boolean   loaded       = false;
	/**
	 * Only meaningful together with solved; isReady needs both to be true.
	 */
	private   boolean   readyFlag    = false;
	private   boolean   solved  = false;
	protected Rect      gridRect;
	protected Rect      viewRect;

   protected int cellSize;
   protected int cellOffset;
	private   Bitmap thumbnail = null;

	/**
	 * Guards thumbnail, which is read and written from both the calling thread and RenderTask's
	 * background thread.
	 */
	private final Object thumbnailLock = new Object();
	protected PuzzleReader puzzleData;

	public PuzzleFragment() {
	   // A retained fragment survives activity re-creation, so the loaded grid is kept across
	   // configuration changes.
	   setRetainInstance(true);
	}

	//------------------------------------------------------------------
	//	cell owner/iterator services
	//------------------------------------------------------------------
	public class CellIterator implements Iterator {

		/**
		 * Starts at column -1 so the first nextCell call lands on (0,0).
		 */
		private final GridPoint position   = new GridPoint(0, -1);

		/**
		 * Advances in row-major order; for a 2x3 grid it visits
		 * (0,0),(0,1),(0,2),(1,0),(1,1),(1,2), and hasNext then turns false.
		 */
		public Cell nextCell() {
			if (!hasNext()) {
				throw new NoSuchElementException("CellIterator:");
			}
			if (position.column < cols-1) {
				position.column++;
			} else {
				position.row++;
				position.column = 0;
			}
			return cells[position.row][position.column];
		}

		public boolean hasNext() {
			// True while some position follows the current one; an empty grid with zero rows
			// yields no cells.
			return (position.row < rows-1 ||
				  (position.row == rows-1 && position.column < cols-1));
		}

		public void remove() {
			throw new UnsupportedOperationException("CellIterator: remove is not implemented");
		}

		@Override
		public Object next() {
			return nextCell();
		}
	}

	@Override
	public Iterator<Cell> iterator() {
		return new CellIterator();
	}

	/**
	 * Out-of-range positions give null, so a touch outside the grid reaches callers as null.
	 */
	public Cell cellAt(int row, int column) {
		if (inBounds(row, column)) {
			return cells[row][column];
		} else    return null;
	}

	/**
	 * The subclass maps pixels to a grid position; cellAt then applies the bounds check.
	 */
	Cell cellAtPoint(PointF p) {
		GridPoint pos = pixelToPosition(p.x, p.y);
		return cellAtPosition(pos);
	}

	public Cell cellAtPosition(GridPoint p) {
		return cellAt(p.row, p.column);
	}

	abstract Rect rectForCell(int row, int col, Rect r);

	public abstract Rect rectForIndex(int index, Rect r);

	public Rect cellRect(Cell cell, Rect r) {
		return rectForCell(cell.row, cell.column, r);
	}

	Rect positionRect(GridPoint position, Rect r) {
		return rectForCell(position.row, position.column, r);
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public int getCellCount() {
		return getRows()*getCols();
	}

	boolean inBounds(int row, int col) {
		return (row >= 0 && row < getRows() && col >= 0 && col < getCols());
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getPuzzleIndex() {
		return puzzleIndex;
	}

	public RectF fillViewRectF(RectF rect) {
		rect.set(viewRect);
		return rect;
	}

	public Rect getViewRect(Rect r) {
		r.set(viewRect);
		return r;
	}

	public RectF getGridRectF(RectF r) {
		r.set(gridRect);
		return r;
	}

	public Rect getGridRect(Rect r) {
		r.set(gridRect);
		return r;
	}

	/**
	 * Links every cell's chain first, then counts so both arrays are sized exactly, then fills
	 * them in row-major order. The counting and filling passes must test the same conditions, or
	 * the indices would overrun or leave null slots.
	 */
	private void updateCellLists() {
		for (Cell cell : this) {
			cell.linkChain();
		}

		int aLen = 0;
		int mLen = 0;
		for (Cell cell : this) {
			if (cell.hasChain()) {
				aLen++;
				if (cell.isLongChain()) {
					mLen++;
				}
			}
		}
		activeCells = new Cell[aLen];
		markedCells = new Cell[mLen];
		for (int i = 0, ia = 0, im = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				Cell cell = cells[i][j];
				if (cell.hasChain()) {
					activeCells[ia++] = cell;
					if (cell.isLongChain()) {
						markedCells[im++] = cell;
					}
				}
			}
		}
	}

	private void setSolved(boolean flag) {
		solved = flag;
	}

	boolean isSolved() {
		return solved;
	}

	/**
	 * Solved only when every marked cell's group is done; with no marked cells the puzzle counts
	 * as solved.
	 */
	boolean refreshSolved() {
		for (Cell cell : markedCells) {
			if (!cell.isGroupDone()) {
				setSolved(false);
				return isSolved();
			}
		}
		setSolved(true);
		return isSolved();
	}

	public boolean isReady() {
		return (readyFlag && solved);
	}

	/**
	 * readyFlag can only become true when solved already is; when ready, every active group is
	 * switched to pictureMode.
	 */
	void updateVisibility(boolean done) {
		readyFlag = (done && solved);
		if (isReady()) {
			for (Cell cell : activeCells) {
				cell.getGroup().setState(pictureMode);
			}
		}
	}

	/**
	 * Draws up to four bands around rect, each only where the clip bounds reach past that side.
	 * The top and bottom bands span the corners, while the left and right bands cover just the
	 * rect height, so corners are painted once. A borderSize of zero or less draws nothing.
	 */
	static void drawBorder(Canvas canvas,
	                       Rect rect,
	                       int borderSize,
	                       int borderColor) {
		if (borderSize > 0) {
			Paint paint = ObjectPool.obtainPaint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(borderColor);

         //	draw the frame quadrilaterals
         Rect bound = ObjectPool.obtainRect();
         canvas.getClipBounds(bound);
			//	top
			if (bound.top < rect.top) {
				canvas.drawRect(rect.left - borderSize, rect.top - borderSize,
							rect.right + borderSize, rect.top, paint);
			}
			//	bottom
			if (bound.bottom > rect.bottom) {
				canvas.drawRect(rect.left - borderSize, rect.bottom,
							rect.right + borderSize, rect.bottom + borderSize, paint);
			}
			//	left
			if (bound.left < rect.left) {
				canvas.drawRect(rect.left - borderSize, rect.top,
							rect.left, rect.bottom, paint);
			}
			//	right
			if (bound.right > rect.right) {
				canvas.drawRect(rect.right, rect.top,
							rect.right + borderSize, rect.bottom, paint);
			}
         ObjectPool.recycle(bound);
			ObjectPool.recycle(paint);
		}
	}

	private Bitmap renderBitmap(Cell.CellState state,
										 int cellSize,
	                            PuzzleActivity.FrameData frameData) {
		// For geometries other than RECT and COOKIE only an error is logged; drawing goes on
		// anyway.
		switch (Geometry.getGeometry()) {
			case RECT:
				break;
			case COOKIE:
				break;
			default:
				Log.error("cannot make crude maps for geometry = " +
							Geometry.getGeometry());
				break;
		}

		// Only THUMB gets the cell background colour; 0 means no background fill.
		int activeStateColor = (state == Cell.CellState.THUMB) ?
				Cell.cellColor : 0;

		// ib is the margin, one cell wide when a frame is drawn. For 10 columns, 8 rows and
		// cellSize 4 with a frame, the bitmap is 48 by 40 pixels.
		int ib = (frameData != null && frameData.frameWidth > 0) ? cellSize : 0;
		Rect rect = ObjectPool.obtainRect();
		rect.set(0, 0, getCols() * cellSize + 2 * ib, getRows() * cellSize + 2 * ib);
		Bitmap b = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = ObjectPool.obtainCanvas();
		canvas.setBitmap(b);

		//  draw the frame border/margin if any
		if (ib > 0) {
			// Scales the outer band into the margin. With ib 4, outerWidth 3 and frameWidth 6, mb
			// is 2. Any value other than 0 or ib becomes half of ib, so outerWidth 1 also gives 2.
			int mb = Math.round((float)ib*frameData.outerWidth/frameData.frameWidth);
			if (mb != 0 && mb != ib) { mb = Math.round(ib / 2f); }

			Paint paint = ObjectPool.obtainPaint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(false);
			// All inner colour, all outer colour, or an outer band with an inner ring inside it;
			// in each case rect ends up inset by ib to the grid area.
			if (mb == 0) {
				b.eraseColor(frameData.innerColor);
				rect.inset(ib, ib);
			} else if (mb == ib) {
				b.eraseColor(frameData.outerColor);
				rect.inset(ib, ib);
			} else {
				b.eraseColor(frameData.outerColor);
				rect.inset(mb, mb);
				paint.setColor(frameData.innerColor);
				canvas.drawRect(rect, paint);
				rect.inset(ib - mb, ib - mb);
			}
			if (activeStateColor != 0) {
				paint.setColor(activeStateColor);
				canvas.drawRect(rect, paint);
			}
			ObjectPool.recycle(paint);
		} else if (activeStateColor != 0) {
			b.eraseColor(activeStateColor);
		}

		Rect r = ObjectPool.obtainRect();
		for (Cell cell : this) {
			// Each cell is a plain cellSize square placed by row and column, shifted by the
			// margin, independent of the subclass's rectForCell shape.
			r.set(cell.column * cellSize,
				  cell.row * cellSize,
				  cell.column * cellSize + cellSize,
				  cell.row * cellSize + cellSize);
			r.offset(ib, ib);
			cell.drawOverlay(canvas, r, state);
		}
		ObjectPool.recycle(r);
		// Pooled objects go back to the pool; the bitmap is handed to the caller.
		ObjectPool.recycle(canvas);
		ObjectPool.recycle(rect);
		return b;
	}

	/**
	 * Renders at 4 pixels per cell and writes a PNG. Returns false when there is no activity
	 * instance or the write fails. frameData is dereferenced, so it must not be null.
	 */
	private boolean saveImage(File outFile,
									  Cell.CellState state,
									  PuzzleActivity.FrameData frameData) {
		boolean result = false;
		PuzzleActivity activity = PuzzleActivity.getInstance();
		if (activity != null) {
			Bitmap b;
			if (frameData.frameWidth > 0) {
				b = renderBitmap(state, 4, frameData);
			} else {
				b = renderBitmap(state, 4, null);
			}
			try {
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
				// PNG is lossless, so the quality argument has no effect.
				result = b.compress(Bitmap.CompressFormat.PNG, 0, os);
				os.close();
			} catch (IOException ex) {
				Log.warn("outFile: '" + outFile + "': " + ex);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Reads two bytes per cell, left link then right link, in row-major order. Stops with false at
	 * the first read error or unknown code, and cells set before that keep their new links.
	 */
	private boolean placeCells(PuzzleData data) {
		for (Cell cell : this) {
			Orientation link = readLinkCode(data);
			if (data.isError() || link == null) {
				return false;
			}
			cell.setLeftLink(link);
			link = readLinkCode(data);
			if (data.isError() || link == null) {
				return false;
			}
			cell.setRightLink(link);
		}
		return true;
	}

	/**
	 * The non-zero path needs no separate isError check because readLinkIndex already returns null
	 * on a read error.
	 */
	private boolean placeCellsChecked(PuzzleData data) {
		// A kind of 0 selects the readLinkCode encoding (0 and 255 mean no link, other values are
		// 1-based). Otherwise each byte is a 0-based direction index.
		if (data.getKind() == 0) {
			return placeCells(data);
		}

		for (Cell cell : this) {
			Orientation link = readLinkIndex(data);
			if (link == null) {
				return false;
			}
			cell.setLeftLink(link);

			link = readLinkIndex(data);
			if (link == null) {
				return false;
			}
			cell.setRightLink(link);
		}
		return true;
	}

	/**
	 * Checks and repairs restored links, returning false if any repair was needed. An active cell
	 * with both links set is reset. A segment is built from each active cell with no right link.
	 * Cells still without a group either start a fresh segment (chain cells) or lose stray links.
	 * Finally each group's state is set from its length and completion.
	 */
	private boolean finishPlacement() {
		TileManager.getInstance().resetSets();
		boolean result = true;
		for (Cell cell : activeCells) {
			if (cell.getLeftLink() != noLink && cell.getRightLink() != noLink) {
				cell.reset();
				result = false;
			}
		}

		for (Cell cell : activeCells) {
			if (cell.getRightLink() == noLink &&
						PathSegment.tryBuildFrom(cell) == null) {
				result = false;
			}
		}
		for (Cell cell : this) {
			if (cell.getGroup() == null) {
				if (cell.hasChain()) {
					cell.reset();
					PathSegment.startFrom(cell);
					result = false;
				} else if (cell.getRightLink() != noLink || cell.getLeftLink() != noLink) {
					cell.reset();
					result = false;
				}
			}
		}

		for (Cell cell : activeCells) {
			PathSegment group = cell.getGroup();
			if (cell.getChainLength() == 1) {
				group.setState(Cell.CellState.SINGLETON);
			} else if (cell.isGroupDone()) {
				group.setState(Cell.CellState.COMPLETE);
			} else {
				group.setState(Cell.CellState.THIN);
			}
		}
		// Readiness is cleared before solved is recomputed, so a restore never leaves the picture
		// showing.
		updateVisibility(false);
		refreshSolved();
		return result;
	}

	/**
	 * Restores the cell links from saved data; falls back to a fresh start
	 * when there is no data or the data asks for it.
	 */
	boolean restoreFromData(PuzzleData data) {
		// With null data the result stays true and the fresh reset below applies.
		boolean result = true;
		if (data != null) {
			if (!placeCellsChecked(data)) {
				data.setFailed();
				result = false;
			} else {
				result = finishPlacement();
			}
		}
		// A failed placement, marked just above, also falls back to a reset; a placement that
		// finishPlacement only repaired is kept.
		if (data == null || data.isFailed()) {
			resetCells();
		}
		return result;
	}

	/**
	 * Detaches every cell from its group after clearing the tile sets.
	 */
	private void clearCellStates() {
		TileManager.getInstance().resetSets();
		for (Cell cell : this) {
			cell.setGroup(null);
		}
	}

	/**
	 * Each chain cell starts a new segment, every other cell loses its group, and readiness and
	 * solved are recomputed.
	 */
	private void resetCells() {
		TileManager.getInstance().resetSets();
		updateVisibility(false);
		for (Cell cell : this) {
			if (cell.hasChain()) {
				PathSegment.startFrom(cell);
			} else {
				cell.setGroup(null);
			}
		}
		refreshSolved();
	}

	/**
	 * Builds full segments from every active cell and marks them COMPLETE, or SINGLETON for length
	 * 1, giving the finished layout.
	 */
	private void restoreCells() {
		clearCellStates();
		for (Cell cell : activeCells) {
			PathSegment.buildFrom(cell);
			cell.getGroup().setState(
				cell.getChainLength() == 1 ? Cell.CellState.SINGLETON : Cell.CellState.COMPLETE);
		}
		refreshSolved();
	}

	/**
	 * Forces solved to true after restoring, then updateVisibility(false) keeps readyFlag false
	 * until a later call with done set.
	 */
	void restart() {
		TileManager.getInstance().resetSets();
		restoreCells();
		setSolved(true);
		updateVisibility(false);
	}

	/**
	 * Each link is one byte; null is written as the no-link index.
	 */
	protected boolean writeLink(ChunkWriter cw, Orientation dir) {
		return cw.writeByte((dir == null) ? noLink.index() : dir.index());
	}

	/**
	 * Two bytes per cell in the same row-major, left-then-right order placeCells reads, so the
	 * total equals getLinkByteCount.
	 */
	boolean writeLinks(ChunkWriter cw) {
		for (Cell cell : this) {
			if (!writeLink(cw, cell.getLeftLink())) { return false; }
			if (!writeLink(cw, cell.getRightLink())) { return false; }
		}
		return true;
	}

	void reset() {
		TileManager.getInstance().resetSets();
		resetCells();
	}

	//------------------------------------------------------------------
	//	control protocol
	//------------------------------------------------------------------

	void collectUnfinished(List<Cell> tmp) {
		// The list is emptied first, so it holds only this call's unfinished cells.
		tmp.clear();
		for (Cell cell : this) {
			if (!cell.isGroupDone()) {
				tmp.add(cell);
			}
		}
	}

	/**
	 * Clamps the index, marks every listed cell, and returns the next index. With 4 markers: -1
	 * becomes 0 and returns 0; 4 becomes 1 and returns 2; 2 returns 3; 3 returns 1. Index 0 stays
	 * at 0.
	 */
	int applyFlashMarker(List<Cell> cellList, int markerIndex) {
		if (markerIndex < 0) {
			markerIndex = 0;
		} else if (markerIndex >= Cell.getMarkerCount()) {
			markerIndex = 1;
		}
		for (Cell tmp : cellList) {
			tmp.setMarkerIndex(markerIndex);
		}
		return (markerIndex == 0) ? 0 :
					   (markerIndex == Cell.getMarkerCount() - 1) ? 1 : markerIndex + 1;
	}

	//------------------------------------------------------------------
	//	cell line services
	//------------------------------------------------------------------

	CellResult tryStep(PathSegment group, Cell nextCell) {
		// ATTOUCH when the group already ends at nextCell. Otherwise it takes the direction from
		// the end cell: a null or invalid one gives BADDIR, CANGROW extends the path, and
		// ALREADYCOMPLETE in a shrink direction removes the tail. Any other checkGrow result is
		// returned unchanged.
		CellResult fail;
		if (group.endsAt(nextCell)) {
			return CellResult.ATTOUCH;
		}

		Orientation dir = group.getEndCell().linkedOrientation(nextCell);
		if (dir == null || !dir.isValid()) {
			fail = CellResult.BADDIR;
		} else {
			fail = group.checkGrow(dir);
			if (fail == CellResult.CANGROW) {
				// The old end cell is notified before extending; after a shrink, the new end cell
				// is notified.
				group.getEndCell().notifyChange();
				group.extend(this, dir);
				return CellResult.DIDGROW;
			} else {
				if (fail == CellResult.ALREADYCOMPLETE && group.isShrinkDirection(dir)) {
					fail = CellResult.CANSHRINK;
				}
			}
			if (fail == CellResult.CANSHRINK) {
				group.removeTail(this);
				group.getEndCell().notifyChange();
				fail = CellResult.DIDSHRINK;
			}
		}
		return fail;
	}

	/**
	 * Sums the chain lengths of unfinished marked cells and fails once the sum passes twice the
	 * target. With target 5 and lengths 4, 3, 4 the sums are 4, 7 and 11, and 11 fails.
	 */
	boolean fitsTargetLength(int targetBudget) {
		int budget = 0;
		for (Cell cell : markedCells) {
			if (!cell.isGroupDone()) {
				budget += cell.getChainLength();
				if (budget > 2*targetBudget) {
					return false;
				}
			}
		}
		return true;
	}

	//------------------------------------------------------------------
	//	geometry-dependent methods
	//------------------------------------------------------------------

	//  0 and 255 stand for no link, other values are 1-based link directions
	protected Orientation readLinkCode(PuzzleData data) {
		Orientation link = null;
		// Masking makes the signed byte 0..255. A value of 3 gives directionAt(2), and a value
		// above the side count gives null.
		int value = data.readByte() & 0xff;
		if (!data.isError()) {
			if (value != 0 && value != 255) {
				if (value > 0 && value <= Geometry.getSideCount()) {
					link = Geometry.directionAt(value - 1);
				}
			} else {
				link = noLink;
			}
		}
		return link;
	}

	/**
	 * Returns null on a read error or when the value is not below the direction count.
	 */
	protected Orientation readLinkIndex(PuzzleData data) {
		int value = data.readByte() & 0xff;
		return (!data.isError() && value >= 0 && value < Geometry.getDirectionCount()) ?
					Geometry.directionAt(value) : null;
	}

	protected abstract GridPoint pixelToPosition(float px, float py);

	public abstract int computeMaxLength(PuzzleActivity activity);

	public abstract float computeScale(PuzzleActivity activity);

	public abstract ArrayList<GridPoint> positionsIn(Rect r);

	protected abstract void chooseCellSize(int memoryClass);

	protected abstract void initCells(PuzzleActivity activity);

	/**
	 * Empty hook for subclasses.
	 */
	void onCellsReady() {	}

	//------------------------------------------------------------------
	//	puzzle-specific initialization
	//------------------------------------------------------------------

	void loadPuzzle(PuzzleActivity activity) {
		// Runs once until loaded is set. Order matters: the record size drives chooseCellSize and
		// the array, initCells runs before the tile manager gets the max length, and the lists are
		// built only after every cell has read its data.
		if (!isLoaded()) {
			TileManager.getInstance().shutdown();
			puzzleIndex = activity.getPuzzleNumber();
			PuzzleRecord record = PuzzleRecord.getPuzzle(puzzleIndex);
			rows = record.rows;
			cols = record.columns;

			chooseCellSize(activity.getMemoryClass2());

			cells = new Cell[getRows()][getCols()];

			switch (Geometry.getGeometry()) {
				case RECT:
					for (int row = 0; row < getRows(); row++) {
						for (int col = 0; col < getCols(); col++) {
							cells[row][col] = new RectCell(row, col);
						}
					}
					pictureMode = Cell.CellState.PICTURE;
					break;
				case HEX:
					for (int row = 0; row < getRows(); row++) {
						for (int col = 0; col < getCols(); col++) {
							cells[row][col] = new HexCell(row, col);
						}
					}
					pictureMode = Cell.CellState.MOSAIC;
					break;
				case COOKIE:
					for (int row = 0; row < getRows(); row++) {
						for (int col = 0; col < getCols(); col++) {
							cells[row][col] = new PictureCell(row, col);
						}
					}
					pictureMode = Cell.CellState.PICTURE;
					break;
				default:
					break;
			}
			initCells(activity);

			TileManager.getInstance().init(this, computeMaxLength(activity));
			loadPuzzleData(activity, getPuzzleIndex());
			updateCellLists();
			loaded = true;
		}
	}

	/**
	 * A missing asset or a bad header is only logged. Cells read their data in row-major order,
	 * followed by palette loading and skipPuzzle.
	 */
	protected void loadPuzzleData(PuzzleActivity activity, int index) {
		PuzzleData data = PuzzleActivity.loadAssetPuzzle(index);

		if (data == null) {
			Log.error("can't open puzzle ib");
		} else {
			puzzleData = new PuzzleReader(data, rows, cols);
			if (!puzzleData.readHeader()) {
				Log.error("param error in puzzle input blob");
			}
			puzzleData.loadColors(activity.getConfig().getOptions().cells);
			Cell.loadPalette(puzzleData);

			// One 3-byte scratch buffer is reused for every cell's read.
			final byte[] colors = new byte[3];
			for (Cell cell : this) {
				cell.readFrom(puzzleData, colors);
			}

			puzzleData.skipPuzzle();
		}
	}

	public int getCellSize() {
		return cellSize;
	}

	/**
	 * Two link bytes per cell, matching writeLinks and placeCells.
	 */
	int getLinkByteCount() {
		return getCellCount()*2;
	}

	//------------------------------------------------------------------
	//	drawing
	//------------------------------------------------------------------

	void drawCells(Canvas canvas, Cell.CellState state) {
		Rect r = ObjectPool.obtainRect();
		for (Cell cell : this) {
			cellRect(cell, r);
			cell.drawState(canvas, r, state);
		}
		ObjectPool.recycle(r);
	}

	public void drawFrame(Canvas canvas, PuzzleActivity.FrameData frameData) {
		// The outer band is drawn at frameWidth first, then the inner band at innerWidth on top of
		// it.
		if (frameData.frameWidth > 0) {
			drawBorder(canvas, gridRect, frameData.frameWidth, frameData.outerColor);
			drawBorder(canvas, gridRect, frameData.innerWidth, frameData.innerColor);
		}
	}

	boolean saveSnapshot(File outFile,
								Cell.CellState state,
								final PuzzleActivity.FrameData frameData) {
		boolean result;
		// Above 5000 cells a small bitmap at 4 pixels per cell is written; otherwise cells are
		// drawn scaled to fit 400 by 400.
		if (getCellCount() > 5000) {
			result = saveImage(outFile, state, frameData);
		} else {
			//  compute the scale and shape of thumb
			Rect tr = new Rect(0, 0, 400, 400);
			MatrixTransform ttm = new MatrixTransform();
			RectF rawRect = getGridRectF(new RectF());
			// A negative inset grows the rect by the frame width on every side so the border is
			// included.
			rawRect.inset(-frameData.frameWidth, -frameData.frameWidth);
			// CENTER keeps the aspect ratio; an 800 by 400 framed grid gets scale 0.5 and a 400 by
			// 200 bitmap.
			ttm.setRectToRect(rawRect, new RectF(tr), Matrix.ScaleToFit.CENTER);

			//  compute the target bitmap shape
			Rect halfRect = new Rect();
			rawRect.round(halfRect);
			Rect adjRect = ttm.transformRect(new Rect(), halfRect);
			adjRect.offsetTo(0, 0);

			//  make the bitmap and a canvas to draw with
			Bitmap b = Bitmap.createBitmap(adjRect.width(), adjRect.height(),
				  Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);

			float scale = ttm.getScale();
			MatrixTransform gm = new MatrixTransform(scale);
			// Shifts by frameWidth minus cellOffset before the uniform scale, so the framed grid
			// starts at the bitmap origin.
			gm.preTranslate(-cellOffset + frameData.frameWidth, -cellOffset + frameData.frameWidth);

			canvas.setMatrix(gm);
			drawFrame(canvas, frameData);
			drawCells(canvas, state);

			try {
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
				result = b.compress(Bitmap.CompressFormat.PNG, 0, os);
				os.close();
			} catch (FileNotFoundException fnfx) {
				result = false;
				Log.warn("FileNotFoundException: '" + outFile + "'");
			} catch (IOException ex) {
				result = false;
				Log.warn("IOException: '" + outFile + "'");
			}
			// Only the file is kept, so the bitmap's pixels are freed right after writing.
			b.recycle();
		}
		return result;
	}

	//------------------------------------------------------------------
	//	Fragment override section
	//------------------------------------------------------------------

	public void onDestroy() {
		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	public void onPause() {
		super.onPause();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Static, so it holds no fragment reference; it looks up the current grid fragment when it
	 * runs.
	 */
	private static final class RenderTask extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void ... nothing) {
			final PuzzleFragment puzzle = PuzzleActivity.getGridFragment();
			if (puzzle != null) {
				puzzle.renderThumbnail();
			}
			return null;
		}
	}

	void startThumbnailTask() {

		synchronized(thumbnailLock) {
			// Skips the task when a thumbnail is cached; renderThumbnail checks again under the
			// lock.
			if (thumbnail == null) {
				RenderTask task = new RenderTask();
				task.execute();
			}
		}
	}

	void clearThumbnail() {
		synchronized(thumbnailLock) {
			thumbnail = null;
		}
	}

	/**
	 * Renders on the calling thread if nothing is cached; the result is still null when there is
	 * no activity instance.
	 */
	Bitmap getThumbnail() {
		renderThumbnail();
		return thumbnail;
	}

	/**
	 * 4 pixels per cell with a frame margin, else 1 pixel per cell. Rendering happens while
	 * holding the lock, so a concurrent caller waits instead of rendering twice.
	 */
	private void renderThumbnail() {
		final PuzzleActivity activity = PuzzleActivity.getInstance();
		if (activity != null) {
			final PuzzleActivity.FrameData frameData = activity.views.boardFrame;
			synchronized (thumbnailLock) {
				if (thumbnail == null) {
					if (frameData.frameWidth > 0) {
						thumbnail = renderBitmap(Cell.CellState.PICTURE, 4, frameData);
					} else {
						thumbnail = renderBitmap(Cell.CellState.PICTURE, 1, null);
					}
				}
			}
		}
	}

	/**
	 * Outcomes of a path step; tryStep returns several directly, and others come through from
	 * checkGrow. Each carries a short text description.
	 */
	enum CellResult {
		NULLCELL ("new cell is null"),
		ATTOUCH  ("at touchcell"),
		BADDIR   ("dir to new cell is illegal"),
		CANGROW  ("can grow"),
		CANSHRINK("can shrink"),
		DIDGROW  ("grew path"),
		DIDSHRINK("shrank curpath"),
		BLOCKED  ("blocked by wall"),
		ALREADYCOMPLETE  ("path is already complete"),
		CANNOTJOINTOCOMPLETE("the path at new cell is already complete"),
		MUSTJOINTOENDCELL("new cell is not the last cell of its path"),
		LENGTHMISMATCH("must connect to a path with the same sollength"),
		WRONGTOTALLENGTH("sum of path lengths not correct"),
		COLORMISMATCH("path colors do not match"),
		PATHTOOLONG("adding an empty cell makes path too long");

		private final String message;

		CellResult(String msg) {
			message = msg;
		}
	}
}
