/*
 * Hands out app storage directories through a lazily created singleton. The root starts as a
 * placeholder and is resolved to the application's files directory on first use by getRootDir.
 * resetRootDir restores the placeholder, so the next call resolves it again.
 */
package com.valrino.PathPixLib;

import java.io.File;

public class StorageDirs {

  private static class InstanceHolder {

    static final StorageDirs instance = new StorageDirs();
  }

  private File rootDir;

  private StorageDirs() {
    rootDir = new File("");
  }

  public static StorageDirs getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Creates only the last path level and ignores whether creation succeeded, so callers get the
   * File either way.
   */
  public static File getSubDir(String dirname) {
    File subDir = new File(getRootDir(), dirname);
    if (!subDir.exists()) {
      subDir.mkdir();
    }
    return subDir;
  }

  public static File getRootDir() {
    getInstance().ensureRootDir();
    return getInstance().rootDir;
  }

  public static File getDatabaseDir() {
    PPApplication app = PPApplication.getInstance();
    File dbFile = app.getApplicationContext().getDatabasePath("FOO");
    File dbDir = dbFile.getParentFile();
    if (!dbDir.exists()) {
      dbDir.mkdirs();
    }
    return dbDir;
  }

  private void ensureRootDir() {
    if (rootDir.getName().isEmpty()) {
      PPApplication app = PPApplication.getInstance();
      rootDir = app.getApplicationContext().getFilesDir();
    }
  }

  public void resetRootDir() {
    rootDir = new File("");
  }

}
