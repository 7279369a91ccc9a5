/*
 * A rectangular cell that, after reading, swaps one piece type for another and flags each swapped
 * cell as a picture. Picture cells always draw and overlay in the PICTURE state.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Rect;

public class PictureCell extends RectCell
{
    PictureCell(int row,int column)
    {
        super(row,column);
    }

    /**
     * picture is set on every call, so a cell whose type differs from the given one ends up not
     * being a picture.
     */
    void replacePieceType(byte from,byte to)
    {
        picture = (pieceType == from);
        if ( picture )
        {
            pieceType = to;
        }
    }

    @Override
    void drawState(Canvas c, Rect signRect,CellState forceState)
    {
        super.drawState(c,signRect,( isPicture() ) ? CellState.PICTURE : forceState);
    }

    @Override
    void readFrom(PuzzleReader file,byte[] bytes)
    {
        super.readFrom(file,bytes);
        replacePieceType(file.readByteAt(0),file.readByteAt(1));
    }

    @Override
    void drawOverlay(Canvas canvas,Rect rectGadget,CellState state)
    {
        super.drawOverlay(canvas,rectGadget,(isPicture()) ? CellState.PICTURE : state);
    }

    private boolean picture = false;

    public boolean isPicture()
    {
        return picture;
    }

}//PictureCell
