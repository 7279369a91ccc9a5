package com.valrino.PathPixLib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

class BoardView extends View
{
    public BoardView(Context context)
    {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if ( activity != null )
        {
            PuzzleFragment board = PuzzleActivity.getBoard();
            if ( board != null )
            {
                // The board is drawn twice: first in the activity's current state, then forced to
                // PICTURE on top. Nothing is drawn until both the activity and the board exist.
                board.drawCells(canvas,activity.views.state);
                board.drawCells(canvas, Cell.CellState.PICTURE);
            }
        }
    }
}
