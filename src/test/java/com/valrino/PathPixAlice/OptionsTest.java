/*
 * Exercises the Options screen, the stored colour scheme and volume, the one-time hint dialog,
 * sound playback and the upgrade of an older preferences file under Robolectric. Small helpers
 * launch TOC, follow a click to the activity it started, open Play with one draw pass, and read
 * SoundPlayer's private pool through reflection so ShadowSoundPool can report what played and how
 * loud. SoundPlayer is a process-wide singleton, so each test starts by releasing it.
 * restartProcess re-inits PuzzleStore and releases the player again, which lets a test check what
 * survives a restart by reading values back from the store.
 */
package com.valrino.PathPixAlice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrino.PathPixLib.BaseGameActivity.SoundEvent;
import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleStore;
import com.valrino.PixLib.SoundPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

/** Options, stored settings, hints, sounds and the legacy upgrade. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@Before
	public void freshProcess() {
		// The player is a process-wide singleton; a new process starts without a pool.
		SoundPlayer.getInstance().release();
	}

	/** What a new process sees: the store bound afresh to its files, the player not yet loaded. */
	static void restartProcess() {
		// Re-initialising the store drops what is held in memory, so later reads come from what
		// was written before the restart.
		PuzzleStore.init();
		// Releasing after init means the next launch builds a new pool, which picks up whatever
		// volume the store now holds.
		SoundPlayer.getInstance().release();
	}

	/**
	 * TOC is always built, with the launcher intent supplying the action and extras; setup() runs
	 * create, start and resume in one call.
	 */
	static Activity launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		return Robolectric.buildActivity(TOC.class, i).setup().get();
	}

	/** Clicks a view and starts the activity it asked for, as the system would. */
	static <T extends Activity> ActivityController<T> follow(Activity from, int viewId, Class<T> cls) {
		// performClick returns true only when a click listener ran, so this fails for a view that
		// has no handler.
		assertTrue(from.findViewById(viewId).performClick());
		// getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
		// what was started since the previous call.
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The controller is returned rather than the activity so callers can drive pause, stop and
		// destroy themselves.
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Starts puzzle n and runs the first draw pass, on which the board leaves START. */
	static ActivityController<Play> openPlay(int n) {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Play.class).putExtra("puzznum", n);
		ActivityController<Play> pc = Robolectric.buildActivity(Play.class, start).setup();
		// Idling first runs the posted layout so the decor view has a size; a zero width or height
		// would make createBitmap throw.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View root = pc.get().getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// The second idle runs whatever the draw pass posted, such as the board leaving START.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return pc;
	}

	static ShadowSoundPool pool() throws Exception {
		// The field name must match SoundPlayer's private field exactly; a rename makes
		// getDeclaredField throw NoSuchFieldException.
		Field f = SoundPlayer.class.getDeclaredField("pool");
		f.setAccessible(true);
		return Shadows.shadowOf((SoundPool) f.get(SoundPlayer.getInstance()));
	}

	/**
	 * Only the newest playback of the resource is read, so each preview is checked on its own.
	 * Volume step 4 is expected as 0.4f.
	 */
	static float lastVolume(int rawId) throws Exception {
		List<ShadowSoundPool.Playback> p = pool().getResourcePlaybacks(rawId);
		// Fails with the resource id in the message when the sound never played, instead of an
		// index error on the empty list.
		assertFalse("sound " + rawId + " played", p.isEmpty());
		return p.get(p.size() - 1).leftVolume;
	}

	static void drag(SeekBar bar, float fraction) {
		// Idling first lets the bar finish layout; without a width the computed x would collapse
		// onto the left padding.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		float y = bar.getHeight() / 2f;
		// x is measured across the track between the paddings. With width 500, paddings 20 and 20
		// and fraction 0.2, x = 20 + 0.2 * 460 = 112.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		// DOWN and UP land on the same point 10 ms apart, so the bar sees a tap at that position
		// rather than a slide.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void optionsSetVolumeWithPreviewAndClose() throws Exception {
		Activity toc = launch();
		Options opt = follow(toc, R.id.optionsButton, Options.class).get();
		SeekBar bar = opt.findViewById(R.id.volBar);
		SoundPlayer sp = SoundPlayer.getInstance();
		// Volume is held in steps from 0 to 10 and the bar shows ten times the step, so the
		// default of 3 appears as 30.
		assertEquals(3, sp.getVolume());
		assertEquals(30, bar.getProgress());

		opt.findViewById(R.id.upButton).performClick();
		assertEquals(4, sp.getVolume());
		assertEquals(40, bar.getProgress());
		// Each volume change plays a completedpath preview at step / 10.
		assertEquals(0.4f, lastVolume(R.raw.completedpath), 1e-4);
		// Starting from 4, eight more clicks would reach 12, but the volume stops at 10 and the
		// bar at 100.
		for (int i = 0; i < 8; i++) opt.findViewById(R.id.upButton).performClick();
		assertEquals(10, sp.getVolume());
		assertEquals(100, bar.getProgress());

		// A drag to a fifth of the track sets step 2, and the preview plays at 0.2.
		drag(bar, 0.2f);
		assertEquals(2, sp.getVolume());
		assertEquals(0.2f, lastVolume(R.raw.completedpath), 1e-4);
		opt.findViewById(R.id.downButton).performClick();
		assertEquals(0.1f, lastVolume(R.raw.completedpath), 1e-4);
		// The played history is cleared so the check below only sees the two clicks that follow.
		pool().clearPlayed();
		// From step 1, the first click reaches 0 and the second stays at 0; neither click plays a
		// preview.
		for (int i = 0; i < 2; i++) opt.findViewById(R.id.downButton).performClick();
		assertEquals(0, sp.getVolume());
		assertEquals(0, bar.getProgress());
		assertFalse("silent at volume 0", pool().wasResourcePlayed(R.raw.completedpath));

		follow(opt, R.id.helpButton, Help.class);
		// The more-games button opens an ACTION_VIEW intent whose data ends with the browseID
		// string.
		opt.findViewById(R.id.moreGamesButton).performClick();
		Intent store = Shadows.shadowOf(opt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith(opt.getString(R.string.browseID)));
		// Both OK and Back finish Options. The second instance is opened from TOC again, because
		// the first one is already finishing.
		opt.findViewById(R.id.okButton).performClick();
		assertTrue(opt.isFinishing());
		Options again = follow(toc, R.id.optionsButton, Options.class).get();
		again.findViewById(R.id.backButton).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void schemeAndVolumeSurviveRestartAndPlayResumesWithScheme() throws Exception {
		ActivityController<Play> play = openPlay(1);
		// A fresh install starts with the FADED scheme.
		assertEquals(PuzzleStore.ColorTheme.FADED, Cell.getColorScheme());
		ActivityController<Options> oc = follow(play.get(), R.id.optionsButton, Options.class);
		// Play is paused after Options has started, which is the order the system would use.
		play.pause();
		Options opt = oc.get();
		assertTrue(((RadioButton) opt.findViewById(R.id.fadedButton)).isChecked());
		opt.findViewById(R.id.brightButton).performClick();
		opt.findViewById(R.id.upButton).performClick();
		opt.findViewById(R.id.okButton).performClick();
		// Options is torn down before Play resumes, so the scheme Play reads on resume is the one
		// OK stored.
		oc.pause().stop().destroy();
		play.resume();
		assertEquals(PuzzleStore.ColorTheme.BRIGHT, Cell.getColorScheme());

		restartProcess();
		Activity toc = launch();
		// Reading the volume after the restart proves the step chosen on Options, 3 + 1 = 4, was
		// written to the store.
		assertEquals(4, SoundPlayer.getInstance().getVolume());
		opt = follow(toc, R.id.optionsButton, Options.class).get();
		assertTrue(((RadioButton) opt.findViewById(R.id.brightButton)).isChecked());
		assertEquals(40, ((SeekBar) opt.findViewById(R.id.volBar)).getProgress());
	}

	@Test
	public void sixSoundEventsPlayAtChosenVolume() throws Exception {
		// The volume is set before launch so the player is built at step 7, and each event is
		// expected at 0.7.
		PuzzleStore.setVolume(7);
		launch();
		// The order must match SoundEvent's declaration order, because the loop indexes this array
		// by ordinal.
		int[] raw = {R.raw.completedpath, R.raw.erasedpath, R.raw.gong, R.raw.gameloaded, R.raw.win_tinkle, R.raw.win_zoom};
		for (SoundEvent e : SoundEvent.values()) {
			SoundPlayer.getInstance().play(RuntimeEnvironment.getApplication(), e);
			assertEquals(e.name(), 0.7f, lastVolume(raw[e.ordinal()]), 1e-4);
		}
	}

	@Test
	public void hintShowsOnceWideAndItsHelpButtonOpensHelp() throws Exception {
		ActivityController<Play> pc = openPlay(1);
		pc.get().findViewById(R.id.pvButton).performClick();
		// Idles three seconds of clock time so the hint has time to appear.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("a hint shows", d);
		assertTrue(d.isShowing());
		int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		// The hint window must span at least half of the display width.
		assertTrue(d.getWindow().getAttributes().width >= screen / 2);
		Button help = findButton(d.getWindow().getDecorView(), "Help");
		assertNotNull(help);
		help.performClick();
		Intent next = Shadows.shadowOf(pc.get()).getNextStartedActivity();
		assertEquals(Help.class.getName(), next.getComponent().getClassName());
		// The Help button both starts Help and dismisses the hint.
		assertFalse(d.isShowing());
		pc.pause().stop().destroy();

		restartProcess();
		// Resetting ShadowDialog clears the latest dialog, so a null below proves no new hint was
		// shown after the restart.
		ShadowDialog.reset();
		openPlay(2).get().findViewById(R.id.pvButton).performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull("shown once per install", ShadowDialog.getLatestDialog());
	}

	/**
	 * Depth-first search in child order that returns the first Button whose text matches, or null
	 * when none does. contentEquals compares the text as a CharSequence, so any styling on the
	 * label does not affect the match.
	 */
	static Button findButton(View v, String text) {
		if (v instanceof Button && text.contentEquals(((TextView) v).getText())) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void legacyInstallIsMigrated() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the old values are on disk before launch reads them.
		ctx.getSharedPreferences("PPPrefs", Context.MODE_PRIVATE).edit()
				.putInt("version", 1010).putInt("lastseen", 5).putInt("volfactor", 8).commit();
		File files = ctx.getFilesDir();
		// Empty files stand for an older layout: pics/2 is expected to become SOLVED, saves/3
		// SAVED, and every other puzzle NEW.
		new File(files, "pics").mkdirs();
		new File(files, "saves").mkdirs();
		assertTrue(new File(files, "pics/2").createNewFile());
		assertTrue(new File(files, "saves/3").createNewFile());

		Activity toc = launch();
		// The old volfactor of 8 becomes the player's volume on the first launch.
		assertEquals(8, SoundPlayer.getInstance().getVolume());
		assertEquals("Last puzzle seen: #5", ((Button) toc.findViewById(R.id.lastseenButton)).getText().toString());
		// Restarting and loading again shows the migrated values were written into the new store,
		// not only held in memory.
		restartProcess();
		PuzzleStore.load();
		assertEquals(PuzzleStore.PuzzleState.NEW, PuzzleStore.getRecord(1).getState());
		assertEquals(PuzzleStore.PuzzleState.SOLVED, PuzzleStore.getRecord(2).getState());
		assertEquals(PuzzleStore.PuzzleState.SAVED, PuzzleStore.getRecord(3).getState());
		assertEquals(5, PuzzleStore.getLastSeen());
		assertEquals(8, PuzzleStore.getVolume());
	}
}
