/*
 * Builds the puzzle play screen. createViews inflates the layout, sets the board and frame
 * colours, and collects the controls into a PuzzleViews holder. createQuoteBox lays the quote
 * overlay beside or below the board. The button frame starts hidden and appears only when
 * updateForMode enters SHOWQUOTE, which is also when the book button becomes reachable. A click on
 * the book button opens the book at the current puzzle's page.
 */
package com.valrino.PathPixAlice;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrino.PathPixLib.BaseGameActivity.ShadowStyle;
import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.DeviceUtil;
import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.PathPixLib.PuzzleGrid;
import com.valrino.PathPixLib.PuzzleView2;
import com.valrino.PixLib.AdjTextView;
import com.valrino.PixLib.ColorUtil;

/**
 * Alice in Wonderland Play page
 */
public class Play extends PuzzleActivity
{
	/**
	 * Text style for the quote overlay
	 */
	ShadowStyle quoteStyle = new ShadowStyle(1, 0.5f, 0.5f, Color.WHITE);

	/**
	 * Quote text sizes for large and small screens
	 */
	final float largeTextSize = 26f, smallTextSize = 20f;

	/**
	 * Shared by the book button, which is wired in createViews.
	 */
	final View.OnClickListener bookClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clicks are ignored while interactive is false; otherwise the book opens at the page
			// given by getPuzzleNumber().
			if (interactive) {
				AliceBookConfig.openPage(Play.this, getPuzzleNumber());
			}
		}
	};

	/**
	 * Builds the quote box overlay.
	 **/
	@Override
	protected View createQuoteBox()
	{
		View quoteLayout = LayoutInflater.from(this).inflate(R.layout.quotebox, null, false);
		TextView qLabel = quoteLayout.findViewById(R.id.quotetext);

		// apply style
		quoteStyle.apply(this, qLabel);

		// adjust text size
		if (qLabel instanceof AdjTextView) {
			// Only an AdjTextView gets an explicit size, 26 dip on large screens and 20 dip
			// otherwise; any other label keeps its layout size.
			qLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (DeviceUtil.isLargeScreen() ? largeTextSize : smallTextSize));
		}

		// default placement
		int qWidth, qHeight, qGravity;

		// quote box goes right of the board in landscape, below it otherwise
		boolean widescreen = DeviceUtil.isLandscape();

		// Both branches size the box from the board's bounds rather than from the screen.
		Rect innerRect = getBoardBounds(new Rect());

		// The box takes 40% of the board along the split axis. For a 1000 px wide board in
		// landscape, qWidth is round(1000 × 0.4) = 400 and qHeight is the full board height. In
		// portrait, a 1000 px tall board gives qHeight 400 and the full board width.
		if (widescreen) {
			float pageRatio = 0.6f;
			qWidth = Math.round(innerRect.width() * (1 - pageRatio));
			qHeight = Math.round(innerRect.height());
			qGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		} else {
			float pageRatio = 0.6f;
			qWidth = Math.round(innerRect.width());
			qHeight = Math.round(innerRect.height() * (1 - pageRatio));
			qGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}

		// FrameLayout params carry the gravity, so the view has to be added to a FrameLayout for
		// this placement to apply.
		quoteLayout.setLayoutParams(new FrameLayout.LayoutParams(qWidth, qHeight, qGravity));
		return quoteLayout;
	}

	@Override
	protected PuzzleViews createViews(PuzzleFragment fragment) {
		PuzzleViews s;
		setContentView(R.layout.play_page);
		s = new PuzzleViews();

		// local colors & icons
		s.cellColor = ColorUtil.fromFloats(0.8f, 0.8f, 0.9f, 1);
		s.highlightedCellColor = ColorUtil.fromFloats(0.4f, 0.3f, 1, 1);
		s.completeCellColor = ColorUtil.rgb(71, 53, 178);
		s.borderColor = ColorUtil.rgb(135, 135, 215);
		// Same colour as borderColor: 0x87 is 135 and 0xD7 is 215.
		s.completeBorderColor = ColorUtil.rgb(0x87, 0x87, 0xD7);

		s.mosaicOutlineColor = ColorUtil.fromFloats(0.0f, 0.0f, 0.3f, 1);
		s.backgroundColor = ColorUtil.fromFloats(0.0f, 0.0f, 0.5f, 1);
		s.winBackground = Color.BLACK;

		// fragment must also be a PuzzleGrid, or this cast throws ClassCastException.
		PuzzleGrid grid = (PuzzleGrid)fragment;
		// The board frame colour is the base colour of the grid's replacement colour; the
		// thumbnail frame below uses the app colour instead.
		s.boardFrame = new FrameData(0, 0, fragment.getCellSize(), Cell.baseColor(grid.getReplacementColor()));

		s.leftPadding = new FrameData();
		s.thumbFrame = new FrameData(0, 0, fragment.getCellSize(), getColorCompat(R.color.APPCOLOR));
		s.pictureFrame = new FrameData();

		s.leftButton = findViewById(R.id.helpButton);
		s.rightButton = findViewById(R.id.optionsButton);

		s.backButton = findViewById(R.id.backButton);

		s.playViewButton = findViewById(R.id.pvButton);
		s.flashButton = findViewById(R.id.flashlightButton);
		s.restartButton = findViewById(R.id.restartButton);

		s.puzzleNumberLabel = findViewById(R.id.playTitle);

		s.controlsLayout = findViewById(R.id.bottombar);

		s.boardContainer = findViewById(R.id.PVHolder);

		s.quoteBoxId = R.id.quotebox;
		s.quoteTextId = R.id.quotetext;

		// resolve click handler
		findViewById(R.id.bookButton).setOnClickListener(bookClickListener);

		// wait to show buttons
		View buttonFrame = findViewById(R.id.buttonframe);
		// Hidden here; updateForMode makes it visible only in SHOWQUOTE mode.
		buttonFrame.setVisibility(View.GONE);
		return s;
	}

	@Override
	protected void updateForMode(PuzzleView2 pv, PuzzleView2.Mode mode) {
		// The base class handles the mode first, and the visibility changes below are then applied
		// on top of it.
		super.updateForMode(pv, mode);
		// Modes other than VIEW and SHOWQUOTE leave the button frame as it is.
		switch (mode) {
			case VIEW:
				findViewById(R.id.buttonframe).setVisibility(View.GONE);
				break;

			case SHOWQUOTE:
				findViewById(R.id.buttonframe).setVisibility(View.VISIBLE);
				findViewById(R.id.bookButton).setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public GameCallbacks getConfig()
	{
		return AliceBookConfig.getInstance();
	}
}
