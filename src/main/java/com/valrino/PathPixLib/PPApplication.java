/*
 * Stores the running Application in a static field at process start, then resets the storage root,
 * puzzle store, puzzle records and tile manager.
 */
package com.valrino.PathPixLib;

import android.app.Application;

public class PPApplication extends Application {
  private static PPApplication application = null;
  public static PPApplication getInstance() { return application; }

  @Override
  public void onCreate() {
    super.onCreate();
    PPApplication.application = this;
    StorageDirs.getInstance().resetRootDir();
    PuzzleStore.init();
    PuzzleRecord.clearPuzzles();
    com.valrino.PathPixLib.tiles.TileManager.getInstance().shutdown();
  }
}
