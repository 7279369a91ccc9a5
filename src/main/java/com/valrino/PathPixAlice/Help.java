package com.valrino.PathPixAlice;

import android.view.View;
import android.widget.Button;

import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.HelpActivity;

/**
 * Alice in Wonderland uses WebView to display the 'Help' page.
 */
public class Help extends HelpActivity
{

	@Override
	protected HelpViews getHelpViews() {
		setContentView(R.layout.help_page);

		HelpViews s = new HelpViews();

		s.closeButton = findViewById(R.id.backButton);
		s.webView = findViewById(R.id.helpWeb);

		View button = findViewById(R.id.storeButton);
		// The store button is kept only when the store can be browsed. Otherwise it and its
		// box are hidden, and browseButton stays unset.
		if (getConfig().getDialogHelper(this).canBrowse()) {
			s.browseButton = (Button)button;
		} else {
			button.setVisibility(View.GONE);
			button = findViewById(R.id.storeButtonBox);
			// Not every help layout has the box, so a missing one is skipped.
			if (button != null) {
				button.setVisibility(View.GONE);
			}
		}
		return s;
	}

	@Override
	public GameCallbacks getConfig()
	{
		return AliceBookConfig.getInstance();
	}
}
