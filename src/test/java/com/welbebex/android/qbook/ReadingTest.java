/*
 * Robolectric tests of a page's text. They cover taps on a word's centre, drags across words,
 * double taps that spell a word and taps that miss the words. They also cover placeholder lines
 * filled from saved textbox values and the content provider that serves assets by id. Word
 * positions come from the first AudioTextView's timed words, and what was heard is read from the
 * effect player's data source. Two tests edit the book's database through one activity and then
 * start a second one so the change is read.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.views.AudioPlayerHolder;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The text jobs of a page: tapped words, sub words, dragged ranges, placeholders, and the asset
 * provider the sounds come through.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /** Centre of a word of the page's first text, in the page's scaled pixels */
    private static float[] wordCentre(PageFragment page, int index) {
        // The centre is x plus half the width and y plus half the height, so x 100 and width 40
        // give 120. The index counts timed words, not characters.
        AudioTextView text = page.getAudioTextViews().get(0);
        com.welbebex.android.qbook.model.TimedWord word = text.element.getTimedWords().get(index);
        return new float[]{(float) (word.getX() + word.getWidth() / 2), (float) (word.getY() + word.getHeight() / 2)};
    }

    static String source(BookActivity activity, int assetId) {
        return "content://" + activity.getPackageName() + activity.getBook().getDatabasePath() + "?id=" + assetId;
    }

    private static DataSource playing() {
        return shadowOf(AudioPlayerHolder.getEffectPlayer()).getDataSource();
    }

    private static int colourAt(AudioTextView text, int location) {
        Spannable spannable = text.getSpannableText();
        // The last span returned for that single character is taken as the colour shown. If there
        // is no span, the index is -1 and the lookup throws.
        ForegroundColorSpan[] spans = spannable.getSpans(location, location + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void tappedWordPlaysItsOwnSoundAndTakesTheHighlightColour() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        float[] cat = wordCentre(page, 1);

        BookRobot.touch(page, MotionEvent.ACTION_DOWN, cat[0], cat[1]);
        BookRobot.touch(page, MotionEvent.ACTION_UP, cat[0], cat[1]);
        // The 400 ms advance lets the word's sound start and the highlight be applied.
        BookRobot.advance(400);

        assertEquals(BookRobot.sound(activity, 1033), playing());
        assertTrue(AudioPlayerHolder.getEffectPlayer().isPlaying());
        // Character index 4 lies in the tapped word and must carry the highlight colour #E53935.
        assertEquals(Color.parseColor("#E53935"), colourAt(page.getAudioTextViews().get(0), 4));
    }

    @Test
    public void wordWithAPlayCommandPlaysTheBookAudioItNames() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 2);
        float[] sun = wordCentre(page, 1);

        BookRobot.touch(page, MotionEvent.ACTION_DOWN, sun[0], sun[1]);
        BookRobot.touch(page, MotionEvent.ACTION_UP, sun[0], sun[1]);

        assertEquals(BookRobot.sound(activity, 501), playing());
        assertTrue(AudioPlayerHolder.getEffectPlayer().isPlaying());
    }

    @Test
    public void doubleTapSpellsTheWordPassingOverSilentSubWords() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        float[] cat = wordCentre(page, 1);
        List<DataSource> heard = new ArrayList<>();

        // Two tap pairs with no time between them count as a double tap.
        for (int tap = 0; tap < 2; tap++) {
            BookRobot.touch(page, MotionEvent.ACTION_DOWN, cat[0], cat[1]);
            BookRobot.touch(page, MotionEvent.ACTION_UP, cat[0], cat[1]);
        }
        // Samples the player every 100 ms for 4 s and records a source only when it is playing and
        // differs from the last one recorded, so a sound held across steps is listed once.
        for (int step = 0; step < 40; step++) {
            DataSource now = playing();
            if (AudioPlayerHolder.getEffectPlayer().isPlaying() && (heard.isEmpty() || !heard.get(heard.size() - 1).equals(now))) {
                heard.add(now);
            }
            BookRobot.advance(100);
        }

        // "cat", then "c", "a" (silent, passed over) and "t"
        assertEquals(List.of(BookRobot.sound(activity, 1033), BookRobot.sound(activity, 1035), BookRobot.sound(activity, 1036)), heard);
    }

    @Test
    public void tapOutsideTheWordsIsAScreenTapAndTogglesTheMenus() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
        View menu = activity.findViewById(com.welbebex.android.qbook.ORT0002.R.id.ImageView_Hamburger);

        // The point 5,200 is expected to miss every word, so the touch becomes a screen tap
        // instead.
        BookRobot.touch(page, MotionEvent.ACTION_DOWN, 5, 200);
        BookRobot.touch(page, MotionEvent.ACTION_UP, 5, 200);

        assertEquals(List.of("QBookNotification.action.UserTappedOnScreen"), heard);
        // Exactly one broadcast is heard, and the hamburger menu is hidden by the toggle.
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    public void draggedRangePlaysOnceFromTheFirstWordToTheEndOfTheLast() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        float[] cat = wordCentre(page, 1);
        float[] sat = wordCentre(page, 2);
        MediaPlayer player = AudioPlayerHolder.getEffectPlayer();

        BookRobot.touch(page, MotionEvent.ACTION_DOWN, cat[0], cat[1]);
        BookRobot.touch(page, MotionEvent.ACTION_MOVE, sat[0], sat[1]);
        BookRobot.touch(page, MotionEvent.ACTION_UP, sat[0], sat[1]);
        BookRobot.advance(10);

        // The block's reading, from "cat" at 0.40 s to the end of "sat" at 1.30 s
        assertEquals(BookRobot.sound(activity, 1011), playing());
        assertTrue(player.isPlaying());
        // Playback starts near 400 ms, the start of the first dragged word, within 20 ms.
        assertEquals(400, player.getCurrentPosition(), 20);
        // With 10 ms already gone, 850 more brings the position to about 1250, before the 1300
        // end, so the sound still plays. After another 100 ms, about 1350, it has stopped.
        BookRobot.advance(850);
        assertTrue(player.isPlaying());
        BookRobot.advance(100);
        assertFalse(player.isPlaying());
        // Three more seconds show the stop is final and the whole reading does not start over.
        BookRobot.advance(3000);
        assertFalse("no second, full playback", player.isPlaying());
    }

    @Test
    public void aDragFromAWordWithoutTimingStartsAtTheFirstTimedWordCrossed() {
        BookActivity first = BookRobot.start().get();
        // Deletes the timing of location 0 in element 10, so the drag begins on a word that has no
        // timing.
        BookRobot.editBook(first, "DELETE FROM TEXT_TIMINGS WHERE element_id = ? AND location = ?", 10, 0);
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        float[] the = wordCentre(page, 0);
        float[] cat = wordCentre(page, 1);
        float[] sat = wordCentre(page, 2);

        BookRobot.touch(page, MotionEvent.ACTION_DOWN, the[0], the[1]);
        BookRobot.touch(page, MotionEvent.ACTION_MOVE, cat[0], cat[1]);
        BookRobot.touch(page, MotionEvent.ACTION_MOVE, sat[0], sat[1]);
        BookRobot.touch(page, MotionEvent.ACTION_UP, sat[0], sat[1]);
        BookRobot.advance(10);

        assertEquals(BookRobot.sound(activity, 1011), playing());
        // The start still falls at 400 ms, the first timed word the drag crossed.
        assertEquals(400, AudioPlayerHolder.getEffectPlayer().getCurrentPosition(), 20);
    }

    @Test
    public void placeholdersFillFromSavedTextboxValuesAndUnfilledLinesDrop() {
        // The value is saved before the activity starts so that page 3 can read it while building
        // its text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Textbox-Input:Name", "Ann").commit();
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 3);

        String text = page.getAudioTextViews().get(0).getText().toString();
        // The line with the filled placeholder reads Hello Ann!, and the line whose placeholder
        // has no saved value is gone entirely.
        assertEquals("Hello Ann!\nThe end.\n", text);
    }

    @Test
    public void providerAnswersAnAssetByIdAndRefusesAnUnknownOne() throws Exception {
        BookActivity activity = BookRobot.start().get();
        ContentResolver resolver = activity.getContentResolver();
        byte[] expected;
        // The expected bytes are read straight from the packaged asset that the provider serves
        // for id 501.
        try (InputStream in = activity.getAssets().open("book/bell.wav")) {
            expected = in.readAllBytes();
        }

        try (InputStream in = resolver.openInputStream(Uri.parse(source(activity, 501)))) {
            assertArrayEquals(expected, in.readAllBytes());
        }
        // An unknown id must make openInputStream throw FileNotFoundException; reaching fail means
        // the id was served.
        try {
            resolver.openInputStream(Uri.parse(source(activity, 9999)));
            fail("an unknown asset id is refused");
        } catch (FileNotFoundException expectedFailure) {
            // refused
        }
    }
}
