/*
 * Starts the app through the launcher intent the manifest declares, as the system launcher would,
 * and prints a text listing of every visible text, button and image button on the screen.
 * startLauncher resolves the activity class from that intent. collect walks the view tree into
 * lines such as button "Ch I: #1-3" [enabled]. The test then checks these lines for twelve chapter
 * buttons and the last-seen counter, and confirms that nothing else was started.
 */
package com.valrino.PathPixAlice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.valrino.PathPixLib.PPApplication;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app from the manifest's launcher intent and prints what the screen shows.
 * The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Starts the launcher activity the manifest names, as the launcher would. */
	static Activity startLauncher() throws Exception {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertNotNull("the manifest names a launcher activity", launch);
		// asSubclass throws ClassCastException when the manifest names a class that is not an
		// Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, launch).setup().get();
	}

	static String state(View v) {
		return v.isEnabled() ? " [enabled]" : " [disabled]";
	}

	/**
	 * Pre-order walk of the view tree. A view that is not VISIBLE returns before recursion, so a
	 * GONE or INVISIBLE container hides its whole subtree.
	 */
	static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		// TextView is tested first. Buttons are TextViews, so they are listed by their text with
		// an enabled state, and plain text carries no state.
		if (v instanceof TextView) {
			String kind = v instanceof Button ? "button" : "text";
			out.add(kind + " \"" + ((TextView) v).getText() + "\"" + (v instanceof Button ? state(v) : ""));
		} else if (v instanceof android.widget.ImageButton) {
			// An image button has no text, so it is named by its resource entry name. This needs
			// an id, because getResourceEntryName throws for a view without one.
			out.add("image button " + v.getResources().getResourceEntryName(v.getId()) + state(v));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	@Test
	public void launcherShowsContents() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PPApplication);
		Activity a = startLauncher();
		assertTrue(a instanceof TOC);
		List<String> shown = new ArrayList<>();
		collect(a.getWindow().getDecorView(), shown);
		System.out.println("Screen " + a.getClass().getSimpleName() + ":");
		for (String s : shown) System.out.println("  " + s);

		// roman[11] is "XII", so the check below finds the twelfth chapter's button and requires
		// its range to end at puzzle 42.
		String[] roman = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"};
		int chapters = 0;
		for (String s : shown) if (s.startsWith("button \"Ch ")) chapters++;
		assertEquals(12, chapters);
		// The first chapter must cover puzzles 1 to 3 and be enabled on a fresh install.
		assertTrue(shown.contains("button \"Ch I: #1-3\" [enabled]"));
		assertTrue(shown.stream().anyMatch(s -> s.startsWith("button \"Ch " + roman[11] + ": #") && s.contains("-42\"")));
		Button counter = a.findViewById(R.id.lastseenButton);
		// Before any puzzle has been opened, the counter shows the plain lastseen_text string.
		assertEquals(a.getString(R.string.lastseen_text), counter.getText().toString());
		// Launching must not start a second activity on its own.
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());
	}
}
