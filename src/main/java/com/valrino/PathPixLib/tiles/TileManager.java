/*
 * Process-wide coordinator for the PLAY and VIEW tile sets, the view owners that show them, and
 * the shared bitmap pool. init must run before createViews, which reads the sets; showIn or
 * addViews then places the views, and selectView switches the active owner. With a scale factor of
 * 0 both modes share one set and one owner, and isSingleSet reports true. Cell changes reach every
 * active set through queueDraw.
 */
package com.valrino.PathPixLib.tiles;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleFragment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class TileManager {

    private final EnumMap<ViewMode, TileViewOwner> viewsByMode;
    private final List<TileViewOwner> views;

    private final EnumMap<ViewMode, TileSet> setsByMode;
    private final List<TileSet> activeSets;

    private final TilePool pool;
    /**
     * Index passed to rectForIndex to size the base tile.
     */
    private final int span = 5;

    /**
     * Lazy singleton through the Instance holder class, built on first call.
     */
    public static TileManager getInstance() {
        return Instance.INSTANCE;
    }

    private TileManager() {
        this.setsByMode = new EnumMap<>(ViewMode.class);
        this.activeSets = new ArrayList<>();
        this.views = new ArrayList<TileViewOwner>();
        this.viewsByMode = new EnumMap<>(ViewMode.class);
        // Pool created with size 256; setPoolSize changes it.
        this.pool = new TilePool(256);
    }

    public TileSet getSet(ViewMode mode) {
        return this.setsByMode.get(mode);
    }

    public void setPoolSize(int size) {
        this.pool.resize(size);
    }

    public void createViews(Activity act) {
        this.viewsByMode.clear();
        this.views.clear();
        TileSet tsPlay = this.setsByMode.get(ViewMode.PLAY);
        TileViewOwner pvo = new TileViewOwner(act, tsPlay);
        this.viewsByMode.put(ViewMode.PLAY, pvo);
        this.views.add(pvo);
        TileSet tsView = this.setsByMode.get(ViewMode.VIEW);
        // With one set for both modes, VIEW maps to the PLAY owner and views holds that owner
        // once, so its views are not added twice.
        TileViewOwner vvo = pvo;
        if (tsPlay != tsView) {
            vvo = new TileViewOwner(act, tsView);
            this.views.add(vvo);
        }
        this.viewsByMode.put(ViewMode.VIEW, vvo);
    }

    /**
     * The VIEW owner's views are added first; a separate PLAY owner's views come after, so they
     * sit above in the parent's drawing order.
     */
    public void showIn(ViewGroup parent) {
        TileViewOwner view = this.viewsByMode.get(ViewMode.VIEW);
        view.addViews(parent);
        if (! this.isSingleSet()) {
            TileViewOwner play = this.viewsByMode.get(ViewMode.PLAY);
            play.addViews(parent);
        }
    }

    public void queueDraw(Cell cell, long startId) {
        for (TileSet set : this.activeSets)
            set.queueDraw(cell, startId);
    }

    public void init(PuzzleFragment p, int scaleFactor) {
        this.setsByMode.clear();
        this.activeSets.clear();

        Rect rect = p.rectForIndex(span, new Rect());

        // A scale factor of 0 gives one set, labelled COMBO, serving both modes.
        String setName = (scaleFactor == 0 ? "COMBO" : ViewMode.PLAY.toString());

        TileSet tsPlay = new TileSet(p, setName, rect);
        this.setsByMode.put(ViewMode.PLAY, tsPlay);
        this.activeSets.add(tsPlay);
        if (scaleFactor == 0)
            this.setsByMode.put(ViewMode.VIEW, tsPlay);
        else {
            // The VIEW set is derived from the PLAY set at zoom scaleFactor.
            TileSet tsView = new TileSet(p, ViewMode.VIEW.toString(), tsPlay, scaleFactor);
            this.setsByMode.put(ViewMode.VIEW, tsView);
            this.activeSets.add(tsView);
        }
    }

    TilePool getPool() {
        return pool;
    }

    TileViewOwner getViewOwner(ViewMode mode) {
        return this.viewsByMode.get(mode);
    }

    public enum ViewMode {
        PLAY,
        VIEW,
    }

    private static class Instance {
        static final TileManager INSTANCE = new TileManager();
    }

    public void addViews(ViewGroup layout) {
        for (TileViewOwner view : this.views)
            view.addViews(layout);
    }

    /**
     * Only the owner for mode ends up active; a shared owner is set active twice. Returns null if
     * any mode has no owner, possibly after some owners were updated, and null before createViews.
     */
    public TileViewOwner selectView(ViewMode mode) {
        TileViewOwner owner = this.viewsByMode.get(mode);
        if (owner != null) {
            for (ViewMode m : ViewMode.values()) {
                TileViewOwner tvo = this.viewsByMode.get(m);
                if (tvo == null)
                    return null;
                tvo.setActive(tvo == owner);
            }
        }

        return owner;
    }

    public void trimPool() {
        this.pool.flush();
    }

    public void clearPool() {
        this.pool.clearTiles();
    }

    public boolean isSingleSet() {
        return this.activeSets.size() <= 1;
    }

    /**
     * The inverse of showIn: takes every owner's views out of the parent.
     */
    public void removeFrom(ViewGroup parent) {
        for (TileViewOwner view : this.views)
            view.removeFrom(parent);
    }

    public void clearViews() {
        for (TileViewOwner view : this.views)
            view.clear();
    }

    /**
     * Views are cleared, the pool flushed, then each set cancels loads and evicts; maps and owner
     * lists are emptied last, so init and createViews must run again before reuse.
     */
    public void shutdown() {
        this.clearViews();
        this.pool.flush();
        for (TileSet ts : this.activeSets)
            ts.release();
        this.setsByMode.clear();
        this.activeSets.clear();
        for (TileViewOwner tv : this.views)
            tv.release();
        this.viewsByMode.clear();
        this.views.clear();
    }

    /**
     * Every tile is set for a full redraw; pooled bitmaps stay.
     */
    public void resetSets() {
        for (TileSet ts : this.activeSets)
            ts.resetTiles();
    }
}
