package com.valrino.PathPixLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PathPixLib.PuzzleListActivity.RowStyle;
import com.valrino.PixLib.TextLayoutHelper;

/*
 * row in puzzle selection list.
 */
public final class SelectRow extends RelativeLayout {
  /**
   * View fields stay null until bindRow. The update methods assume bindRow has run.
   */
  private TextView numberText = null;
  private TextView sizeText = null;
  private TextView titleText = null;
  private ImageView thumbView = null;
  private BitmapDrawable thumb = null;
  private boolean solved = false;
  private boolean highlighted = false;
  private int puzzNum = 0;

  public SelectRow(Context context) {
    super(context);
  }

  public SelectRow(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SelectRow(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

  }

  /*
   * updateSize - update puzzle size.
   */
  private void updateSize(int rowCount, int colCount) {
    // Reads the solved flag, so setSolved must come first. Solved rows hide the size.
    if (isSolved()) {
      if (sizeText.getVisibility() != View.GONE) {
        sizeText.setVisibility(View.GONE);
      }
    }
    else {
      if (sizeText.getVisibility() != View.VISIBLE) {
        sizeText.setVisibility(View.VISIBLE);
      }
      sizeText.setText(rowCount + " x " + colCount);
    }
  }

  /*
   * updateNumber - update row number.
   */
  private void updateNumber(RowStyle style, int puzzNum, boolean solved) {
    numberText.setText(Integer.toString(puzzNum));
    // In wide styles a nonzero wideSolvedNumberColor replaces the solved color.
    int textColor = solved ? style.solvedNumberColor : style.numberColor;
    if (solved && style.wide && style.wideSolvedNumberColor != 0) {
      textColor = style.wideSolvedNumberColor;
    }
    numberText.setTextColor(textColor);
  }

  /*
   * updateThumb - update puzzle thumbnail.
   */
  private void updateThumb(RowStyle style, BitmapDrawable newThumb, boolean solved) {
    // The previous bitmap is recycled before the new drawable is shown. A drawable passed in must
    // not share that bitmap: rebindRow skips the call when the drawable is unchanged.
    if (thumb != null) {
      Bitmap oldBitmap = thumb.getBitmap();
      // release the previous thumbnail's bitmap.
      if (oldBitmap != null) {
        oldBitmap.recycle();
      }
    }

    // Stored before the default substitution below, so style.thumbnail is never kept in thumb and
    // never recycled.
    thumb = newThumb;

    // pick panel settings; without a thumbnail use the style's default image.
    PuzzleListActivity.IconScale panel;
    // Solved rows use topPanel. Rows without a thumbnail use bottomPanel and the style's default
    // image. All other rows use midPanel.
    if (solved) {
      panel = style.topPanel;
    }
    else if (newThumb == null) {
      panel = style.bottomPanel;
      newThumb = style.thumbnail;
    }
    else {
      panel = style.midPanel;
    }

    // set icon settings to scale thumbnail,
    BaseGameActivity.setBackground(thumbView, panel.icon);
    // Equal padding on all sides: size 80 with scale 0.1 gives 8 px.
    int paddingPixels = Math.round(style.size * panel.scale);
    thumbView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
    thumbView.setImageDrawable(newThumb);
  }

  /*
   * updateBadge - update row badge.
   */
  private void updateBadge(RowStyle style, Drawable newIcon) {
    View badge = findViewById(style.highlightId);
    if (newIcon == null) {
      badge.setVisibility(View.GONE);
    }
    else {
      BaseGameActivity.setBackground(badge, newIcon);
      badge.setVisibility(View.VISIBLE);
      badge.bringToFront();
    }
  }

  /*
   * updateTitle - show the fitted title on solved rows, hide it otherwise.
   */
  private void updateTitle(PuzzleListActivity puzzleActivity, String title) {
    // Reads the solved flag, so setSolved must come first.
    if (!isSolved()) {
      if (titleText.getVisibility() != View.GONE) {
        titleText.setVisibility(View.GONE);
      }
    }
    else {
      if (titleText.getVisibility() != View.VISIBLE) {
        titleText.setVisibility(View.VISIBLE);
      }
      RowStyle style = puzzleActivity.views.settings;
      int letterWidth = style.textWidth;
      int maxLines = style.textMaxLines;

      TextLayoutHelper helper = new TextLayoutHelper(titleText.getPaint(),
              letterWidth, Layout.Alignment.ALIGN_NORMAL);
      // Measure text size that has at most maxLines lines.
      float letterHeight = helper.fitTextSize(title, style.maxTextSize, maxLines);
      // The fitted size from fitTextSize can shrink, but never below minTextSize.
      letterHeight = letterHeight < style.minTextSize ? style.minTextSize : letterHeight; // not below the minimum size.
      titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterHeight);

      titleText.setText(helper.wrap(title, letterHeight, style.maxTextHeight));
    }
  }

  private void setHighlighted(boolean newState) {
    highlighted = newState;
  }

  private void setPuzznum(int newPuzznum) {
    puzzNum = newPuzznum;
  }

  private void setSolved(boolean newState) {
    solved = newState;
  }

  /*
   * bindRow - bind puzzle details to this row.  New window.
   */
  void bindRow(int puzzNum, PuzzleListActivity puzzleActivity, BitmapDrawable thumb, boolean solved) {
    // cache views for later low overhead updates.
    numberText = findViewById(puzzleActivity.views.settings.numberTextId);
    thumbView = findViewById(puzzleActivity.views.settings.thumbViewId);
    sizeText = findViewById(puzzleActivity.views.settings.sizeTextId);
    titleText = findViewById(puzzleActivity.views.settings.titleTextId);
    setPuzznum(puzzNum);
    RowStyle style = puzzleActivity.views.settings;
    BaseGameActivity.setBackground(this, solved ? style.solvedBackground : style.unsolvedBackground);

    updateNumber(style, puzzNum, solved);
    updateThumb(style, thumb, solved);
    // Must precede updateSize and updateTitle, which read isSolved(). updateThumb takes the flag
    // directly.
    setSolved(solved);
    PuzzleRecord rec = PuzzleRecord.getPuzzle(puzzNum);
    updateSize(rec.rows, rec.columns);
    updateTitle(puzzleActivity, puzzleActivity.getPuzzleTitle(puzzNum));
    puzzleActivity.onBindRow(this); // let the list adjust the row.

    // keep the title on top.
    if (this.isSolved()) {
      titleText.bringToFront();
    }
  }

  void updateHighlight(RowStyle style, boolean showSelect) {

    // Acts only on a change. A highlighted row whose style lacks the matching badge shows none,
    // but still counts as highlighted.
    if (showSelect != this.isHighlighted()) {
      if (showSelect) {
        // show the highlight badge for the row's state.
        if (this.isSolved() && style.solvedHighlight != null) {
          updateBadge(style, style.solvedHighlight);
        }
        else if (!this.isSolved() && style.unsolvedHighlight != null) {
          updateBadge(style, style.unsolvedHighlight);
        }
      }
      else {
        // clear selected puzzle indication.
        updateBadge(style, null);
      }
      setHighlighted(showSelect);
    }
  }

  public boolean isSolved() {
    return solved;
  }

  /*
   * rebindRow - bind puzzle details to this row.  Same window, new content.
   */
  void rebindRow(int puzzNum, PuzzleListActivity puzzleActivity, BitmapDrawable thumb, boolean solved) {
    RowStyle style = puzzleActivity.views.settings;
    // Clears any highlight badge before the row takes new content.
    updateHighlight(style, false);

    // Compared before setSolved, so the background changes only when the solved state flips.
    if (solved != this.isSolved()) {
      BaseGameActivity.setBackground(this, solved ? style.solvedBackground : style.unsolvedBackground);
    }
    updateNumber(style, puzzNum, solved);

    PuzzleRecord rec = PuzzleRecord.getPuzzle(puzzNum);
    this.setSolved(solved);
    this.setPuzznum(puzzNum);

    updateSize(rec.rows, rec.columns);
    updateTitle(puzzleActivity, puzzleActivity.getPuzzleTitle(puzzNum));

    // Skipped for the same drawable, which would otherwise recycle the bitmap still on screen.
    if (thumb != this.thumb) {
      updateThumb(style, thumb, solved);
    }

    puzzleActivity.onBindRow(this);  // let the list adjust the row.

    // keep the title on top.
    if (this.isSolved()) {
      titleText.bringToFront();
    }
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public int getPuzznum() {
    return puzzNum;
  }
}
