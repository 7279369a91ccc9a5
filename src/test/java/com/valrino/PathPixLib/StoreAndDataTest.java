/*
 * Checks PuzzleStore persistence across clear, init and load, and the save file Play writes on
 * pause along with how damaged copies are refused. It also checks the puzzle catalogue read from a
 * SQLite database and that every one of the 42 shipped puzzles holds consistent solution links.
 * Finally it checks, on puzzle 1, the result codes PuzzleFragment.tryStep returns for each kind of
 * step. Play is opened the way Select does, with the "puzznum" extra.
 */
package com.valrino.PathPixLib;

import static org.junit.Assert.*;

import android.content.Intent;
import com.valrino.PathPixAlice.Play;
import com.valrino.PathPixLib.PuzzleStore.ColorTheme;
import com.valrino.PathPixLib.PuzzleStore.PuzzleState;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import com.valrino.PathPixLib.PuzzleFragment.CellResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Progress store, save files, the puzzle catalogue and the shipped puzzles. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndDataTest {

	/** Opens Play at puzzle n as Select does (extra "puzznum"). */
	static ActivityController<Play> play(int n) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Play.class).putExtra("puzznum", n);
		return Robolectric.buildActivity(Play.class, i).setup();
	}

	@Test
	public void storeSurvivesFreshLoad() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PPApplication);
		// A fresh install reports puzzle 1 as last seen.
		assertEquals(1, PuzzleStore.getLastSeen());
		// Record 5 is saved on its own and record 7 through the store-wide save. Record 9 is
		// changed after the last save, so it must come back NEW.
		PuzzleStore.getRecord(5).setState(PuzzleState.SOLVED);
		PuzzleStore.getRecord(5).save();
		PuzzleStore.getRecord(7).setState(PuzzleState.SAVED);
		PuzzleStore.save();
		PuzzleStore.getRecord(9).setState(PuzzleState.SAVED); // never saved: must not survive
		PuzzleStore.setLastSeen(9);
		PuzzleStore.setVolume(7);
		PuzzleStore.setColorScheme(ColorTheme.BRIGHT);
		PuzzleStore.markShown(DialogHelper.DialogType.HOWTOPLAY);
		// markShown is called twice, so the count read back is 2.
		PuzzleStore.markShown(DialogHelper.DialogType.HOWTOPLAY);
		PuzzleStore.setVersionCode(1234);

		// The order matters: clear drops what is in memory, init rebinds the store and load reads
		// back what was written.
		PuzzleStore.clear();
		PuzzleStore.init();
		PuzzleStore.load();
		assertEquals(PuzzleState.SOLVED, PuzzleStore.getRecord(5).getState());
		assertEquals(PuzzleState.SAVED, PuzzleStore.getRecord(7).getState());
		assertEquals(PuzzleState.NEW, PuzzleStore.getRecord(9).getState());
		// Only puzzle 5 is SOLVED, so the count over 1 to 42 is 1.
		assertEquals(1, PuzzleStore.countSolved(1, 42));
		assertTrue(PuzzleStore.isBookUnlocked());
		assertFalse(PuzzleStore.isComplete());
		assertEquals(9, PuzzleStore.getLastSeen());
		assertEquals(7, PuzzleStore.getVolume());
		assertEquals(ColorTheme.BRIGHT, PuzzleStore.getColorScheme());
		assertEquals(2, PuzzleStore.getShownCount(DialogHelper.DialogType.HOWTOPLAY));
		assertEquals(0, PuzzleStore.getShownCount(DialogHelper.DialogType.WOW));
		assertEquals(1234, PuzzleStore.getVersionCode());

		// Clearing record 5 and then the store leaves it NEW.
		PuzzleStore.getRecord(5).clear();
		PuzzleStore.clear();
		assertEquals(PuzzleState.NEW, PuzzleStore.getRecord(5).getState());
	}

	@Test
	public void saveFileReadBackAndRefused() throws Exception {
		// Play writes its save on pause (writeSaveFile: ChunkWriter "PPS ", kind 2, version 6).
		ActivityController<Play> c = play(1);
		PuzzleFragment grid = PuzzleActivity.getGridFragment();
		// (0,1) starts a path and (0,0) is its neighbour, so the step grows that path to two cells
		// before pausing writes the save.
		Cell start = grid.cellAt(0, 1), next = grid.cellAt(0, 0);
		assertEquals(PuzzleFragment.CellResult.DIDGROW, grid.tryStep(start.getGroup(), next));
		c.pause().stop().destroy();
		File save = BaseGameActivity.saveFile(1);
		byte[] bytes = Files.readAllBytes(save.toPath());

		PuzzleData data = new PuzzleData();
		assertTrue(data.load(save, false));
		assertEquals("PPS ", data.getMagic());
		assertEquals(2, data.getKind());
		assertEquals(6, data.getVersion());
		byte[] links = new byte[4]; // left, right link of (0,0) and (0,1)
		assertEquals(4, data.readBytes(links));
		assertArrayEquals(new byte[] {5, 2, 0, 5}, links);
		int flag = data.readFlag(2 * 36);
		assertTrue(flag >= 'A' && flag <= 'Z');
		assertFalse(data.isError());

		// The game resumes it ...
		c = play(1);
		// Resuming rebuilds the two-cell group at (0,1).
		assertEquals(2, PuzzleActivity.getGridFragment().cellAt(0, 1).getGroupSize());
		c.pause().stop().destroy();
		// ... but not with a wrong magic, nor from a short file.
		byte[] wrong = bytes.clone();
		wrong[2] = 'Z';
		byte[][] bad = {wrong, Arrays.copyOf(bytes, bytes.length - 3), Arrays.copyOf(bytes, 3)};
		for (byte[] b : bad) {
			Files.write(save.toPath(), b);
			PuzzleData d = new PuzzleData();
			// PuzzleData still loads the wrong-magic copy and reports the altered magic. Both
			// short copies fail to load.
			assertEquals(b == wrong, d.load(save, false));
			if (b == wrong)
				assertEquals("PPZ ", d.getMagic());
			c = play(1);
			// Play refuses every damaged file, so (0,1) starts as a lone cell again.
			assertEquals(1, PuzzleActivity.getGridFragment().cellAt(0, 1).getGroupSize());
			c.pause().stop().destroy();
		}
	}

	@Test
	public void catalogueLoadsFromDatabase() {
		assertEquals(42, PuzzleRecord.getPuzzleCount());
		// The catalogue is read from a copy kept in the database directory under this exact name.
		assertTrue(new File(StorageDirs.getDatabaseDir(), "puzzles.db-v002").exists());
		for (int n = 1; n <= 42; n++) {
			PuzzleRecord r = PuzzleRecord.getPuzzle(n);
			assertEquals(n, r.number);
			assertTrue(r.rows >= 4 && r.columns >= 4 && !r.label.isEmpty());
		}
		PuzzleRecord first = PuzzleRecord.getPuzzle(1), last = PuzzleRecord.getPuzzle(42);
		assertEquals("6x6 Late, late, late! said the Rabbit, and off he ran.", first.rows + "x" + first.columns + " " + first.label);
		assertEquals("8x7 Wake up, Alice dear! It was all a curious dream.", last.rows + "x" + last.columns + " " + last.label);
		// A number outside the catalogue returns a placeholder whose number is 0.
		assertEquals(0, PuzzleRecord.getPuzzle(43).number);
		// A second load reads the copied file again.
		PuzzleRecord.clearPuzzles();
		assertEquals(42, PuzzleRecord.getPuzzleCount());

		// A table with a gap (1, 3) loads nothing, and each puzzle is the placeholder.
		PuzzleRecord.clearPuzzles();
		File dbFile = new File(StorageDirs.getDatabaseDir(), "puzzles.db-v002");
		assertTrue(dbFile.delete());
		// A replacement table is built with only puzzles 1 and 3; the gap makes the count -1 and
		// gives placeholders.
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		db.execSQL("create table pdata (pnum integer, rows integer, cols integer, label text)");
		for (int n : new int[] {1, 3}) {
			db.execSQL("insert into pdata values (?, 6, 6, 'x')", new Object[] {n});
		}
		db.close();
		assertEquals(-1, PuzzleRecord.getPuzzleCount());
		assertEquals(0, PuzzleRecord.getPuzzle(1).number);
		// The gapped table and the cached state are removed.
		assertTrue(dbFile.delete());
		PuzzleRecord.clearPuzzles();
	}

	@Test
	public void everyPuzzleLoadsAndItsSolutionIsComplete() {
		for (int n = 1; n <= 42; n++) {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), Play.class).putExtra("puzznum", n);
			// Only create() runs, which is enough for the grid to be built for each puzzle.
			ActivityController<Play> c = Robolectric.buildActivity(Play.class, i).create();
			PuzzleFragment grid = PuzzleActivity.getGridFragment();
			PuzzleRecord row = PuzzleRecord.getPuzzle(n);
			String p = "puzzle " + n;
			assertEquals(p, row.rows, grid.getRows());
			assertEquals(p, row.columns, grid.getCols());
			Set<Cell> seen = new HashSet<>();
			int linked = 0;
			for (Cell cell : grid) {
				// Every cell with either link set or a chain number is counted, so the total can
				// be compared with the cells the walks cover.
				if (cell.decodeLeftLink() != Cell.emptyOrientation || cell.decodeRightLink() != Cell.emptyOrientation || cell.hasChain())
					linked++;
				if (!cell.hasChain() || seen.contains(cell))
					continue;
				// Walk the solution links from this numbered end to the other one.
				Orientation dir = cell.decodeLeftLink() != Cell.emptyOrientation ? cell.decodeLeftLink() : cell.decodeRightLink();
				Cell at = cell;
				int length = 1;
				seen.add(at);
				while (dir != Cell.emptyOrientation) {
					at = at.neighbourVia(dir);
					assertNotNull(p + " link off the board at " + cell, at);
					assertTrue(p + " path crosses at " + at, seen.add(at));
					length++;
					Orientation back = dir.opposite();
					// The next direction is the cell's link that does not point back. A seen.add
					// that returns false means two paths cross.
					dir = at.decodeLeftLink() == back ? at.decodeRightLink() : at.decodeLeftLink();
				}
				// The far end must also be numbered, share the first end's colour and carry the
				// walked length at both ends.
				assertTrue(p + " open path from " + cell, at.hasChain());
				assertEquals(p + " colour of " + cell + "-" + at, cell.getChainColor(), at.getChainColor());
				assertEquals(p + " number at " + cell, length, cell.getChainLength());
				assertEquals(p + " number at " + at, length, at.getChainLength());
			}
			// Equal counts mean no linked cell lies off a walked path.
			assertEquals(p + " links outside the paths", linked, seen.size());
			// The game's own solution replay makes every path complete and the puzzle solved.
			grid.restart();
			assertTrue(p, grid.isSolved());
			c.destroy();
		}
	}

	@Test
	public void pathRulesOnPuzzleOne() throws Exception {
		// Puzzle 1 (6x6): (0,1)-(0,0)-(1,0) is a 3 of colour 1; (0,2)-(0,3), (2,0)-(3,0) are 2s of colour 2;
		// (2,1) a 2 of colour 1; (2,2) a 2 and (1,2), (2,3) 3s of colour 3; (3,3) a 3 of colour 1; (1,3) a free cell.
		ActivityController<Play> c = play(1);
		PuzzleFragment grid = PuzzleActivity.getGridFragment();
		Cell[][] at = new Cell[6][6];
		// Cells are indexed by row and column so the steps below can address them directly.
		for (Cell cell : grid)
			at[cell.row][cell.column] = cell;
		PathSegment g = at[0][1].getGroup();
		assertEquals(CellResult.DIDGROW, grid.tryStep(g, at[0][0]));
		// Stepping again onto the cell just added returns ATTOUCH, and stepping back onto (0,1)
		// shrinks the path and frees (0,0).
		assertEquals(CellResult.ATTOUCH, grid.tryStep(g, at[0][0]));
		assertEquals(CellResult.DIDSHRINK, grid.tryStep(g, at[0][1]));
		assertNull(at[0][0].getGroup());
		assertEquals(CellResult.DIDGROW, grid.tryStep(g, at[0][0]));
		assertEquals(CellResult.MUSTJOINTOENDCELL, grid.tryStep(at[0][2].getGroup(), at[0][1]));
		// Adding (1,0) completes the three-cell path; a complete path refuses to grow and cannot
		// be joined by another path.
		assertEquals(CellResult.DIDGROW, grid.tryStep(g, at[1][0]));
		assertTrue(g.isComplete());
		assertSame(g, at[1][0].getGroup());
		assertEquals(CellResult.ALREADYCOMPLETE, grid.tryStep(g, at[2][0]));
		assertEquals(CellResult.CANNOTJOINTOCOMPLETE, grid.tryStep(at[2][0].getGroup(), at[1][0]));
		assertEquals(CellResult.COLORMISMATCH, grid.tryStep(at[2][0].getGroup(), at[2][1]));
		assertEquals(CellResult.LENGTHMISMATCH, grid.tryStep(at[2][2].getGroup(), at[1][2]));
		assertEquals(CellResult.WRONGTOTALLENGTH, grid.tryStep(at[2][3].getGroup(), at[3][3]));
		assertEquals(CellResult.PATHTOOLONG, grid.tryStep(at[0][3].getGroup(), at[1][3]));
		// (1,4) is diagonal to (0,3), so that step is refused with BADDIR.
		assertEquals(CellResult.BADDIR, grid.tryStep(at[0][3].getGroup(), at[1][4]));
		// A complete path drawn back shrinks, and the freed end is a path of its own again.
		assertEquals(CellResult.DIDSHRINK, grid.tryStep(g, at[0][0]));
		assertFalse(g.isComplete());
		assertEquals(1, at[1][0].getGroupSize());

		// The same board read again with a wall below (0,3) (flag 8, and 2 above (1,3)) blocks that step.
		byte[] b;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("puzzles/001.ppz")) {
			b = in.readAllBytes();
		}
		// The cell records start at the same offset that PlayTest's parser uses.
		int cells = 8 + 41 + 4 * (b[12] & 0xff);
		// Cell k of the 6-column board starts at cells + 3 * k, so index 3 is (0,3) and index 9 is
		// (1,3); + 2 selects each cell's third byte.
		b[cells + 3 * 3 + 2] = 8;
		b[cells + 3 * 9 + 2] = 2;
		PuzzleData data = new PuzzleData();
		assertTrue(data.load(new ByteArrayInputStream(b), false));
		// The reader is given the board size so it reads 6 × 6 cell records after the header.
		PuzzleReader reader = new PuzzleReader(data, 6, 6);
		assertTrue(reader.readHeader());
		reader.loadColors(c.get().getConfig().getOptions().cells);
		byte[] three = new byte[3];
		// Reading into the existing Cell objects changes the live grid in place, so tryStep sees
		// the new walls.
		for (Cell cell : grid)
			cell.readFrom(reader, three);
		assertTrue(at[0][3].hasWall(Direction2.dirDown) && !at[0][3].hasWall(Direction2.dirLeft));
		assertEquals(Direction2.dirLeft, at[0][3].decodeRightLink());
		// The same step that gave PATHTOOLONG before is now BLOCKED, while the colour rule at
		// (2,0)–(2,1) is unchanged.
		assertEquals(CellResult.BLOCKED, grid.tryStep(at[0][3].getGroup(), at[1][3]));
		assertEquals(CellResult.COLORMISMATCH, grid.tryStep(at[2][0].getGroup(), at[2][1]));
	}
}
