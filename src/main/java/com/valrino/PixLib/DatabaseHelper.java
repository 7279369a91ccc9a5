/*
 * Lazily opens one SQLiteDatabase at dbFile, first creating the file from a bundled asset when it
 * does not exist. getReadableDatabase and close are synchronized and share the db field. The first
 * call opens the file, and any call after close opens it afresh because close drops the handle.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens a database file, copying it from an asset first if it is missing. */
public class DatabaseHelper {
    private final Context context;
    private final File dbFile;
    private final String assetName;
    private final boolean readOnly;
    private SQLiteDatabase db;

    public DatabaseHelper(Context context, File dbFile, int version, String assetName, boolean readOnly) {
        this.context = context;
        this.dbFile = dbFile;
        this.assetName = assetName;
        this.readOnly = readOnly;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        // Also reopens when the handle was closed elsewhere.
        if (db == null || !db.isOpen()) {
            // The asset is copied only when the file is absent; an existing file is never
            // replaced.
            if (!dbFile.exists()) copyAsset();
            // readOnly chooses the open mode whatever the method name says; NO_LOCALIZED_COLLATORS
            // skips the locale collator, so the file needs no android_metadata table.
            int flags = (readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE)
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, flags);
        }
        return db;
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /** Copies to a temporary file first, so a failed copy leaves no partial database. */
    private void copyAsset() {
        File parent = dbFile.getParentFile();
        // A directory that cannot be made shows up as an IOException from FileOutputStream below.
        if (parent != null) parent.mkdirs();
        File tmp = new File(dbFile.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            tmp.delete();
            throw new IllegalStateException("cannot copy asset " + assetName, e);
        }
        // The rename is the last step, so dbFile appears only after the copy has been fully
        // written.
        if (!tmp.renameTo(dbFile)) {
            tmp.delete();
            throw new IllegalStateException("cannot create " + dbFile);
        }
    }
}
