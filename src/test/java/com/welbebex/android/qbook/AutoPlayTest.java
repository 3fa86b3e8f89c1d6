/*
 * Robolectric tests of auto play. They drive the book through BookRobot and advance the fake clock
 * in 100 ms steps. At each step they check which page is current and which book asset the shared
 * effect player is playing. One test turns auto play on and off through the drawer's PLAY button.
 * Another checks that a text without timings still reads.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.listeners.ImageListener;
import com.welbebex.android.qbook.views.AudioPlayerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The book reading itself page after page, and turning that off.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPlayTest {

    /** Lets the clock run until the page reads the asset, within two seconds */
    private static void awaitReading(BookActivity activity, int pageNumber, int assetId) {
        // Twenty steps of 100 ms of fake time make the two seconds. It returns at the first step
        // where the page number, the playing state and the data source all match at once.
        for (int step = 0; step < 20; step++) {
            BookRobot.advance(100);
            // The player's data source is compared with the content URI that BookRobot.sound
            // builds, so the right page reading the wrong asset still fails.
            if (activity.getCurrentPageNumber() == pageNumber && AudioPlayerHolder.getEffectPlayer().isPlaying()
                    && BookRobot.sound(activity, assetId).equals(shadowOf(AudioPlayerHolder.getEffectPlayer()).getDataSource())) {
                return;
            }
        }
        throw new AssertionError("page " + pageNumber + " is not reading asset " + assetId);
    }

    /** Lets the clock run until the pager shows the item, within three seconds */
    private static void awaitItem(BookActivity activity, int item) {
        // Up to 30 rounds. Each one advances 100 ms of fake time and then gives real threads 10
        // ms, because a turned page loads on its own thread.
        for (int step = 0; step < 30 && activity.viewPager.getCurrentItem() != item; step++) {
            BookRobot.advance(100);
            BookRobot.idle(10);
        }
        // Reports the pager's actual item if it never reached the one expected.
        assertEquals(item, activity.viewPager.getCurrentItem());
    }

    @Test
    public void bookReadsItselfPageAfterPageToTheEnd() {
        BookActivity activity = BookRobot.start().get();

        activity.startPlayback();
        // Page numbers are one-based and pager items zero-based: once page 1 has read, item 1 is
        // page 2.
        awaitReading(activity, 1, 1011);
        awaitItem(activity, 1);
        // The next page must finish loading before it can be expected to read.
        BookRobot.waitForPage(activity);
        awaitReading(activity, 2, 2011);
        awaitItem(activity, 2);
        BookRobot.waitForPage(activity);
        awaitReading(activity, 3, 3011);
        awaitItem(activity, 3);
        assertTrue(activity.isAutoPlayOn());

        // Page 4 has no text: it turns a second after it shows, onto the end page, and auto play ends
        BookRobot.waitForPage(activity);
        awaitItem(activity, 4);
        assertFalse(activity.isAutoPlayOn());
    }

    @Test
    public void templateTextWithoutTimingsReadsWithoutHighlighting() {
        BookActivity activity = BookRobot.start().get();
        // commit writes the preference synchronously, so it is stored before the page is loaded
        // below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Textbox-Input:Name", "Ann").commit();
        // Edited before showPage, so page 3 loads without those timings.
        BookRobot.editBook(activity, "DELETE FROM TEXT_TIMINGS WHERE element_id = ?", 41);
        BookRobot.showPage(activity, 3);

        activity.startPlayback();
        awaitReading(activity, 3, 3011);
        // A second after reading starts, auto play must still be on; a text without timings must
        // not stop it.
        BookRobot.advance(1000);

        assertTrue(activity.isAutoPlayOn());
    }

    @Test
    public void playButtonTurnsItOffStoppingTheReadingAndShowingPlayAgain() {
        BookActivity activity = BookRobot.start().get();
        ImageView hamburger = activity.findViewById(com.welbebex.android.qbook.ORT0002.R.id.ImageView_Hamburger);
        // The drawer adapter is cast to ImageListener to reach its buttons by their names.
        ImageListener menu = (ImageListener) MediaTest.drawerAdapter(activity);

        hamburger.performClick();
        menu.getImageViews().get("PLAY").performClick();
        // Real-time idling lets the work posted by the menu click run.
        BookRobot.idle(50);
        assertTrue(activity.isAutoPlayOn());
        awaitReading(activity, 1, 1011);

        hamburger.performClick();
        BookRobot.idle(50);
        // After reopening the drawer, the PLAY button must still carry its ON tag.
        assertEquals("PLAY:ON", menu.getImageViews().get("PLAY").getTag());
        menu.getImageViews().get("PLAY").performClick();
        BookRobot.idle(50);

        assertFalse(activity.isAutoPlayOn());
        assertFalse(AudioPlayerHolder.getEffectPlayer().isPlaying());
        assertEquals("PLAY:OFF", menu.getImageViews().get("PLAY").getTag());
        // Three more seconds pass without a page turn, which proves the reading really stopped.
        BookRobot.advance(3000);
        assertEquals(1, activity.getCurrentPageNumber());
    }
}
