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
            PuzzleFragment board = PuzzleActivity.getGridFragment();
            if ( board != null )
            {
                // The board frame is drawn first, then the cells forced to PICTURE on top. Nothing
                // is drawn until both the activity and the board exist.
                board.drawFrame(canvas, activity.views.boardFrame);
                board.drawCells(canvas, Cell.CellState.PICTURE);
            }
        }
    }
}
