/*
 * Plays puzzle 12 through dispatched touch events and checks the board's modes, path states,
 * sounds, saves and results. solution() parses the puzzle asset directly, so the expected paths do
 * not come from the game's own loader. start and bind build Play and locate its board view and
 * grid fragment. centre and touch turn a {row, col} pair into window coordinates through the
 * board's translation and scale. Tests cover drawing and erasing, zooming, restarting, the
 * flashlight, the win sequence, save and resume, and rotation.
 */
package com.valrino.PathPixLib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.valrino.PathPixAlice.Play;
import com.valrino.PathPixAlice.R;
import com.valrino.PathPixLib.PuzzleView2.Mode;
import com.valrino.PixLib.MessageDialog;
import com.valrino.PixLib.SoundPlayer;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.util.ReflectionHelpers;

/** Plays puzzle 12 (5 rows x 4 columns) of the shipped data by touch, as a player would. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	static final int PUZZ = 12;
	/**
	 * rotate replaces the activity, so act, pv and grid are refreshed by bind after every start or
	 * recreate.
	 */
	ActivityController<Play> ctl;
	Play act;
	PuzzleView2 pv;
	PuzzleFragment grid;
	/**
	 * Set on each DOWN and reused for the MOVE and UP events that follow, so a gesture's events
	 * share a down time.
	 */
	long downTime;

	/** The solution paths of the .ppz, each a list of {row, col} from one numbered end to the other. */
	static List<List<int[]>> solution(int n) throws Exception {
		// %03d pads the number, so puzzle 12 reads puzzles/012.ppz.
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(String.format("puzzles/%03d.ppz", n));
		byte[] d = in.readAllBytes();
		// Rows and columns are big-endian 16-bit values at bytes 8–9 and 10–11; & 0xff keeps each
		// byte unsigned.
		int rows = ((d[8] & 0xff) << 8) | (d[9] & 0xff), cols = ((d[10] & 0xff) << 8) | (d[11] & 0xff);
		// The cell records start after a fixed block plus four bytes for each count in byte 12.
		int at = 8 + 41 + 4 * (d[12] & 0xff);
		int[][] type = new int[rows][cols], a = new int[rows][cols], b = new int[rows][cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++, at += 3) {
				// Each cell takes three bytes. The top five bits of the first byte give the type,
				// its low three bits give link a, and the low three bits of the second byte give
				// link b. The third byte is not read here.
				type[r][c] = (d[at] & 0xff) >> 3;
				a[r][c] = d[at] & 7;
				b[r][c] = d[at + 1] & 7;
			}
		// Link codes 1 to 4 step left, up, right and down. Index 0 is a placeholder so the arrays
		// can be indexed by the code directly.
		int[] dr = {0, 0, -1, 0, 1}, dc = {0, -1, 0, 1, 0};
		List<List<int[]>> paths = new ArrayList<>();
		boolean[][] seen = new boolean[rows][cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				// A walk starts only at an unseen, non-zero-type cell with exactly one link, which
				// is a path end. (a == 0) == (b == 0) is true when both links are set or both are
				// empty.
				if (seen[r][c] || type[r][c] == 0 || (a[r][c] == 0) == (b[r][c] == 0)) continue;
				List<int[]> p = new ArrayList<>();
				// pr and pc hold the previous cell so the walk never steps back the way it came.
				int pr = -1, pc = -1, cr = r, cc = c;
				while (true) {
					p.add(new int[] {cr, cc});
					seen[cr][cc] = true;
					int nr = -1, nc = -1;
					for (int l : new int[] {a[cr][cc], b[cr][cc]})
						if (l > 0 && l < 5 && !(cr + dr[l] == pr && cc + dc[l] == pc)) { nr = cr + dr[l]; nc = cc + dc[l]; }
					// With no forward link the walk has reached the far end. That end is now
					// marked seen, so each path is listed once, starting from its first end in
					// row-major order.
					if (nr < 0) break;
					pr = cr; pc = cc; cr = nr; cc = nc;
				}
				paths.add(p);
			}
		return paths;
	}

	void start() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Play.class).putExtra("puzznum", PUZZ);
		ctl = Robolectric.buildActivity(Play.class, i).setup();
		bind();
		// Clearing the pool's history means sound checks only see what this test triggers.
		sounds().clearPlayed();
	}

	void bind() {
		act = ctl.get();
		// The board view is the first child of the activity's board container.
		pv = (PuzzleView2) act.views.boardContainer.getChildAt(0);
		grid = PuzzleActivity.getGridFragment();
		idle(100);
		// The board only leaves START on its first draw, so every bind runs one.
		draw();
	}

	/** A draw pass of the window, as the screen would run; the board leaves START on its first draw. */
	void draw() {
		View root = act.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		idle(100);
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The centre of cell (row, col) in board units: the grid rect holds rows x cols squares of the target length. */
	PointF centre(int[] rc) {
		// The centre is the cell's middle inside the grid rect. With left 10, cell length 40 and
		// column 2, x = 10 + 2.5 * 40 = 110.
		Rect g = grid.getGridRect(new Rect());
		float len = grid.getCellSize();
		return new PointF(g.left + (rc[1] + 0.5f) * len, g.top + (rc[0] + 0.5f) * len);
	}

	Cell at(int[] rc) {
		return grid.cellAt(rc[0], rc[1]);
	}

	/** Sends a touch at the centre of cell (row, col), in the activity's window coordinates. */
	void touch(int action, int row, int col) {
		PointF c = centre(new int[] {row, col});
		float gx = c.x, gy = c.y;
		int[] loc = new int[2];
		act.views.boardContainer.getLocationInWindow(loc);
		// Window x is the container's window position, plus the board view's left and translation,
		// plus the board-unit x times the view's scale. y is found the same way.
		float x = loc[0] + pv.getLeft() + pv.getTranslationX() + gx * pv.getScaleX();
		float y = loc[1] + pv.getTop() + pv.getTranslationY() + gy * pv.getScaleY();
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
		act.dispatchTouchEvent(ev);
		// The event is dispatched synchronously, so it can be recycled straight away. The short
		// idle then runs the work the touch posted.
		ev.recycle();
		idle(20);
	}

	/** Drags from the first cell of p through its next n-1 cells and lifts. */
	void drawAlong(List<int[]> p, int n) {
		// n lets a caller draw only the first n cells of p, and needs to be at least 1.
		touch(MotionEvent.ACTION_DOWN, p.get(0)[0], p.get(0)[1]);
		for (int k = 1; k < n; k++) touch(MotionEvent.ACTION_MOVE, p.get(k)[0], p.get(k)[1]);
		touch(MotionEvent.ACTION_UP, p.get(n - 1)[0], p.get(n - 1)[1]);
	}

	void tap(int[] rc) {
		touch(MotionEvent.ACTION_DOWN, rc[0], rc[1]);
		touch(MotionEvent.ACTION_UP, rc[0], rc[1]);
		// The extra idle separates the taps so two calls in a row still arrive within a double-tap
		// window, as the erase test relies on.
		idle(60);
	}

	/** From VIEW, a tap on the board zooms into PLAY. */
	void toPlay() {
		tap(new int[] {2, 2});
		// 700 ms lets the zoom run to its end before the mode is checked.
		idle(700);
		assertEquals(Mode.PLAY, pv.getCurMode());
	}

	static ShadowSoundPool sounds() {
		try {
			Field f = SoundPlayer.class.getDeclaredField("pool");
			f.setAccessible(true);
			return Shadows.shadowOf((SoundPool) f.get(SoundPlayer.getInstance()));
		} catch (ReflectiveOperationException e) {
			// Reflective failures are rethrown as AssertionError so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	static boolean erased(Cell c) {
		// A cell counts as erased when it has no group or only a group of its own length 1.
		return c.getGroup() == null || c.getGroup().getLength() == 1;
	}

	@Test
	public void drawingAPathCompletesItShrinksBackAndDoubleTapErases() throws Exception {
		List<int[]> p = solution(PUZZ).get(1); // (0,2) (1,2) (2,2) (2,1) (2,0): five cells with a corner
		start();
		toPlay();
		drawAlong(p, p.size());
		PathSegment path = at(p.get(0)).getGroup();
		for (int[] rc : p) {
			assertSame(path, at(rc).getGroup());
			// The rect the grid reports for each cell must contain the point that was touched, so
			// drawing and touch mapping agree.
			assertTrue("cell " + rc[0] + "," + rc[1] + " is drawn under its touch", grid.cellRect(at(rc), new Rect()).contains((int) centre(rc).x, (int) centre(rc).y));
		}
		assertTrue(path.isComplete());
		assertEquals(5, path.getLength());
		assertEquals(Cell.CellState.COMPLETE, path.getState());
		assertTrue(sounds().wasResourcePlayed(R.raw.completedpath));
		assertEquals(Mode.PLAY, pv.getCurMode());

		// Drawing from the last cell back onto the fourth shrinks the path from 5 to 4, makes it
		// THIN and frees the last cell.
		drawAlong(List.of(p.get(4), p.get(3)), 2);
		assertEquals(4, path.getLength());
		assertFalse(path.isComplete());
		assertEquals(Cell.CellState.THIN, path.getState());
		assertTrue(erased(at(p.get(4))));

		// Two taps in quick succession on a path cell erase the whole path and play erasedpath.
		tap(p.get(1));
		tap(p.get(1));
		for (int[] rc : p) assertTrue(erased(at(rc)));
		assertTrue(sounds().wasResourcePlayed(R.raw.erasedpath));
		assertEquals(Mode.PLAY, pv.getCurMode());
	}

	@Test
	public void zoomButtonSwitchesBetweenWholeBoardAndPlay() {
		start();
		assertEquals(Mode.VIEW, pv.getCurMode());
		float whole = pv.getScaleX();
		// In VIEW the visible area, in board units, covers the whole grid rect.
		assertTrue("the visible area, in board units, holds the whole board", pv.getVisibleArea(new Rect()).contains(grid.getGridRect(new Rect())));
		act.views.playViewButton.performClick();
		idle(700);
		assertEquals(Mode.PLAY, pv.getCurMode());
		assertTrue(pv.getScaleX() > whole);
		// The controls are hidden in PLAY and shown again in VIEW.
		assertEquals(View.GONE, act.views.controlsLayout.getVisibility());
		act.views.playViewButton.performClick();
		idle(700);
		assertEquals(Mode.VIEW, pv.getCurMode());
		assertEquals(whole, pv.getScaleX(), 1e-4f);
		assertEquals(View.VISIBLE, act.views.controlsLayout.getVisibility());
	}

	@Test
	public void restartDialogResetsTheBoard() throws Exception {
		List<int[]> p = solution(PUZZ).get(0);
		start();
		toPlay();
		drawAlong(p, p.size());
		assertTrue(at(p.get(0)).getGroup().isComplete());
		// The test returns to VIEW before restarting, because the restart button is among the
		// controls that are only visible there.
		act.views.playViewButton.performClick();
		idle(700);
		act.views.restartButton.performClick();
		MessageDialog d = (MessageDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("RESTART", d.getPrimaryButton().getText().toString());
		d.getPrimaryButton().performClick();
		idle(100);
		for (int[] rc : p) assertTrue(erased(at(rc)));
		assertEquals(Mode.VIEW, pv.getCurMode());
		// Restart also resets the stored record to NEW and plays gameloaded.
		assertEquals(PuzzleStore.PuzzleState.NEW, PuzzleStore.getRecord(PUZZ).getState());
		assertTrue(sounds().wasResourcePlayed(R.raw.gameloaded));
	}

	@Test
	public void flashlightBlinksTheUnfinishedCells() throws Exception {
		List<List<int[]>> sol = solution(PUZZ);
		start();
		toPlay();
		drawAlong(sol.get(1), sol.get(1).size());
		act.views.playViewButton.performClick();
		idle(700);
		assertEquals(View.VISIBLE, act.views.flashButton.getVisibility());
		act.views.flashButton.performClick();
		assertEquals(Mode.FLASH, pv.getCurMode());
		// The second cell of path 0 is never drawn, so it stays open and should blink.
		Cell open = at(sol.get(0).get(1));
		int before = open.markerIndex;
		assertEquals(Cell.CellState.FLASH, open.getDisplayState());
		for (int[] rc : sol.get(1)) assertEquals(Cell.CellState.COMPLETE, at(rc).getDisplayState());
		idle(500);
		assertEquals(Cell.CellState.FLASH, open.getDisplayState());
		// After 500 ms the same cell is still FLASH but has a different marker index, which shows
		// the blink is advancing.
		assertNotEquals(before, open.markerIndex);
		tap(sol.get(0).get(1)); // a touch on a blinking cell ends the flash and zooms in there
		idle(700);
		assertEquals(Mode.PLAY, pv.getCurMode());
		assertNotEquals(Cell.CellState.FLASH, open.getDisplayState());
	}

	@Test
	public void solvingTheLastPathRunsTheWinSequenceAndReportsTheWin() throws Exception {
		List<List<int[]>> sol = solution(PUZZ);
		start();
		toPlay();
		for (List<int[]> p : sol) drawAlong(p, p.size());
		assertEquals(Mode.COMPLETION, pv.getCurMode());
		// Polls for up to 80 × 100 ms = 8 s of clock time for the win sequence to reach ENDWINSEQ.
		for (int t = 0; t < 80 && pv.getCurMode() != Mode.ENDWINSEQ; t++) idle(100);
		assertEquals(Mode.ENDWINSEQ, pv.getCurMode());
		assertEquals(PuzzleStore.PuzzleState.SOLVED, PuzzleStore.getRecord(PUZZ).getState());
		// A win removes the puzzle's save file.
		assertFalse(BaseGameActivity.saveFile(PUZZ).exists());
		// The picture is expected to be the board view's last child, fully opaque.
		View picture = pv.getChildAt(pv.getChildCount() - 1);
		assertTrue("the picture (cells drawn as PICTURE) is shown", picture instanceof BoardView && picture.getAlpha() == 1f);
		TextView quote = act.views.boardContainer.findViewById(R.id.quotetext);
		assertEquals(act.getPuzzleTitle().toString(), quote.getText().toString());
		View box = act.views.boardContainer.findViewById(R.id.quotebox);
		assertTrue("portrait: the picture sits above the quote box", box.getTop() > 0
				&& pv.getTop() + pv.getTranslationY() + pv.getHeight() * pv.getScaleY() <= box.getTop());
		assertTrue(sounds().wasResourcePlayed(R.raw.win_tinkle));
		assertTrue(sounds().wasResourcePlayed(R.raw.win_zoom));
		assertTrue(sounds().wasResourcePlayed(R.raw.gong));
		// Once the sequence has ended, a single DOWN finishes Play with RESULT_OK and didWin set
		// to true.
		touch(MotionEvent.ACTION_DOWN, 2, 2);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(act).getResultCode());
		assertTrue(Shadows.shadowOf(act).getResultIntent().getBooleanExtra("didWin", false));
	}

	@Test
	public void pausingSavesProgressAndANewPlayResumesIt() throws Exception {
		List<int[]> p = solution(PUZZ).get(1);
		start();
		toPlay();
		drawAlong(p, p.size());
		ctl.pause();
		// The thumbnail is written on another thread, so this waits on real time for up to 200 ×
		// 50 ms = 10 s. Idling the looper would not advance that thread.
		for (int t = 0; t < 200 && BaseGameActivity.thumbFile(PUZZ).length() == 0; t++) Thread.sleep(50); // written in the background
		assertTrue(BaseGameActivity.saveFile(PUZZ).exists());
		assertTrue(BaseGameActivity.thumbFile(PUZZ).length() > 0);
		assertEquals(PuzzleStore.PuzzleState.SAVED, PuzzleStore.getRecord(PUZZ).getState());
		ctl.stop().destroy();

		// The same puzzle is started again; it must resume in PLAY with the saved path complete.
		start();
		PathSegment path = at(p.get(0)).getGroup();
		assertTrue(path.isComplete());
		for (int[] rc : p) assertSame(path, at(rc).getGroup());
		assertEquals(Mode.PLAY, pv.getCurMode());
	}

	/** Presses OK on the hint that is showing, as a player would. */
	static void pressOk() {
		ArrayList<View> found = new ArrayList<>();
		// The first view that findViewsWithText matches for "OK" is clicked; the test assumes at
		// least one is found.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "OK", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle(50);
	}

	/**
	 * Turns the device; the activity is rebuilt from its saved state in the order a device uses
	 * (configurationChange would build the new activity before pausing the old one). The change
	 * flags are set first, as ActivityThread does on a relaunch.
	 */
	void rotate(String orientation) {
		// "+land" or "+port" changes only the orientation qualifier and keeps the others.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		// The change flags are set before recreate, so the activity sees an orientation relaunch.
		ReflectionHelpers.setField(Activity.class, act, "mConfigChangeFlags", ActivityInfo.CONFIG_ORIENTATION);
		ctl.recreate();
		// The old activity is gone after recreate, so bind picks up the new one along with its
		// board and grid.
		bind();
	}

	@Test
	public void rotationKeepsThePuzzleModeAndOpenDialog() throws Exception {
		List<int[]> p = solution(PUZZ).get(1);
		start();
		toPlay();
		drawAlong(p, p.size());
		rotate("land");
		assertEquals(PUZZ, act.getPuzzleNumber());
		assertEquals(Mode.PLAY, pv.getCurMode());
		assertTrue(at(p.get(0)).getGroup().isComplete());

		act.views.playViewButton.performClick();
		idle(700);
		pressOk(); // the flashlight hint of the first VIEW
		act.views.restartButton.performClick();
		// The restart dialog is captured before the turn. The new activity must show a different
		// dialog instance with the same RESTART button.
		Dialog before = ShadowDialog.getLatestDialog();
		rotate("port");
		assertEquals(Mode.VIEW, pv.getCurMode());
		MessageDialog d = (MessageDialog) ShadowDialog.getLatestDialog();
		assertNotSame(before, d);
		assertTrue(d.isShowing());
		assertEquals("RESTART", d.getPrimaryButton().getText().toString());
	}
}
