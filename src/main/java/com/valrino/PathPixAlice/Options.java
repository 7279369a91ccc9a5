/*
 * Builds the options screen. It picks a full or a small layout by screen size and wires the close,
 * help, done, more-games and volume controls into an OptionsViews holder for the base activity. It
 * also gives several labels and buttons a black text shadow.
 */
package com.valrino.PathPixAlice;

import android.graphics.Color;
import android.widget.TextView;

import com.valrino.PathPixLib.DeviceUtil;
import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.OptionsActivity;

/**
 * Alice In Wonderland options menu
 */
public class Options extends OptionsActivity
{
	@Override
	protected OptionsViews getOptionsViews() {
		// The short screen side is converted from pixels to dp. At least 540 dp selects the full
		// layout, anything less selects the small one.
		setContentView((DeviceUtil.pxToDp(DeviceUtil.getShortSide()) >= 540) ? R.layout.options_page : R.layout.options_page_small);

		OptionsViews s = new OptionsViews();
		s.closeButton = findViewById(R.id.backButton);
		s.helpButton = findViewById(R.id.helpButton);

		s.doneButton = findViewById(R.id.okButton);
		s.moreGamesButton = findViewById(R.id.moreGamesButton);

		s.volumeBar = findViewById(R.id.volBar);
		s.volumeUpButton = findViewById(R.id.upButton);
		s.volumeDownButton = findViewById(R.id.downButton);

		s.colorSchemeGroup = findViewById(R.id.ringTypeControl);

		// The colour-scheme choices are passed as view ids rather than views.
		s.mutedButtonId = R.id.mutedButton;
		s.brightButtonId = R.id.brightButton;
		s.fadedButtonId = R.id.fadedButton;

		// The same one-pixel black shadow goes on the three section labels and the two text
		// buttons.
		TextView v;
		v = findViewById(R.id.ringlabel);
		setShadow(v, 1, 1, 1, Color.BLACK);
		v = findViewById(R.id.vollabel);
		setShadow(v, 1, 1, 1, Color.BLACK);
		v = findViewById(R.id.buylabel);
		setShadow(v, 1, 1, 1, Color.BLACK);
		setShadow(s.doneButton, 1, 1, 1, Color.BLACK);
		setShadow(s.moreGamesButton, 1, 1, 1, Color.BLACK);

		return s;
	}

	@Override
	public GameCallbacks getConfig()
	{
		return AliceBookConfig.getInstance();
	}
}
