/*
 * Robolectric tests for Help. They check which page loads under the phone, sw600dp and xlarge
 * configurations, and how its WebViewClient treats mail, web, browse and rate links. Links outside
 * the help assets must always be kept out of the WebView. They are handed to another app only when
 * the package manager can resolve one, and the store button shows only when the store can be
 * browsed.
 */
package com.valrino.PathPixAlice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** Help: the phone or tablet page, outside links, store links and the store button. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	static Help openHelp() {
		// Each call builds a new Help, so qualifiers set earlier in the test apply to it.
		return Robolectric.buildActivity(Help.class, new Intent(RuntimeEnvironment.getApplication(), Help.class)).setup().get();
	}

	static WebView web(Activity help) {
		return help.findViewById(R.id.helpWeb);
	}

	/** Lets an outside app take action/scheme, as a mail app, a browser or the store would. */
	static void installHandler(String action, String scheme) {
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName c = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(action);
		// The DEFAULT category is needed because implicit intents passed to startActivity carry
		// it, and a filter without it does not match.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme(scheme);
		pm.addIntentFilterForActivity(c, f);
	}

	@Test
	public void loadsPhoneOrTabletPage() {
		ShadowWebView phone = Shadows.shadowOf(web(openHelp()));
		assertEquals("file:///android_asset/help/Help-phone.html", phone.getLastLoadedUrl());

		// setQualifiers changes the configuration for activities built afterwards. sw600dp is
		// expected to give the tablet page with font size 16, and xlarge the same page with 18.
		RuntimeEnvironment.setQualifiers("sw600dp");
		WebView tablet = web(openHelp());
		assertEquals("file:///android_asset/help/Help-tablet.html", Shadows.shadowOf(tablet).getLastLoadedUrl());
		assertEquals(16, tablet.getSettings().getDefaultFontSize());

		RuntimeEnvironment.setQualifiers("xlarge");
		WebView large = web(openHelp());
		assertEquals("file:///android_asset/help/Help-tablet.html", Shadows.shadowOf(large).getLastLoadedUrl());
		assertEquals(18, large.getSettings().getDefaultFontSize());
	}

	static final String[] LINKS = {"mailto:support@example.com", "http://example.com/alice", "browse:more", "rate:this"};

	@Test
	public void linksAndStoreButtonDoNothingWithoutHandlers() {
		Help help = openHelp();
		WebView wv = web(help);
		WebViewClient client = Shadows.shadowOf(wv).getWebViewClient();
		for (String link : LINKS) {
			// Every link is expected to be kept out of the WebView even when no app can take it.
			assertTrue(link + " is not loaded in the page", client.shouldOverrideUrlLoading(wv, link));
		}
		assertNull("nothing resolves, so nothing is started", Shadows.shadowOf(help).getNextStartedActivity());
		assertEquals(View.GONE, help.findViewById(R.id.storeButton).getVisibility());
		// With no store app, both the store button and the box around it are expected to be
		// hidden.
		assertEquals(View.GONE, help.findViewById(R.id.storeButtonBox).getVisibility());
		// False means the WebView loads help asset pages itself.
		assertFalse("help pages load in place", client.shouldOverrideUrlLoading(wv, "file:///android_asset/help/Help-phone.html"));
	}

	@Test
	public void linksAndStoreButtonGoOutsideWhenHandled() {
		// The handlers are registered before Help is built, so they are already present when Help
		// starts.
		installHandler(Intent.ACTION_SENDTO, "mailto");
		installHandler(Intent.ACTION_VIEW, "http");
		installHandler(Intent.ACTION_VIEW, "market");
		Help help = openHelp();
		WebView wv = web(help);
		WebViewClient client = Shadows.shadowOf(wv).getWebViewClient();
		// Expected action and data for each entry of LINKS, in order. Mail goes to SENDTO, the web
		// link is viewed as it is, browse becomes a store search and rate becomes the store
		// details page, both built from string resources.
		String[][] expect = {
				{Intent.ACTION_SENDTO, LINKS[0]},
				{Intent.ACTION_VIEW, LINKS[1]},
				{Intent.ACTION_VIEW, "market://search?q=pub:" + help.getString(R.string.browseID)},
				{Intent.ACTION_VIEW, "market://details?id=" + help.getString(R.string.storeID)}};
		for (int i = 0; i < LINKS.length; i++) {
			assertTrue(client.shouldOverrideUrlLoading(wv, LINKS[i]));
			// Each started intent is removed from the queue, so every link is checked on its own.
			Intent out = Shadows.shadowOf(help).getNextStartedActivity();
			assertNotNull(LINKS[i] + " is handed outside", out);
			assertEquals(expect[i][0], out.getAction());
			assertEquals(Uri.parse(expect[i][1]), out.getData());
		}

		View store = help.findViewById(R.id.storeButton);
		assertTrue("the store can be browsed, so its button shows", store.isShown());
		store.performClick();
		// The store button is expected to open the same search as the browse link.
		assertEquals(Uri.parse(expect[2][1]), Shadows.shadowOf(help).getNextStartedActivity().getData());
	}
}
