package com.valrino.PathPixAlice;

import android.graphics.Color;

import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.LevelSelectActivity;
import com.valrino.PathPixLib.PuzzleRecord;

import java.util.Locale;

/**
 * Alice In Wonderland table of contents activity
 */
public class TOC extends LevelSelectActivity
{
	/**
	 * Builds the table of contents buttons.
	 */
	@Override
	protected ButtonViews createButtonViews()
	{
		setContentView(R.layout.toc_page);

		ButtonViews t = new ButtonViews();

		t.leftButton = findViewById(R.id.helpButton);
		t.rightButton = findViewById(R.id.optionsButton);
		t.counter = findViewById(R.id.lastseenButton);
		setShadow(t.counter, 2, 1, 1, Color.BLACK);

		t.countFormat = "Last puzzle seen: #%d";
		t.singularLabel = getString(R.string.lastseen_text);

		t.lockedBackground = R.drawable.toc_unfinished_fbutton;
		t.solvedBackground = R.drawable.toc_finished_fbutton;

		// There are twelve buttons, and the loop below reads CHAPTERS[i] for each one, so CHAPTERS
		// needs at least twelve entries.
		t.levels = new LevelButton[] {
			new LevelButton(findViewById(R.id.tocButton1)),
			new LevelButton(findViewById(R.id.tocButton2)),
			new LevelButton(findViewById(R.id.tocButton3)),
			new LevelButton(findViewById(R.id.tocButton4)),
			new LevelButton(findViewById(R.id.tocButton5)),
			new LevelButton(findViewById(R.id.tocButton6)),
			new LevelButton(findViewById(R.id.tocButton7)),
			new LevelButton(findViewById(R.id.tocButton8)),
			new LevelButton(findViewById(R.id.tocButton9)),
			new LevelButton(findViewById(R.id.tocButton10)),
			new LevelButton(findViewById(R.id.tocButton11)),
			new LevelButton(findViewById(R.id.tocButton12)),
		};

		// default for last chapter
		AliceBookConfig.ChapterInfo lastChapter = AliceBookConfig.CHAPTERS[AliceBookConfig.CHAPTERS.length - 1];
		// This is the same open-ended default as in Select; whichever page runs first fills it
		// into the shared entry.
		if (lastChapter.lastPage < 0)
		{
			lastChapter.lastPage = PuzzleRecord.getPuzzleCount();
		}

		// Calculate the start position of each section
		int pageNum = 1;
		for (int i = 0; i < t.levels.length; i++)
		{
			LevelButton charIndexer = t.levels[i];
			AliceBookConfig.ChapterInfo chapter = AliceBookConfig.CHAPTERS[i];
			// Every button starts with its locked look, and the text, color and background are
			// applied to the view below.
			charIndexer.background = t.lockedBackground;
			charIndexer.lockedTextColor = getColorCompat(R.color.TOCINCOMPLETETEXT);

			charIndexer.solvedBorder = Color.BLACK;
			charIndexer.unlockedTextColor = getColorCompat(R.color.TOCCOMPLETETEXT);
			charIndexer.animationRes = Color.BLACK;

			// label strings
			charIndexer.lockedText = String.format(Locale.US, chapter.titleFormat, pageNum, chapter.lastPage);
			charIndexer.unlockedText = String.format(Locale.US, chapter.chapterTitle, pageNum, chapter.lastPage);
			charIndexer.firstPuzzle = pageNum;
			charIndexer.lastPuzzle = chapter.lastPage;

			charIndexer.button.setText(charIndexer.lockedText);
			charIndexer.button.setTextColor(charIndexer.lockedTextColor);
			charIndexer.button.setBackgroundResource(t.lockedBackground);

			setShadow(charIndexer.button, 1, 1, 1, charIndexer.solvedBorder);

			// The next chapter starts one past this one's last puzzle, so a lastPage of 10 makes
			// the next start at 11.
			pageNum = (charIndexer.lastPuzzle + 1);
		}

		return t;
	}

	@Override
	public GameCallbacks getConfig()
	{
		return AliceBookConfig.getInstance();
	}

}
