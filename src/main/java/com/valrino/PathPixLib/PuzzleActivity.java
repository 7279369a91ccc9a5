/*
 * Hosts a single puzzle. onCreate takes the puzzle number from the launch extras or the restored
 * bundle and keeps it within 1 to the puzzle count. It then finds or creates the board fragment
 * for the current geometry, restores progress from a save file checked by magic, version and flag,
 * and builds the controls and the game view. Static weak references hand the live activity, board
 * fragment and game view to listeners and the background thumbnail task. On each pause, progress
 * goes through applyPuzzleState, which writes the save file and thumbnail, or the picture once
 * solved; a finishing pause also runs shutdown, which clears those references.
 */
package com.valrino.PathPixLib;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PathPixLib.Cell.CellState;
import com.valrino.PathPixLib.PuzzleStore.ColorTheme;
import com.valrino.PathPixLib.PuzzleStore.PuzzleRecord;
import com.valrino.PathPixLib.PuzzleStore.PuzzleState;
import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class PuzzleActivity extends BaseGameActivity {
	/**
	 * Weak, so static lookups can reach the live activity without keeping a destroyed one in
	 * memory; set by the constructor and cleared by shutdown.
	 */
	private static WeakReference<PuzzleActivity> instance = new WeakReference<PuzzleActivity>(null);

	/**
	 * NOBUTTON means the button is not visible; ON and OFF mirror its activated flag.
	 */
	enum ButtonState {
		NOBUTTON, ON, OFF
	}

	/**
	 * Each new activity's constructor clears both references, and onCreate sets them again, so
	 * listeners never act on a previous instance's board or view.
	 */
	private static WeakReference<PuzzleFragment> gridFragment = new WeakReference<PuzzleFragment>(null);
	private static WeakReference<PuzzleView2> gameFragment = new WeakReference<PuzzleView2>(null);
	public PuzzleViews views;
	/**
	 * Stays 1 when a fresh launch carries no extras; onCreate then keeps it between 1 and the
	 * puzzle count.
	 */
	private int puzzleNumber = 1;
	/**
	 * Set only when onCreate runs without saved instance state.
	 */
	private boolean firstLaunch = false;

	public static class PuzzleViews {
		/**
		 * heightRatio copies widthRatio, so both are 0.6.
		 */
		public final float widthRatio = 0.6f, heightRatio = widthRatio;
		public TextView puzzleNumberLabel;
		public ImageButton leftButton, rightButton, backButton, playViewButton, flashButton, restartButton;
		public RelativeLayout controlsLayout;
		public FrameLayout boardContainer;

		public int cellColor, borderColor;
		public int completeBorderColor, mosaicOutlineColor;
		public int highlightedCellColor;
		public int completeCellColor;
		public int backgroundColor;
		public int playBackground, winBackground;
		public int quoteBoxId, quoteTextId;
		public FrameData boardFrame;
		public FrameData leftPadding, thumbFrame, pictureFrame;
	}

    /**
     * Immutable inner and outer band widths with their colors; frameWidth is always their sum.
     */
    public static final class FrameData {
        final int innerWidth;
        final int outerWidth;
        final int frameWidth;
        final int innerColor;
        final int outerColor;

        public FrameData() {
            this(0, 0, 0, 0);
        }

        public FrameData(int off, int color, int len, int color2) {
            // A negative width is clamped to 0, and frameWidth is derived after clamping: innerWidth
            // -3 and outerWidth 5 give innerWidth 0, frameWidth 5.
            off = Math.max(off, 0);
            len = Math.max(len, 0);
            innerWidth = off;
            innerColor = color;
            outerWidth = len;
            outerColor = color2;

            frameWidth = innerWidth + outerWidth;
        }

        /**
         * Goes back through the constructor; since the stored widths are already non-negative, the
         * copy equals the original.
         */
        public FrameData copy() {
            return new FrameData(innerWidth, innerColor, outerWidth, outerColor);
        }

        @Override
        public String toString() {
            return "FD:" + innerWidth + "," + outerWidth + "," + frameWidth + "," + Integer.toHexString(innerColor) + "," + Integer.toHexString(outerColor);
        }
    }


	public PuzzleActivity() {
		instance = new WeakReference<PuzzleActivity>(this);
		gridFragment.clear();
		gameFragment.clear();
	}

	/**
	 * A null button yields null rather than NOBUTTON, so the isActive checks below treat it as
	 * inactive.
	 */
	private ButtonState getButtonState(ImageButton button) {
		if (button == null)
			return null;
		if (button.getVisibility() != View.VISIBLE)
			return ButtonState.NOBUTTON;
		return (button.isActivated()) ? ButtonState.ON : ButtonState.OFF;
	}

	/**
	 * A hidden button is made visible before ON or OFF is applied, so going from NOBUTTON to OFF
	 * gives a visible, non-activated button. Hiding uses INVISIBLE, which keeps the button's
	 * layout space and leaves its activated flag as it was.
	 */
	private void setButtonState(ImageButton button, ButtonState newState) {
		ButtonState oldState = getButtonState(button);
		if (oldState == newState)
			return;

		if (oldState == ButtonState.NOBUTTON)
			button.setVisibility(View.VISIBLE);

		switch (newState) {
		case NOBUTTON:
			button.setVisibility(View.INVISIBLE);
			break;
		case OFF:
			button.setActivated(false);
			break;
		case ON:
			button.setActivated(true);
			break;
		}
	}

	protected abstract View createQuoteBox();

	protected abstract PuzzleViews createViews(PuzzleFragment puzzleGrid);

	public static PuzzleFragment getGridFragment() {
		return gridFragment.get();
	}

	protected static PuzzleView2 getGameFragment() {
		return gameFragment.get();
	}

	/**
	 * Load a puzzle from the puzzle archive
	 */
	static PuzzleData loadAssetPuzzle(int puzzleNumber) {
		PuzzleData result = null;
		PuzzleData data = new PuzzleData();
		AssetManager am = PPApplication.getInstance().getApplicationContext().getAssets();
		// Zero-padded to three digits with the US locale: 7 gives "puzzles/007.ppz", while 1234
		// gives "puzzles/1234.ppz".
		String path = String.format(Locale.US, "puzzles/%03d.ppz", puzzleNumber);
		InputStream s;
		try {
			s = am.open(path, AssetManager.ACCESS_BUFFER);
		}
		catch (IOException e) {
			return null;
		}
		if (data.load(s, false) == false)
			data.release();
		else if (!"PPZ ".equals(data.getMagic()))
			data.release();
		else if (data.getVersion() != 1)
			data.release();
		else
			result = data;
		return result;
	}

	public static PuzzleActivity getInstance() {
		return instance.get();
	}

	/**
	 * Fills the caller's rect in the container's own coordinates, with the origin at 0,0, and
	 * returns it so the caller need not allocate.
	 */
	public Rect getBoardBounds(Rect dest) {
		dest.set(0, 0, views.boardContainer.getWidth(), views.boardContainer.getHeight());
		return dest;
	}

	public int getGridSize(PuzzleFragment puzzleGrid) {
		return puzzleGrid.getCellSize();
	}

	// Default button responses

	private final View.OnClickListener gridButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored while interactive is false, which onResume sets for the START and
			// THEEND modes. Flash and play-view share this listener and are told apart by
			// identity.
			if (interactive) {
				PuzzleView2 game = getGameFragment();
				if (game != null) {
					if (v == views.flashButton)
						game.toggleFlashlight(PuzzleActivity.this);
					else if (v == views.playViewButton)
						game.togglePlayView(PuzzleActivity.this);
				}
			}
		}
	};

	private final View.OnClickListener restartButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (interactive) {
				PuzzleView2 game = getGameFragment();
				// Hands off to the game view's offerRestart rather than restarting directly.
				if (game != null)
					game.offerRestart(PuzzleActivity.this);
			}
		}
	};

	private final View.OnClickListener backButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Routes through onBackPressed, so the back button also finishes with the didWin
			// result.
			onBackPressed();
		}
	};

	void setFirstButtonState(ButtonState newState) {
		setButtonState(views.flashButton, newState);
	}

	void setSecondButtonState(ButtonState newState) {
		setButtonState(views.playViewButton, newState);
	}

	/**
	 * Active here means visible, whether ON or OFF, not activated.
	 */
	boolean isFirstButtonActive() {
		ButtonState bs = getButtonState(views.flashButton);
		return bs != null && bs != ButtonState.NOBUTTON;
	}

	boolean isSecondButtonActive() {
		ButtonState bs = getButtonState(views.playViewButton);
		return bs != null && bs != ButtonState.NOBUTTON;
	}

	/**
	 * Only VIEW and SHOWQUOTE change the controls, and both hide the flash button. In SHOWQUOTE,
	 * restart appears only when the puzzle started solved.
	 */
	protected void updateForMode(PuzzleView2 puzzleView, PuzzleView2.Mode mode) {
		switch (mode) {
		case VIEW:
			views.controlsLayout.setVisibility(View.VISIBLE);
			views.leftButton.setVisibility(View.VISIBLE);
			views.rightButton.setVisibility(View.VISIBLE);
			views.restartButton.setVisibility(View.VISIBLE);
			setFirstButtonState(ButtonState.NOBUTTON);
			break;
		case SHOWQUOTE:
			views.controlsLayout.setVisibility(View.VISIBLE);
			views.leftButton.setVisibility(View.GONE);
			views.rightButton.setVisibility(View.GONE);
			views.restartButton.setVisibility(puzzleView.hasStartedSolved() ? View.VISIBLE : View.GONE);
			setFirstButtonState(ButtonState.NOBUTTON);
			break;
        default:
            break;
        }
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// A fresh launch reads "puzznum" from the intent; a restore reads the value written by
		// onSaveInstanceState.
		if (savedInstance == null) {
			firstLaunch = true;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				puzzleNumber = extras.getInt("puzznum");
			}
		}
		else {
			puzzleNumber = savedInstance.getInt("puzznum");
		}
		// Example with 100 puzzles: 0 becomes 1 and 150 becomes 100.
		if (puzzleNumber < 1)
			puzzleNumber = 1;
		int numberOfPuzzles = com.valrino.PathPixLib.PuzzleRecord.getPuzzleCount();
		if (puzzleNumber > numberOfPuzzles)
			puzzleNumber = numberOfPuzzles;

		FragmentManager fm = getFragmentManager();

		// A fragment tagged "Grid" found here is reused. If it is not loaded, it is handled like a
		// new one, so saved cells get restored into it.
		PuzzleFragment grid = (PuzzleFragment) fm.findFragmentByTag("Grid");
		boolean createGrid = grid == null;
		if (createGrid) {
			// An unknown geometry is logged and falls back to the rectangular board.
			switch (Geometry.getGeometry()) {
			case COOKIE:
				grid = new PuzzleGrid();
				break;
			case HEX:
				grid = new HexBoardFragment();
				break;
			case RECT:
				grid = new BoardLayout();
				break;
			default:
				grid = new BoardLayout();
				Log.error("illegal geometry: " + Geometry.getGeometry());
				break;
			}
			fm.beginTransaction().add(grid, "Grid").commit();
		}
		else if (grid.isLoaded() == false)
			createGrid = true;
		gridFragment = new WeakReference<PuzzleFragment>(grid);
		grid.loadPuzzle(this);

		PuzzleRecord record = PuzzleStore.getRecord(puzzleNumber);

		PuzzleData saved = null;
		// A file that loads but whose flag is outside 'A'..'Z' is discarded together with its
		// files and the record. A file that fails to load just leaves saved null and the record
		// SAVED.
		if (record.getState() == PuzzleState.SAVED) {
			saved = loadSavedPuzzle(puzzleNumber);
			if (saved != null) {
				final int flag = saved.readFlag(grid.getLinkByteCount());
				// the flag must be an upper-case ASCII letter
				if (flag < 'A' || flag > 'Z') {
					saved.release();
					saved = null;
				}
				if (saved == null) {
					deleteFiles(puzzleNumber);
					record.clear();
				}
			}
		}

		boolean wasClaimed;

		if (createGrid) {
			// The grid needed to be recreated, so the saved cell data is
			// transferred to the new grid.
			wasClaimed = grid.restoreFromData(saved);
			// A save holding a finished game is dropped only after restoreFromData has used it, so
			// the solved check below decides the final state.
			if (saved != null && saved.isFinished()) {
				deleteFiles(puzzleNumber);
				record.clear();
				saved.release();
				saved = null;
			}
			// A solved record, or a grid that finds itself solved, restarts the board and
			// marks the puzzle solved, which also writes the picture.
			if (record.getState() == PuzzleState.SOLVED || grid.refreshSolved()) {
				grid.restart();
				grid.updateVisibility(true);
				applyPuzzleState(PuzzleState.SOLVED, true);
			}
		}
		else {
			if (saved != null) {
				// the grid was already created, so check the saved data
				// against the existing board.
				saved.skip(grid.getLinkByteCount());
			}
			// An existing board already holds its cells, so this path never forces a resave.
			wasClaimed = true;
		}

		// Built only once the grid is settled, since createViews takes it; Cell.applySettings runs
		// after the views exist.
		views = createViews(grid);
		Cell.applySettings(this);
		views.puzzleNumberLabel.setText("#" + puzzleNumber);
		views.backButton.setOnClickListener(backButtonListener);
		views.leftButton.setOnClickListener(helpListener);
		views.rightButton.setOnClickListener(optionsListener);
		views.playViewButton.setOnClickListener(gridButtonListener);
		views.flashButton.setOnClickListener(gridButtonListener);
		views.restartButton.setOnClickListener(restartButtonListener);
		// Both toggle buttons start hidden.
		setFirstButtonState(ButtonState.NOBUTTON);
		setSecondButtonState(ButtonState.NOBUTTON);

		PuzzleView2 pv;
		// COOKIE uses the PuzzleView subclass and every other geometry the base PuzzleView2; each
		// reads saved before it is released below.
		switch (Geometry.getGeometry()) {
		case COOKIE:
			pv = new PuzzleView(this, savedInstance, saved, grid);
			break;
		default:
			pv = new PuzzleView2(this, savedInstance, saved, grid);
			break;
		}
		gameFragment = new WeakReference<PuzzleView2>(pv);

		if (saved != null)
			saved.release();
		RectF rect = grid.fillViewRectF(new RectF());
		// The view is sized to the grid's rect truncated to whole pixels, so a width of 480.7
		// becomes 480.
		views.boardContainer.addView(pv, (int) rect.width(), (int) rect.height());
		if (record.getState() == PuzzleState.SAVED) {
			// If the saved data wasn't applied or the thumbnail is
			// missing, then save again
			if (!wasClaimed || !thumbFile(puzzleNumber).exists())
				applyPuzzleState(PuzzleState.SAVED, true);
		}

		// Dialogs are restored only for unsolved boards. OK-only types are always shown again,
		// RESTART only when "configchange" is true, and other types are dropped.
		if (!grid.isSolved()) {
			if (savedInstance != null) {
				final String msg = savedInstance.getString("dlgtype");
				if (msg != null) {
					final DialogHelper.DialogType type;
					// valueOf throws IllegalArgumentException if the stored name matches no
					// DialogType.
					type = DialogHelper.DialogType.valueOf(msg);
					final boolean changing;
					changing = savedInstance.getBoolean("configchange");
					if (type.isOkOnly()) {
						showDialog(type);
					}
					else {
						switch (type) {
						case RESTART:
							if (changing)
								showRestartDialog();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	void showRestartDialog() {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The game view is looked up at click time, so a view replaced after the dialog
				// opened is still the one restarted.
				PuzzleView2 game = getGameFragment();
				if (game != null) {
					game.restartPuzzle();
				}
			}
		};
		dialogs.show(this, DialogHelper.DialogType.RESTART, l);
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Whatever the level, the tile pool is trimmed after the superclass handles the call.
		TileManager.getInstance().trimPool();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Progress is saved on every pause, before sounds and flash stop. Only a finishing pause
		// ends the game and runs shutdown, so other pauses keep tiles and references.
		saveProgress();

		PuzzleView2 game = getGameFragment();
		if (game != null) {
			game.setPlayingWinSounds(false);
			game.endFlash(null);
			if (isFinishing())
				game.endGame();
		}
		if (isFinishing()) {
			shutdown();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PuzzleFragment grid = getGridFragment();
		PuzzleView2 game = getGameFragment();
		if (grid != null && game != null) {
			// The tile pool is cleared on every resume. A changed color theme also resets the tile
			// sets so cells are drawn in the new theme.
			TileManager.getInstance().clearPool();
			ColorTheme theme = PuzzleStore.getColorScheme();
			if (theme != Cell.getColorScheme()) {
				Cell.setColorScheme(theme);
				TileManager.getInstance().resetSets();
			}
			PuzzleView2.Mode mode = game.getCurMode();
			// interactive is only ever cleared here; other modes resume the game against the
			// current grid.
			if (mode == PuzzleView2.Mode.START || mode == PuzzleView2.Mode.THEEND) {
				interactive = false;
			}
			else
				game.resumeGame(this, grid);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Saved so a restore reopens the same puzzle instead of the intent's number.
		b.putInt("puzznum", puzzleNumber);
		PuzzleView2 game = getGameFragment();
		if (game != null)
			game.saveState(b);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isAnyResumed()) {
		}
		if (isConfigChanging()) {
		}
		PuzzleFragment grid = getGridFragment();
		if (grid == null) {
		}
	}

	/**
	 * Tiles are shut down first, then the grid and game view are notified. Last, all three static
	 * references are cleared, so later lookups return null.
	 */
	private void shutdown() {
		TileManager.getInstance().shutdown();
		PuzzleFragment grid = getGridFragment();
		if (grid != null)
			grid.onCellsReady();
		PuzzleView2 game = getGameFragment();
		if (game != null)
			game.onShutdown();
		gameFragment.clear();
		gridFragment.clear();
		instance.clear();
	}

	private PuzzleData loadSavedPuzzle(int puzzleNumber) {
		PuzzleData result = null;
		File file = saveFile(puzzleNumber);
		PuzzleData data = new PuzzleData();
		// Loaded with the options' complete flag. Example: kind 2 with version 6 is accepted,
		// while kind 0 with version 6 is rejected and released.
		if (data.load(file, getConfig().getOptions().complete) == false)
			data.release();
		else if (!"PPS ".equals(data.getMagic()))
			data.release();
		else {
			final int kind;
			kind = data.getKind();

			final int version;
			version = data.getVersion();

			// non-zero kinds need version 6, kind 0 needs version 4 or 5
			if (kind != 0 && (version < 6 || version > 6))
				data.release();
			else if (kind == 0 && (version < 4 || version > 5))
				data.release();
			else
				result = data;
		}
		return result;
	}

    /**
     * The task copies the frame and looks up the grid only when it runs on the pool thread. If
     * shutdown has cleared the reference by then, nothing is written, and saveSnapshot's result is
     * ignored.
     */
    private static final class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        final File file;
        final CellState imageKind;
        final FrameData frame;

        ThumbnailTask(File file2, CellState imageKind2, FrameData frame2) {
            file = file2;
            imageKind = imageKind2;
            frame = frame2.copy();
        }

        @Override
        protected Void doInBackground(Void... params) {
            PuzzleFragment grid = getGridFragment();
            if (grid != null)
                grid.saveSnapshot(file, imageKind, frame);
            return null;
        }
    }

	/**
	 * Nothing is saved without a game view, and a SOLVED record is never rewritten. A view-only
	 * game re-saves its record only if it is already SAVED. Otherwise the grid's solved state
	 * picks SOLVED or SAVED, with the thumbnail drawn synchronously when finishing.
	 */
	private void saveProgress() {
		PuzzleRecord record = PuzzleStore.getRecord(puzzleNumber);

		PuzzleView2 game = getGameFragment();
		if (game != null) {
			game.releaseResources();
			PuzzleFragment grid = getGridFragment();
			if (grid != null) {
				if (record.getState() != PuzzleState.SOLVED) {
					if (game.isViewOnly()) {
						if (record.getState() == PuzzleState.SAVED) {
							record.save();
						}
					}
					else {
						applyPuzzleState(grid.isSolved() ? PuzzleState.SOLVED : PuzzleState.SAVED, !isFinishing());
					}
				}
			}
		}
	}

	/**
	 * Returns false when the record is already SOLVED for SAVED or SOLVED, on a failed write, or
	 * when the grid is gone; NEW always succeeds. For SAVED, the record is saved before the file
	 * is written, and with inBackground the result reflects only the save file, not the pending
	 * thumbnail.
	 */
	boolean applyPuzzleState(PuzzleState state, boolean inBackground) {
		boolean okay = true;

		PuzzleRecord record = PuzzleStore.getRecord(puzzleNumber);
		switch (state) {
		case NEW:
			deleteFiles(puzzleNumber);
			record.clear();
			break;
		case SAVED: {
			if (record.getState() == PuzzleState.SOLVED) {
				okay = false;
				break;
			}
			record.setState(state);
			record.save();
			okay = writeSaveFile();
			if (okay) {
				if (inBackground) {
					new ThumbnailTask(thumbFile(puzzleNumber), CellState.THUMB, views.thumbFrame).executeOnExecutor(
							ThumbnailTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				else {
					PuzzleFragment grid = getGridFragment();
					if (grid == null)
						okay = false;
					else {
						okay = grid.saveSnapshot(thumbFile(puzzleNumber), CellState.THUMB, views.thumbFrame);
					}
				}
			}
			break;
		}
		case SOLVED: {
			if (record.getState() == PuzzleState.SOLVED) {
				okay = false;
				break;
			}
			record.setState(state);
			record.save();
			deleteFiles(puzzleNumber);
			// With a negative levelVersion no picture is written and okay stays true.
			if (levelVersion >= 0) {
				PuzzleFragment grid = getGridFragment();
				if (grid == null)
					okay = false;
				else {
					okay = grid.saveSnapshot(currentPicFile(puzzleNumber), CellState.PICTURE, views.pictureFrame);
				}
			}
			break;
		}
		default:
			okay = false;
		}
		return okay;
	}

	/**
	 * Finishes the activity with a result telling whether the puzzle was won.
	 */
	public void finishWithResult() {
		Bundle bundle = new Bundle();
		PuzzleView2 game = getGameFragment();
		// Without a game view, didWin is false; the result code is always RESULT_OK.
		boolean gotIt = game != null ? game.didWin() : false;
		bundle.putBoolean("didWin", gotIt);

		Intent intent = new Intent();
		intent.putExtras(bundle);

		setResult(RESULT_OK, intent);
		finish();
	}

	/*
	 * Writes the board and game state to the save file; deletes the file on failure.
	 */
	private boolean writeSaveFile() {
		PuzzleFragment grid = getGridFragment();
		PuzzleView2 game = getGameFragment();
		if (grid == null || game == null)
			return false;

		boolean okay = true;
		// Each stage runs only if the previous ones succeeded, so links always precede the view
		// state in the file.
		ChunkWriter buff = new ChunkWriter("PPS ", 2, 6);
		if (buff.hasError())
			okay = false;
		if (okay && !grid.writeLinks(buff))
			okay = false;
		if (okay && !game.writeViewState(this, buff))
			okay = false;
		if (okay)
			okay = buff.save(saveFile(puzzleNumber));
		// The buffer is reset whether or not the write worked.
		buff.reset();
		// Removing a failed file keeps a partial save from being loaded next time.
		if (!okay)
			saveFile(puzzleNumber).delete();
		return okay;
	}

	public CharSequence getPuzzleTitle() {
		// The title comes from the static puzzle list entry for the current number.
		return com.valrino.PathPixLib.PuzzleRecord.getPuzzle(puzzleNumber).label;
	}

	/**
	 * @return the puzzleNumber
	 */
	public int getPuzzleNumber() {
		return puzzleNumber;
	}

	/**
	 * @return true if this is the first time this activity has run
	 */
	public boolean isFirstLaunch() {
		return firstLaunch;
	}
}
