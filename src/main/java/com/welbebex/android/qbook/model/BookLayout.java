/*
 * The book as a whole, built once by load(). On first start load() turns the bundled SQL into
 * book.db, then opens the database read-only. The private constructor reads every book-wide table
 * and then the database is closed again. The page size depends on orientation, and the scale
 * fitting that page on the screen is multiplied into every position that Page and Element keep.
 * Only the page rows come in here. Each Page loads its own elements and triggers later from a
 * database it is given, which getDatabasePath() can open.
 */
package com.welbebex.android.qbook.model;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.welbebex.android.qbook.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The book: its database, page size (768 x 1024 in portrait, swapped in landscape), the scale that
 * fits a page on the screen, its pages, the texts that resume scenes in the reader's language and
 * the book-level audio.
 */
public class BookLayout implements Serializable {
    /** The book's schema and content, run into the database at first start */
    public static final String BOOK_SQL = "book.sql";
    private final String databasePath;
    private final double width;
    private final double height;
    private final double scale;
    private final List<Page> pages = new ArrayList<Page>();
    /**
     * Only rows in the reader's language are read. Several rows for one page number keep the last
     * one read.
     */
    private final Map<Integer, PlaybackInfo> playbackInfos = new HashMap<Integer, PlaybackInfo>();
    private final Element assetElement;
    private final ActivityStatus activityStatus;

    private BookLayout(Context context, SQLiteDatabase db, String databasePath) {
        this.databasePath = databasePath;
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        width = landscape ? 1024 : 768;
        height = landscape ? 768 : 1024;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller ratio wins, so the whole page fits on screen. A 1080 x 1920 portrait screen
        // gives min(1080/768, 1920/1024) = min(1.406, 1.875) = 1.406.
        scale = Math.min(metrics.widthPixels / width, metrics.heightPixels / height);

        try (Cursor c = db.rawQuery("SELECT recording_enabled, painting_enabled, background_music_disabled FROM BOOK", null)) {
            // Assumes the BOOK table has exactly one row. Any later rows are ignored.
            c.moveToFirst();
            activityStatus = new ActivityStatus(c.getInt(0) == 1, c.getInt(1) == 1, c.getInt(2) == 1);
        }
        // Sorting by page_number fixes the order of getPages(), whatever the ids are.
        try (Cursor c = db.rawQuery("SELECT id, page_number, title, width, height FROM PAGES ORDER BY page_number", null)) {
            while (c.moveToNext()) {
                pages.add(new Page(c.getInt(0), c.getInt(1), c.getString(2), c.getDouble(3), c.getDouble(4), this));
            }
        }
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
        try (Cursor c = db.rawQuery("SELECT page_number, element_id FROM PLAYBACK_INFOS WHERE language = ?", new String[]{language})) {
            while (c.moveToNext()) {
                playbackInfos.put(c.getInt(0), new PlaybackInfo(c.getInt(1)));
            }
        }
        // Book-level assets hang on the element that no page holds
        List<Element> bookElements = Page.loadElements(db, null, "page_id IS NULL", null, scale);
        // Null when there is no such element. getAssets() then throws, which PaintActivity would
        // hit.
        assetElement = bookElements.isEmpty() ? null : bookElements.get(0);
    }

    /**
     * Opens the book, making its database from the bundled SQL when it does not exist yet.
     */
    public static BookLayout load(Context context) {
        File file = context.getDatabasePath("book.db");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // The database is built under a temporary name and renamed only once it is complete.
            // An interrupted first start therefore never leaves a book.db that would skip this
            // step.
            File partial = new File(file.getPath() + ".part");
            // Removes what a previous interrupted build left behind.
            partial.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(partial, null);
            try (InputStream in = context.getAssets().open(BOOK_SQL)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Running the whole script in one transaction makes the many inserts fast, since
                // they commit together.
                db.beginTransaction();
                // Statements end with a semicolon at the end of a line; values may hold others.
                for (String statement : out.toString("UTF-8").split(";\\s*\\n")) {
                    // Blank chunks, such as text after the last semicolon, are skipped, because
                    // execSQL rejects empty statements.
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (IOException e) {
                throw new IllegalStateException("The book's SQL cannot be read", e);
            } finally {
                // Closing before the rename means the finished file is complete on disk when it
                // takes the real name.
                db.close();
            }
            partial.renameTo(file);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            // Every query runs inside the constructor, so the connection can be closed as soon as
            // it returns.
            return new BookLayout(context, db, file.getPath());
        } finally {
            db.close();
        }
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    public List<Page> getPages() {
        return pages;
    }

    /** Keyed by page number */
    public Map<Integer, PlaybackInfo> getPlaybackInfos() {
        return playbackInfos;
    }

    public Element getAssetElement() {
        return assetElement;
    }

    public List<Asset> getAssets() {
        return assetElement.getAssets();
    }

    public ActivityStatus getActivityStatus() {
        return activityStatus;
    }
}
