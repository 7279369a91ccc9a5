/*
 * Loads the puzzle definitions once from the pdata table of a SQLite file into a shared static
 * list, and places a placeholder at index 0 so that puzzle n sits at index n. getPuzzle and
 * getPuzzleCount each start the load, which runs only while the list is empty. clearPuzzles
 * empties the list, so the next call reads the database again. The rows must be numbered 1, 2, 3
 * and so on in pnum order; any gap leaves the list empty.
 */
package com.valrino.PathPixLib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrino.PixLib.DatabaseHelper;
import com.valrino.PixLib.StringUtil;
import com.valrino.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A record that encapsulates data about a puzzle definition.
 */
public class PuzzleRecord
{
	private static final ArrayList<PuzzleRecord> puzzles = new ArrayList<PuzzleRecord>();
	final int number;
	final int rows;
	final int columns;
	public final String label;
	public final String hint;

	private PuzzleRecord(int puzzleNumber)
	{
		// The placeholder has zero rows and columns and an empty label and hint.
		this(puzzleNumber, 0, 0, "", "");
	}

	private PuzzleRecord(int puzzleNumber, int rows, int cols, String label, String hint)
	{
		this.number = puzzleNumber;
		this.rows = rows;
		this.columns = cols;
		this.label = label;
		this.hint = hint;
	}

	/**
	 * Numbers outside 1..count fall back to the placeholder at index 0, and every number gets a
	 * placeholder while the list failed to load.
	 */
	public static PuzzleRecord getPuzzle(int number)
	{
		loadPuzzles();
		if (number < 0 || number >= puzzles.size())
			number = 0;
		return puzzles.isEmpty() ? new PuzzleRecord(0) : puzzles.get(number);
	}

	private static PuzzleRecord readRow(Cursor dataRow)
	{
		int number = dataRow.getInt(0);
		int rows = dataRow.getInt(1);
		int columns = dataRow.getInt(2);
		String label = dataRow.getString(3);
		String hint = "";
		// The hint column is optional: a table with only four columns gives an empty hint.
		if (dataRow.getColumnCount() > 4)
			hint = dataRow.getString(4);
		return new PuzzleRecord(number, rows, columns, label, hint);
	}

	static void loadPuzzles()
	{
		if (puzzles.isEmpty())
		{
			File dbFile = new File(StorageDirs.getDatabaseDir(),
					String.format(Locale.US, "puzzles.db-v%03d", 2));
			DatabaseHelper helper = new DatabaseHelper(PPApplication.getInstance().getApplicationContext(), dbFile, 2, "puzzles.db", true);
			SQLiteDatabase db = helper.getReadableDatabase();
			final String queryStmt = "select * from pdata order by pnum";
			Cursor dataRow = db.rawQuery(queryStmt, null);
			int numPuzzles = dataRow.getCount();
			puzzles.clear();
			// The extra slot is for the placeholder record added next.
			puzzles.ensureCapacity(numPuzzles + 1);

			// dummy record at start to make puzzle number sort of 1-based
			puzzles.add(new PuzzleRecord(0));

			int puzzleNumber = 0;
			dataRow.moveToFirst();
			while (!dataRow.isAfterLast())
			{
				PuzzleRecord newRec = readRow(dataRow);
				// Because of the pre-increment, the first row must be 1, the next 2, and so on;
				// rows numbered 1 then 3 clear the list and stop the load, so no partial data is
				// kept.
				if (newRec.number != ++puzzleNumber)
				{
					puzzles.clear();
					break;
				}
				puzzles.add(newRec);
				// For an empty table the cursor is already after the last row, so the list holds
				// only the placeholder, the count is 0, and no error is logged.
				dataRow.move(1);
			}
			dataRow.close();
			db.close();
			helper.close();
			if (puzzles.isEmpty())
				Log.error("failed to read puzzle data from puzzle db");
		}
	}


	public static int getPuzzleCount()
	{
		loadPuzzles();
		// Subtracting one leaves out the placeholder, so this gives -1 when the load failed and
		// left the list empty.
		return puzzles.size() - 1;
	}

	public static void clearPuzzles()
	{
		puzzles.clear();
	}

	@Override
	public String toString()
	{
		// The puzzle number is not part of the output: 10 rows, 12 columns, label Cat and an empty
		// hint give { 10, 12, "Cat", "" }.
		final String[] puzzleStrings = new String[]
				{
						Integer.toString(rows),
						Integer.toString(columns),
						"\"" + label + "\"",
						"\"" + hint + "\""
				};
		return "{ " + StringUtil.join(", ", puzzleStrings) + " }";
	}
}
