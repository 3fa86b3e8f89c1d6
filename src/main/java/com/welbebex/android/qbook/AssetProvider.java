/*
 * Serves book assets to players through a content URI. Only openFile does work; the query, insert,
 * update, delete and type calls return null or 0. The URI path is the absolute path of a book's
 * SQLite file, and the "id" query parameter names the row to look up in its ASSETS table. The
 * packed asset named there is copied once into the cache folder, and later calls reuse that copy.
 * A read-only descriptor on the copy is returned.
 */
package com.welbebex.android.qbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answers content://<package><book database path>?id=<asset id> with the asset's file: the id is
 * looked up in that book's ASSETS table and the file read from the app's assets.
 */
public class AssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = uri.getQueryParameter("id");
        String fileName = null;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(uri.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT file_name FROM ASSETS WHERE id = ?", new String[]{id})) {
            // Only the first matching row is used; no row leaves fileName null.
            if (c.moveToFirst()) {
                fileName = c.getString(0);
            }
        } catch (RuntimeException e) {
            throw new FileNotFoundException("No book at " + uri.getPath());
        }
        if (fileName == null) {
            throw new FileNotFoundException("No asset " + id + " in " + uri.getPath());
        }
        // Assets are packed in the app; players need a file they can seek in
        File copy = new File(getContext().getCacheDir(), "assets/" + id + "-" + new File(fileName).getName());
        // A copy left by an earlier call is served as is, so the asset is read from the package
        // only once.
        if (!copy.exists()) {
            try (InputStream in = getContext().getAssets().open(fileName)) {
                copy(in, copy);
            } catch (IOException e) {
                // Removes a partly written copy so that the exists check above does not serve it
                // next time.
                copy.delete();
                throw new FileNotFoundException("Asset file " + fileName + " cannot be read");
            }
        }
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes a stream into a file, making its folder.
     */
    public static void copy(InputStream in, File file) throws IOException {
        // Creates the folder if needed; FileOutputStream replaces any earlier file. The caller
        // still owns and closes the input stream.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end; only the bytes actually read are written, since the last
            // chunk is usually shorter than 8192.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
