package com.valrino.PathPixLib;

import com.valrino.PixLib.StringUtil;
import com.valrino.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains invariant functionality for a singly-linked list of cells.
 */
final class PathSegment
{
	/**
	 * Captured once, when the class is first used, so the geometry must already be set by then.
	 */
	private final static Orientation nowhere = Geometry.getNoDirection();
	/**
	 * Cells link forward through their left link toward endCell and back through their right link
	 * toward startCell. The start cell's right link is nowhere.
	 */
	private Cell startCell, endCell;
	/**
	 * Counts cells, including both ends.
	 */
	private int length = 0;
	private Cell.CellState state = Cell.CellState.EMPTY;

	private PathSegment()
	{
	}

	/**
	 * One-cell segment: SINGLETON if the cell's chain length is 1, THIN for longer chains, EMPTY
	 * if it has no chain.
	 */
	static PathSegment startFrom(Cell start)
	{
		PathSegment newPath = new PathSegment();
		newPath.init(start, start, 1);
		start.reset();
		start.setGroup(newPath);
		if (start.hasChain())
			newPath.setState(start.getChainLength() == 1 ? Cell.CellState.SINGLETON : Cell.CellState.THIN);
		return newPath;
	}

	/**
	 * A chainless cell is accepted only while length < target-1, leaving room for the end cell. A
	 * chain cell is accepted only as the last cell, with the same length and colour as the start.
	 * Example: target 4, length 3: only a chain cell of length 4 with the same colour fits.
	 */
	private static Cell nextCell(PathSegment group)
	{
		Cell result = null, proposed;
		Cell end = group.endCell;
		if (end.hasWall(end.getLeftLink()))
		{ /* no room to grow */ }
		else if (end.hasChain() &&
				group.length == group.startCell.getChainLength())
		{ /* don't extend full paths */ }
		else if ((proposed = end.getLeftNeighbour()) != null &&
				proposed.getGroup() == null &&
				(proposed.hasChain() ||
						group.length < (group.startCell.getChainLength() - 1)) &&
				!(
						proposed.hasChain() &&
								(group.length != (group.startCell.getChainLength() - 1) ||
										group.startCell.getChainLength() != proposed.getChainLength() ||
										group.startCell.getChainColor() != proposed.getChainColor()))
				)
			result = proposed;
		return result;
	}

	private void init(Cell start, Cell end, int len)
	{
		startCell = start;
		endCell = end;
		length = len;
	}

	/**
	 * Rebuilds a segment from each cell's decoded links and returns an existing group unchanged;
	 * null for a start cell without a chain.
	 */
	static PathSegment buildFrom(Cell start)
	{
		PathSegment result;
		if (!start.hasChain())
			result = null;
		else if (start.getGroup() != null)
			result = start.getGroup();
		else
		{
			result = new PathSegment();
			Cell current = start;
			result.startCell = start;
			Orientation dir = nowhere;
			while (current != null)
			{
				current.setRightLink(dir.opposite());
				// Of the two decoded links, take the one that does not lead back where we came
				// from.
				dir = current.decodeLeftLink();
				if (dir == current.getRightLink())
					dir = current.decodeRightLink();
				current.setLeftLink(dir);
				result.length++;
				current.setGroup(result);
				result.endCell = current;
				current = current.getLeftNeighbour();
			}
		}
		return result;
	}

	/**
	 * Attempt to build a new link traversing Ppath that starts at @start cell.  Succeeds if start contains a chain,
	 * has no incoming links, and is not a member of any other Ppath.
	 *
	 * @param start candidate start cell for new Ppath
	 * @return new Ppath, or null if group cannot be built
	 */
	static PathSegment tryBuildFrom(Cell start)
	{
		PathSegment result;
		Cell current = start;
		if (!current.hasChain())
			result = null;
		else if (current.getRightLink() != nowhere)
			result = null;
		else if (current.getGroup() != null)
			result = null;
		else
		{
			result = new PathSegment();
			Orientation dir = nowhere;
			result.startCell = start;
			while (true)
			{
				result.length++;
				current.setGroup(result);
				result.endCell = current;
				Orientation opp = dir.opposite();
				if (opp != current.getRightLink())
					current.setRightLink(opp);
				dir = current.getLeftLink();
				if (dir == nowhere)
					break;
				current = nextCell(result);
				if (current == null)
				{
					// didn't link synthetic end cell to anything
					result.endCell.setLeftLink(nowhere);
					// parent is null here, so no solved check happens; chain cells cut off
					// become their own segments.
					result.truncate(null);
					result = null;
					break;
				}
			}
		}
		return result;
	}

	private boolean startIsEndpoint()
	{
		return startCell.hasChain();
	}

	private void updateStates()
	{
		for (Cell trav = startCell; trav != null; trav = trav.getLeftNeighbour())
			trav.notifyChange();
	}

	private List<Cell> toCellList()
	{
		Cell trav = startCell;
		ArrayList<Cell> result = new ArrayList<Cell>(length);
		while (trav != null)
		{
			result.add(trav);
			trav = trav.getLeftNeighbour();
		}
		return result;
	}

	/**
	 * @return group length
	 */
	int getLength()
	{
		return length;
	}

	/**
	 * Sees if the group can be extended into an adjacent cell.
	 *
	 * @param dir the direction in which the cell to be tested lies
	 * @return one of the CellResults as the reason why we cannot extend into this cell, OR
	 * CellResult.CANGROW if we can
	 */
	PuzzleFragment.CellResult checkGrow(Orientation dir)
	{
		PuzzleFragment.CellResult result;
		// CANSHRINK is tested before BLOCKED so that stepping back along the path reports a
		// shrink.
		if (isComplete())
			result = PuzzleFragment.CellResult.ALREADYCOMPLETE;
		else if (isShrinkDirection(dir))
			result = PuzzleFragment.CellResult.CANSHRINK;
		else if (endCell.hasWall(dir))
			result = PuzzleFragment.CellResult.BLOCKED;
		else
		{
			Cell neighbour = endCell.neighbourVia(dir);
			if (neighbour == null)
				result = PuzzleFragment.CellResult.BADDIR;
			else
			{
				PathSegment g = neighbour.getGroup();
				if (g == null)
				{
					// A free cell must leave one place for a chain endpoint. Example: target 5,
					// length 4: a fifth free cell would fill the path with no endpoint.
					result = length + 1 >= getTargetLength() ?
							PuzzleFragment.CellResult.PATHTOOLONG : PuzzleFragment.CellResult.CANGROW;
				}
				else if (g.isComplete())
					result = PuzzleFragment.CellResult.CANNOTJOINTOCOMPLETE;
				else if (!g.endsAt(neighbour))
					result = PuzzleFragment.CellResult.MUSTJOINTOENDCELL;
				else
				{
					// The group we want to join to is not complete and it is connectible at it's end cell.
					// If the neighboring path is non-trivial, then:
					//    - it must have compatible colors
					//    - it must have compatible lengths
					// If the neighboring path is trivial, we only have to check lengths.
					if (g.startIsEndpoint())
					{
						if (this.getTargetLength() != g.getTargetLength())
							return PuzzleFragment.CellResult.LENGTHMISMATCH;
						// The two halves must add up exactly, e.g. 3 + 2 for a target of 5.
						if (length + g.length != this.getTargetLength())
							return PuzzleFragment.CellResult.WRONGTOTALLENGTH;
						if (this.getStartColor() != g.getStartColor())
							return PuzzleFragment.CellResult.COLORMISMATCH;
					}
					else
					{ /* trivial group: no colors, only the combined length */
						Log.warn("non-endpoint trivial ppath at " + neighbour);
						if (length + g.length >= this.getTargetLength())
							return PuzzleFragment.CellResult.PATHTOOLONG;
					}
					result = PuzzleFragment.CellResult.CANGROW;
				}
			}
		}
		return result;
	}

	void setState(Cell.CellState newState)
	{
		// Cells are redrawn only on an actual change of state.
		if (state != newState)
		{
			state = newState;
			updateStates();
		}
	}

	/**
	 * Removes the group's terminal cell from the group.  If the removed cell has a chain, it starts
	 * a group of its own.
	 *
	 * @param parent PuzzleFragment in which truncation takes place (used to notify when a complete path is broken)
	 */
	void removeTail(PuzzleFragment parent)
	{
		// A one-cell segment is never shrunk.
		if (length > 1)
		{
			boolean wasComplete = isComplete();
			Cell oldEnd = endCell;
			endCell = endCell.getRightNeighbour();
			endCell.setLeftLink(nowhere);
			length--;
			if (oldEnd.hasChain())
				PathSegment.startFrom(oldEnd);
			else
				oldEnd.setGroup(null);
			if (parent != null && wasComplete)
				parent.refreshSolved();   // path no longer complete
		}
	}

	/**
	 * Extends the group into the cell that lies in the given direction from its end cell, either by taking
	 * in a free cell or by merging with the group that ends in a satisfied neighbouring cell.
	 *
	 * @param parent    parent PuzzleFragment (used to notify when the group becomes complete by merging)
	 * @param direction orientation of the cell (must be adjacent to the end cell in the group)
	 * @return true    if it was extended, false if it couldn't be by this code.
	 */
	boolean extend(PuzzleFragment parent, Orientation direction)
	{
		boolean result;
		if (isComplete())
			result = false;
		else
		{
			Cell neighbour = endCell.neighbourVia(direction);
			if (neighbour == null)
				result = false;
			else
			{
				PathSegment g = neighbour.getGroup();
				if (g == null)
				{
					// Free cell: append it and link it both ways; its forward link stays nowhere
					// as the new end.
					length++;
					endCell.setLeftLink(direction);
					neighbour.setRightLink(direction.opposite());
					neighbour.setLeftLink(nowhere);
					endCell = neighbour;
					neighbour.setGroup(this);
					result = true;
				}
				else if (neighbour.isSatisfied())
				{
					// merge group into self
					// turn neighboring group
					g.reverse();
					// build extended list from the both groups
					length += g.getLength();
					endCell.setLeftLink(direction);
					neighbour.setRightLink(direction.opposite());
					endCell = g.endCell;
					// Moves every cell of g into this segment; g itself is no longer referenced by
					// those cells.
					do
					{
						neighbour.setGroup(this);
						neighbour = neighbour.getLeftNeighbour();
					} while (neighbour != null);
					// if we are now complete, re-check whether the puzzle is solved
					if (isComplete())
						parent.refreshSolved();
					result = true;
				}
				else
					result = false;
			}
		}
		return result;
	}

	// the cell at the growing end of the group
	Cell getEndCell()
	{
		return endCell;
	}


	void truncate(PuzzleFragment parent)
	{
		// Leaves only the start cell; each removed chain cell starts a segment of its own.
		while (length > 1)
			removeTail(parent);
	}

	/**
	 * Determines if moving in the given direction from the end cell would retrace the group,
	 * i.e. shrink it.
	 *
	 * @param direction a direction from the end cell of the group
	 * @return true     if the group is longer than one cell and the direction is the end cell's
	 * link back into the group.
	 */
	boolean isShrinkDirection(Orientation direction)
	{
		return length > 1 && direction == endCell.getRightLink();
	}

	int getStartColor()
	{
		return startCell.getChainColor();
	}

	int getTargetLength()
	{
		return startCell.getChainLength();
	}

	boolean startsAt(Cell cell)
	{
		return cell == startCell;
	}

	boolean isComplete()
	{
		// Needs a chain cell at the start as well as the full length.
		return startIsEndpoint() && length == getTargetLength();
	}

	boolean endsAt(Cell cell)
	{
		return cell == endCell;
	}

	void reverse()
	{
		Cell current = startCell;
		Orientation temp;
		do
		{
			temp = current.getLeftLink();
			current.setLeftLink(current.getRightLink());
			current.setRightLink(temp);
			// Follows the old forward link; a cell whose link is nowhere gets no neighbour, which
			// ends the loop at the old end cell.
			current = current.neighbourVia(temp);
		} while (current != null);
		Cell swapCell = endCell;
		endCell = startCell;
		startCell = swapCell;
	}

	Cell.CellState getState()
	{
		return state;
	}

	@Override
	public String toString()
	{
		return startCell.toString() + "->" + endCell + ": " + length + ": " + StringUtil.join(",", toCellList());
	}
}
