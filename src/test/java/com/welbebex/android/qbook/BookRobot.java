/*
 * Static helpers shared by the Robolectric tests. start clears process-wide state, teaches the
 * shadow player the book's asset durations, launches BookActivity from the launcher intent and
 * waits for page one. Two clocks are in use. advance and frames move Robolectric's fake time. idle
 * and waitForPage sleep in real time and drain the main looper, so work posted by page-loading
 * threads gets run. The remaining helpers send touches, build asset URIs and find links and
 * elements on a page.
 */
package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.views.AudioPlayerHolder;
import com.welbebex.android.qbook.views.ClickableLinkView;
import com.welbebex.android.qbook.views.PageFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the book as Android would, from the manifest's launcher intent, and waits for pages that
 * load on their own thread.
 */
public final class BookRobot {
    /**
     * Private constructor, since the class holds only static helpers.
     */
    private BookRobot() {
    }

    /**
     * ShadowMediaPlayer stands for the device's player: each asset of the book plays for its
     * duration in the book, other sources for a second.
     */
    public static void givePlayersMediaInfo() {
        // The provider runs for each data source a shadow player receives. Each call opens the
        // book database read-only, scans every asset and closes the database in finally, even when
        // it returns from inside the loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Context context = RuntimeEnvironment.getApplication();
            String path = context.getDatabasePath("book.db").getPath();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = db.rawQuery("SELECT id, duration FROM ASSETS", null)) {
                while (c.moveToNext()) {
                    Uri uri = Uri.parse("content://" + context.getPackageName() + path + "?id=" + c.getInt(0));
                    if (DataSource.toDataSource(context, uri).equals(source)) {
                        // Durations in the database are seconds and are rounded to milliseconds
                        // here: 2.35 s becomes 2350 ms, with no preparation delay.
                        return new ShadowMediaPlayer.MediaInfo((int) Math.round(c.getDouble(1) * 1000), 0);
                    }
                }
            } finally {
                db.close();
            }
            // Any source that matches no row in ASSETS plays for 1000 ms.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** Changes the book's database, as another book's data would differ; pages loaded later read it */
    public static void editBook(Context context, String sql, Object... args) {
        // Opens the database read-write, runs one statement with bound arguments and closes it
        // again; a page that is already loaded keeps what it read before.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("book.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    public static ActivityController<BookActivity> start() {
        // A new process: no players or receivers left from an earlier test
        AudioPlayerHolder.releaseAll();
        try {
            // Clears LocalBroadcastManager's private static instance by reflection, so receivers
            // registered in an earlier test are dropped. If the field cannot be found, the test
            // fails with an AssertionError.
            Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Must be installed before the activity starts, so that the first page's players already
        // get their durations.
        givePlayersMediaInfo();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the activity through create, start, post-create, resume and visible.
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, launcher).setup();
        waitForPage(controller.get());
        return controller;
    }

    /** Idles the main looper until the page shown has loaded and attached its views */
    public static PageFragment waitForPage(BookActivity activity) {
        // The 20 s limit is real time, not fake time, because pages load on a real thread.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            PageFragment page = activity.getPageFragment();
            // isContentReady alone is not enough; a further 200 ms of idling lets the work the
            // page posted while attaching its views run.
            if (page != null && page.isContentReady()) {
                idle(200);
                return page;
            }
            // Between checks, a short 20 ms of real time lets the loader thread make progress.
            idle(20);
        }
        throw new AssertionError("page " + activity.getCurrentPageNumber() + " did not load");
    }

    /** Shows a page (one-based) and waits for it to load */
    public static PageFragment showPage(BookActivity activity, int pageNumber) {
        // Pager items are zero-based, so page 3 is item 2; with smooth scrolling off, the pager
        // switches at once.
        activity.viewPager.setCurrentItem(pageNumber - 1, false);
        return waitForPage(activity);
    }

    /** Sends a touch to the page's content layer, at page pixels, and lets what it posts run */
    public static void touch(PageFragment page, int action, float x, float y) {
        // Down time and event time are both now and meta state is 0. The event goes to the scroll
        // view's first child and is then recycled; the idle that follows runs whatever the touch
        // posted.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        page.scrollView.getChildAt(0).dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the players are handed for a book asset: its content URI */
    public static DataSource sound(BookActivity activity, int assetId) {
        // Must match the URI shape built in givePlayersMediaInfo, or the durations and the test
        // comparisons would disagree.
        return DataSource.toDataSource(activity, Uri.parse("content://" + activity.getPackageName()
                + activity.getBook().getDatabasePath() + "?id=" + assetId));
    }

    /** The link view a page made for an interaction element */
    public static ClickableLinkView link(PageFragment page, int elementId) {
        // Only direct children of the content layer are searched, so a link nested deeper in the
        // view tree is never found.
        ViewGroup content = (ViewGroup) page.scrollView.getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ClickableLinkView && ((ClickableLinkView) child).element.getId() == elementId) {
                return (ClickableLinkView) child;
            }
        }
        throw new AssertionError("no link for element " + elementId);
    }

    /** An element of the page shown */
    public static Element element(PageFragment page, int elementId) {
        // Searches the page model rather than its views, so it also finds elements that have no
        // view.
        for (Element element : page.getPage().getElements()) {
            if (element.getId() == elementId) {
                return element;
            }
        }
        throw new AssertionError("no element " + elementId);
    }

    /**
     * Runs the screen's frames for a while: the clock advances and the window is drawn each frame,
     * which is what settles the drawer's slide.
     */
    public static void frames(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        // Both sides are at least 1 pixel, because createBitmap rejects a zero width or height
        // before the window has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        // Runs in 16 ms frames: for 600 ms, t goes 0, 16, …, 592, which is 38 frames drawn.
        for (long t = 0; t < millis; t += 16) {
            advance(16);
            screen.draw(new Canvas(bitmap));
        }
        // One extra millisecond runs anything that falls due exactly at the end of the last frame.
        advance(1);
    }

    /** Advances Robolectric's clock, running what falls due */
    public static void advance(long millis) {
        // Moves fake time only; real threads get no time to run during this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real threads work for a while, running what they post to the main looper */
    public static void idle(long millis) {
        // Because the loop is a do-while, idle(0) still drains the looper, sleeps 10 ms and drains
        // it once more.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // The final drain catches anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
