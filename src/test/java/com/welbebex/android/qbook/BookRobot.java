package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.views.PageFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the book as Android would, from the manifest's launcher intent, and waits for pages that
 * load on their own thread.
 */
public final class BookRobot {
    private BookRobot() {
    }

    /**
     * ShadowMediaPlayer stands for the device's player: each source plays for its asset's duration
     * in the book, other files for a second.
     */
    public static void givePlayersMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Uri uri = Uri.parse(source.toString());
            int millis = 1000;
            if ("content".equals(uri.getScheme())) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(uri.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try (Cursor c = db.rawQuery("SELECT duration FROM ASSETS WHERE id = ?", new String[]{uri.getQueryParameter("id")})) {
                    if (c.moveToFirst()) {
                        millis = (int) Math.round(c.getDouble(0) * 1000);
                    }
                } finally {
                    db.close();
                }
            }
            return new ShadowMediaPlayer.MediaInfo(millis, 0);
        });
    }

    public static ActivityController<BookActivity> start() {
        givePlayersMediaInfo();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, launcher).setup();
        waitForPage(controller.get());
        return controller;
    }

    /** Idles the main looper until the page shown has loaded and attached its views */
    public static PageFragment waitForPage(BookActivity activity) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            PageFragment page = activity.getPageFragment();
            if (page != null && page.isContentReady()) {
                idle(200);
                return page;
            }
            idle(20);
        }
        throw new AssertionError("page " + activity.getCurrentPageNumber() + " did not load");
    }

    /** Lets real threads work for a while, running what they post to the main looper */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
