/*
 * Base activity for every game screen, holding the state they all share in statics:
 * screen-to-class targets, sound ids, the resumed flag, the level version and puzzle storage. The
 * constructor reads the subclass's GameCallbacks to set level version, geometry and dialog config.
 * onCreate then loads puzzles and the store, migrates old preferences, restores screen targets if
 * they were cleared, and sets up screen metrics and sound. Screens are opened with
 * startActivityForResult. A result of RESULT_FIRST_USER makes each parent finish in turn, and the
 * task root clears the shared state.
 */
package com.valrino.PathPixLib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrino.PixLib.ScreenMetrics;
import com.valrino.PixLib.SoundPlayer;
import com.valrino.PixLib.StoreInfo;
import com.valrino.util.log.Log;
import com.valrino.util.log.LogLevels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Base class for the app's activity screens.
 *
 */
public abstract class BaseGameActivity extends Activity {

    /**
     * Radius and offsets are in the units ScreenMetrics.toPixels converts from. A color of 0 means
     * no shadow, so the no-argument constructor gives a style whose apply does nothing.
     */
    public static class ShadowStyle {
        final float radius;
        final float dx;
        final float dy;
        final int color;

        public ShadowStyle() {
            this(0f, 0f, 0f, 0);
        }

        public ShadowStyle(final float radius, final float dx, final float dy, final int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }

        /**
         * A zero color leaves the view's current shadow layer untouched rather than clearing it.
         */
        public void apply(final BaseGameActivity context, TextView view) {
            if (this.color != 0) {
                view.setShadowLayer(context.units.toPixels(this.radius),
                        context.units.toPixels(this.dx),
                        context.units.toPixels(this.dy),
                        this.color);
            }
        }
    }

    /**
     * View.setBackground exists from API 16; older devices fall back to the deprecated
     * setBackgroundDrawable.
     */
    public static void setBackground(View v, Drawable drwble) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(drwble);
        }
        else {
            v.setBackgroundDrawable(drwble);
        }
    }

    /**
     * Version suffix used for the current solved picture files.
     */
    static int levelVersion = 0;

    /**
     * Param values used in the call to startActivityForResult()
     * for each screen that can be opened.
     *
     */
    public enum Screen {
        TOC,
        Help,
        Select,
        Play,
        Options;

        /**
         * Shared by all activities. It is null until setTargets runs, and resetState sets it back
         * to null, so getTargetClass needs onCreate's initScreenTargets call to have happened.
         */
        private static EnumMap<Screen, Class<?>> targets = null;

        public static void setTargets(EnumMap<Screen, ? extends Class<?>> info) {
            // The EnumMap copy means later changes to the caller's map do not affect the targets.
            targets = new EnumMap<Screen, Class<?>>(info);
        }

        static boolean isUnset() {
            return BaseGameActivity.Screen.targets == null;
        }

        public static void clearTargets() {
            targets = null;
        }

        /**
         * Returns null for a screen that has no entry in the map.
         */
        public Class<?> getTargetClass() {
            return this.targets.get(this);
        }

        public final int requestCode;

        Screen() {
            // Request codes follow declaration order: TOC 101, Help 102, Select 103, Play 104,
            // Options 105.
            this.requestCode = ordinal() + 101;
        }
    }

    public enum SoundEvent {
        COMPLETEDPATH,
        ERASEDPATH,
        GONG,
        GAMELOADED,
        WIN_TINKLE,
        WIN_ZOOM;

        private int rawId;

        private static void setRawIds(EnumMap<SoundEvent, Integer> rawIds) {
            for (SoundEvent fx: SoundEvent.values()) {
                // Every constant needs an entry in the map; a missing one unboxes null and throws
                // NullPointerException.
                fx.rawId = rawIds.get(fx);
            }
        }
    }

    /**
     * Atomic, so concurrent callers of nextId each get a distinct value, starting at 1.
     */
    private final static AtomicLong idCounter = new AtomicLong(1);
    private static int instanceCounter = 1;
    private static Level logLevel = LogLevels.DEFAULT;
    /**
     * One flag for all activities, set in onResume and cleared in onPause. When one screen starts
     * another, the old one pauses before the new one resumes, so the flag stays true while any
     * screen is in front.
     */
    private static boolean resumed = false;

    /**
     * True only between onResume and onPause, and cleared by finishGame; the click listeners
     * ignore input while it is false.
     */
    public boolean interactive = false;

    private final int instanceId;

    protected ScreenMetrics units;
    final DialogHelper dialogs;

    final View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive) {
                // The StoreInfo is fetched on each click, and rate only runs when canRate reports
                // support.
                StoreInfo details = getConfig().getDialogHelper(BaseGameActivity.this);
                if (details.canRate()) details.rate(BaseGameActivity.this, null);
            }
        }
    };

    final View.OnClickListener browseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive) {
                StoreInfo details = getConfig().getDialogHelper(BaseGameActivity.this);
                if (details.canBrowse())
                    details.browse(BaseGameActivity.this);
            }
        }
    };

    final View.OnClickListener helpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive) {
                openScreen(Screen.Help);
            }
        }
    };

    final View.OnClickListener optionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive) {
                openScreen(Screen.Options);
            }
        }
    };

    protected final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes only this screen; unlike finishGame, it sets no result, so parents stay
            // open.
            finish();
        }
    };

    /**
     * getConfig is called from this constructor, so a subclass's getConfig runs before the
     * subclass's own field initializers and must not depend on them.
     */
    public BaseGameActivity() {
        super();
        this.dialogs = new DialogHelper();
        Log.setLevel(logLevel);
        this.instanceId = instanceCounter++;
        GameCallbacks config = this.getConfig();

        // set global vars for shared class access:
        levelVersion = config.getOptions().levelVersion;
        // Geometry is static, so the last constructed activity's options decide it for the shared
        // puzzle and grid code.
        Geometry.setGeometry(config.getOptions().geometry);
        DialogHelper.init(config);
    }

    public abstract GameCallbacks getConfig();

    // returns a newly created File object used for saved games
    static File saveFile(int n) {
        // Returns saves/<n> under the storage root, for example saves/7 for puzzle 7.
        return new File(StorageDirs.getSubDir("saves"), String.valueOf(n));
    }

    // returns a newly created File object used for archived data
    static File picFile(int n, int version) {
        // Puzzle 7 gives pics/7 for version 0 and pics/7.v2 for version 2; a negative version
        // gives an empty-path File with no pics directory.
        String fn;
        if (version == 0) fn = String.valueOf(n);
        else if (version > 0) {
            fn = String.format(Locale.US, "%d.v%d", n, version);
        }
        else return new File("");
        return new File(StorageDirs.getSubDir("pics"), fn);
    }

    static File thumbFile(int n) {
        return new File(StorageDirs.getSubDir("thumbs"), String.valueOf(n));
    }

    static File currentPicFile(int n) {
        return picFile(n, levelVersion);
    }

    static boolean isAnyResumed() {
        return resumed;
    }

    /**
     * Clears screen targets, puzzle data, sounds and the storage root, so the next onCreate
     * reloads everything from scratch.
     */
    private static void resetState() {
        Screen.clearTargets();
        PuzzleStore.clear();
        PuzzleRecord.clearPuzzles();
        SoundPlayer.getInstance().release();
        StorageDirs.getInstance().resetRootDir();
    }

    /**
     * With levelVersion 2, puzzle 7 loses pics/7.v2 and pics/7. With 0 it loses only pics/7, and
     * with a negative level version no picture is deleted.
     */
    static void deleteFiles(int puzzleNumber) {
        saveFile(puzzleNumber).delete();
        thumbFile(puzzleNumber).delete();
        if (levelVersion >= 0) currentPicFile(puzzleNumber).delete();
        if (levelVersion > 0) picFile(puzzleNumber, 0).delete();
    }

    public static long nextId() {
        return idCounter.getAndIncrement();
    }

    /**
     * Sound ids are loaded only while the player still needs init. The array is indexed by ordinal,
     * so its order follows SoundEvent's declaration order.
     */
    private void applySoundSettings() {
        SoundPlayer prefs = SoundPlayer.getInstance();
        if (prefs.needsInit()) {
            SoundEvent.setRawIds(this.getConfig().getSoundIds());
            int[] rawIds = new int[SoundEvent.values().length];
            // Flattens the per-event ids into an array indexed by ordinal, the form
            // SoundPlayer.init takes.
            for (SoundEvent fx: SoundEvent.values()) rawIds[fx.ordinal()] = fx.rawId;
            prefs.init(this.getApplicationContext(), rawIds, PuzzleStore.getVolume());
        }
    }

    /**
     * From API 23 the theme-aware getColor is used, with a null theme; earlier APIs use the older
     * one-argument form.
     */
    public int getColorCompat(final int template) {
        Resources resources = this.getResources();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                resources.getColor(template,null) :
                resources.getColor(template);
    }

    public Drawable getDrawableCompat(final int template) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                this.getResources().getDrawable(template) :
                this.getResources().getDrawable(template, null);
    }

    /**
     * Asset path for a puzzle's solved picture, e.g. 12 gives SolvedImages/imageSolved12.png.
     */
    static String solvedImageName(final int number) {
        return String.format(Locale.US, "SolvedImages/imageSolved%d.png", number);
    }

    void openScreen(Screen screen) {
        // Requires the screen targets to be set; the request code lets onActivityResult see the
        // child's result.
        Intent intent = new Intent(BaseGameActivity.this, screen.getTargetClass());
        startActivityForResult(intent, screen.requestCode);
    }

    protected boolean isAvailable(DialogHelper.DialogType dlgType) {
        // An inactive type is never available. An OK-only type is available only until it has been
        // marked shown once; other types are available every time they are active.
        return dlgType.isActive() &&
                (!dlgType.isOkOnly() || (PuzzleStore.getShownCount(dlgType) <= 0));
    }

    void showDialog(DialogHelper.DialogType dlgType) {
        // Button presses go to dialogListener, which records the dialog as shown.
        dialogs.show(this, dlgType, dialogListener);
    }

    private void finishGame() {
        // RESULT_FIRST_USER makes each parent's onActivityResult call finishGame() in turn,
        // unwinding the whole stack. Only the task root resets the shared static state.
        setResult(RESULT_FIRST_USER); // tells the calling activity to finish too
        // Cleared before finish so no click is handled while the stack unwinds.
        interactive = false;
        boolean quitting = this.isTaskRoot();
        if (quitting) resetState();
        finish();
    }

    private static void markResumed() {
        resumed = true;
    }

    private static void markPaused() {
        resumed = false;
    }

    private void onSetup() {

    }

    /**
     * Brings stored data up to the current versionCode when the stored code is older. A stored
     * code of 0 or less falls back to the legacy PPPrefs "version" key, and if that is also 0 or
     * less this is a first run and only the current code is stored. Steps are cumulative, so a
     * code below 1022 gets both the preference and puzzle-state rebuild and the 1040 format
     * update. The new code is written last, so steps run again if migration stops part-way.
     */
    private void migrateOldPrefs() {

        int versionCode = this.getConfig().getOptions().versionCode;

        int oldVersionCode = PuzzleStore.getVersionCode();
        if (oldVersionCode < versionCode)
        {
            if (oldVersionCode <= 0) {
                oldVersionCode = this.getApplicationContext().
                        getSharedPreferences("PPPrefs", Context.MODE_PRIVATE).
                        getInt("version", 0);
                if (oldVersionCode <= 0) {
                    PuzzleStore.setVersionCode(versionCode);
                    return; // firstRun
                }
            }
            if (oldVersionCode < 1022) {
                SharedPreferences oldPrefs = this.getApplicationContext().
                        getSharedPreferences("PPPrefs", Context.MODE_PRIVATE);
                // Legacy defaults are lastseen 1 and volfactor 3 when the keys are absent.
                PuzzleStore.setLastSeen(oldPrefs.getInt("lastseen", 1));
                PuzzleStore.setVolume(oldPrefs.getInt("volfactor", 3));

                // check puzzle status
                File sf;
                File pf;
                // Puzzle numbers are 1-based and inclusive of the count. The state comes from the
                // files: a version-0 picture means SOLVED, else a save file means SAVED, else NEW.
                for (int i = 1; i <= PuzzleRecord.getPuzzleCount(); i++) {
                    PuzzleStore.PuzzleRecord puzzle = PuzzleStore.getRecord(i);
                    pf = picFile(i, 0);
                    if (pf.exists()) {
                        puzzle.setState(PuzzleStore.PuzzleState.SOLVED);
                        puzzle.setSolved(true);
                    }
                    else {
                        sf = saveFile(i);
                        if (sf.exists()) {
                            puzzle.setState(PuzzleStore.PuzzleState.SAVED);
                            puzzle.setSolved(false);
                        }
                        else {
                            puzzle.setState(PuzzleStore.PuzzleState.NEW);
                            puzzle.setSolved(false);
                        }
                    }
                }
                // One save after the loop persists all rebuilt records together.
                PuzzleStore.save();
            }
            if (oldVersionCode < 1040) {
                PuzzleStore.updateFormat();
            }
            onSetup();
            PuzzleStore.setVersionCode(versionCode);
        }
    }

    public void setShadow(TextView tv, float radius, float dx, float dy, int color) {
        // Unlike ShadowStyle.apply, this sets the shadow even when color is 0.
        tv.setShadowLayer(this.units.toPixels(radius), this.units.toPixels(dx), this.units.toPixels(dy), color);
    }

    public int getMemoryClass2() {
        // Per-app heap limit in megabytes as reported by ActivityManager.
        return ((ActivityManager)getSystemService(Activity.ACTIVITY_SERVICE)).getMemoryClass();
    }

    //--------------------------------------------------
    // Activity
    //--------------------------------------------------
    @Override
    protected void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // A child that finished with RESULT_FIRST_USER makes this activity finish the same way;
        // other results are ignored here.
        if (resultCode == RESULT_FIRST_USER) finishGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Puzzles and the store must be loaded before migration, which reads and writes them.
        // Unset screen targets mean the shared state was reset or never set up, so they are set
        // again.
        PuzzleRecord.loadPuzzles();
        PuzzleStore.load();

        migrateOldPrefs();

        if (Screen.isUnset()) {
            getConfig().initScreenTargets();
        }
        // The shared data is loaded before super.onCreate, and units is created right after it.
        // Subclass onCreate methods that call super first, as HelpActivity does, can therefore use
        // units.
        super.onCreate(savedInstanceState);
        this.units = new ScreenMetrics(this);
        this.applySoundSettings();
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still open, including one kept open across a configuration change by
        // onStop.
        this.dialogs.dismissDialog();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        // Input is turned off before pausing so late clicks are ignored; sound is paused for every
        // screen.
        this.interactive = false;

        SoundPlayer.getInstance().pause();
        super.onPause();
        markPaused();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Input is turned on only after the platform resume completes.
        this.interactive = true;
        markResumed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a showing dialog is recorded: its type name and whether the activity is being
        // recreated for a configuration change.
        if (this.dialogs.isShowing()) {
            outState.putString("dlgtype", this.dialogs.getType().name());
            outState.putBoolean("configchange", isConfigChanging());
        }
    }

    // called when the activity becomes visible to the user
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Only non-dismissable dialogs are closed on stop; others stay open across it. Since API 28
        // the state is saved after onStop, so across a configuration change the dialog stays open
        // to be saved (onDestroy closes it).
        if (!this.dialogs.isDismissable() && !isConfigChanging()) {
            this.dialogs.dismissDialog();
        }
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Never returns null. A missing asset or an undecodable image yields a BitmapDrawable whose
     * getBitmap is null.
     */
    BitmapDrawable loadSolvedImage(final int puzzleNumber) {
        AssetManager assetMgr = getAssets();
        InputStream ioImage;
        try {
            ioImage = assetMgr.open(solvedImageName(puzzleNumber), AssetManager.ACCESS_BUFFER);
        } catch (IOException e) {
            e.printStackTrace();
            return  new BitmapDrawable(getResources(), (Bitmap)null);
        }
        // This constructor decodes the whole stream at once, so the stream can be closed right
        // after.
        BitmapDrawable image = new BitmapDrawable(getResources(), ioImage);
        try {
            ioImage.close();
        } catch (IOException e) {
            // ignore
        }
        if (image.getBitmap() != null) return image;
        else return  new BitmapDrawable(getResources(), (Bitmap)null);
    }

    boolean isConfigChanging() {
        // Nonzero only while the activity is being torn down for a configuration change.
        return getChangingConfigurations() != 0;
    }

    final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (interactive) {
                // Any button marks the dialog type as shown, which hides OK-only dialogs from
                // isAvailable afterwards; only the positive button opens Help.
                PuzzleStore.markShown(dialogs.getType());
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openScreen(Screen.Help);
                }
            }
        }
    };
}
