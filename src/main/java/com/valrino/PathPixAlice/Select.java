package com.valrino.PathPixAlice;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PathPixLib.BaseGameActivity.ShadowStyle;
import com.valrino.PathPixLib.DeviceUtil;
import com.valrino.PathPixLib.DialogHelper;
import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.PuzzleListActivity;
import com.valrino.PathPixLib.PuzzleRecord;
import com.valrino.PathPixLib.PuzzleStore;
import com.valrino.PathPixLib.SelectRow;
import com.valrino.PixLib.ColorUtil;

import java.util.Locale;

/**
 * Alice in Wonderland Select page
 */
public class Select extends PuzzleListActivity
{

	ShadowStyle quoteStyle = new ShadowStyle(2, 2, 2, 0);

	private float marginRatio = 0.04f;
	private float borderRatio = 0.01f;
	private float insetRatio = 0f;
	private final float iconRatio = 0.25f;

	private int thumbMargin = 0, quoteLeftPadding = 0, quoteRightPadding = 0, quoteVerticalPadding = 0, quoteLeftMargin = 0;

	final View.OnClickListener bookClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Opens the book at 0, 0. Clicks are ignored unless interactive.
			if (interactive) AliceBookConfig.openBook(Select.this, 0, 0);
		}
	};

	final View.OnClickListener rowBookClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (interactive) {
				// Expects the clicked button to sit directly inside a SelectRow; any other parent
				// makes this cast throw.
				SelectRow row = (SelectRow)v.getParent();
				AliceBookConfig.openPage(Select.this, row.getPuzznum());
			}
		}
	};

	@Override
	protected float computeTitleTextSize(RowStyle s)
	{
		float val;

		if (DeviceUtil.isLargeScreen()) {
			// The size is a share of the row size: 11% in landscape, and in portrait 10% on
			// large screens and 9.5% otherwise. A 200 px row gives 22, 20 or 19. Math.round makes
			// the value whole even though it is stored as a float.
			val = DeviceUtil.isLandscape() ? Math.round(s.size * 0.11f) : Math.round(s.size * 0.10f);
		} else {
			val = DeviceUtil.isLandscape() ? Math.round(s.size * 0.11f) : Math.round(s.size * 0.095f);
		}
		return val;
	}

	/**
	 * Builds the list views and the row style.
	 */
	@Override
	protected ListViews createListViews() {
		ListViews l = new ListViews();

		setContentView(R.layout.select_page);

		l.helpButton = findViewById(R.id.helpButton);
		l.optionsButton = findViewById(R.id.optionsButton);
		l.backButton = findViewById(R.id.backButton);
		l.layout = findViewById(R.id.selLayout);

		findViewById(R.id.bookButton).setOnClickListener(bookClickListener);

		RowStyle settings = l.settings = new RowStyle();
		settings.size = computeRowSize();

		settings.wide = hasRoomForColumns(settings);

		// main background
		settings.solvedBackground = new ColorDrawable(Color.BLACK);
		settings.unsolvedBackground = new ColorDrawable(Color.TRANSPARENT);
		settings.solvedHighlight = new ColorDrawable(ColorUtil.fromFloats(0, 1, 1, 0.3f));
		settings.unsolvedHighlight = new ColorDrawable(ColorUtil.fromFloats(0, 0, 0, 0.5f));
		settings.thumbnail = (BitmapDrawable)getDrawableCompat(R.drawable.notstarted_icon);

		settings.solvedNumberColor = getColorCompat(R.color.APPCOLOR);
		settings.numberColor = getColorCompat(R.color.APPCOLOR);

		settings.labelBackground = getColorCompat(R.color.APPCOLOR);
		settings.headerBackground = getColorCompat(R.color.APPCOLOR);
		settings.labelTextColor = 0x99FFFFFF;
		settings.labelStyle = new ShadowStyle(1, 1, 1, Color.TRANSPARENT);

		settings.dividerColor = 0xFFC0C0C0;
		settings.dividerHeight = 1;

		// This gives 4% of the row on each side, so a 200 px row gets an 8 px margin and 0.92 of
		// the width is left for the thumbnail.
		thumbMargin = Math.round(marginRatio * settings.size);
		final float thumbWid = 1 - 2 * marginRatio;
		// The border scale is 0.92 × 0.01 = 0.0092. The mid panel gets 0 because insetRatio is 0.
		settings.topPanel = new IconScale(getDrawableCompat(R.drawable.sel_pic_bg_fbutton), thumbWid * borderRatio);
		settings.midPanel = new IconScale(null, thumbWid * insetRatio);
		settings.bottomPanel = new IconScale(null, 0);

		// resources
		settings.numberTextId = R.id.puzznumLabel;
		settings.thumbViewId = R.id.thumbnail;
		settings.sizeTextId = R.id.sizeLabel;
		settings.titleTextId = R.id.quoteLabel;
		settings.highlightId = R.id.rowHighlight;

		// quote paddings from dimension resources
		Resources r = getResources();
		quoteLeftPadding = r.getDimensionPixelSize(R.dimen.selrowQuoteLeftPadding);
		quoteRightPadding = r.getDimensionPixelSize(R.dimen.selrowQuoteRightPadding);
		quoteVerticalPadding = r.getDimensionPixelSize(R.dimen.selrowQuoteVerticalPadding);
		// Only wide rows move the quote right by one row size. Otherwise quoteLeftMargin keeps
		// its value, and createRow skips it while it is 0.
		if (settings.wide) {
			quoteLeftMargin = settings.size;
		}
		settings.minTextSize = DeviceUtil.dpToPx(10f);
		// computeTitleTextSize reads settings.size, so size has to be assigned before this call.
		settings.maxTextSize = computeTitleTextSize(settings);
		settings.textWidth = computeAvailableWidth(settings, quoteLeftPadding, quoteRightPadding);
		settings.maxTextHeight = computeMaxTextHeight(settings, quoteVerticalPadding);


		// one section per chapter
		l.sections = new Section[AliceBookConfig.CHAPTERS.length];

		AliceBookConfig.ChapterInfo lastChapter = AliceBookConfig.CHAPTERS[AliceBookConfig.CHAPTERS.length - 1];
		// A negative lastPage marks the last chapter as open-ended and is replaced by the puzzle
		// count. This writes into the shared CHAPTERS entry, so the value persists and TOC sees it
		// too.
		if (lastChapter.lastPage < 0) {
			lastChapter.lastPage = PuzzleRecord.getPuzzleCount();
		}

		// Calculate the start position of each section
		int i = 0, pageNum = 1;
		for (AliceBookConfig.ChapterInfo chapter : AliceBookConfig.CHAPTERS)
		{
			// Locale.US keeps page numbers in ASCII digits. fullTitle receives the first and last
			// page as arguments.
			String lbl = String.format(Locale.US, chapter.fullTitle, pageNum, chapter.lastPage);
			// i++ passes the current index, then advances it for the next section.
			l.sections[i] = new Section(lbl, pageNum, chapter.lastPage, i++);
			// Sections chain: lastPage values 10 and 25 give pages 1-10 and 11-25, so CHAPTERS
			// must be ordered by ascending lastPage.
			pageNum = (chapter.lastPage + 1);
		}

		return l;
	}

	@Override
	protected void onBindRow(SelectRow row)
	{
		ImageButton iv = row.findViewById(R.id.selrowBookButton);
		// The book button shows only on solved rows. Visibility is written only when it differs.
		if (row.isSolved()) {
			// show graphic
			if (iv.getVisibility() != View.VISIBLE) {
				iv.setVisibility(View.VISIBLE);
			}
		} else {
			// hide graphic
			if (iv.getVisibility() != View.GONE) {
				iv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isAvailable(DialogHelper.DialogType type)
	{
		boolean flag = super.isAvailable(type);
		// Only the ALICEBOOK dialog is affected, and it is enabled once the book is unlocked. A
		// false from the base class is never turned true.
		if (flag && type == DialogHelper.DialogType.ALICEBOOK)
		{
			flag = PuzzleStore.isBookUnlocked();
		}
		return flag;
	}

	@Override
	public GameCallbacks getConfig()
	{
		return AliceBookConfig.getInstance();
	}

	@Override
	protected SelectRow createRow()
	{
		RowStyle settings = views.settings;
		SelectRow row = (SelectRow)LayoutInflater.from(this).inflate(R.layout.selrow, null, false);
		// Each row spans the full list width and is settings.size tall.
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, settings.size));

		// clear thumbnail background
		View icv = row.findViewById(R.id.thumbnail);
		((RelativeLayout.LayoutParams)icv.getLayoutParams()).setMargins(thumbMargin, thumbMargin, thumbMargin, thumbMargin);
		setBackground(icv, null);

		row.findViewById(R.id.sizeLabel).setVisibility(View.GONE);

		TextView tv = row.findViewById(R.id.quoteLabel);
		quoteStyle.apply(this, tv);
		if (quoteLeftMargin > 0) {
			((RelativeLayout.LayoutParams)tv.getLayoutParams()).leftMargin = quoteLeftMargin;
		}
		// textMaxLines is measured once from the first row's quote label, then reused for every row
		// through the shared settings.
		if (settings.textMaxLines <= 0) {
			settings.textMaxLines = measureMaxLines(settings, tv.getPaint());
		}
		tv.setVisibility(View.GONE);

		ImageButton b = row.findViewById(R.id.selrowBookButton);
		b.setOnClickListener(rowBookClickListener);
		ViewGroup.LayoutParams lps = b.getLayoutParams();
		// The book button is square at 25% of the row size, so a 200 px row gives 50 px.
		lps.width = lps.height = Math.round(settings.size * iconRatio);
		b.setVisibility(View.GONE);

		return row;
	}
}
