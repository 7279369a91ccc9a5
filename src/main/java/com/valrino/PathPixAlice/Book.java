/*
 * Builds the book page: it inflates the page layout, wires the back button and the WebView into a
 * BookViews holder for the base activity, and uses AliceBookConfig's shared instance as its
 * configuration.
 */
package com.valrino.PathPixAlice;


import com.valrino.PathPixLib.DeviceUtil;
import com.valrino.PathPixLib.GameCallbacks;

/**
 * Book page shown in a WebView
 */
public class Book extends BookActivity
{

	@Override
	protected BookViews getBookViews() {
	    setContentView(R.layout.book_page);

	    BookViews s = new BookViews();
	    s.closeButton = findViewById(R.id.backButton);

	    s.webView = findViewById(R.id.bookWeb);
	    // Large screens get a default WebView font size of 18, all others 16.
	    if (DeviceUtil.isLargeScreen()) {
	    	s.webView.getSettings().setDefaultFontSize(18);
		} else {
	    	s.webView.getSettings().setDefaultFontSize(16);
		}
	    return s;
	}

	@Override
	public GameCallbacks getConfig()
	{


		return AliceBookConfig.getInstance();
	}
}
