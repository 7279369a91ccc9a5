/*
 * Shows every puzzle as a scrolling list, with a header row before each section and a floating
 * section label over the top of the list, and launches the Play screen for a clicked or
 * auto-started puzzle. buildRows maps puzzles and sections to list positions once. PuzzleAdapter
 * turns each position into a SelectRow, with a thumbnail loaded from or rendered into the puzzle's
 * files, or into a section header. buildViews builds the views, and onStop tears them down only
 * after a launch, while currentPuzzle, topPosition and scrollPosition carry the scroll point
 * across the launch and saved state. onResume restores that point and then either auto-starts a
 * puzzle or shows at most one dialog.
 */
package com.valrino.PathPixLib;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PixLib.StoreInfo;
import com.valrino.PixLib.TextLayoutHelper;
import com.valrino.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Master list activity 
 */
public abstract class PuzzleListActivity 
extends BaseGameActivity
implements AbsListView.OnScrollListener,
AdapterView.OnItemClickListener
{
    /**
     * Built once in buildViews and kept when the views are torn down. Section headers sit between
     * the puzzle rows, so a row's position is never less than its puzzle number minus one.
     */
    private Row[] rows;
    private ListView listView;
    private PuzzleAdapter adapter;
    /**
     * Set from the startIfNotSolved extra. onResume clears it, so it applies at most once.
     */
    private boolean autoStart = false;
    /**
     * A 1-based puzzle number. When read from extras or saved state, an out-of-range value falls
     * back to 1.
     */
    private int currentPuzzle = 1; 
    /**
     * The list position onResume restores. It is usually one row above the current puzzle's row,
     * so a header or the previous puzzle stays visible.
     */
    private int topPosition = 0;
    /**
     * The position recorded at launch time, or -1 when there is none. onSaveInstanceState prefers
     * it over the list's first visible position.
     */
    private int scrollPosition = -1;
    /**
     * Set from the didWin extra of a Play result and reset at the end of each onResume.
     */
    private boolean didWin = false;
    private int resultCode = 0;
    protected ListViews views; 
    
    /**
     * Non-null while the views exist. buildViews and releaseViews use it as the built flag.
     */
    private RelativeLayout container = null;
    /**
     * True from a puzzle launch until the next onResume. It makes onStop release the views and
     * makes getView highlight the current puzzle's row.
     */
    private boolean launching = false;
    /**
     * The floating label over the top of the list, created only when sections exist.
     */
    private TextView sectionLabel = null; 
    
    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) { onBackPressed(); }            
    };
    
    //================================================================
    // BitMap management

    private BitmapDrawable loadBitmap(File f) {
        BitmapDrawable result = null;
        if (f != null && f.exists()) {
            result = new BitmapDrawable(getResources(), f.getPath());
            // A file that exists but does not decode is deleted, so later lookups fall back to
            // other sources instead of failing again.
            if (result.getBitmap() == null) {
                f.delete();
                result = null;
            }
        }
        return result;
    }

    private boolean saveBitmap(File f, Bitmap bitmap) {
        boolean result = true;
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
            // PNG is lossless, so the quality argument 0 does not reduce the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
        }
        catch (FileNotFoundException e) {
            // Failures are only logged. The caller reads the file back to learn whether it was
            // written.
            Log.error("FileNotFoundException: '" + f + "'");
            result = false;
        }
        catch (IOException e) {
            Log.error("IOException: '" + f + "'");
            result = false;
        }
        return result;
    }
    
    //================================================================
    // RowType -- transforms puzzle numbers into list row indexes    
    //================================================================
    
    enum RowType { SELECTROW, SECTIONROW }
    
    /**
     * One list position, either a puzzle select row or a section header. A header holds the first
     * puzzle of its section as puzzleNumber, and every row holds its own position as index.
     */
    static class Row {
        final RowType type; 
        final int index;
        final int puzzleNumber;
        final int sectionIndex; 
        
        Row(RowType t, int i, int p, int s) {
            type = t;
            index = i;
            puzzleNumber = p;
            sectionIndex =  s;
        }
        
        boolean isRow() { return type == RowType.SELECTROW; }
        
        boolean isSection() { return type == RowType.SECTIONROW; }

        @Override 
        public String toString() { 
            return "{ " + type + ", " + index + ", " + puzzleNumber + ", " + sectionIndex + " }";
        }
    };
    
    /**
     * Reuses a TextView, either a recycled header row or the floating label, to show a section's
     * title.
     */
    private TextView setSectionTitle(TextView v, int section) {
        v.setText(views.sections[section].title);
        return v;
    }

    //================================================================
    // Initial launch of puzzle selected by row click
    //================================================================

    private void openPuzzle(View row, int position) {
        // Blocks further clicks and marks a launch until onResume resets both.
        interactive = false;
        launching = true;
        
        // With a clicked row, the puzzle comes from that row. The auto-start path passes null and
        // keeps currentPuzzle, finding its row through findFirstRow.
        if (row != null) {
            ((SelectRow) row).updateHighlight(views.settings, true);
            currentPuzzle = rows[position].puzzleNumber;
        }
        else {
            position = findFirstRow(currentPuzzle);
        }

        // Keeps one row above the launched one. Example: a puzzle row at position 6 gives 5, and a
        // row at position 0 gives 0.
        scrollPosition = Math.max(position - 1, 0);

        // Mark the current puzzle
        PuzzleStore.setLastSeen(currentPuzzle);

        // Start the puzzle activity
        Intent intent = new Intent(this, Screen.Play.getTargetClass());
        Bundle extras = new Bundle();
        extras.putInt("puzznum", currentPuzzle);
        intent.putExtras(extras);
        startActivityForResult(intent, Screen.Play.requestCode);
    }
    
    //================================================================
    // 'Wow' dialog and celebration message handling

    private final DialogInterface.OnClickListener winDialogListener
    = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // While interactive, any button marks the current dialog type as shown, and only the
            // positive button goes on to the browse helper.
            if (interactive) {
                PuzzleStore.markShown(dialogs.getType());
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        StoreInfo h = getConfig().getDialogHelper(PuzzleListActivity.this);
                        if (h.canBrowse()) {
                            h.browse(PuzzleListActivity.this);
                        }
                    }
                    break;
                }
            }
        }
    };

    //================================================================
    // 'Buy' dialog and handling

    private final DialogInterface.OnClickListener buyDialogListener
    = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (interactive) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    StoreInfo h = getConfig().getDialogHelper(PuzzleListActivity.this);
                    // The positive button starts a purchase only when the helper allows one. Other
                    // buttons do nothing.
                    if (h.canBuy()) h.buy(PuzzleListActivity.this, null);                    
                }
                break;
                }
            }
        }
    };

    //================================================================
    // Initial adapter -- looks up the puzzle in the Rows array, and 
    // either creates a new row with it, or rebinds the row passed to it.

    private class PuzzleAdapter extends BaseAdapter {
        /**
         * Matches the two RowType values, whose ordinals getItemViewType returns. The list then
         * recycles a view only into a row of the same type, which keeps the casts in getView
         * valid.
         */
        private final int typeCount = 2;

        PuzzleAdapter() {}

        /**
         * Binds a newly created row. Recycled rows go through rebindRow instead.
         */
        SelectRow makeRow(int pindex, BitmapDrawable bmp, boolean solved) {
            SelectRow row = createRow();
            row.bindRow(pindex, PuzzleListActivity.this, bmp, solved);
            return row;                    
        }

        @Override
        public int getCount() { return rows.length; }

        @Override
        public Object getItem(int arg0) { return null; }

        @Override
        public long getItemId(int arg0) { return 0; }

        @Override
        public int getItemViewType(int pos) { return rows[pos].type.ordinal(); }

        @Override
        public int getViewTypeCount() { return typeCount; }

        @Override
        public View getView(int pos, View old, ViewGroup parent) {
            View view = null;

            Row rinfo = rows[pos];   
            switch (rinfo.type) {
                case SELECTROW: {
                    int pindex = rinfo.puzzleNumber;
                    PuzzleStore.PuzzleRecord props = PuzzleStore.getRecord(pindex);
                    BitmapDrawable bmp = null;
                    boolean solved = false;

                    // Only SAVED and SOLVED puzzles get a thumbnail. Other states leave bmp null
                    // and solved false.
                    switch (props.getState()) {
                        case SAVED:
                            // A saved record without its save file is cleared and its files
                            // deleted, so the row shows as unstarted.
                            if (BaseGameActivity.saveFile(pindex).exists()) {
                                bmp = loadBitmap(BaseGameActivity.thumbFile(pindex));
                            }
                            else {
                                props.clear();
                                BaseGameActivity.deleteFiles(pindex);
                            }
                            break;

                        case SOLVED: {
                            solved = true;

                            // Without a level version, use the solved image
                            if (levelVersion < 0) {
                                bmp = loadSolvedImage(pindex);
                                break;
                            }
                            else {
                                // If the thumbnail already exists, use it
                                bmp = loadBitmap(BaseGameActivity.currentPicFile(pindex));
                                if (bmp != null) break;

                                // If reading the puzzle fails, the row shows an empty drawable
                                PuzzleData d = PuzzleActivity.loadAssetPuzzle(pindex);
                                if (d == null) {
                                    Log.warn("can't open puzzle ib");
                                    bmp = new BitmapDrawable(getResources(), (Bitmap)null);
                                    break;
                                }
                                
                                // Create the thumbnail, and save it. 
                                PuzzleRecord prop = PuzzleRecord.getPuzzle(pindex);
                                // Builds the grid from the puzzle data and the row and column
                                // counts of its record, then moves the data to its end before
                                // rendering.
                                MiniGrid grid = new MiniGrid(PuzzleListActivity.this, d, prop.rows, prop.columns);
                                d.skipToEnd();
                                Bitmap bmpBitmap = grid.render(4);
                                if (bmpBitmap != null) {
                                    File f = BaseGameActivity.currentPicFile(pindex);
                                    saveBitmap(f, bmpBitmap);
                                    // With a level version above zero, the file picFile names for
                                    // 0 is deleted once the current picture has been saved.
                                    if (levelVersion > 0) {
                                        BaseGameActivity.picFile(pindex,0).delete();
                                    }
                                    // read it back
                                    bmp = loadBitmap(BaseGameActivity.currentPicFile(pindex));
                                    if (bmp != null) break;
                                }

                                // fallback -- an empty drawable
                                bmp = new BitmapDrawable(getResources(), (Bitmap)null); 
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    SelectRow row = null;
                    // old is non-null only for a recycled view of this same row type.
                    if (old == null) {
                        row = makeRow(pindex, bmp, solved);
                    }
                    else {
                        row = (SelectRow) old;
                        row.rebindRow(pindex, PuzzleListActivity.this, bmp, solved);
                    }

                    // If we are launching, highlight the current row. 
                    if (launching && (pindex == currentPuzzle)) {
                        row.updateHighlight(views.settings, true);
                    }
                    view = row;
                }
                break;

                case SECTIONROW: {
                    if (old == null) {
                        // New headers use the header background, while the floating label uses the
                        // label background.
                        view = createSectionView(rinfo.sectionIndex, views.settings.headerBackground);
                    }
                    else {
                        TextView txt = (TextView) old;
                        view = setSectionTitle(txt, rinfo.sectionIndex);
                    }
                }
                break;
            }


            return view;
        }

    }; // PuzzleAdapter

    /**
     * List view construction parameters. 
     */
    // Styling
    public static class RowStyle {
        public int dividerColor;
        public int dividerHeight;
        public int numberTextId;
        public int thumbViewId;
        public int highlightId;	
        public int solvedNumberColor; 
        /**
         * The row size that the compute methods below and hasRoomForColumns scale from.
         */
        public int size;
        public int numberColor;
        public int sizeTextId;
        public int titleTextId;
        public boolean wide;

        // background drawables
        public Drawable unsolvedHighlight = null;
        public Drawable unsolvedBackground;
        public Drawable solvedHighlight = null;
        public int wideSolvedNumberColor = 0;

        // properties of the section bar
        public int headerBackground;
        public int labelBackground;
        public ShadowStyle labelStyle;
        public int labelTextColor;

        public Drawable solvedBackground;

        public BitmapDrawable thumbnail;

        public IconScale topPanel = new IconScale();
        public IconScale midPanel = new IconScale();
        public IconScale bottomPanel = new IconScale();

        /**
         * Text limits for row titles, which the compute methods below can derive.
         */
        public float textOffset = 0.0f;
        public float maxTextHeight = 0.0f;
        public int textWidth = 0;
        public int textMaxLines = 0;
        public int textHeight = 0;
        public float minTextSize, maxTextSize;
    }

    /**
     * A drawable with a scale factor. The no-argument form holds a null icon and scale 0.
     */
    public static class IconScale {
        final Drawable icon;
        final float scale;

        public IconScale() { this(null, 0); }

        public IconScale(Drawable i, float s) {
            icon = i;
            scale = s;
        }
    }

    // puzzle info
    public static class Section {
        /**
         * buildRows reads only lastPuzzle and opens the next header at the puzzle after it, so it
         * expects sections in puzzle order.
         */
        final String title;
        final int firstPuzzle;
        final int lastPuzzle;
        final int sectionIndex;

        public Section(String t, int i, int j, int k) {
            title = t;
            firstPuzzle = i;
            lastPuzzle = j;
            sectionIndex = k;
        }

        @Override
        public String toString() { return "PuzzleSection: '" + title 
                + "'; first: " + firstPuzzle
                + "; last: " + lastPuzzle
                + "; section = " + sectionIndex;
        }
    }

    // display designations
    public static class ListViews {
        /**
         * Indexed by a row's sectionIndex, so sections[i] belongs to the header whose sectionIndex
         * is i.
         */
        public Section[] sections;
        public RowStyle settings;
        public RelativeLayout layout;
        public ImageButton backButton;
        public ImageButton optionsButton;
        public ImageButton helpButton;
    }

    // Private methods for building the rows array
    //----------------------------------------------------------------

    private int findFirstRow(int puzzle) {
        // A row's position is at least its puzzle number minus one, so the search starts there and
        // moves forward past headers and earlier puzzles. Example: with a header at row 0, puzzle
        // 1 starts at row 0, skips the header and stops at row 1. It returns rows.length if no row
        // qualifies.
        int row = puzzle - 1; 
        while (row < rows.length) {
            if (rows[row].isSection()) { row++; }
            else if (rows[row].puzzleNumber >= puzzle) { break; }
            else row++;
        }
        return row;
    }

    private void openContents() {
        // Going back opens the contents screen and finishes this one.
        openScreen(Screen.TOC);
        finish();
    }

    private int sectionCount() {
        return views.sections.length;
    }

    /**
     * Returns -1 without sections. onScroll and buildViews only call this when sections exist.
     */
    private int sectionForRow(int rowIndex) {
        int result = -1; 
        if (hasSections()) {
            result = rows[rowIndex].sectionIndex;
        }
        return result; 
    }


    private boolean hasSections() {
        return sectionCount() > 0;
    }

    private Row[] buildRows() {
        int count = PuzzleRecord.getPuzzleCount();
        // One row per puzzle plus one header per section.
        int rowCount = count + sectionCount();
        Row[] r = new Row[rowCount];
        int index = 0;
        // With sections, -1 makes puzzle 1 open the first header. Without sections, 9999 keeps any
        // puzzle number up to 9999 from opening a header.
        int firstNextSection = hasSections() ? -1 : 9999;
        int s = -1; 

        // for each puzzle. . . 
        for (int p = 1; p <= count; p++) {

            // create section header at start of section
            if (p > firstNextSection) {
                // Example: sections ending at 10 and 25 give a header at row 0, puzzles 1 to 10 at
                // rows 1 to 10, a header at row 11 and puzzle 11 at row 12.
                ++s;
                r[index] = new Row(RowType.SECTIONROW, index, p, s);
                firstNextSection = views.sections[s].lastPuzzle;
                ++index;
            }

            // after the first header, always create puzzle select rows
            r[index] = new Row(RowType.SELECTROW, index, p, s);
            ++index;
        }

        return r;
    }

    //================================================================

    public void setResultCode(int code) { resultCode = code; }

    public String getPuzzleTitle(int puzzleNumber) {
        return PuzzleRecord.getPuzzle(puzzleNumber).label;
    }

    //================================================================

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful Play result reads didWin, which onResume uses for the WOW dialog.
        if ((requestCode == Screen.Play.requestCode) && (resultCode == RESULT_OK)) {
            Bundle extras = data.getExtras(); 
            if (extras != null) { didWin = extras.getBoolean("didWin"); }
        }
        setResultCode(requestCode);
    }

    //================================================================
    // Basic activity lifecycle
    //----------------------------------------------------------------

    @Override public void onBackPressed() { openContents(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        // Runs before topPosition is read, so the floating label starts with the section of row 0.
        buildViews();

        // Get the puzzle to show
        if (savedInstanceState == null) { 
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                currentPuzzle = extras.getInt("puzznum", 1);
                if (currentPuzzle < 1 || currentPuzzle > PuzzleRecord.getPuzzleCount()) {
                    currentPuzzle = 1;
                }
                // Example: puzzle 5 with one leading header sits at row 5, so the list opens at
                // row 4 with puzzle 4 shown above it.
                topPosition = findFirstRow(currentPuzzle);
                topPosition = Math.max(topPosition - 1, 0);
                autoStart = extras.getBoolean("startIfNotSolved", false);
            }
            else {
                currentPuzzle = 1;
                topPosition = 0;
            }
        }
        else { 
            currentPuzzle = savedInstanceState.getInt("puzznum", 1);
            if (currentPuzzle < 1 || currentPuzzle > PuzzleRecord.getPuzzleCount()) {
                currentPuzzle = 1;
            }
            // The saved position is used as is, without the one-row offset.
            topPosition = savedInstanceState.getInt("topPosition", 0);
        }

        setResultCode(RESULT_CANCELED);
    }    

    // Opens the puzzle of a clicked select row
    @Override 
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Header rows ignore clicks. The switch repeats the type check.
        if (interactive && rows[pos].isRow()) {
            switch (rows[pos].type) {
                case SELECTROW:
                    openPuzzle(view, pos);
                    break;
                default: 
                    break;
            }
        }            
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the views if onStop released them after a launch.
        buildViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        scrollPosition = -1;
        // Rebinds the visible rows so that states and thumbnails changed on the Play screen show.
        adapter.notifyDataSetChanged();

        // Ends the launch state that openPuzzle set, if any.
        launching = false;
        listView.setSelectionFromTop(topPosition, 0);

        // autoStart is cleared on the first resume, so the auto launch happens at most once. The
        // 400 ms delay lets the list settle first.
        if (autoStart && PuzzleStore.getRecord(currentPuzzle).getState() != PuzzleStore.PuzzleState.SOLVED) {
            autoStart = false; 
            interactive = false; 
            launching = true;

            // Position 0 is not used, because the row is null. openPuzzle finds the current
            // puzzle's row itself.
            new Handler().postDelayed(new Runnable() { @Override public void run() { 
                openPuzzle(null, 0);
            }}, 400);
        }
        // Handle puzzle-winning congratulations
        else if (didWin 
                && isAvailable(DialogHelper.DialogType.WOW)
                && PuzzleStore.isComplete()) {
            // WOW needs a win just reported, the dialog available and PuzzleStore complete.
            // Otherwise the buy and book dialogs are tried in turn, so at most one dialog shows
            // per resume.
            dialogs.show(this, DialogHelper.DialogType.WOW, winDialogListener);
        }
        else if (isAvailable(DialogHelper.DialogType.BUYNAG)) {
            dialogs.show(this, DialogHelper.DialogType.BUYNAG, buyDialogListener);
        }
        else if (isAvailable(DialogHelper.DialogType.ALICEBOOK)) {
            showDialog(DialogHelper.DialogType.ALICEBOOK);
        }
        // The win and auto-start flags apply to one resume only.
        didWin = false; 
        autoStart = false;
        setResultCode(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {    
        super.onSaveInstanceState(outState);
        outState.putInt("puzznum", currentPuzzle);
        // While a launch is pending, the launch-time position wins. After releaseViews listView is
        // null, and the last topPosition is kept.
        if (scrollPosition >= 0) {
            topPosition = scrollPosition;
        }
        else if (listView != null) {
            topPosition = listView.getFirstVisiblePosition();
        }
        outState.putInt("topPosition", topPosition);
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Skipped while not interactive, so the label keeps its section during a launch.
        if (interactive && (sectionLabel != null) && hasSections()) {
            int index = sectionForRow(firstVisibleItem); 
            setSectionTitle(sectionLabel, index);
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) { 
    }

    /**
     * Compute sizing parameters. 
     */
    protected float computeTitleTextSize(RowStyle settings) {
        // Chooses the text-size ratio: 9/72 = 0.125 on extra-large screens, 0.111 on large
        // ones, and 0.12 otherwise. Example: size 100 on an extra-large screen gives round(12.5) =
        // 13.
        float ratio = DeviceUtil.isLargeScreen() ?
                (DeviceUtil.isXLarge() ? 9f / 72f : 0.111f) :
                    (DeviceUtil.isXLarge() ? 9f / 72f : 0.12f);
        // The result is rounded but returned as a float.
        return Math.round(settings.size * ratio);        
    }

    protected int computeMaxTextHeight(RowStyle settings, int padding) {
        // Example: size 100 with padding 3 gives 94.
        return settings.size - 2 * padding;
    }

    protected int computeAvailableWidth(RowStyle sizeInfo, int leftPadding, int rightPadding) {
        // Wide layouts reserve two row sizes and others reserve one, before the two paddings
        // are subtracted.
        int result = sizeInfo.wide ?
                (DeviceUtil.contentWidth() - (2 * sizeInfo.size)) :
                    (DeviceUtil.contentWidth() - sizeInfo.size);
        // Example: content width 720, size 100 and a wide layout give 720 - 200 = 520, and
        // paddings of 10 and 10 leave 500.
        result -= leftPadding + rightPadding;         
        return result;
    }

    protected int measureMaxLines(RowStyle settings, TextPaint textPaint) {
        TextLayoutHelper layoutHelper = new TextLayoutHelper(textPaint, settings.textWidth, Layout.Alignment.ALIGN_NORMAL);
        // The number of lines, each of the height measureHeight gives at minTextSize, that fit in
        // maxTextHeight, truncated. Example: 94 / 20 gives 4.
        return (int) (settings.maxTextHeight / layoutHelper.measureHeight(settings.minTextSize, 1));
    }

    // Row size: the smaller of a third of the screen width and a fifth of
    // the screen height, kept between the lower and upper physical bounds
    protected int computeRowSize() {
        // Example, if the bounds came to 104 and 224 pixels: a 720x1280 screen gives fit min(240,
        // 256) = 240, which is capped to 224. A fit below 104 keeps 104.
        int maxSize = DeviceUtil.inchesToPixels(1.4f);
        int size = DeviceUtil.inchesToPixels(0.65f);
        int fit = Math.min(Math.round(DeviceUtil.screenWidth() / 3.0f),
                Math.round(DeviceUtil.screenHeight() / 5.0f));
        if (fit >= size) {
            if (fit > maxSize) {
                size = maxSize;
            }
            else {
                size = fit;
            }
        }
        return size;
    }

    private void buildViews() {
        // Called from onCreate, onStart and onRestart, but it builds only while no container
        // exists. Later calls do nothing until releaseViews.
        if (container == null) {
            views = createListViews();
            views.helpButton.setOnClickListener(helpListener);
            views.optionsButton.setOnClickListener(optionsListener);
            views.backButton.setOnClickListener(backListener);

            // rows survives releaseViews, so it is built once per instance.
            if (rows == null) rows = buildRows();
            
            container = views.layout;

            // Puzzle adapter
            adapter = new PuzzleAdapter();

            // Master list view
            listView = new ListView(PuzzleListActivity.this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(PuzzleListActivity.this);
            listView.setOnScrollListener(PuzzleListActivity.this);
            // Transparent cache hint and selector, since rows draw their own highlight.
            listView.setCacheColorHint(0);
            listView.setSelector(new ColorDrawable(0));
            listView.setDivider(new ColorDrawable(views.settings.dividerColor));
            listView.setDividerHeight(DeviceUtil.dpToPx(views.settings.dividerHeight));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                    );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // The list fills the container. The section label, added after it, draws over the top
            // of the list.
            container.addView(listView, layoutParams);

            if (hasSections()) {
                sectionLabel = createSectionView(sectionForRow(topPosition), views.settings.labelBackground); 
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams
                        ( ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                container.addView(sectionLabel, labelParams);
            }
        }
    }

    private void releaseViews() {
        if (container != null) {
            // Drops the whole view tree. onRestart or onStart rebuilds it through buildViews.
            container.removeAllViews();
            container = null;
            listView = null;
            adapter.notifyDataSetInvalidated();
            adapter = null;
            sectionLabel = null;
            views = null;
            // Replaces the content with an empty View.
            setContentView(new View(this));
        }
    }

    private TextView createSectionView(int index, int bkColor) {
        TextView v = new TextView(this); 
        // List layout params let the view serve as a header row. When it is added as the floating
        // label, the RelativeLayout params given to addView replace them.
        v.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT
                ));

        v.setTextColor(views.settings.labelTextColor);
        v.setTypeface(Typeface.DEFAULT);
        views.settings.labelStyle.apply(this, v);
        v.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        v.setBackgroundColor(bkColor);
        int pad = DeviceUtil.dpToPx(4);
        v.setPadding(pad, pad, pad, pad);
        v.setMaxLines(1);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setHorizontallyScrolling(false); 
        // index must be a valid section. Callers pass a row's section index.
        v.setText(views.sections[index].title);

        return v;
    }

    @Override
    protected void onStart() { 
        super.onStart(); 
        buildViews();
    }
    

    @Override
    protected void onStop() {
        super.onStop();
        // Views are released only after a launch. Other stops keep them.
        if (launching) {
            releaseViews();
        }
    }

    // To be implemented: create a new select row
    protected abstract SelectRow createRow();

    // To be implemented: set up the list view blocks for particular game
    protected abstract ListViews createListViews();

    // Whether the content is at least five row sizes wide
    protected boolean hasRoomForColumns(RowStyle settings) {
        // Example: size 100 needs a content width of at least 500.
        return (DeviceUtil.contentWidth() >= (5 * settings.size));
    }

    // To be implemented: adjust a select row
    protected void onBindRow(SelectRow row) {}

}
