/*
 * Robolectric tests for Book. They cover the page loaded from each way in: Select's button, a
 * solved row's book button, Play's book button and AliceBookConfig calls. They also cover the
 * JavaScript interface named "Android", how puzzle: and file: links and the back button behave,
 * and the solved state that solve writes to PuzzleStore. State is saved before any activity is
 * built, so activities read it when they start. Each opening is checked by building Book from the
 * intent the opening activity started, as the system would.
 */
package com.valrino.PathPixAlice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.valrino.PathPixLib.PuzzleStore;
import com.valrino.PathPixLib.SelectRow;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Book: its openings, the Android bridge, puzzle: and file: links, and back. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	/**
	 * Base asset URL that every expected page URL is built on.
	 */
	static final String BOOK = "file:///android_asset/book/";

	static void solve(int... puzzles) {
		for (int n : puzzles) {
			PuzzleStore.PuzzleRecord r = PuzzleStore.getRecord(n);
			r.setSolved(true);
			r.save();
		}
	}

	static Intent selectAt(int puzzle) {
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Select.class);
		i.putExtra("puzznum", puzzle);
		return i;
	}

	/** Opens the book with the intent an activity started, as the system would. */
	static ActivityController<Book> open(Activity from) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call to open
		// needs a new start before it.
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(Book.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(Book.class, i).setup();
	}

	static ShadowWebView web(Activity book) {
		return Shadows.shadowOf((WebView) book.findViewById(R.id.bookWeb));
	}

	/**
	 * Depth-first search of the view tree that returns the first row for the puzzle, or null. A
	 * ListView only has views for the rows it has laid out, so rows off screen are not found.
	 */
	static SelectRow findRow(View v, int puzzle) {
		if (v instanceof SelectRow && ((SelectRow) v).getPuzznum() == puzzle) return (SelectRow) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SelectRow r = findRow(((ViewGroup) v).getChildAt(i), puzzle);
				if (r != null) return r;
			}
		}
		return null;
	}

	@Test
	public void openingsLoadTheirPages() {
		solve(4, 8);
		Select select = Robolectric.buildActivity(Select.class, selectAt(1)).setup().get();
		select.findViewById(R.id.bookButton).performClick();
		assertEquals(BOOK + "alice-index.html", web(open(select).get()).getLastLoadedUrl());

		SelectRow row = findRow(select.getWindow().getDecorView(), 4);
		assertNotNull("puzzle 4's row is in the list", row);
		View rowBook = row.findViewById(R.id.selrowBookButton);
		assertEquals("a solved row shows its book button", View.VISIBLE, rowBook.getVisibility());
		rowBook.performClick();
		// A solved row's button is expected to open its chapter page at that puzzle's anchor.
		assertEquals(BOOK + "aliceCh2.html#alice4", web(open(select).get()).getLastLoadedUrl());

		Intent play = new Intent(select, Play.class).putExtra("puzznum", 8);
		Play p = Robolectric.buildActivity(Play.class, play).setup().get();
		View root = p.getWindow().getDecorView(); // the board leaves START on its first draw
		// Drawing the decor view into a bitmap runs the board's onDraw. Idling the looper for a
		// second then lets the posted work run before Play's book button is checked.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue("a solved puzzle shows Play's book button", p.findViewById(R.id.bookButton).isShown());
		p.findViewById(R.id.bookButton).performClick();
		assertEquals(BOOK + "aliceCh3.html#alice8", web(open(p).get()).getLastLoadedUrl());

		// With these arguments, the expected page is chapter 3's, with no anchor.
		AliceBookConfig.openBook(select, 0, 3);
		assertEquals(BOOK + "aliceCh3.html", web(open(select).get()).getLastLoadedUrl());
	}

	@Test
	public void bridgeReportsStoredSolvedState() {
		solve(4, 6, 42);
		Select select = Robolectric.buildActivity(Select.class, selectAt(5)).setup().get();
		AliceBookConfig.openPage(select, 5);
		Book book = open(select).get();
		BookActivity.PuzzleBridge bridge = (BookActivity.PuzzleBridge) web(book).getJavascriptInterface("Android");
		assertEquals("[5,4,1,0,1,0]", bridge.puzzData());
		String[] flags = bridge.solvedPuzzles().split(",");
		// One flag per puzzle number from 0, so 43 entries cover 0 to 42. Only solved numbers read
		// "1".
		assertEquals(43, flags.length);
		for (int n = 0; n < flags.length; n++) {
			assertEquals("puzzle " + n, (n == 4 || n == 6 || n == 42) ? "1" : "0", flags[n]);
		}
	}

	@Test
	public void puzzleLinkOpensSelectAndStartsUnsolvedPuzzle() {
		solve(4);
		// An unsolved puzzle (6) is tried first, then a solved one (4), each time with a new
		// Select and Book.
		for (int n : new int[] {6, 4}) {
			Select select = Robolectric.buildActivity(Select.class, selectAt(1)).setup().get();
			AliceBookConfig.openBook(select, 0, 2);
			Book book = open(select).get();
			WebView wv = book.findViewById(R.id.bookWeb);
			WebViewClient client = Shadows.shadowOf(wv).getWebViewClient();
			// True means Book handles the link itself instead of loading it; it is then expected
			// to finish and start Select at that puzzle.
			assertTrue(client.shouldOverrideUrlLoading(wv, "puzzle:///" + n));
			assertTrue("the book closes", book.isFinishing());
			Intent toSelect = Shadows.shadowOf(book).getNextStartedActivity();
			assertEquals(Select.class.getName(), toSelect.getComponent().getClassName());
			assertEquals(n, toSelect.getIntExtra("puzznum", 0));

			ActivityController<Select> c = Robolectric.buildActivity(Select.class, toSelect).setup();
			Select again = c.get();
			// Idling 400 ms lets Select's delayed post run, and that post is expected to start
			// Play only for an unsolved puzzle.
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
			Intent toPlay = Shadows.shadowOf(again).getNextStartedActivity();
			if (n == 4) {
				assertNull("a solved puzzle is not started", toPlay);
				// The player then opens unsolved puzzle 3 and comes back: nothing starts by itself.
				SelectRow row = findRow(again.getWindow().getDecorView(), 3);
				android.widget.ListView list = (android.widget.ListView) row.getParent();
				list.performItemClick(row, list.getPositionForView(row), 0);
				assertEquals(3, Shadows.shadowOf(again).getNextStartedActivity().getIntExtra("puzznum", 0));
				// This lifecycle sequence stands in for returning from Play. The check after it
				// shows that arriving from a link starts a puzzle only once.
				c.pause().stop().restart().start().resume();
				ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
				assertNull("no puzzle starts again on return", Shadows.shadowOf(again).getNextStartedActivity());
			} else {
				assertNotNull("an unsolved puzzle is started after Select's 400 ms post", toPlay);
				assertEquals(Play.class.getName(), toPlay.getComponent().getClassName());
				assertEquals(n, toPlay.getIntExtra("puzznum", 0));
			}
		}
	}

	@Test
	public void fileLinkKeepsChapterForRotationAndBackCloses() {
		Select select = Robolectric.buildActivity(Select.class, selectAt(1)).setup().get();
		AliceBookConfig.openPage(select, 5);
		ActivityController<Book> c = open(select);
		WebView wv = c.get().findViewById(R.id.bookWeb);
		// False means the WebView loads the chapter page itself. Book must still record chapter
		// 11, so the saved state and the page after recreate both reflect it.
		assertFalse(Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, BOOK + "aliceCh11.html"));
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		assertEquals(11, saved.getInt("chnum"));
		assertEquals(0, saved.getInt("pnum"));
		c.recreate();
		assertEquals(BOOK + "aliceCh11.html", web(c.get()).getLastLoadedUrl());

		c.get().findViewById(R.id.backButton).performClick();
		assertTrue("back closes the book", c.get().isFinishing());
	}
}
