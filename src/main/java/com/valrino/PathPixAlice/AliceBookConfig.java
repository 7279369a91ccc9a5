/*
 * Supplies the Alice edition's game settings through GameCallbacks and maps puzzle numbers onto
 * the twelve book chapters. The CHAPTERS table stores only each chapter's last puzzle, so
 * chapterStartPage, chapterEndPage and chapterForPage derive ranges from neighbouring entries. The
 * config and store objects are static and built lazily: getInstance fills the config on its first
 * call, and getDialogHelper builds the store on its first call. openPage resolves a puzzle's
 * chapter and starts the Book screen with the chapter and puzzle numbers as "chnum" and "pnum"
 * extras.
 */
package com.valrino.PathPixAlice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.valrino.PathPixLib.BaseGameActivity;
import com.valrino.PathPixLib.DialogHelper;
import com.valrino.PathPixLib.GameCallbacks;
import com.valrino.PathPixLib.Geometry;
import com.valrino.PathPixLib.PPApplication;
import com.valrino.PixLib.ColorUtil;
import com.valrino.PixLib.StoreInfo;

import java.util.EnumMap;

/**
 * ============================================================================
 * Alice book configuration and chapter tables.
 * ============================================================================
 */

public class AliceBookConfig implements GameCallbacks {
  /**
   * Both are assigned in the static block; blueTint becomes the only entry of config.cells.
   */
  private static final int blueTint, redTint;

  /**
   * Describes one book chapter; the format strings keep two %d slots, suited to a first and last
   * puzzle number.
   */
  public static class ChapterInfo {

    final String titleFormat; // e.g. "Ch I: #%d-%d".
    final
    String chapterTitle;  // e.g. "Chapter I".
    final String fullTitle;   // e.g. "Chapter I, #%d-%d, Down the Rabbit Hole".
    /**
     * Chapter ranges are derived from this value, so entries in CHAPTERS must have strictly
     * increasing lastPage values.
     */
    int lastPage; // last puzzle number in this chapter.

    ChapterInfo(String titleFormat, String chapterTitle, String fullTitle, int lastPage) {
      this.titleFormat = titleFormat;
      this.chapterTitle = chapterTitle;
      this.fullTitle = fullTitle;
      this.lastPage = lastPage;
    }
  }
// ======================================================================
// Support classes. Singleton.
// ======================================================================

  /*
   * Single instance, created lazily by the holder class.
   */
  private static class InstanceHolder {
    /**
     * The holder class is initialized only on first access to INSTANCE, which gives lazy,
     * thread-safe creation without locking.
     */
    static final AliceBookConfig INSTANCE = new AliceBookConfig();
  }
  static final ChapterInfo[] CHAPTERS;

  static {

    // Chapter n covers the puzzles after chapter n-1's lastPage up to its own, e.g. Chapter II is
    // puzzles 4 to 7.
    CHAPTERS = new ChapterInfo[]{
        new ChapterInfo("Ch I: #%d-%d", "Chapter I", "Chapter I, #%d-%d, Down the Rabbit Hole", 3),
        new ChapterInfo("Ch II: #%d-%d", "Chapter II", "Chapter II, #%d-%d, The Pool of Tears", 7),
        new ChapterInfo("Ch III: #%d-%d", "Chapter III", "Chapter III, #%d-%d, A Caucus-Race and a Long Tale", 9),
        new ChapterInfo("Ch IV: #%d-%d", "Chapter IV", "Chapter IV, #%d-%d, The Rabbit Sends in a Little Bill", 14),
        new ChapterInfo("Ch V: #%d-%d", "Chapter V", "Chapter V, #%d-%d, Advice from a Caterpillar", 18),
        new ChapterInfo("Ch VI: #%d-%d", "Chapter VI", "Chapter VI, #%d-%d, Pig and Pepper", 23),
        new ChapterInfo("Ch VII: #%d-%d", "Chapter VII", "Chapter VII, #%d-%d, A Mad Tea-Party", 26),
        new ChapterInfo("Ch VIII: #%d-%d", "Chapter VIII", "Chapter VIII, #%d-%d, The Queen's Croquet-Ground", 30),
        new ChapterInfo("Ch IX: #%d-%d", "Chapter IX", "Chapter IX, #%d-%d, The Mock Turtle's Story", 32),
        new ChapterInfo("Ch X: #%d-%d", "Chapter X", "Chapter X, #%d-%d, The Lobster Quadrille", 35),
        new ChapterInfo("Ch XI: #%d-%d", "Chapter XI", "Chapter XI, #%d-%d, Who Stole the Tarts?", 39),
        new ChapterInfo("Ch XII: #%d-%d", "Chapter XII", "Chapter XII, #%d-%d, Alice's Evidence", 42)};
    blueTint = Color.argb(255, 204, 204, 255);
    redTint = Color.argb(255, 255, 204, 204);
  }

  private static StoreInfo store = null; // store links.
  private static GameCallbacks.Config config = null; // shared game config.

  /*
   * initConfig - initialize the shared game config.
  */
  @SuppressWarnings("SameParameterValue")
  private static void initConfig(Context context) {
    // Each call replaces the shared config; getInstance calls this only while config is still
    // null.
    config = new GameCallbacks.Config();
    float bgShade = 0.7f;
    config.dialogBackground = ColorUtil.fromFloats(0f, 0f, 0f, bgShade); // translucent black.
    config.levelVersion = -1;
    config.geometry = Geometry.COOKIE;
    config.complete = false;
    config.cells = new int[1];
    config.cells[0] = blueTint;

    config.toolbarHeight = context.getResources().getDimensionPixelSize(R.dimen.tbHeight);
    // Integer.parseInt throws NumberFormatException if the version string resource is not a plain
    // integer.
    config.versionCode = Integer.parseInt(context.getResources().getString(R.string.app_versionCode));
  }

  /*
   * getInstance - get the single shared instance.
   *
   * Note: initConfig() is called the first time we get here,
   * using the application context.
   */
  static AliceBookConfig getInstance() {
    // The config is filled before the instance is returned, so getOptions on that instance does
    // not return null.
    if (config == null) {
      initConfig(PPApplication.getInstance().getApplicationContext());
    }
    return InstanceHolder.INSTANCE;
  }
  private AliceBookConfig() {  }

  static int chapterCount() { return CHAPTERS.length; }
  /**
   * Chapters are numbered from 1; any other number gives 0, e.g. chapter 2 starts at
   * CHAPTERS[0].lastPage + 1 = 4.
   */
  static int chapterStartPage(int chapterNum) {
    int page = 0;
    if (chapterNum > 0 && chapterNum <= chapterCount()) {
      page = (chapterNum == 1) ? 1 : (CHAPTERS[chapterNum - 2].lastPage + 1);
    }
    return page;
  }

  /**
   * Chapter 2 gives CHAPTERS[1].lastPage = 7; an out-of-range chapter gives 0.
   */
  static int chapterEndPage(int chapterNum) {
    int page = 0;
    if (chapterNum > 0 && chapterNum <= chapterCount()) {
      page = CHAPTERS[chapterNum - 1].lastPage;
    }
    return page;
  }

  /*
   * chapterForPage - find chapter this puzzle belongs to, 0 if none.
   */
  static int chapterForPage(int pageNum) {
    // Starts at the last chapter and walks back while the previous chapter still reaches pageNum,
    // then converts the index to a 1-based number. Page 8: the walk stops at index 2 because
    // CHAPTERS[1].lastPage is 7, giving Chapter III; pages below 1 or above 42 give 0.
    int chapter = chapterCount() - 1;
    if (pageNum >= 1 && pageNum <= CHAPTERS[chapter].lastPage) { // check last.
      while (chapter > 0 && CHAPTERS[chapter - 1].lastPage >= pageNum) {
        --chapter;
      }
      ++chapter;
    }
    else {
      chapter = 0;
    }
    return chapter;
  }

  /**
   * A puzzle outside every chapter opens the book with chapter 0.
   */
  static void openPage(BaseGameActivity act, int pageNum) {
    openBook(act, pageNum, chapterForPage(pageNum));
  }

  static void openBook(BaseGameActivity act, int pageNum, int chNum) {
    final Intent intent = new Intent(act, Book.class);
    Bundle extras = new Bundle();
    extras.putInt("chnum", chNum);
    extras.putInt("pnum", pageNum);
    intent.putExtras(extras);
    act.startActivity(intent);
  }

  @Override
  public StoreInfo getDialogHelper(Activity owner) {
    // Built once from the first owner's string resources and then reused for every later owner.
    if (store == null) {
      store = StoreInfo.create(
              owner.getString(R.string.storeName),
              owner.getString(R.string.storeID),
              owner.getString(R.string.browseID));
    }
    return store;
  }

  @Override
  public GameCallbacks.Config getOptions() {
    return config;
  }

  /**
   * Registers the activity class that each screen opens.
   */
  @Override
  public void initScreenTargets() {
    // map each screen to its activity class.
    EnumMap<BaseGameActivity.Screen, Class<? extends BaseGameActivity>> targetMap = new EnumMap<>(BaseGameActivity.Screen.class);
    targetMap.put(BaseGameActivity.Screen.Help, Help.class);
    targetMap.put(BaseGameActivity.Screen.Play, Play.class);
    targetMap.put(BaseGameActivity.Screen.Select, Select.class);
    targetMap.put(BaseGameActivity.Screen.TOC, TOC.class);
    targetMap.put(BaseGameActivity.Screen.Options, Options.class);
    BaseGameActivity.Screen.setTargets(targetMap);
  }

  /**
   * A new map is built on every call, pairing each sound event with its raw audio resource.
   */
  @Override
  public EnumMap<BaseGameActivity.SoundEvent, Integer> getSoundIds() {
    EnumMap<BaseGameActivity.SoundEvent, Integer> soundMap = new EnumMap<>(BaseGameActivity.SoundEvent.class);
    soundMap.put(BaseGameActivity.SoundEvent.COMPLETEDPATH, R.raw.completedpath);
    soundMap.put(BaseGameActivity.SoundEvent.ERASEDPATH, R.raw.erasedpath);
    soundMap.put(BaseGameActivity.SoundEvent.GONG, R.raw.gong);
    soundMap.put(BaseGameActivity.SoundEvent.GAMELOADED, R.raw.gameloaded);
    soundMap.put(BaseGameActivity.SoundEvent.WIN_TINKLE, R.raw.win_tinkle);

    soundMap.put(BaseGameActivity.SoundEvent.WIN_ZOOM, R.raw.win_zoom);
    return soundMap;
  }

  /**
   * ALICEBOOK is not in DialogType's default active set, so it must be enabled here before
   * DialogHelper will show it; its text is what showDialog reads for that type.
   */
  @Override
  public void initDialogs() {
    DialogHelper.DialogType.ALICEBOOK.setActive(true);
    DialogHelper.DialogType.ALICEBOOK.setText("You are an artist!", "By solving a puzzle you've now made your first illustration for Alice in Wonderland. Touch the book button next to the picture to get a bigger, better look at it. You can read the book too - it's all there for you to enjoy.");

  }
}
