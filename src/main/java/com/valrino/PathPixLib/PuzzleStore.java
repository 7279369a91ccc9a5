/*
 * Keeps puzzle states and player settings in one SharedPreferences file behind static methods.
 * Puzzle states are cached in records, rebuilt by load whenever the puzzle count from the
 * top-level PuzzleRecord class differs from the cache, and written back by PuzzleRecord.save or
 * the static save. Settings and dialog counts skip the cache and go straight to the preferences
 * each call. State changes stay in memory until a save runs.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's progress and settings, kept in the private "PuzzleStore" preferences file. All
 * access is synchronized on this class, because the book's WebView bridge reads records from its
 * own thread.
 */
public class PuzzleStore
{
	/**
	 * Stored by name(), so renaming a constant makes valueOf throw on values saved under the old
	 * name.
	 */
	public enum PuzzleState
	{
		NEW,
		SAVED,
		SOLVED
	}

	public enum ColorTheme
	{
		MUTED,
		BRIGHT,
		FADED
	}

	private static final String PREFS_NAME = "PuzzleStore";
	private static final String KEY_VERSION_CODE = "versionCode";
	private static final String KEY_LAST_SEEN = "lastSeen";
	private static final String KEY_VOLUME = "volume";
	private static final String KEY_COLOR_SCHEME = "colorScheme";
	/**
	 * Prefixes: the dialog type name or puzzle number is appended, so the state of puzzle 7 is
	 * stored under "state.7".
	 */
	private static final String KEY_SHOWN = "shown.";
	private static final String KEY_STATE = "state.";

	/**
	 * Set by init or on first use through getPrefs.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Index n holds puzzle n; index 0 is a placeholder that is never persisted. Null until load().
	 */
	private static PuzzleRecord[] records = null;

	/**
	 * The state of one puzzle. Number 0 marks a placeholder.
	 */
	public static class PuzzleRecord
	{
		private final int number;
		private PuzzleState state;

		private PuzzleRecord(int number, PuzzleState state)
		{
			this.number = number;
			this.state = state;
		}

		public PuzzleState getState()
		{
			synchronized (PuzzleStore.class)
			{
				return state;
			}
		}

		/**
		 * In memory only; save() persists it.
		 */
		public void setState(PuzzleState state)
		{
			synchronized (PuzzleStore.class)
			{
				this.state = state;
			}
		}

		public void save()
		{
			synchronized (PuzzleStore.class)
			{
				// Placeholders, number 0, are never written; apply writes asynchronously.
				if (number > 0)
					getPrefs().edit().putString(KEY_STATE + number, state.name()).apply();
			}
		}

		/**
		 * Back to NEW, persisted at once.
		 */
		public void clear()
		{
			synchronized (PuzzleStore.class)
			{
				state = PuzzleState.NEW;
				save();
			}
		}

		/**
		 * Mirrors the state: true makes it SOLVED, false takes a SOLVED puzzle back to NEW.
		 */
		public void setSolved(boolean solved)
		{
			synchronized (PuzzleStore.class)
			{
				// false leaves NEW and SAVED unchanged; only SOLVED is taken back. Nothing is
				// persisted until save.
				if (solved)
					state = PuzzleState.SOLVED;
				else if (state == PuzzleState.SOLVED)
					state = PuzzleState.NEW;
			}
		}
	}

	private static SharedPreferences getPrefs()
	{
		// Only called from code already holding the class lock, so the lazy set does not race.
		if (prefs == null)
			prefs = PPApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Binds to the preferences file and drops any cached records. Does not touch the puzzle count.
	 */
	public static synchronized void init()
	{
		// Dropping records forces the next getRecord or load to read states from the new
		// preferences.
		prefs = PPApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		records = null;
	}

	/**
	 * Reads the records unless they are already in memory for the current puzzle count.
	 */
	public static synchronized void load()
	{
		// The count comes from the top-level PuzzleRecord class, not the nested one; a negative
		// count becomes 0, which leaves only the placeholder.
		final int count = Math.max(com.valrino.PathPixLib.PuzzleRecord.getPuzzleCount(), 0);
		// A rebuild reads every state from the preferences again, so a setState without a
		// following save is lost when the count changes.
		if (records != null && records.length == count + 1)
			return;
		SharedPreferences p = getPrefs();
		records = new PuzzleRecord[count + 1];
		records[0] = new PuzzleRecord(0, PuzzleState.NEW);
		for (int i = 1; i <= count; i++)
		{
			// A missing key reads as NEW.
			String name = p.getString(KEY_STATE + i, PuzzleState.NEW.name());
			records[i] = new PuzzleRecord(i, PuzzleState.valueOf(name));
		}
	}

	/**
	 * Persists every record.
	 */
	public static synchronized void save()
	{
		if (records == null)
			return;
		SharedPreferences.Editor editor = getPrefs().edit();
		// One editor and one apply for all records; slot 0 is skipped.
		for (int i = 1; i < records.length; i++)
			editor.putString(KEY_STATE + i, records[i].state.name());
		editor.apply();
	}

	/**
	 * Drops the in-memory records only; the next load() reads them again.
	 */
	public static synchronized void clear()
	{
		records = null;
	}

	/**
	 * There is no older format of this store, so this only rewrites the records in the current one.
	 */
	public static synchronized void updateFormat()
	{
		save();
	}

	/**
	 * Never null: numbers outside 1..count give a fresh NEW placeholder.
	 */
	public static synchronized PuzzleRecord getRecord(int n)
	{
		if (records == null)
			load();
		// The fresh placeholder is not kept, so setState on it is discarded and save on it writes
		// nothing.
		if (n < 0 || n >= records.length)
			return new PuzzleRecord(0, PuzzleState.NEW);
		return records[n];
	}

	public static synchronized int countSolved(int first, int last)
	{
		int solved = 0;
		for (int i = first; i <= last; i++)
		{
			// The range is inclusive, and numbers outside the records count as unsolved.
			if (getRecord(i).state == PuzzleState.SOLVED)
				solved++;
		}
		return solved;
	}

	public static synchronized boolean isComplete()
	{
		final int count = com.valrino.PathPixLib.PuzzleRecord.getPuzzleCount();
		// A count of zero is never complete.
		return count > 0 && countSolved(1, count) == count;
	}

	/**
	 * True once at least one puzzle is solved.
	 */
	public static synchronized boolean isBookUnlocked()
	{
		return countSolved(1, com.valrino.PathPixLib.PuzzleRecord.getPuzzleCount()) > 0;
	}

	public static synchronized int getVersionCode()
	{
		return getPrefs().getInt(KEY_VERSION_CODE, 0);
	}

	public static synchronized void setVersionCode(int versionCode)
	{
		getPrefs().edit().putInt(KEY_VERSION_CODE, versionCode).apply();
	}

	public static synchronized int getVolume()
	{
		// Unset volume reads as 3 and an unset colour scheme as FADED.
		return getPrefs().getInt(KEY_VOLUME, 3);
	}

	public static synchronized void setVolume(int volume)
	{
		getPrefs().edit().putInt(KEY_VOLUME, volume).apply();
	}

	public static synchronized void setLastSeen(int puzzleNumber)
	{
		getPrefs().edit().putInt(KEY_LAST_SEEN, puzzleNumber).apply();
	}

	/**
	 * The last puzzle number seen, 1-based; 1 when none was recorded.
	 */
	public static synchronized int getLastSeen()
	{
		return getPrefs().getInt(KEY_LAST_SEEN, 1);
	}

	public static synchronized ColorTheme getColorScheme()
	{
		return ColorTheme.valueOf(getPrefs().getString(KEY_COLOR_SCHEME, ColorTheme.FADED.name()));
	}

	public static synchronized void setColorScheme(ColorTheme theme)
	{
		getPrefs().edit().putString(KEY_COLOR_SCHEME, theme.name()).apply();
	}

	public static synchronized int getShownCount(DialogHelper.DialogType type)
	{
		return getPrefs().getInt(KEY_SHOWN + type.name(), 0);
	}

	public static synchronized void markShown(DialogHelper.DialogType type)
	{
		// The read and the increment happen under the class lock, so concurrent calls each add
		// one.
		getPrefs().edit().putInt(KEY_SHOWN + type.name(), getShownCount(type) + 1).apply();
	}
}
