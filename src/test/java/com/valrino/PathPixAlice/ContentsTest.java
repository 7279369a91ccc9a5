/*
 * Robolectric tests for TOC and Select. They cover chapter button labels, colours and targets, how
 * list rows look for each stored puzzle state, the header rows between chapters, and the dialogs
 * Select shows after Play returns. State is arranged through PuzzleStore and save and thumbnail
 * files before an activity is built. playAndReturn stands in for a trip to Play by recording the
 * state Play would leave and delivering a result. shownDialog idles the main looper first, so a
 * dialog the activity posts is showing before it is checked.
 */
package com.valrino.PathPixAlice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.valrino.PathPixLib.DialogHelper;
import com.valrino.PathPixLib.PuzzleRecord;
import com.valrino.PathPixLib.PuzzleStore;
import com.valrino.PathPixLib.StorageDirs;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** TOC and Select: the contents page, the puzzle list and the dialogs Select shows. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
	static final int[] LAST = {3, 7, 9, 14, 18, 23, 26, 30, 32, 35, 39, 42};
	/**
	 * Numerals for chapter labels, indexed by chapter minus one.
	 */
	static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"};

	/** Records a puzzle's state the way Play does when it leaves. */
	static void record(int first, int last, PuzzleStore.PuzzleState s) {
		// The range is inclusive, and each record is saved on its own.
		for (int n = first; n <= last; n++) {
			PuzzleStore.PuzzleRecord r = PuzzleStore.getRecord(n);
			r.setState(s);
			r.save();
		}
	}

	static Intent intent(Class<?> cls, int puzznum) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		// A puzznum of 0 or less leaves the extra out, so the activity starts without a puzzle
		// number.
		if (puzznum > 0) i.putExtra("puzznum", puzznum);
		return i;
	}

	static Button tocButton(Activity a, int chapter) {
		// The id is looked up by name at run time; getIdentifier returns 0 for a name that does
		// not exist.
		return a.findViewById(a.getResources().getIdentifier("tocButton" + chapter, "id", a.getPackageName()));
	}

	static int bgRes(View v) {
		// Gives the drawable resource the background was created from, so it can be compared with
		// R.drawable ids.
		return Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static ListView list(Activity a) {
		ViewGroup g = a.findViewById(R.id.selLayout);
		// Returns the first ListView among selLayout's direct children. The test fails if there is
		// none.
		for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof ListView) return (ListView) g.getChildAt(i);
		throw new AssertionError("no list");
	}

	static int positionOf(ListView lv, int puzzle) {
		int p = 0;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Counts only type-0 items (puzzle rows) and skips type-1 headers, returning the
			// adapter position of the puzzle-th row. With a header before each chapter, puzzle 4
			// sits at position 5, after chapter I's header, rows 1 to 3 and chapter II's header.
			if (lv.getAdapter().getItemViewType(i) == 0 && ++p == puzzle) return i;
		}
		throw new AssertionError("no row " + puzzle);
	}

	static View row(ListView lv, int puzzle) {
		// A null convertView builds a fresh row from the adapter, not the one on screen.
		return lv.getAdapter().getView(positionOf(lv, puzzle), null, lv);
	}

	static Dialog shownDialog() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that has already been dismissed counts as none, so callers can assert that
		// nothing is showing.
		return d != null && d.isShowing() ? d : null;
	}

	static List<TextView> texts(View v, List<TextView> out) {
		if (v instanceof TextView) out.add((TextView) v);
		// Button extends TextView, so button labels such as "OK" are collected too and can be
		// found by text.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static TextView find(Dialog d, String text) {
		for (TextView t : texts(d.getWindow().getDecorView(), new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
		return null;
	}

	@Test
	public void tocListsChaptersAndShowsFinishedOnes() {
		RuntimeEnvironment.getApplication();
		record(1, 3, PuzzleStore.PuzzleState.SOLVED);
		record(4, 6, PuzzleStore.PuzzleState.SOLVED);
		record(7, 7, PuzzleStore.PuzzleState.SAVED);
		PuzzleStore.setLastSeen(7);
		TOC toc = Robolectric.buildActivity(TOC.class, intent(TOC.class, 0)).setup().get();

		assertEquals("Last puzzle seen: #7", ((Button) toc.findViewById(R.id.lastseenButton)).getText().toString());
		int done = toc.getColor(R.color.TOCCOMPLETETEXT), open = toc.getColor(R.color.TOCINCOMPLETETEXT);
		assertEquals("Chapter I", tocButton(toc, 1).getText().toString());
		assertEquals(done, tocButton(toc, 1).getCurrentTextColor());
		assertEquals(R.drawable.toc_finished_fbutton, bgRes(tocButton(toc, 1)));
		for (int c = 2; c <= 12; c++) {
			Button b = tocButton(toc, c);
			// For example, c = 2 gives "Ch II: #4-7".
			assertEquals("Ch " + ROMAN[c - 1] + ": #" + (LAST[c - 2] + 1) + "-" + LAST[c - 1], b.getText().toString());
			assertEquals(open, b.getCurrentTextColor());
			assertEquals(R.drawable.toc_unfinished_fbutton, bgRes(b));
		}
	}

	@Test
	public void tocButtonsOpenSelect() {
		RuntimeEnvironment.getApplication();
		ActivityController<TOC> c = Robolectric.buildActivity(TOC.class, intent(TOC.class, 0)).setup();
		tocButton(c.get(), 4).performClick();
		Intent started = Shadows.shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Select.class.getName(), started.getComponent().getClassName());
		// 10 is chapter IV's first puzzle, LAST[2] + 1. TOC is expected to finish after starting
		// Select.
		assertEquals(10, started.getIntExtra("puzznum", 0));
		assertTrue(c.get().isFinishing());

		PuzzleStore.setLastSeen(17);
		TOC toc = Robolectric.buildActivity(TOC.class, intent(TOC.class, 0)).setup().get();
		toc.findViewById(R.id.lastseenButton).performClick();
		started = Shadows.shadowOf(toc).getNextStartedActivity();
		assertEquals(Select.class.getName(), started.getComponent().getClassName());
		assertEquals(17, started.getIntExtra("puzznum", 0));
	}

	@Test
	public void selectListsPuzzlesUnderChapters() throws Exception {
		RuntimeEnvironment.getApplication();
		record(1, 1, PuzzleStore.PuzzleState.SOLVED);
		record(2, 2, PuzzleStore.PuzzleState.SAVED);
		record(4, 4, PuzzleStore.PuzzleState.SAVED); // no save file: shown and kept as new
		// An empty save file and a 7×5 PNG thumbnail make puzzle 2 a saved puzzle that has a
		// stored picture.
		new File(StorageDirs.getSubDir("saves"), "2").createNewFile();
		try (FileOutputStream out = new FileOutputStream(new File(StorageDirs.getSubDir("thumbs"), "2"))) {
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Select sel = Robolectric.buildActivity(Select.class, intent(Select.class, 1)).setup().get();
		ListView lv = list(sel);

		// 42 puzzle rows plus 12 chapter headers make 54 items.
		assertEquals(54, lv.getAdapter().getCount());
		List<String> headers = new ArrayList<>();
		for (int i = 0; i < 54; i++) {
			if (lv.getAdapter().getItemViewType(i) == 1) headers.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
		}
		assertEquals(12, headers.size());
		assertEquals("Chapter I, #1-3, Down the Rabbit Hole", headers.get(0));
		assertEquals("Chapter XII, #40-42, Alice's Evidence", headers.get(11));
		assertEquals(positionOf(lv, 3) + 2, positionOf(lv, 4)); // chapter II's header between 3 and 4

		View solved = row(lv, 1);
		assertEquals("1", ((TextView) solved.findViewById(R.id.puzznumLabel)).getText().toString());
		assertEquals(View.GONE, solved.findViewById(R.id.sizeLabel).getVisibility());
		TextView quote = solved.findViewById(R.id.quoteLabel);
		assertEquals(View.VISIBLE, quote.getVisibility());
		// Newlines are turned into spaces, since the quote may be wrapped over several lines.
		assertEquals(PuzzleRecord.getPuzzle(1).label, quote.getText().toString().replace('\n', ' '));
		assertEquals(View.VISIBLE, solved.findViewById(R.id.selrowBookButton).getVisibility());
		ImageView thumb = solved.findViewById(R.id.thumbnail);
		// A solved row is expected to show a 192-pixel-wide picture in a framed background, not
		// the stored thumbnail.
		assertEquals(192, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.sel_pic_bg_fbutton, bgRes(thumb));

		View saved = row(lv, 2);
		// The saved row shows the stored 7-pixel-wide thumbnail.
		assertEquals(7, ((BitmapDrawable) ((ImageView) saved.findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth());
		assertEquals("5 x 5", ((TextView) saved.findViewById(R.id.sizeLabel)).getText().toString());

		for (int n : new int[] {3, 4}) {
			View fresh = row(lv, n);
			assertEquals(View.VISIBLE, fresh.findViewById(R.id.sizeLabel).getVisibility());
			assertEquals(View.GONE, fresh.findViewById(R.id.quoteLabel).getVisibility());
			assertEquals(View.GONE, fresh.findViewById(R.id.selrowBookButton).getVisibility());
			Drawable icon = ((ImageView) fresh.findViewById(R.id.thumbnail)).getDrawable();
			assertEquals(R.drawable.notstarted_icon, Shadows.shadowOf(icon).getCreatedFromResId());
		}
		assertEquals("4 x 6", ((TextView) row(lv, 3).findViewById(R.id.sizeLabel)).getText().toString());
		// Select is expected to reset a SAVED record that has no save file to NEW.
		assertEquals(PuzzleStore.PuzzleState.NEW, PuzzleStore.getRecord(4).getState());
	}

	@Test
	public void tappingRowOpensPlayAndBackReturnsToToc() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as after the tap on TOC
		Select sel = Robolectric.buildActivity(Select.class, intent(Select.class, 10)).setup().get();
		ListView lv = list(sel);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(positionOf(lv, 10) - 1, lv.getFirstVisiblePosition()); // chapter IV's header on top

		ShadowActivity sa = Shadows.shadowOf(sel);
		int header = positionOf(lv, 10) - 1;
		// Tapping a header row starts nothing.
		lv.performItemClick(lv.getAdapter().getView(header, null, lv), header, 0);
		assertNull(sa.getNextStartedActivity());

		int pos = positionOf(lv, 12);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		Intent play = sa.getNextStartedActivity();
		assertEquals(Play.class.getName(), play.getComponent().getClassName());
		assertEquals(12, play.getIntExtra("puzznum", 0));
		// Opening a puzzle is expected to store it as last seen.
		assertEquals(12, PuzzleStore.getLastSeen());

		Select again = Robolectric.buildActivity(Select.class, intent(Select.class, 12)).setup().get();
		// Back from Select is expected to start TOC and finish Select.
		again.onBackPressed();
		Intent toc = Shadows.shadowOf(again).getNextStartedActivity();
		assertEquals(TOC.class.getName(), toc.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/** Opens puzzle n from the list, lets Play record the given state and return, and resumes the list. */
	static void playAndReturn(ActivityController<Select> c, int n, PuzzleStore.PuzzleState s, boolean won) {
		ListView lv = list(c.get());
		int pos = positionOf(lv, n);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		Intent play = Shadows.shadowOf(c.get()).getNextStartedActivity();
		// Select is paused and stopped before the state is written, as when Play covers it, so
		// Select sees the new state only on restart. receiveResult passes didWin back through
		// onActivityResult.
		c.pause().stop();
		record(n, n, s);
		Intent result = new Intent().putExtra("didWin", won);
		Shadows.shadowOf(c.get()).receiveResult(play, Activity.RESULT_OK, result);
		c.restart().resume();
	}

	@Test
	public void artistDialogShowsOnceAfterFirstSolve() {
		RuntimeEnvironment.getApplication();
		ActivityController<Select> c = Robolectric.buildActivity(Select.class, intent(Select.class, 1)).setup();
		assertNull(shownDialog());
		playAndReturn(c, 1, PuzzleStore.PuzzleState.SAVED, false);
		// A saved puzzle that was not won shows no dialog.
		assertNull(shownDialog());

		playAndReturn(c, 1, PuzzleStore.PuzzleState.SOLVED, true);
		Dialog d = shownDialog();
		assertNotNull(find(d, "You are an artist!"));
		ListView lv = list(c.get());
		View shown = lv.getChildAt(positionOf(lv, 1) - lv.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.quoteLabel).getVisibility());
		find(d, "OK").performClick();
		assertFalse(d.isShowing());
		// Pressing OK counts the dialog as shown once, so the later solve of puzzle 2 shows
		// nothing.
		assertEquals(1, PuzzleStore.getShownCount(DialogHelper.DialogType.ALICEBOOK));

		playAndReturn(c, 2, PuzzleStore.PuzzleState.SOLVED, true);
		assertNull(shownDialog());
	}

	@Test
	public void wowDialogAfterTheLastPuzzleIsSolved() {
		RuntimeEnvironment.getApplication();
		// Puzzles 1 to 40 are solved and the first-solve dialog is marked as shown, so only the
		// final dialog can appear.
		record(1, 40, PuzzleStore.PuzzleState.SOLVED);
		PuzzleStore.markShown(DialogHelper.DialogType.ALICEBOOK);
		ActivityController<Select> c = Robolectric.buildActivity(Select.class, intent(Select.class, 41)).setup();
		playAndReturn(c, 41, PuzzleStore.PuzzleState.SOLVED, true);
		// Solving 41 while 42 is still unsolved shows nothing.
		assertNull(shownDialog());

		playAndReturn(c, 42, PuzzleStore.PuzzleState.SOLVED, true);
		Dialog d = shownDialog();
		assertNotNull(find(d, "WOW!!!!!!"));
		find(d, "CANCEL").performClick();
		assertFalse(d.isShowing());
		// CANCEL closes the dialog without starting anything.
		assertNull(Shadows.shadowOf(c.get()).getNextStartedActivity());

		// The same fully solved state with didWin false shows no dialog, so the dialog depends on
		// the win being reported.
		playAndReturn(c, 42, PuzzleStore.PuzzleState.SOLVED, false);
		assertNull(shownDialog());

		// "Find more!" browses the store when one is installed
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + c.get().getString(R.string.browseID)));
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Main";
		// Registering an activity for exactly this store intent lets "Find more!" resolve and
		// start it.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, info);
		playAndReturn(c, 42, PuzzleStore.PuzzleState.SOLVED, true);
		d = shownDialog();
		find(d, "Find more!").performClick();
		assertFalse(d.isShowing());
		// Only the intent's data is compared, so the action and component are not checked here.
		assertEquals(store.getData(), Shadows.shadowOf(c.get()).getNextStartedActivity().getData());
	}
}
