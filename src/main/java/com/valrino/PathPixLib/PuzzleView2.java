/*
 * Drives the puzzle board through a state machine of Mode values. VIEW is an overview fit and
 * FLASH is a hint flash. PLAY, with panning, flinging, pinch zoom and path drawing, is the zoomed
 * mode, and a timed win sequence ends on a quote screen. onTouchEvent passes copies of each touch
 * to the gesture and scale detectors, then acts on the current mode; transitionTo and applyMatrix
 * set the colours, buttons, tile views and view transform for each mode. The view's own scale and
 * translation form the grid-to-screen matrix, and modeState keeps the mode, a matrix and a touch
 * point so saveState and restoreState can carry them over. Animation listeners and Handler posts
 * advance the modes in order, and endGame moves to THEEND, after which transitionTo returns at
 * once.
 */
package com.valrino.PathPixLib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.valrino.PathPixLib.BaseGameActivity.SoundEvent;
import com.valrino.PathPixLib.DialogHelper.DialogType;
import com.valrino.PathPixLib.PuzzleActivity.ButtonState;
import com.valrino.PathPixLib.PuzzleFragment.CellResult;
import com.valrino.PathPixLib.PuzzleStore.ColorTheme;
import com.valrino.PathPixLib.PuzzleStore.PuzzleRecord;
import com.valrino.PathPixLib.PuzzleStore.PuzzleState;
import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.PathPixLib.tiles.TileSet;
import com.valrino.PathPixLib.tiles.TileViewOwner;
import com.valrino.PixLib.FitScale;
import com.valrino.PixLib.FloatRange;
import com.valrino.PixLib.MatrixTransform;
import com.valrino.PixLib.ObjectPool;
import com.valrino.PixLib.ScreenMetrics;
import com.valrino.PixLib.SoundPlayer;
import com.valrino.PixLib.StringUtil;
import com.valrino.PixLib.ColorUtil;
import com.valrino.PixLib.TouchBaseView;
import com.valrino.util.log.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

public class PuzzleView2 extends TouchBaseView {

    /**
     * Relies on the declaration order of Mode: the range covers COMPLETION, ANIMTOPUZZ, SHOWPUZZ,
     * SHOWPIC, ANIMTOQUOTE, SHOWQUOTE and ENDWINSEQ, so reordering the constants changes which
     * current or restored modes count as part of the win sequence.
     */
    private static final EnumSet<Mode> winModes = EnumSet.range(Mode.COMPLETION, Mode.ENDWINSEQ);
    final static float scrollFriction = ViewConfiguration.getScrollFriction();
    /**
     * Set as the listener of this view's property animator in the constructor. When a zoom ends or
     * is cancelled it returns AUTOSCROLL and ANIMTOPLAY to play at the stored matrix and moves the
     * other animated modes on to their resting mode.
     */
    protected final AnimatorListenerAdapter endListener;
    /**
     * Added to every animator started through startModeAnimator. On both end and cancel it stops
     * the scroller and returns to play at the stored matrix, but only while the mode is still
     * FLING.
     */
    private final AnimatorListenerAdapter flingListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Holds the mode, a matrix and a touch point that are restored from puzzle data and the bundle
     * and saved again; setCurMode, setSavedMatrix and setSavedTouchPoint keep it in step with the
     * live view.
     */
    private final ViewState modeState = new ViewState();
    /**
     * Board area in screen pixels, refilled from the activity by fitGridToView; the fits and the
     * visible-area mapping all read it.
     */
    private final Rect viewBounds = new Rect();
    /**
     * Grid extent in grid coordinates as the fragment reports it; visibleRect starts as a copy and
     * is the rectangle the fits map onto the board.
     */
    private final Rect gridBounds = new Rect();
    private final RectF visibleRect = new RectF();
    /**
     * Allowed translation per axis for the current scale, set by setTranslationRanges; drags,
     * flings and focus matrices are clamped into these ranges.
     */
    private final FloatRange panRangeX = new FloatRange();
    private final FloatRange panRangeY = new FloatRange();
    /**
     * insetRange, tileSize and tileInset hold dp values chosen per board geometry in
     * setupGridScale.
     */
    private final FloatRange insetRange = new FloatRange();
    private final FloatRange tileSize = new FloatRange();
    private final FloatRange tileInset = new FloatRange();
    /**
     * Lowest and highest matrix scale, baseScale times the tileSize range; pinch zoom and focus
     * matrices are clamped to it.
     */
    private final FloatRange scaleLimiter = new FloatRange();
    /**
     * Cells collected when FLASH starts; each flash step and endFlash pass the same list back to
     * the grid.
     */
    private final List<Cell> flashCells = new ArrayList<>();
    private final int animDuration = 500;
    /**
     * Hint dialogs still to show during play, filled by setupPopups; applyMatrix pops them one at
     * a time.
     */
    private final Stack<DialogType> popupStack = new Stack<>();
    /**
     * Velocity from the last onFling, read when FLING starts the scroller.
     */
    private final PointF flingVelocity = new PointF();
    /**
     * Last drag point after mapping through the view matrix; in MOVE the difference from it is
     * added to the translation.
     */
    private final PointF lastTouch = new PointF();
    /**
     * Target passed to fitsTargetLength to decide whether the flash button is offered.
     */
    private final int flashBudget;
    /**
     * One runnable shared by the timed steps of the win sequence; advanceWinSequence picks the
     * next mode from curMode at the moment it runs.
     */
    private final Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            advanceWinSequence();
        }
    };
    private final ScreenMetrics metrics;
    private ValueAnimator modeAnimator;
    private int backgroundColor;
    private int playBackground;
    private int winBackground;
    /**
     * Stays START until the first draw runs drawStartScreen; touches and scale events are ignored
     * meanwhile.
     */
    private Mode curMode = Mode.START;
    private boolean didWin = false;
    private boolean winSoundOn = false;
    /**
     * True when the puzzle was already solved before this view showed it; it allows a restart from
     * the quote screens and is saved under startingWithSolvedPuzzle.
     */
    private boolean startedSolved = false;
    private PathSegment dragTile;
    private boolean viewOnly;
    private int padding;
    /**
     * Count of applyMatrix calls still to skip before another hint popup may show; set to 5 after
     * each popup and saved in the bundle.
     */
    private int popupWait = 0;
    /**
     * Scale used by computeFocusMatrix when no matrix scale is stored, if larger than the
     * whole-grid fit; set by fitGridToView.
     */
    private float minScale;
    private float baseScale;
    private int flashStep = 0;
    /**
     * flashPopup and brightPopup are one-time dialogs: each is set to null once shown, so it
     * appears at most once for this view.
     */
    private DialogType flashPopup = null;
    private DialogType brightPopup = null;
    /**
     * Cell where path stepping last stopped short of the touch, so repeated move events over it
     * are skipped.
     */
    private Cell refusedCell = null;
    private Scroller scroller = null;
    /**
     * Set by a double-tap erase and consumed in onTouchEvent on the same event.
     */
    private boolean pendingErase = false;
    /**
     * Pointer being tracked for panning and drawing; INVALID_POINTER_ID means moves and pinches
     * are ignored.
     */
    private int activePointer = MotionEvent.INVALID_POINTER_ID;
    /**
     * Created on first post, so every post helper and clearCallbacks act on the same Handler.
     */
    private Handler handler = null;
    /**
     * Solved-picture overlay added as a child of this view during the win sequence, or null when
     * none is shown.
     */
    private View overlayView = null;

    /**
     * The order of setup steps matters: scales and colours first, then the restored mode, then
     * tile views and pool size, then saved popup counters and dialogs. The saved bundle is read
     * only when the activity reports it is not a first launch.
     */
    public PuzzleView2(PuzzleActivity activity, Bundle savedState, PuzzleData puzzData, PuzzleFragment newGrid) {
        super(activity);
        metrics = new ScreenMetrics(activity);
        flingListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // The cancel and end handlers do the same, so a fling cut short and one that runs
                // out both land in play at the matrix stepFling stored last.
                if (curMode == Mode.FLING && isGameActive()) {
                    stopFlinger();
                    applyMatrix(computeMatrixFor(new MatrixTransform()));
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (curMode == Mode.FLING && isGameActive()) {
                    stopFlinger();
                    applyMatrix(computeMatrixFor(new MatrixTransform()));
                }
            }
        };
        endListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel is handled like an end for most modes, so an interrupted zoom still
                // reaches its resting mode; ANIMTOPUZZ also stops any sound playing.
                if (isGameActive()) {
                    switch (curMode) {
                        case AUTOSCROLL:
                            captureTouchCenter();
                            applyMatrix(computeMatrixFor(new MatrixTransform()));
                            break;
                        case ANIMTOPLAY:
                            applyMatrix(computeMatrixFor(new MatrixTransform()));
                            break;
                        case ANIMTOVIEW:
                            transitionTo(Mode.VIEW);
                            break;
                        case ANIMTOPUZZ:
                            getSoundPlayer().stop();
                            transitionTo(Mode.SHOWPUZZ);
                            break;
                        // A cancel while in SHOWPIC makes the overlay fully opaque at once and
                        // then falls through to the ANIMTOQUOTE branch, going straight to the
                        // quote screen.
                        case SHOWPIC:
                            overlayView.setAlpha(1.0f);
                        case ANIMTOQUOTE:
                            getSoundPlayer().stop();
                            transitionTo(Mode.SHOWQUOTE);
                            break;
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ANIMTOPUZZ ends in SHOWPUZZ and ANIMTOQUOTE ends in SHOWQUOTE; the modes between
                // them advance on Handler timers instead of animation ends.
                if (isGameActive()) {
                    switch (curMode) {
                        case AUTOSCROLL:
                            captureTouchCenter();
                            applyMatrix(computeMatrixFor(new MatrixTransform()));
                            break;
                        case ANIMTOPLAY:
                            applyMatrix(computeMatrixFor(new MatrixTransform()));
                            break;
                        case ANIMTOVIEW:
                            transitionTo(Mode.VIEW);
                            break;
                        case ANIMTOPUZZ:
                            transitionTo(Mode.SHOWPUZZ);
                            break;
                        case ANIMTOQUOTE:
                            transitionTo(Mode.SHOWQUOTE);
                            break;
                    }
                }
            }
        };
        gestureDetector = new GestureDetector(activity, new GestureListener());
        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());

        // Every animate() call on this view reports to endListener, so each property zoom feeds
        // back into the mode machine.
        animate().setListener(endListener);
        setupGridScale(activity, newGrid);
        // At least 20; larger grids get half a percent of their cell count. Example: 10000 cells
        // give 50, while 2000 cells give 10 and so 20.
        flashBudget = Math.max((int) (newGrid.getCellCount() * 0.005f), 20);
        restoreState(activity, savedState, puzzData);
        setupTileViews(activity);
        // Needs tileSize from setupGridScale, so this call has to follow it.
        updateTilePoolSize(activity, metrics.toPixels(tileSize.min), newGrid);
        if (!activity.isFirstLaunch()) {
            // The keys match those written by saveState; on a first launch both keep their initial
            // values.
            popupWait = savedState.getInt("popupWait", 0);
            setDidWin(savedState.getBoolean("didWin", false));
        }
        // Dialog availability is read after the restored counters, so popupWait already holds its
        // saved delay.
        setupPopups(activity);
        setBackgroundColor(backgroundColor);
    }

    /**
     * Cancels any running mode animator first, so at most one is tracked; cancelling the old one
     * also notifies its flingListener.
     */
    private ValueAnimator startModeAnimator(ValueAnimator anim) {
        cancelModeAnim();
        modeAnimator = anim;
        anim.addListener(flingListener);
        return anim;
    }

    /**
     * The view and the board container get separate colours; the container step is skipped when
     * the activity or container is absent.
     */
    private void setBackgroundColors(int viewColor, int bannerColor) {
        setBackgroundColor(viewColor);
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if (activity != null) {
            if (activity.views.boardContainer != null) {
                activity.views.boardContainer.setBackgroundColor(bannerColor);
            }
        }
    }

    /**
     * Called for each historical and current point of a DRAW move. It repeats tryStep while the
     * result is DIDGROW or DIDSHRINK, so a finger that jumps several cells is caught up in one
     * call. It returns early when no cell is under the point or the path already ends at that
     * cell.
     */
    private void handleTileTouch(PuzzleFragment grid, PathSegment dragTile, PointF gridPoint) {
        final Cell hotCell = grid.cellAtPoint(gridPoint);
        if (hotCell == null) return;
        // Reaching the touched cell clears any refusal, so a later move back to a refused cell is
        // tried again.
        if (dragTile.endsAt(hotCell)) {
            if (refusedCell != null) {
                refusedCell = null;
            }
            return;
        }
        // refusedCell records the cell where stepping last stopped without reaching the touch. The
        // same cell is skipped on later move events instead of retrying a step already refused.
        if (hotCell == refusedCell) return;
        refusedCell = null;
        // Fetched before stepping because each state change below hides the PLAY view with
        // setVisible(false); with no PLAY view the game ends.
        TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
        if (view == null) {
            endGame();
            return;
        }
        CellResult result = grid.tryStep(dragTile, hotCell);
        while (result == CellResult.DIDGROW || result == CellResult.DIDSHRINK) {
            if (result == CellResult.DIDGROW) {
                // Completing a path either starts the win sequence, when the whole grid reports
                // solved, or just returns to PLAY at the current matrix. In both cases this drag
                // is over.
                if (dragTile.isComplete()) {
                    getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEvent.COMPLETEDPATH);
                    dragTile.setState(Cell.CellState.COMPLETE);
                    view.setVisible(false);
                    if (grid.isSolved()) {
                        transitionTo(Mode.COMPLETION);
                    } else {
                        applyMatrix(new MatrixTransform(getMatrix()));
                    }
                    return;
                } else {
                    dragTile.setState(Cell.CellState.HIGHLIGHTED);
                    view.setVisible(false);
                }
            } else {
                dragTile.setState(Cell.CellState.HIGHLIGHTED);
                view.setVisible(false);
            }
            result = grid.tryStep(dragTile, hotCell);
        }
        // ATTOUCH leaves refusedCell cleared. Any other stopping result marks hotCell as refused.
        if (result == CellResult.ATTOUCH) return;
        refusedCell = hotCell;
        // Colour-mismatch hint: only when the bright-rings dialog is still pending and the BRIGHT
        // scheme is not in use, and only when the neighbour's group colour is close to the path's
        // start colour.
        if (result == CellResult.COLORMISMATCH &&
                brightPopup != null &&
                Cell.getColorScheme() != ColorTheme.BRIGHT) {
            // The neighbour is taken from the path's end cell in the direction linkedOrientation
            // gives toward hotCell; with no neighbour there, no hint shows.
            Orientation curDir = dragTile.getEndCell().linkedOrientation(hotCell);
            final Cell targetCell = dragTile.getEndCell().neighbourVia(curDir);
            if (targetCell != null) {
                // Example: a base-colour distance of 40 counts as a match and 64 or more does not.
                // Under MUTED the highlight colours must also be within 64.
                boolean match = ColorUtil.colorDistance(Cell.baseColor(dragTile.getStartColor()),
                        Cell.baseColor(targetCell.getGroupColor())) < 64;
                if (match &&
                        Cell.getColorScheme() == ColorTheme.MUTED) {
                    match = ColorUtil.colorDistance(Cell.highlightColor(dragTile.getStartColor()),
                            Cell.highlightColor(targetCell.getGroupColor())) < 64;
                }
                if (match) {
                    PuzzleActivity activity = PuzzleActivity.getInstance();
                    if (activity != null) {
                        activity.showDialog(brightPopup);
                        brightPopup = null;
                        // After the dialog the drag ends: the path is drawn THIN and applyMatrix
                        // returns to PLAY at the current transform.
                        dragTile.setState(Cell.CellState.THIN);
                        view.setVisible(false);
                        applyMatrix(new MatrixTransform(getMatrix()));
                    }
                }
            }
        }
    }

    /**
     * Sizes the tile pool before the grid shows. With one shared tile set only the current tile
     * count is used; with a separate PLAY set it adds the count FitScale gives for covering the
     * widened screen at the smallest cell size.
     */
    private void updateTilePoolSize(PuzzleActivity activity, int minCellPx, PuzzleFragment puzzGrid) {
        TileManager.getInstance().clearPool();
        TileSet viewTiles = TileManager.getInstance().getSet(TileManager.ViewMode.VIEW);
        TileSet playTiles = TileManager.getInstance().getSet(TileManager.ViewMode.PLAY);
        int currentCount = viewTiles.getTileCount();
        float gridScale = puzzGrid.computeScale(activity);
        int extraTiles = 0;
        if (playTiles != viewTiles) {
            Rect viewRect = new Rect();
            // The screen area is widened by minCellPx on each side, a margin of one minimum tile.
            viewRect.set(0, 0,
                    activity.units.getWidth() + minCellPx * 2,
                    activity.units.getHeight() - activity.getConfig().getOptions().toolbarHeight + minCellPx * 2);
            Rect tileRect = playTiles.getExtent(new Rect());
            int tileWidth = tileRect.width();
            int tileHeight = tileRect.height();
            int cellSize = puzzGrid.getCellSize();
            // Converts the PLAY tile extent from grid units to pixels at minCellPx per cell.
            // Example: a 256 by 256 extent, cellSize 32 and minCellPx 64 give round(256 * 64 / 32)
            // = 512 px per side.
            Rect targetRect = new Rect(0, 0,
                    Math.round((float) (tileWidth * minCellPx) / cellSize),
                    Math.round((float) (tileHeight * minCellPx) / cellSize)
            );
            // offset moves the rectangle to start at (1, 1) without changing its width or height.
            targetRect.offset(1, 1);
            FitScale scaleHelper = new FitScale();
            extraTiles = scaleHelper.fit(viewRect, targetRect).getTileCount();
        }
        // Example: extraTiles 12, gridScale 0.5 and 40 current tiles give max(6 + 40, 12) = 46.
        int estimatedTiles = Math.max(StringUtil.roundToInt(extraTiles * gridScale) + currentCount, extraTiles);
        TileManager.getInstance().setPoolSize(estimatedTiles);
    }

    /**
     * Picks the starting mode from the stored puzzle record: NEW opens in VIEW, SOLVED opens on
     * the quote screen, and SAVED lays the bundle state over the puzzle data state and maps any
     * passing mode to a resting one. Other record states keep the mode from the puzzle data.
     */
    private void restoreState(PuzzleActivity activity, Bundle inState, PuzzleData puzzData) {
        final ViewState savedState = ViewState.fromData(puzzData);
        modeState.restoreFrom(savedState);
        PuzzleRecord record = PuzzleStore.getRecord(activity.getPuzzleNumber());
        switch (record.getState()) {
            case NEW:
                modeState.setMode(Mode.VIEW);
                break;
            case SAVED:
                // The bundle is ignored on a first launch and when it carries no mode or only
                // START, so the puzzle data state stands.
                ViewState bundleState = activity.isFirstLaunch() ? null : ViewState.fromBundle(inState);
                if (bundleState != null && (bundleState.getMode() == null || bundleState.getMode() == Mode.START)) {
                    bundleState = null;
                }
                if (bundleState != null) {
                    modeState.restoreFrom(bundleState);
                }
                // START and the win-sequence modes are not resumed as they were; the state is
                // reset first.
                if (modeState.getMode() == Mode.START ||
                        winModes.contains(modeState.getMode())) {
                    modeState.reset();
                }
                // If the mode is still a win mode after the reset, the quote screen shows
                // directly; the solved-on-entry flag defaults to true when the bundle lacks it.
                if (winModes.contains(modeState.getMode())) {
                    startedSolved = activity.isFirstLaunch() || inState.getBoolean("startingWithSolvedPuzzle", true);
                    modeState.setMode(Mode.SHOWQUOTE);
                } else {
                    // Play-related modes resume in PLAY unless the stored state locks the view,
                    // which gives VIEW; every other mode resumes in VIEW.
                    switch (modeState.getMode()) {
                        case PLAY:
                        case MOVE:
                        case FLING:
                        case AUTOSCROLL:
                        case DRAW:
                        case ANIMTOPLAY:
                            modeState.setMode(modeState.isViewLocked() ? Mode.VIEW : Mode.PLAY);
                            break;
                        default:
                            modeState.setMode(Mode.VIEW);
                            break;
                    }
                }
                break;
            case SOLVED:
                startedSolved = activity.isFirstLaunch() || inState.getBoolean("startingWithSolvedPuzzle", true);
                modeState.setMode(Mode.SHOWQUOTE);
                break;
            default:
                break;
        }
    }

    /**
     * Tests the point against visibleRect as given, with no matrix mapping applied.
     */
    private boolean isInsideView(PointF screenPoint) {
        return visibleRect.contains(screenPoint.x, screenPoint.y);
    }

    /**
     * Gives the scale detector a copy of the event changed to ACTION_CANCEL so a pinch in progress
     * is dropped; the copy is recycled and the caller's event is left unchanged.
     */
    private boolean cancelTouch(MotionEvent event) {
        MotionEvent tempEvent = MotionEvent.obtain(event);
        tempEvent.setAction(MotionEvent.ACTION_CANCEL);
        final boolean needSuper = scaleDetector.onTouchEvent(tempEvent);
        tempEvent.recycle();
        return needSuper;
    }

    /**
     * post runs the task later on the Handler's looper; the boolean is what Handler.post returns.
     */
    private boolean postSafely(Runnable todo) {
        ensureHandler();
        return handler.post(todo);
    }

    private boolean postSafelyDelayed(Runnable todo, long delay) {
        ensureHandler();
        return handler.postDelayed(todo, delay);
    }

    private PointF getSavedTouchPoint(PointF out) {
        return modeState.getTouchPoint(out);
    }

    /**
     * Copies colours from the activity and sets the dp ranges for the board geometry. Large
     * screens and HEX boards get larger tile insets; other geometries leave the ranges as
     * constructed and padding at 0 px.
     */
    private void setupGridScale(PuzzleActivity activity, PuzzleFragment grid) {
        backgroundColor = activity.views.backgroundColor;
        playBackground = activity.views.playBackground;
        winBackground = activity.views.winBackground;
        gridBounds.set(grid.getViewRect(new Rect()));
        visibleRect.set(gridBounds);
        int boardOffset = 0;
        switch (Geometry.getGeometry()) {
            case COOKIE:
            case RECT:
                if (metrics.isLargeScreen()) {
                    insetRange.set(1, 72);
                    tileSize.set(36, 76);
                    tileInset.set(42, 46);
                    boardOffset = 25;
                } else {
                    insetRange.set(1, 68);
                    tileSize.set(32, 72);
                    tileInset.set(36, 40);
                    boardOffset = 15;
                }
                break;
            case HEX:
                if (metrics.isLargeScreen()) {
                    insetRange.set(1, 72);
                    tileSize.set(36, 76);
                    tileInset.set(46, 52);
                    boardOffset = 25;
                } else {
                    insetRange.set(1, 68);
                    tileSize.set(32, 72);
                    tileInset.set(44, 50);
                    boardOffset = 15;
                }
                break;
            default:
                break;
        }
        // Board padding is converted from dp to pixels: 25 dp on large screens, 15 otherwise.
        padding = metrics.toPixels(boardOffset);
        // A matrix scale s draws one cell s * cellSize pixels wide, so baseScale times a size
        // gives cells that size times the density in pixels. Example: density 2 and cellSize 32
        // give 0.0625, and 0.0625 * 32 = 2 draws 64 px cells.
        baseScale = metrics.getDensity() / grid.getCellSize();
    }

    /**
     * If the scale detector throws one of these two exceptions, it is logged and the pinch
     * cancelled, and the event counts as unhandled, so the exception does not leave onTouchEvent.
     */
    private boolean dispatchScaleTouch(MotionEvent event) {
        try {
            return scaleDetector.onTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            Log.log("caught " + e + " after scaleDetector.onTouchEvent with action " + event.getActionMasked());
            cancelTouch(event);
            return false;
        }
    }

    /**
     * Runs from onDraw while in START, after the view has been laid out. It fits the grid,
     * computes the play matrix around the saved touch point, leaves START for PLAY, SHOWQUOTE or
     * VIEW according to the restored mode, and then turns touch on.
     */
    private void drawStartScreen(PuzzleActivity activity, PuzzleFragment grid) {
        setViewOnly(true);
        fitGridToView(activity);
        final MatrixTransform startxf = modeState.getMatrix(new MatrixTransform());
        final MatrixTransform endxf = computeFocusMatrix(getSavedTouchPoint(new PointF()), startxf);
        setSavedMatrix(endxf);
        modeState.setMatrix(startxf);
        switch (modeState.getMode()) {
            case PLAY:
                setMatrix(endxf);
                applyMatrix(endxf);
                break;
            case SHOWQUOTE:
                grid.updateVisibility(true);
                TileManager.getInstance().resetSets();
                transitionTo(Mode.SHOWQUOTE);
                break;
            default:
                transitionTo(Mode.VIEW);
                break;
        }
        if (activity.isFirstLaunch()) {
            getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEvent.GAMELOADED);
        }
        setTouchable(true);
    }

    /**
     * Double-tap erase in PLAY: a group longer than one cell is truncated, drawn thin and the
     * erase sound plays. Empty cells, single-cell groups and other modes return false, so the
     * gesture listener falls back to its default.
     */
    private boolean onDoubleTapAt(PointF gridPoint) {
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (grid != null && curMode == Mode.PLAY) {
            final Cell hotCell = grid.cellAtPoint(gridPoint);
            if (hotCell != null) {
                final PathSegment dragTile = hotCell.getGroup();
                if (dragTile != null && dragTile.getLength() > 1) {
                    dragTile.truncate(grid);
                    dragTile.setState(Cell.CellState.THIN);
                    getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEvent.ERASEDPATH);
                    pendingErase = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recomputes viewBounds and the scale limits; it runs before fits and focus matrices are
     * computed. With no grid fragment it only logs and keeps the old values.
     */
    private void fitGridToView(PuzzleActivity activity) {
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (grid == null) {
            Log.warn("no Grid!");
            return;
        }
        activity.getBoardBounds(viewBounds);
        final float minInset = tileInset.max;
        final RectF src = new RectF(viewBounds);
        final MatrixTransform fitMatrix = MatrixTransform.fitRect(visibleRect, src);
        // maxWidth fits the whole grid on the board and maxInset is the cell size in dp at that
        // scale. Inside the tileInset range it becomes the view scale, otherwise tileInset.max
        // does. Example on a small RECT board (36..40): a fit giving 38 keeps 38, one giving 20
        // uses 40.
        final float maxWidth = fitMatrix.getScale();
        final float maxInset = metrics.toDp(grid.getCellSize() * maxWidth);
        final float viewScale = tileInset.contains(maxInset) ? maxInset : minInset;
        minScale = viewScale * baseScale;
        // Example: tileSize 32..72 limits the scale to between baseScale * 32 and baseScale * 72.
        scaleLimiter.set(baseScale * tileSize.min, baseScale * tileSize.max);
    }

    /**
     * Undoes setupQuoteBox and showPictureOverlay for a restart: removes the quote box from the
     * board container and the overlay from this view, then clears the grid thumbnail.
     */
    private void removeQuoteOverlay(PuzzleActivity activity) {
        final View oldQuoteBox = activity.views.boardContainer.findViewById(activity.views.quoteBoxId);
        if (oldQuoteBox != null) {
            activity.views.boardContainer.removeView(oldQuoteBox);
        }
        if (overlayView != null) {
            removeView(overlayView);
        }
        overlayView = null;
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (grid != null) {
            grid.clearThumbnail();
        }
    }

    private SoundPlayer getSoundPlayer() {
        return SoundPlayer.getInstance();
    }

    /**
     * Most listeners and runnables check this first, so callbacks that arrive once the activity is
     * gone or not interactive do nothing.
     */
    private boolean isGameActive() {
        PuzzleActivity currentActivity = PuzzleActivity.getInstance();
        return currentActivity != null && currentActivity.interactive;
    }

    private boolean isWinSoundOn() {
        return winSoundOn;
    }

    /**
     * forceFinished(true) leaves the scroller at its current position, so later reads see where
     * the fling stopped.
     */
    private void stopFlinger() {
        if (scroller != null) {
            scroller.forceFinished(true);
        }
    }

    /**
     * True when either pan range spans more than a third of tileSize.min. Example: tileSize.min 32
     * gives a threshold near 10.7, so a range of -500..0 qualifies, while a fixed centred range
     * spans 0 and does not.
     */
    private boolean isPannedFar() {
        final float maxCellScroll = tileSize.min / 3;
        return panRangeX.span() > maxCellScroll || panRangeY.span() > maxCellScroll;
    }

    /**
     * Fits visibleRect into the padded board, then shrinks the scale so cells are no larger than
     * baseScale times the smaller of insetRange.max and tileSize.min; it never enlarges. With no
     * grid fragment the game ends and a default-constructed matrix comes back.
     */
    private MatrixTransform computeViewFit() {
        final RectF src = new RectF(viewBounds);
        src.inset(padding, padding);
        MatrixTransform result;
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (grid == null) {
            endGame();
            result = new MatrixTransform();
        } else {
            result = MatrixTransform.fitRect(visibleRect, src);
            // Example: a fit scale of 4 against a needed 2 gives adjustScale 0.5, so the grid is
            // halved around the grid centre.
            final float needMatrixScale = baseScale * Math.min(insetRange.max, tileSize.min);
            final float extraMatrixScale = result.getScale();
            final float adjustScale = needMatrixScale / extraMatrixScale;
            if (adjustScale < 1) {
                result.preScale(adjustScale, adjustScale, gridBounds.centerX(), gridBounds.centerY());
            }
        }
        return result;
    }

    private MatrixTransform computeQuoteFit() {
        MatrixTransform result;
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if (activity == null) {
            result = new MatrixTransform(1);
        } else {
            boolean portrait = metrics.isPortrait();
            final RectF src = new RectF(viewBounds);
            if (!portrait) {
                // In landscape the quote fit uses the left 60% of the board; in portrait it uses
                // the top 60%. A 5% margin is then taken from every side. Example: board 0..1000
                // wide in landscape gives 0..600, then 30..570.
                src.right = src.left * (1 - 0.6f) + src.right * 0.6f;
            } else {
                src.bottom = src.top * (1 - 0.6f) + src.bottom * 0.6f;
            }
            src.inset(src.width() * 0.05f, src.height() * 0.05f);
            result = MatrixTransform.fitRect(visibleRect, src);
        }
        return result;
    }

    /**
     * Replaces any overlay with the solved picture, sized to gridBounds and starting at alpha 0;
     * callers fade it in or set it opaque. Grids above 5000 cells show an image, from a stored
     * solved image when levelVersion is negative and from the grid thumbnail otherwise; smaller
     * grids show a BoardView on the win background.
     */
    private void showPictureOverlay() {
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if (activity == null) return;
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (grid == null) return;
        if (overlayView != null) {
            removeView(overlayView);
        }
        if (grid.getCellCount() > 5000) {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            if (BaseGameActivity.levelVersion < 0) {
                iv.setImageDrawable(activity.loadSolvedImage(activity.getPuzzleNumber()));
            } else {
                iv.setImageBitmap(grid.getThumbnail());
            }
            iv.getDrawable().setFilterBitmap(true);
            overlayView = iv;
        } else {
            BoardView board = new BoardView(activity);
            board.setBackgroundColor(winBackground);
            overlayView = board;
        }
        overlayView.setAlpha(0.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(gridBounds.width(), gridBounds.height());
        addView(overlayView, params);
    }

    /**
     * One frame of a fling: reads the scroller position, clamps it into the pan ranges, stores the
     * new matrix and centre, and has the PLAY tiles cover the visible area widened by one cell on
     * each side.
     */
    protected void stepFling(PuzzleFragment grid, TileViewOwner view, Scroller scroller, ValueAnimator anim) {
        scroller.computeScrollOffset();
        setClampedTranslation(scroller.getCurrX(), scroller.getCurrY());
        setSavedMatrix(getMatrix());
        captureTouchCenter();
        Rect bounds = getVisibleArea(ObjectPool.obtainRect());
        int flyby = grid.getCellSize();
        bounds.inset(-flyby, -flyby);
        view.showRect(bounds, true);
        ObjectPool.recycle(bounds);
    }

    /**
     * Advances the hint flash by one marker step and reposts itself every 500 ms; the chain stops
     * only when clearCallbacks removes the pending post, as endFlash and endGame do.
     */
    private void flashNextStep() {
        final PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (grid == null) {
            endGame();
            return;
        }
        flashStep = grid.applyFlashMarker(flashCells, flashStep);
        // The next step is posted before the tile view is checked, so a missing view leads to
        // endGame, whose clearCallbacks also drops this post.
        postSafelyDelayed(new Runnable() {
            @Override
            public void run() {
                flashNextStep();
            }
        }, 500);
        TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
        if (view == null) {
            endGame();
            return;
        }
        view.setVisible(false);
    }

    /**
     * Only in VIEW: the flash button is offered as OFF when fitsTargetLength(flashBudget) holds,
     * and the flash dialog shows the first time it is; otherwise the button is hidden.
     */
    private void updateFlashButton() {
        if (curMode != Mode.VIEW) return;
        PuzzleActivity activity = PuzzleActivity.getInstance();
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (activity == null || grid == null) return;
        if (grid.fitsTargetLength(flashBudget)) {
            activity.setFirstButtonState(ButtonState.OFF);
            if (flashPopup != null) {
                activity.showDialog(flashPopup);
                flashPopup = null;
            }
        } else {
            activity.setFirstButtonState(ButtonState.NOBUTTON);
        }
    }

    /**
     * cancel runs before the field is cleared, so the animator's listeners still see the current
     * mode.
     */
    private void cancelModeAnim() {
        if (modeAnimator != null) {
            modeAnimator.cancel();
        }
        modeAnimator = null;
    }

    private void setDidWin(boolean won) {
        didWin = won;
    }

    private void setSavedTouchPoint(PointF point) {
        modeState.setTouchPoint(point);
    }

    private void setTouchable(boolean can) {
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if (activity != null) {
            activity.interactive = can;
        }
    }

    /**
     * A grid wider than the board may pan from the overflow to 0; a narrower one is fixed at half
     * the slack, centred. Example: board 1000, grid 500 at scale 3 gives -500..0; at scale 1.6 it
     * gives 100..100.
     */
    private void setTranslationRanges(float scale) {
        final float xRange = viewBounds.width() - gridBounds.width() * scale;
        if (xRange < 0) {
            panRangeX.set(xRange, 0);
        } else {
            panRangeX.set(xRange / 2, xRange / 2);
        }
        final float yRange = viewBounds.height() - gridBounds.height() * scale;
        if (yRange < 0) {
            panRangeY.set(yRange, 0);
        } else {
            panRangeY.set(yRange / 2, yRange / 2);
        }
    }

    private void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    /**
     * The scroller is built once and reused, with its friction reset to the system value on each
     * fling. The false flag turns off flywheel, so a new fling does not add the speed of an
     * unfinished one.
     */
    private void setupFlinger(BaseGameActivity activity) {
        if (scroller == null) {
            scroller = new Scroller(activity, new DecelerateInterpolator(), false);
        }
        scroller.setFriction(scrollFriction);
    }

    /**
     * Push order sets show order: the stack pops HOWTOPLAY, then HOWTOSCROLL, then WHITESPACE. The
     * flash and bright-ring dialogs are kept apart because they show from updateFlashButton and
     * handleTileTouch.
     */
    private void setupPopups(PuzzleActivity activity) {
        if (activity.isAvailable(DialogType.WHITESPACE)) {
            popupStack.push(DialogType.WHITESPACE);
        }
        if (activity.isAvailable(DialogType.HOWTOSCROLL)) {
            popupStack.push(DialogType.HOWTOSCROLL);
        }
        if (activity.isAvailable(DialogType.HOWTOPLAY)) {
            popupStack.push(DialogType.HOWTOPLAY);
        }
        if (activity.isAvailable(DialogType.HOWTOFLASH)) {
            flashPopup = DialogType.HOWTOFLASH;
        } else {
            flashPopup = null;
        }
        if (activity.isAvailable(DialogType.USEBRIGHTRINGS)) {
            brightPopup = DialogType.USEBRIGHTRINGS;
        } else {
            brightPopup = null;
        }
    }

    /**
     * Any earlier quote box with the same id is removed first, so repeated entries into SHOWQUOTE
     * leave only one in the board container.
     */
    private void setupQuoteBox(PuzzleActivity activity) {
        final View oldQuoteBox = activity.views.boardContainer.findViewById(activity.views.quoteBoxId);
        if (oldQuoteBox != null) {
            activity.views.boardContainer.removeView(oldQuoteBox);
        }
        final View quoteView = activity.createQuoteBox();
        final TextView quoteText = quoteView.findViewById(activity.views.quoteTextId);
        quoteText.setText(activity.getPuzzleTitle());
        activity.views.boardContainer.addView(quoteView);
    }

    private void setupTileViews(PuzzleActivity activity) {
        TileManager.getInstance().createViews(activity);
        TileManager.getInstance().showIn(this);
    }

    /**
     * Cancels this view's property animation, which reports to endListener, and the tracked mode
     * animator, which reports to flingListener.
     */
    private void stopAll() {
        animate().cancel();
        cancelModeAnim();
    }

    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
        }
    }

    /**
     * Drops every pending post on this Handler at once: flash steps, win-sequence steps and the
     * COMPLETION state update alike. Runnables sent with View.post are not on this Handler and
     * stay queued.
     */
    private void clearCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Timer-driven step: COMPLETION after 300 ms, SHOWPUZZ after 2000 ms and SHOWPIC after 500 ms
     * each move one mode on, while the zooms between them advance through endListener. Any other
     * mode ignores the tick.
     */
    private void advanceWinSequence() {
        if (!isGameActive()) {
            endGame();
            return;
        }
        switch (curMode) {
            case COMPLETION:
                transitionTo(Mode.ANIMTOPUZZ);
                break;
            case SHOWPUZZ:
                transitionTo(Mode.SHOWPIC);
                break;
            case SHOWPIC:
                transitionTo(Mode.ANIMTOQUOTE);
                break;
            default:
                break;
        }
    }

    /**
     * Writes into rect the part of the grid, in grid coordinates, shown on the board by the
     * current view transform; the pooled matrix goes back to the pool before returning.
     */
    public Rect getVisibleArea(Rect rect) {
        MatrixTransform screenXform = ObjectPool.obtainMatrix();
        screenXform.set(getMatrix());
        getVisibleArea(rect, screenXform);
        ObjectPool.recycle(screenXform);
        return rect;
    }

    /**
     * Maps viewBounds through the inverse of viewMatrix, giving the grid region that viewMatrix
     * would place on the board.
     */
    public Rect getVisibleArea(Rect rect, MatrixTransform viewMatrix) {
        MatrixTransform inverse = ObjectPool.obtainMatrix();
        viewMatrix.invert(inverse);
        inverse.transformRect(rect, viewBounds);
        ObjectPool.recycle(inverse);
        return rect;
    }

    /**
     * Builds a play matrix that puts the grid point center at the board centre. A null or outside
     * center falls back to the top-left of visibleRect. A null or zero-scale modeMatrix takes the
     * larger of the whole-grid fit and minScale, written into that matrix. The scale is clamped,
     * the pan ranges reset for it, and the centring shift clamped into them.
     */
    protected MatrixTransform computeFocusMatrix(PointF center, MatrixTransform modeMatrix) {
        final MatrixTransform result = new MatrixTransform(1.0f);
        if (PuzzleActivity.getGridFragment() != null) {
            if (center == null || !isInsideView(center)) {
                center = new PointF(visibleRect.left, visibleRect.top);
            }
            if (modeMatrix == null) {
                modeMatrix = new MatrixTransform(0.0f);
            }
            if (modeMatrix.getScale() == 0.0f) {
                RectF fitBounds = new RectF(viewBounds);
                MatrixTransform fitMatrix = MatrixTransform.fitRect(visibleRect, fitBounds);
                modeMatrix.setScale(Math.max(fitMatrix.getScale(), minScale));
            }
            float scale = modeMatrix.getScale();
            scale = scaleLimiter.clamp(scale);
            result.setScale(scale);
            setTranslationRanges(result.getScale());
            final PointF vector = ObjectPool.obtainPoint();
            final RectF showRect = ObjectPool.obtainRectF();
            showRect.set(viewBounds);
            result.mapPoint(vector, center);
            // Example: center maps to (200, 300) on a 1000 by 800 board, so delta is (300, 100)
            // before clamping.
            PointF delta = new PointF(showRect.centerX() - vector.x, showRect.centerY() - vector.y);
            ObjectPool.recycle(vector);
            ObjectPool.recycle(showRect);
            result.postTranslate(panRangeX.clamp(delta.x), panRangeY.clamp(delta.y));
        }
        return result;
    }

    void onShutdown() {
        // do nothing
    }

    protected void setClampedTranslation(float dx, float dy) {
        setTranslationX(panRangeX.clamp(dx));
        setTranslationY(panRangeY.clamp(dy));
    }

    /**
     * Writes the mode state and the three keys that the constructor and restoreState read back.
     */
    void saveState(Bundle outState) {
        modeState.saveTo(outState);
        outState.putBoolean("startingWithSolvedPuzzle", startedSolved);
        outState.putBoolean("didWin", didWin());
        outState.putInt("popupWait", popupWait);
    }

    /**
     * Toggles between play and the overview, only while the second button is active. From a fling
     * the current matrix is stored first; from FLASH the flash ends and the zoom into play follows
     * on a post.
     */
    void togglePlayView(PuzzleActivity activity) {
        if (!activity.isSecondButtonActive()) {
            return;
        }
        toggleloop:
        {
            switch (curMode) {
                case PLAY:
                    transitionTo(Mode.ANIMTOVIEW);
                    break toggleloop;
                case FLING:
                    setSavedMatrix(getMatrix());
                    stopFlinger();
                    transitionTo(Mode.ANIMTOVIEW);
                    break toggleloop;
                case AUTOSCROLL:
                    stopAutoScroll(Mode.ANIMTOVIEW);
                    break toggleloop;
                case VIEW:
                    transitionTo(Mode.ANIMTOPLAY);
                    break toggleloop;
                case FLASH:
                    endFlash(Mode.ANIMTOPLAY);
                    break toggleloop;
                default:
                    break;
            }
        }
    }

    /**
     * Re-fits to the board and shows the current mode again; START and THEEND are left alone. Win
     * modes jump to the quote screen, play modes return to PLAY at the stored matrix, and all
     * other modes go to VIEW.
     */
    void resumeGame(PuzzleActivity activity, PuzzleFragment grid) {
        if (curMode == Mode.START || curMode == Mode.THEEND) return;
        if (curMode == null) {
            setCurMode(Mode.PLAY);
        }
        fitGridToView(activity);
        if (winModes.contains(curMode)) {
            grid.updateVisibility(true);
            TileManager.getInstance().resetSets();
            transitionTo(Mode.SHOWQUOTE);
        } else {
            switch (curMode) {
                case PLAY:
                case MOVE:
                case FLING:
                case AUTOSCROLL:
                case DRAW:
                case ANIMTOPLAY:
                    applyMatrix(computeMatrixFor(new MatrixTransform()));
                    break;
                case VIEW:
                case ANIMTOVIEW:
                    transitionTo(Mode.VIEW);
                    break;
                default:
                    transitionTo(Mode.VIEW);
                    break;
            }
        }
    }

    void stopAutoScroll(Mode mode) {
        // do nothing
    }

    /**
     * The one way into PLAY: sets play colours and buttons, hides the controls, applies withMatrix
     * if given and stores the resulting matrix. It may then show one hint dialog.
     */
    protected void applyMatrix(MatrixTransform withMatrix) {
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if (activity == null) {
            endGame();
            return;
        }
        TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
        if (view == null) {
            endGame();
            return;
        }
        Mode oldMode = curMode;
        setBackgroundColors(Color.BLACK, playBackground);
        setViewOnly(false);
        setCurMode(Mode.PLAY);
        activity.setSecondButtonState(ButtonState.OFF);
        activity.setFirstButtonState(ButtonState.NOBUTTON);
        activity.views.controlsLayout.setVisibility(View.GONE);
        if (withMatrix != null) {
            setMatrix(withMatrix);
        }
        setSavedMatrix(getMatrix());
        // Leaving DRAW skips this; every other entry has the PLAY view cover the visible area
        // widened by one cell on each side.
        if (oldMode != Mode.DRAW) {
            Rect bounds = getVisibleArea(ObjectPool.obtainRect());
            PuzzleFragment grid = PuzzleActivity.getGridFragment();
            if (grid != null) {
                int flyby = grid.getCellSize();
                bounds.inset(-flyby, -flyby);
            }
            view.showRect(bounds, false);
            ObjectPool.recycle(bounds);
        }
        view.setVisible(false);
        if (popupStack.isEmpty()) {
            return; // early -- no more hints to show
        }
        // Example: after a popup sets 5, the next five calls each decrement and return, and the
        // sixth may show another. The count keeps falling below zero until the next popup resets
        // it.
        if (popupWait-- > 0) {
            return; // early -- popup hint delay
        }
        popLoop:
        while (!popupStack.isEmpty()) {
            DialogType popup = popupStack.pop();
            boolean doShow = true;
            switch (popup) {
                // HOWTOSCROLL falls through: it shows only when isPannedFar, and when it doesn't
                // it is discarded and the loop tries the next popup. Any other popup type stops
                // the loop after being popped.
                case HOWTOSCROLL:
                    doShow = isPannedFar();
                case HOWTOPLAY:
                case WHITESPACE:
                    if (doShow) {
                        activity.showDialog(popup);
                        popupWait = 5;
                        break popLoop;
                    }
                    break;
                default:
                    break popLoop;
            }
        }
    }

    public boolean writeViewState(PuzzleActivity parent, ChunkWriter w) {
        return modeState.writeTo(parent, w);
    }

    /**
     * Returns the matrix stored in modeState, written into withMatrix.
     */
    protected MatrixTransform computeMatrixFor(MatrixTransform withMatrix) {
        return modeState.getMatrix(withMatrix);
    }

    /**
     * The restart dialog is offered only from PLAY, VIEW or FLASH, or from the quote screens when
     * the puzzle was already solved on entry.
     */
    void offerRestart(PuzzleActivity activity) {
        switch (curMode) {
            case PLAY:
            case VIEW:
            case FLASH:
                break;
            case SHOWQUOTE:
            case ENDWINSEQ:
                if (startedSolved) {
                    break;
                }
                return;
            default:
                return;
        }
        activity.showRestartDialog();
    }

    /**
     * Switches to the given mode and starts the colors, tiles and animations belonging to it.
     */
    protected void transitionTo(Mode newMode) {
        // Captured before any change so the FLASH branch can check it came from VIEW.
        final Mode oldMode = curMode;
        if (curMode == Mode.THEEND) return;
        if (newMode == null) {
            Log.log("newMode is null");
            return;
        }
        if (newMode == Mode.THEEND) {
            endGame();
            return;
        }
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if (activity == null) {
            endGame();
            return;
        }
        switch (newMode) {
            // PLAY is entered through applyMatrix, so asking for it here only logs.
            case PLAY:
                Log.log("use startPlay");
                break;
            case MOVE:
                setCurMode(newMode);
                setBackgroundColors(Color.BLACK, playBackground);
                break;
            // Starts a scroller fling from the current translation, bounded by the pan ranges, and
            // drives it with a linear 0..1 animator whose updates call stepFling.
            case FLING: {
                setCurMode(newMode);
                setBackgroundColors(Color.BLACK, playBackground);
                captureTouchCenter();
                MatrixTransform current = new MatrixTransform(getMatrix());
                PointF start = ObjectPool.obtainPoint();
                current.getTranslation(start);
                setupFlinger(activity);
                scroller.fling(Math.round(start.x), Math.round(start.y),
                        Math.round(flingVelocity.x), Math.round(flingVelocity.y),
                        Math.round(panRangeX.min), Math.round(panRangeX.max),
                        Math.round(panRangeY.min), Math.round(panRangeY.max));
                ObjectPool.recycle(start);
                ValueAnimator anim = startModeAnimator(ValueAnimator.ofFloat(0.0f, 1.0f));
                anim.setInterpolator(new LinearInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (scroller.isFinished()) {
                            animation.cancel();
                            return;
                        }
                        PuzzleFragment grid = PuzzleActivity.getGridFragment();
                        if (grid == null) {
                            endGame();
                            return;
                        }
                        TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
                        if (view == null) {
                            endGame();
                            return;
                        }
                        stepFling(grid, view, scroller, animation);
                    }
                });
                // The animator only drives stepFling for the scroller's own duration. When the
                // scroller finishes early, the update listener cancels it, and flingListener then
                // returns to PLAY with the final matrix.
                anim.setDuration(scroller.getDuration());
                anim.start();
                break;
            }
            case DRAW: {
                setBackgroundColors(Color.BLACK, playBackground);
                setCurMode(newMode);
                TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
                if (view == null) {
                    endGame();
                    break;
                }
                view.setVisible(false);
                break;
            }
            // Stores the focus matrix as the play target, detaches the VIEW tiles when the sets
            // differ, and zooms over 600 ms. The pivot at 0,0 makes scale and translation match
            // setMatrix, and endListener then calls applyMatrix with the stored target.
            case ANIMTOPLAY: {
                setCurMode(newMode);
                setBackgroundColors(Color.BLACK, playBackground);
                activity.setSecondButtonState(ButtonState.OFF);
                final MatrixTransform target = computeFocusMatrix(getSavedTouchPoint(new PointF()),
                        computeMatrixFor(new MatrixTransform()));
                setSavedMatrix(target);
                if (!TileManager.getInstance().isSingleSet()) {
                    TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
                    if (view == null) {
                        endGame();
                        break;
                    }
                    view.detach();
                }
                // Posted, so the PLAY tiles are shown after this event for the stored target
                // matrix rather than the view's current transform.
                post(new Runnable() {
                    @Override
                    public void run() {
                        TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
                        if (view == null) {
                            endGame();
                            return;
                        }
                        MatrixTransform playXform = computeMatrixFor(new MatrixTransform());
                        Rect bounds = getVisibleArea(ObjectPool.obtainRect(), playXform);
                        PuzzleFragment grid = PuzzleActivity.getGridFragment();
                        if (grid != null) {
                            int flyby = grid.getCellSize();
                            bounds.inset(-flyby, -flyby);
                        }
                        view.showRect(bounds, false);
                        view.setActive(true);
                        ObjectPool.recycle(bounds);
                    }
                });
                PointF translate = new PointF();
                float scale = target.scaleAndOffset(translate);
                setPivotX(0.0f);
                setPivotY(0.0f);
                animate().scaleX(scale).scaleY(scale).translationX(translate.x).translationY(translate.y)
                        .setDuration(600).start();
                break;
            }
            // Resting screen of the win sequence. A solved puzzle can enter it directly, so it
            // creates the overlay at full alpha if none exists. The gong plays only while win
            // sounds are on, then ENDWINSEQ follows on a post.
            case SHOWQUOTE: {
                setCurMode(newMode);
                setBackgroundColors(winBackground, winBackground);
                if (PuzzleActivity.getGridFragment() == null) {
                    endGame();
                    break;
                }
                activity.updateForMode(this, newMode);
                activity.setSecondButtonState(ButtonState.NOBUTTON);
                setupQuoteBox(activity);
                if (overlayView == null) {
                    showPictureOverlay();
                    overlayView.setAlpha(1.0f);
                }
                if (isWinSoundOn()) {
                    getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEvent.GONG);
                    setPlayingWinSounds(false);
                }
                setMatrix(computeQuoteFit());
                post(new Runnable() {
                    @Override
                    public void run() {
                        transitionTo(Mode.ENDWINSEQ);
                    }
                });
                break;
            }
            // Overview: plain background, play/view button on, flash button refreshed, the whole
            // grid fitted with padding and the VIEW tiles shown over all of gridBounds.
            case VIEW: {
                setCurMode(newMode);
                setBackgroundColors(backgroundColor, backgroundColor);
                activity.updateForMode(this, newMode);
                activity.setSecondButtonState(ButtonState.ON);
                updateFlashButton();
                setMatrix(computeViewFit());
                TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
                if (view == null) {
                    endGame();
                    break;
                }
                view.showRect(gridBounds, false);
                view.setVisible(true);
                break;
            }
            // Re-attaches the VIEW tiles when sets differ, zooms to the overview fit over 600 ms
            // and shows the VIEW tiles on a post; endListener then enters VIEW, which applies the
            // same fit at once.
            case ANIMTOVIEW: {
                setCurMode(newMode);
                setBackgroundColors(backgroundColor, backgroundColor);
                activity.setSecondButtonState(ButtonState.ON);
                TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
                if (view == null) {
                    endGame();
                    break;
                }
                if (!TileManager.getInstance().isSingleSet()) {
                    view.attach();
                }
                MatrixTransform target = computeViewFit();
                PointF translate = new PointF();
                float scale = target.scaleAndOffset(translate);
                setPivotX(0.0f);
                setPivotY(0.0f);
                animate().scaleX(scale).scaleY(scale).translationX(translate.x).translationY(translate.y)
                        .setDuration(600).start();
                view.showRect(gridBounds, false);
                post(new Runnable() {
                    @Override
                    public void run() {
                        TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
                        if (view == null) {
                            endGame();
                        } else {
                            view.setVisible(true);
                        }
                    }
                });
                break;
            }
            // Entered only from VIEW; from any other mode nothing changes. The flash starts at
            // marker step 1 and flashNextStep continues every 500 ms.
            case FLASH: {
                PuzzleFragment grid = PuzzleActivity.getGridFragment();
                if (grid == null) {
                    endGame();
                    break;
                }
                if (oldMode == Mode.VIEW) {
                    setCurMode(newMode);
                    setBackgroundColors(backgroundColor, backgroundColor);
                    activity.setFirstButtonState(ButtonState.ON);
                    grid.collectUnfinished(flashCells);
                    flashStep = grid.applyFlashMarker(flashCells, 1);
                    postSafelyDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flashNextStep();
                        }
                    }, 500);
                    TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
                    if (view == null) {
                        endGame();
                        break;
                    }
                    view.setVisible(false);
                }
                break;
            }
            case ENDWINSEQ:
                setCurMode(newMode);
                setBackgroundColors(winBackground, winBackground);
                break;
            // Start of the win sequence: hides the controls, schedules the first timed step 300 ms
            // later and posts the SOLVED state to the activity separately.
            case COMPLETION: {
                setCurMode(newMode);
                setBackgroundColors(winBackground, winBackground);
                activity.views.controlsLayout.setVisibility(View.INVISIBLE);
                activity.setSecondButtonState(ButtonState.NOBUTTON);
                postSafelyDelayed(stepRunnable, 300);
                postSafely(new Runnable() {
                    @Override
                    public void run() {
                        PuzzleActivity current = PuzzleActivity.getInstance();
                        if (current != null) {
                            current.applyPuzzleState(PuzzleState.SOLVED, false);
                        }
                    }
                });
                PuzzleFragment grid = PuzzleActivity.getGridFragment();
                // Same 5000-cell threshold as showPictureOverlay. Large grids show a bitmap, so its
                // preparation starts early.
                if (grid != null && grid.getCellCount() > 5000) {
                    grid.startThumbnailTask();
                }
                TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
                if (view == null) {
                    endGame();
                    break;
                }
                view.setVisible(false);
                setDidWin(true);
                break;
            }
            // Zooms back to the overview fit over 600 ms with the win tinkle and turns win sounds
            // on; endListener then enters SHOWPUZZ.
            case ANIMTOPUZZ: {
                setCurMode(newMode);
                setBackgroundColors(winBackground, winBackground);
                getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEvent.WIN_TINKLE);
                setPlayingWinSounds(true);
                activity.setSecondButtonState(ButtonState.NOBUTTON);
                MatrixTransform target = computeViewFit();
                PointF translate = new PointF();
                float scale = target.scaleAndOffset(translate);
                setPivotX(0.0f);
                setPivotY(0.0f);
                animate().scaleX(scale).scaleY(scale).translationX(translate.x).translationY(translate.y)
                        .setDuration(600).start();
                TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
                if (view == null) {
                    endGame();
                    break;
                }
                view.showRect(gridBounds, false);
                view.setActive(true);
                break;
            }
            // Holds the solved puzzle at the overview fit for 2000 ms before SHOWPIC. The posted
            // call asks the grid for its thumbnail after this event; showPictureOverlay reads it
            // again for grids above 5000 cells.
            case SHOWPUZZ: {
                setCurMode(newMode);
                setBackgroundColors(winBackground, winBackground);
                setMatrix(computeViewFit());
                TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
                if (view == null) {
                    endGame();
                    break;
                }
                view.setVisible(true);
                postSafelyDelayed(stepRunnable, 2000);
                post(new Runnable() {
                    @Override
                    public void run() {
                        PuzzleFragment grid = PuzzleActivity.getGridFragment();
                        if (grid != null) {
                            grid.getThumbnail();
                        }
                    }
                });
                break;
            }
            // Releases the PLAY tile set only when it is separate, fades in the picture overlay
            // and after 500 ms moves on to ANIMTOQUOTE.
            case SHOWPIC: {
                setCurMode(newMode);
                setBackgroundColors(winBackground, winBackground);
                if (PuzzleActivity.getGridFragment() == null) {
                    endGame();
                    break;
                }
                if (!TileManager.getInstance().isSingleSet()) {
                    TileManager.getInstance().getSet(TileManager.ViewMode.PLAY).release();
                }
                showPictureOverlay();
                // The overlay starts at alpha 0 (showPictureOverlay) and fades in over 400 ms.
                overlayView.animate().alpha(1.0f).setDuration(400);
                setMatrix(computeViewFit());
                postSafelyDelayed(stepRunnable, 500);
                break;
            }
            // Removes the tiles from this view, leaving the picture overlay, and zooms over 2000
            // ms to the quote fit; endListener then enters SHOWQUOTE.
            case ANIMTOQUOTE: {
                setCurMode(newMode);
                setBackgroundColors(winBackground, winBackground);
                if (isWinSoundOn()) {
                    getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEvent.WIN_ZOOM);
                }
                TileManager.getInstance().removeFrom(this);
                MatrixTransform target = computeQuoteFit();
                PointF translate = new PointF();
                float scale = target.scaleAndOffset(translate);
                setPivotX(0.0f);
                setPivotY(0.0f);
                animate().scaleX(scale).scaleY(scale).translationX(translate.x).translationY(translate.y)
                        .setDuration(2000).start();
                break;
            }
            default:
                break;
        }
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    void toggleFlashlight(PuzzleActivity activity) {
        final boolean canFlash = activity.isFirstButtonActive();
        switch (curMode) {
            case VIEW:
                if (canFlash) {
                    transitionTo(Mode.FLASH);
                }
                break;
            case FLASH:
                if (canFlash) {
                    endFlash(Mode.VIEW);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves FLASH: clears all Handler posts, which ends the flash chain, applies marker step 0
     * and hides the VIEW tiles. The next mode is entered on a View.post after this event. A null
     * nextMode only sets VIEW, without running the VIEW transition; an unexpected one is logged
     * and treated as VIEW.
     */
    void endFlash(final Mode nextMode) {
        if (curMode != Mode.FLASH) {
            return;
        }
        PuzzleActivity activity = PuzzleActivity.getInstance();
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (activity == null || grid == null) {
            endGame();
            return;
        }
        clearCallbacks();
        grid.applyFlashMarker(flashCells, 0);
        TileViewOwner view = TileManager.getInstance().selectView(TileManager.ViewMode.VIEW);
        if (view == null) {
            endGame();
            return;
        }
        view.setVisible(false);
        if (nextMode == null) {
            setCurMode(Mode.VIEW);
            activity.setFirstButtonState(ButtonState.OFF);
        } else {
            switch (nextMode) {
                case ANIMTOPLAY:
                    activity.setFirstButtonState(ButtonState.NOBUTTON);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            transitionTo(nextMode);
                        }
                    });
                    break;
                case VIEW:
                    activity.setFirstButtonState(ButtonState.OFF);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            transitionTo(nextMode);
                        }
                    });
                    break;
                default:
                    Log.log("unexpected nextMode");
                    activity.setFirstButtonState(ButtonState.OFF);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            transitionTo(Mode.VIEW);
                        }
                    });
                    break;
            }
        }
    }

    public boolean hasStartedSolved() {
        return startedSolved;
    }

    /**
     * Stores the centre of the visible area, in grid coordinates, as the saved touch point.
     */
    protected void captureTouchCenter() {
        Rect bounds = getVisibleArea(ObjectPool.obtainRect());
        PointF touchCenter = ObjectPool.obtainPoint();
        touchCenter.set(bounds.exactCenterX(), bounds.exactCenterY());
        setSavedTouchPoint(touchCenter);
        ObjectPool.recycle(touchCenter);
        ObjectPool.recycle(bounds);
    }

    public boolean didWin() {
        return didWin;
    }

    /**
     * Resets grid and view to an unplayed puzzle: clears the tiles, resets the grid, refits,
     * clears win flags and the quote overlay, marks the record NEW and shows VIEW. modeState is
     * reset before the transition so later saves start fresh.
     */
    void restartPuzzle() {
        PuzzleActivity activity = PuzzleActivity.getInstance();
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (activity == null || grid == null) return;
        TileManager.getInstance().clearViews();
        grid.reset();
        setViewOnly(true);
        fitGridToView(activity);
        setDidWin(false);
        startedSolved = false;
        removeQuoteOverlay(activity);
        activity.applyPuzzleState(PuzzleState.NEW, true);
        activity.setSecondButtonState(ButtonState.NOBUTTON);
        activity.views.controlsLayout.setVisibility(View.VISIBLE);
        activity.updateForMode(this, Mode.VIEW);
        modeState.reset();
        // From FLASH the flash must be ended so its posts are cleared; endFlash then reaches VIEW
        // on a post.
        if (curMode == Mode.FLASH) {
            endFlash(Mode.VIEW);
        } else {
            transitionTo(Mode.VIEW);
        }
        getSoundPlayer().play(PPApplication.getInstance().getApplicationContext(), SoundEvent.GAMELOADED);
    }

    /**
     * Terminal and idempotent: the first call sets THEEND, turns touch off, stops animations and
     * posts and clears tile views; later calls return at once.
     */
    void endGame() {
        if (curMode == Mode.THEEND) return;
        setCurMode(Mode.THEEND);
        setTouchable(false);
        releaseResources();
        PuzzleActivity activity = PuzzleActivity.getInstance();
        if (activity != null) {
            activity.views.controlsLayout.setVisibility(View.INVISIBLE);
        }
    }

    public Mode getCurMode() {
        return curMode;
    }

    void releaseResources() {
        stopFlinger();
        stopAll();
        clearCallbacks();
        TileManager.getInstance().clearViews();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void invalidate(int left, int top, int right, int bottom) {
        super.invalidate(left, top, right, bottom);
    }

    @Override
    public void invalidate(Rect dirty) {
        super.invalidate(dirty);
    }

    /**
     * Draws nothing itself; while in START the first draw calls drawStartScreen, which leaves
     * START.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        PuzzleActivity activity = PuzzleActivity.getInstance();
        PuzzleFragment grid;
        if (activity == null ||
                activity.isFinishing() ||
                ((grid = PuzzleActivity.getGridFragment()) == null)) return;
        if (curMode == Mode.START) {
            drawStartScreen(activity, grid);
        }
    }

    /**
     * Claims every touch for this view, so child views such as the picture overlay never receive
     * touch events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Always returns true so the view keeps the whole gesture. The detectors see a copy
     * transformed by the view matrix; the raw event then decides what happens from its action and
     * the current mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent eventOffView) {
        if (curMode == Mode.START ||
                !isGameActive()) return true;
        PuzzleFragment grid = PuzzleActivity.getGridFragment();
        if (grid == null) return true;
        final MatrixTransform viewMatrix = new MatrixTransform(getMatrix());
        // This copy, mapped by getMatrix, is only for the detectors; the original event in view
        // coordinates drives the mode logic below.
        MotionEvent event = MotionEvent.obtain(eventOffView);
        event.transform(getMatrix());
        if (curMode == Mode.MOVE || curMode == Mode.PLAY) {
            dispatchScaleTouch(event);
        } else if (scaleDetector.isInProgress()) {
            cancelTouch(event);
        }
        if (curMode == Mode.PLAY ||
                curMode == Mode.DRAW ||
                curMode == Mode.MOVE) {
            gestureDetector.onTouchEvent(event);
            // A double-tap erase just happened: return to PLAY and drop the rest of this event.
            if (pendingErase) {
                pendingErase = false;
                applyMatrix(new MatrixTransform(getMatrix()));
                cancelTouch(event);
                event.recycle();
                return true;
            }
        }
        event.recycle();
        switch (eventOffView.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                PointF cursor = ObjectPool.obtainPoint();
                cursor.set(eventOffView.getX(), eventOffView.getY());
                activePointer = eventOffView.getPointerId(0);
                Cell hotCell = grid.cellAtPoint(cursor);
                switch (curMode) {
                    case VIEW:
                        // A tap inside the grid in the overview zooms into play centred on that
                        // point; the pointer is not tracked, so later moves of this touch are
                        // ignored.
                        if (isInsideView(cursor)) {
                            activePointer = MotionEvent.INVALID_POINTER_ID;
                            setSavedTouchPoint(cursor);
                            transitionTo(Mode.ANIMTOPLAY);
                        }
                        break;
                    case FLASH:
                        if (isInsideView(cursor)) {
                            activePointer = MotionEvent.INVALID_POINTER_ID;
                            setSavedTouchPoint(cursor);
                            endFlash(Mode.ANIMTOPLAY);
                        }
                        break;
                    case PLAY:
                        // A locked cell starts drawing its group's path; an empty area or free
                        // cell starts panning; any other cell leaves the mode unchanged. A
                        // completed path touched at its start is reversed so the drag extends from
                        // the touched end.
                        if (hotCell != null && hotCell.isLocked()) {
                            dragTile = hotCell.getGroup();
                            captureTouchCenter();
                            if (dragTile.isComplete() && dragTile.startsAt(hotCell)) {
                                // reverse path before dragging
                                dragTile.reverse();
                            }
                            if (!dragTile.isComplete()) {
                                dragTile.setState(Cell.CellState.HIGHLIGHTED);
                            }
                            refusedCell = null;
                            transitionTo(Mode.DRAW);
                        } else if (hotCell == null || hotCell.isFree()) {
                            // view dragging
                            lastTouch.set(viewMatrix.mapPoint(new PointF(), cursor));
                            transitionTo(Mode.MOVE);
                        }
                        break;
                    case AUTOSCROLL:
                        stopAutoScroll(Mode.PLAY);
                        break;
                    case ANIMTOPLAY:
                    // A touch during these zooms cancels them, and endListener then completes the
                    // mode as on a normal end.
                    case ANIMTOVIEW:
                        animate().cancel();
                        break;
                    case FLING:
                        // A touch during a fling stores where it stopped, then acts like a PLAY
                        // touch, with other cells returning to PLAY. The mode has left FLING
                        // before the scroller is stopped, so the animator's cancel no longer
                        // triggers flingListener's return.
                        setSavedMatrix(getMatrix());
                        captureTouchCenter();
                        if (hotCell != null && hotCell.isLocked()) {
                            dragTile = hotCell.getGroup();
                            if (dragTile.isComplete() && dragTile.startsAt(hotCell)) {
                                // reverse path before dragging
                                dragTile.reverse();
                            }
                            if (!dragTile.isComplete()) {
                                dragTile.setState(Cell.CellState.HIGHLIGHTED);
                            }
                            refusedCell = null;
                            transitionTo(Mode.DRAW);
                        } else if (hotCell == null || hotCell.isFree()) {
                            // view dragging
                            lastTouch.set(viewMatrix.mapPoint(new PointF(), cursor));
                            transitionTo(Mode.MOVE);
                        } else {
                            applyMatrix(new MatrixTransform(getMatrix()));
                        }
                        stopFlinger();
                        break;
                    case SHOWQUOTE:
                    case ENDWINSEQ:
                        // Any touch on the quote screens ends the activity with its result.
                        final PuzzleActivity activity = PuzzleActivity.getInstance();
                        if (activity != null) {
                            activity.finishWithResult();
                        }
                        break;
                }
                ObjectPool.recycle(cursor);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the tracked pointer lifts, tracking moves to index 1 if index 0 lifted,
                // else to index 0, and lastTouch is re-based on it so panning does not jump.
                if (activePointer != MotionEvent.INVALID_POINTER_ID) {
                    int index = (eventOffView.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = eventOffView.getPointerId(index);
                    if (pointerId == activePointer) {
                        index = (index == 0) ? 1 : 0;
                        cursor = new PointF(eventOffView.getX(index), eventOffView.getY(index));
                        viewMatrix.mapPoint(lastTouch, cursor);
                        activePointer = eventOffView.getPointerId(index);
                    }
                    // Any pointer lift while tracking clears the refusal, so the next move retries
                    // the step.
                    refusedCell = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // currently tracking a pointer
                if (activePointer != MotionEvent.INVALID_POINTER_ID && !(scaleDetector.isInProgress() && curMode != Mode.MOVE)) {
                    int moveIndex = eventOffView.findPointerIndex(activePointer);
                    switch (curMode) {
                        case MOVE:
                            cursor = new PointF(eventOffView.getX(moveIndex), eventOffView.getY(moveIndex));
                            PointF xlated = viewMatrix.mapPoint(new PointF(), cursor);
                            final float dx = xlated.x - lastTouch.x;
                            final float dy = xlated.y - lastTouch.y;
                            float runStep = Math.max(Math.abs(dx), Math.abs(dy));
                            // Pans only for a step over 3 px after 150 ms, or over 12 px at any
                            // time. Example: a 5 px step at 100 ms is ignored, at 200 ms it pans.
                            // lastTouch is kept for ignored steps, so small moves add up until one
                            // passes.
                            if ((eventOffView.getEventTime() - eventOffView.getDownTime() > 150 && runStep > 3) ||
                                    runStep > 12) {
                                setClampedTranslation(getTranslationX() + dx, getTranslationY() + dy);
                                lastTouch.set(xlated);
                                viewMatrix.set(getMatrix());
                                setSavedMatrix(viewMatrix);
                                captureTouchCenter();
                                TileViewOwner move = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
                                if (move == null) {
                                    endGame();
                                    break;
                                }
                                Rect bounds = getVisibleArea(ObjectPool.obtainRect());
                                int flyby = grid.getCellSize();
                                bounds.inset(-flyby, -flyby);
                                move.showRect(bounds, true);
                                ObjectPool.recycle(bounds);
                            }
                            break;
                        case DRAW:
                            final int historyCount = eventOffView.getHistorySize();
                            PointF past = ObjectPool.obtainPoint();
                            int pastStep = 0;
                            // Historical points are replayed in order before the current one,
                            // stopping once the mode leaves DRAW, as it does when a path
                            // completes.
                            while (pastStep < historyCount && curMode == Mode.DRAW) {
                                past.set(
                                        eventOffView.getHistoricalX(moveIndex, pastStep),
                                        eventOffView.getHistoricalY(moveIndex, pastStep));
                                handleTileTouch(grid, dragTile, past);
                                pastStep++;
                            }
                            if (curMode == Mode.DRAW) {
                                past.set(eventOffView.getX(moveIndex), eventOffView.getY(moveIndex));
                                handleTileTouch(grid, dragTile, past);
                            }
                            ObjectPool.recycle(past);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On lift or cancel the drag ends: the path stays COMPLETE if finished, else THIN,
                // and both DRAW and MOVE return to PLAY at the current matrix.
                activePointer = MotionEvent.INVALID_POINTER_ID;
                switch (curMode) {
                    case DRAW:
                        final Cell.CellState dragState = dragTile.isComplete() ? Cell.CellState.COMPLETE :
                                Cell.CellState.THIN;
                        dragTile.setState(dragState);
                        applyMatrix(new MatrixTransform(getMatrix()));
                        break;
                    case MOVE:
                        applyMatrix(new MatrixTransform(getMatrix()));
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Keeps curMode and the saved mode in step, except that null and THEEND are never written to
     * modeState, so a save after endGame keeps the last real mode.
     */
    protected void setCurMode(Mode newMode) {
        curMode = newMode;
        if (newMode != null && newMode != Mode.THEEND) {
            modeState.setMode(newMode);
        }
    }

    /**
     * Sets the matrix as the view's own scale and translation with pivot 0,0, so a grid point p is
     * drawn at scale * p + translation on both axes.
     */
    protected void setMatrix(MatrixTransform withMatrix) {
        setPivotX(0f);
        setPivotY(0f);
        PointF translate = new PointF();
        float scale = withMatrix.scaleAndOffset(translate);
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(translate.x);
        setTranslationY(translate.y);
    }

    public void setPlayingWinSounds(boolean playing) {
        winSoundOn = playing;
    }

    protected void setSavedMatrix(Matrix modeXform) {
        modeState.setMatrix(modeXform);
    }

    /**
     * VIEW and FLASH are overview modes, PLAY to AUTOSCROLL are play modes, ANIMTOPLAY and
     * ANIMTOVIEW zoom between them, COMPLETION through ENDWINSEQ form the win sequence, and THEEND
     * is final.
     */
    public enum Mode {
        START, VIEW, FLASH, PLAY, MOVE, FLING, DRAW, AUTOSCROLL,
        ANIMTOPLAY, ANIMTOVIEW, COMPLETION, ANIMTOPUZZ, SHOWPUZZ,
        SHOWPIC, ANIMTOQUOTE, SHOWQUOTE, ENDWINSEQ, THEEND;

        /**
         * Linear search by exact name; a null or unknown name returns defOption instead of
         * throwing as valueOf would.
         */
        static Mode fromName(String search, Mode defOption) {
            for (Mode option : Mode.values()) {
                if (option.name().equals(search)) {
                    return option;
                }
            }
            return defOption;
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            captureTouchCenter();
            PointF cursor = ObjectPool.obtainPoint();
            cursor.set(event.getX(), event.getY());
            MatrixTransform viewMatrix = new MatrixTransform(getMatrix());
            PointF translated = ObjectPool.obtainPoint();
            // The event here was already transformed by the view matrix in onTouchEvent; it is
            // mapped back through the inverse before the cell lookup.
            viewMatrix.inverseMapPoint(translated, cursor);
            boolean handled = onDoubleTapAt(translated) || super.onDoubleTap(event);
            ObjectPool.recycle(translated);
            ObjectPool.recycle(cursor);
            return handled;
        }

        @Override
        public boolean onFling(MotionEvent prevMove, MotionEvent curMove, float velocityX, float velocityY) {
            if (!isGameActive()) {
                return true;
            }
            PuzzleFragment grid = PuzzleActivity.getGridFragment();
            if (grid == null) {
                return true;
            }
            if (getCurMode() == Mode.START) {
                return true;
            }
            if (prevMove == null || curMove == null) {
                return true;
            }
            if (getCurMode() != Mode.MOVE) return true;
            if (panRangeX.span() == 0 && panRangeY.span() == 0) return true;
            flingVelocity.set(velocityX, velocityY);
            transitionTo(Mode.FLING);
            return true;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final PointF focusPoint = new PointF();

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isGameActive()) return true;
            if (getCurMode() == Mode.START) return true;

            // Pinches are ignored unless a pointer is tracked; a tap in VIEW or FLASH leaves none.
            if (activePointer == MotionEvent.INVALID_POINTER_ID) {
                return true;
            }
            float scaleBy = detector.getScaleFactor();
            // Factors that are NaN or outside 0.1..10 are dropped, and changes within 0.1 percent
            // of 1 return false.
            if (Float.isNaN(scaleBy) ||
                    scaleBy > 10 ||
                    scaleBy < 0.1f) {
                return true;
            }
            if (scaleBy <= 0.999 || scaleBy >= 1.001) {
                MatrixTransform scratch = new MatrixTransform(getMatrix());
                PointF translate = new PointF();
                final float startScale = scratch.scaleAndOffset(translate);
                // If clamping leaves the scale unchanged, false is returned, so the detector keeps
                // measuring from its earlier span.
                float newScale = startScale * scaleBy;
                newScale = scaleLimiter.clamp(newScale);
                if (newScale == startScale) return false;
                captureTouchCenter();
                PointF unscaledFocus = new PointF();
                scratch.inverseMapPoint(unscaledFocus, focusPoint);
                // Keeps the pinch focus fixed on screen: a grid point u shows at s * u + t, so
                // going from s to s' needs t + (s - s') * u. Example: s 2, s' 3, u.x 100 shifts x
                // by -100.
                float shiftX = (startScale - newScale) * unscaledFocus.x;
                float shiftY = (startScale - newScale) * unscaledFocus.y;
                translate.set(shiftX + translate.x, shiftY + translate.y);
                scratch.setScale(newScale);
                scratch.postTranslate(translate.x, translate.y);
                setMatrix(scratch);
                setTranslationRanges(newScale);
                setSavedMatrix(scratch);
                TileViewOwner scale = TileManager.getInstance().selectView(TileManager.ViewMode.PLAY);
                if (scale == null) {
                    endGame();
                    return false;
                }
                Rect bounds = getVisibleArea(ObjectPool.obtainRect());
                PuzzleFragment grid = PuzzleActivity.getGridFragment();
                if (grid != null) {
                    int flyby = grid.getCellSize();
                    bounds.inset(-flyby, -flyby);
                }
                scale.showRect(bounds, true);
                ObjectPool.recycle(bounds);
                return true;
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (activePointer == MotionEvent.INVALID_POINTER_ID) {
                return false;
            }
            // The focus is taken once at the start, so the zoom centre stays where the pinch
            // began.
            focusPoint.set(detector.getFocusX(), detector.getFocusY());
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }
}
