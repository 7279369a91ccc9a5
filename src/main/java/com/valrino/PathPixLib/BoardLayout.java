/*
 * Maps a grid of square cells to pixels and back for a board drawn with a margin of cellOffset
 * pixels on every side. The cell count and the activity's memory class choose the cell size and
 * the length and scale values. initCells then builds the cell, grid and view rectangles from these
 * values, and rectForCell, pixelToPosition and positionsIn convert between cells and pixels
 * through those rectangles.
 */
package com.valrino.PathPixLib;

import android.graphics.Rect;

import com.valrino.PixLib.GridPoint;
import com.valrino.PixLib.StringUtil;

import java.util.ArrayList;

public class BoardLayout extends PuzzleFragment
{
private Rect cellBounds;

/**
 * Returns 0 up to 1024 cells. From 1025 to 2500 cells it returns 0 at memory class 64 or more and
 * 1 below that. From 2501 to 4900 cells it returns 1, and above 4900 it returns 2 below memory
 * class 64 and 1 otherwise.
 */
@Override
public int computeMaxLength(PuzzleActivity activity)
{
    int maxLength = 0;
    int memoryClass = activity.getMemoryClass2();
    int cels = getCellCount();
    if ( cels > 1024 )
    {
        if ( cels <= 2500 )
            maxLength = (memoryClass >= 64) ? 0 : 1;
        else
            maxLength = (cels > 4900)
                ? ((memoryClass < 64) ? 2 : 1)
                : 1
            ;
    }
    return maxLength;
}

@Override
public float computeScale(PuzzleActivity activity)
{
    float scale = 0.0f;
    int maxLength = computeMaxLength(activity);
    // A zero length means zero scale. Otherwise the grid has over 1024 cells, so up to 2500 cells
    // (which means memory class under 64) the scale is 1. Larger grids get 1 at memory class 48 or
    // more and 0.5 below.
    if ( maxLength != 0 )
    {
        int memoryClass = activity.getMemoryClass2();
        int cels = getCellCount();
        if ( cels > 1024 )
        {
            if ( cels <= 2500 )
            {
                scale = (memoryClass >= 64) ? 0.0f : 1.0f;
            }
            else
            {
                scale = (memoryClass >= 48) ? 1.0f : 0.5f;
            }
        }
    }
    return scale;
}

@Override
protected void chooseCellSize(int memoryClass)
{
    // Grids of up to 1024 cells always use 48, whatever the memory class.
    if ( getCellCount() <= 1024 )
    {
        cellSize = 48;
    }
    else if ( memoryClass < 24 )
    {
        cellSize = 40;
    }
    else
    {
        cellSize = 48;
    }
}

/**
 * Reads cellSize, so the cell size must be chosen before this runs. Example: cellSize 48, offset 8
 * and 10 columns give gridRect left 8 and right 488, and viewRect is widened back out to 0 and
 * 496.
 */
@Override
protected void initCells(PuzzleActivity activity)
{
    cellOffset = activity.getGridSize(this);
    cellBounds = new Rect(0,0,cellSize,cellSize);
    cellBounds.offset(cellOffset,cellOffset);
    gridRect = new Rect(0,0,cols*cellSize,rows*cellSize);
    gridRect.offset(cellOffset,cellOffset);
    viewRect = new Rect(gridRect);
    viewRect.inset(-cellOffset,-cellOffset);
}

/**
 * Example: row 2 and column 3, with cellSize 48 and offset 8, give (152,104,200,152).
 */
@Override
Rect rectForCell(int row, int col, Rect result)
{
    result.set(cellBounds);
    result.offset(cellSize*col,cellSize*row);
    return result;
}

@Override
public Rect rectForIndex(int index, Rect result)
{
    result.set(0,0,(cellSize*index),(cellSize*index));
    if ( cellOffset > 0 )
    {
        result.offset((cellOffset-cellSize),(cellOffset-cellSize));
    }
    return result;
}

@Override
protected GridPoint pixelToPosition(float xLocal, float yLocal)
{
    xLocal -= cellOffset;
    yLocal -= cellOffset;
    int row = StringUtil.toIndex(yLocal/cellSize);
    int col = StringUtil.toIndex(xLocal/cellSize);
    return new GridPoint(row,col);
}

@Override
public ArrayList<GridPoint> positionsIn(Rect rcIn)
{
    ArrayList<GridPoint> places = new ArrayList<>();
    GridPoint left2 = pixelToPosition(rcIn.left,rcIn.top);
    // Rect right and bottom are exclusive, so one is taken off to land inside the last covered
    // cell. Every row and column between the two corner cells is then listed.
    GridPoint right2 = pixelToPosition(rcIn.right-1,rcIn.bottom-1);
    for ( int row = left2.row ; row <= right2.row ; ++row )
    {
        for ( int col = left2.column ; col <= right2.column ; ++col )
        {
            GridPoint p2 = new GridPoint(row,col);
            places.add(p2);
        }
    }
    return places;
}

}//BoardLayout
