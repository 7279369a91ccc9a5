/*
 * Builds the table of contents as twelve chapter buttons. Each button covers a run of puzzle
 * numbers taken from AliceBookConfig.CHAPTERS, and each chapter starts one past the previous
 * chapter's last page. Every button starts with the locked text, colour and background, and the
 * last-seen button shows the last puzzle number seen.
 */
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
		t.lastSeenButton = findViewById(R.id.lastseenButton);
		setShadow(t.lastSeenButton, 2, 1, 1, Color.BLACK);

		// The %d is filled with the number of the last puzzle seen.
		t.countFormat = "Last puzzle seen: #%d";
		t.singularLabel = getString(R.string.lastseen_text);

		t.lockedBackground = R.drawable.toc_unfinished_fbutton;
		t.solvedBackground = R.drawable.toc_finished_fbutton;

		// One button per chapter. The loop below reads CHAPTERS[i] for each button, so CHAPTERS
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
		// A negative lastPage on the final chapter means "up to the end". It is written back into
		// the shared ChapterInfo, so the value is kept for later readers.
		if (lastChapter.lastPage < 0)
		{
			lastChapter.lastPage = PuzzleRecord.getPuzzleCount();
		}

		// Calculate the start position of each section
		int pageNum = 1;
		// pageNum carries over between chapters. If chapter one ends at 10 it covers 1–10, and the
		// next chapter starts at 11.
		for (int i = 0; i < t.levels.length; i++)
		{
			LevelButton levelButton = t.levels[i];
			AliceBookConfig.ChapterInfo chapter = AliceBookConfig.CHAPTERS[i];
			levelButton.background = t.lockedBackground;
			levelButton.lockedTextColor = getColorCompat(R.color.TOCINCOMPLETETEXT);

			levelButton.solvedShadowColor = Color.BLACK;
			levelButton.unlockedTextColor = getColorCompat(R.color.TOCCOMPLETETEXT);
			levelButton.lockedShadowColor = Color.BLACK;

			// label strings
			levelButton.lockedText = String.format(Locale.US, chapter.titleFormat, pageNum, chapter.lastPage);
			// Both labels are formatted with the same first and last page numbers, but with
			// different format strings.
			levelButton.unlockedText = String.format(Locale.US, chapter.chapterTitle, pageNum, chapter.lastPage);
			levelButton.firstPuzzle = pageNum;
			levelButton.lastPuzzle = chapter.lastPage;

			// The button shows its locked state at first.
			levelButton.button.setText(levelButton.lockedText);
			levelButton.button.setTextColor(levelButton.lockedTextColor);
			levelButton.button.setBackgroundResource(t.lockedBackground);

			// Every button gets a black shadow.
			setShadow(levelButton.button, 1, 1, 1, levelButton.solvedShadowColor);

			pageNum = (levelButton.lastPuzzle + 1);
		}

		return t;
	}

	@Override
	public GameCallbacks getConfig()
	{
		return AliceBookConfig.getInstance();
	}

}
