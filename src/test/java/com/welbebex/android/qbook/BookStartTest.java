/*
 * Checks that the launcher intent opens page one with its text split into clickable word spans,
 * and that pausing and resuming reloads the page without adding a second text view.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spannable;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.ClickableWordsSpan;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BookStartTest {

    @Test
    public void launcherIntentOpensTheBookOnPageOneWithItsTextAndWords() {
        // start already waits for page one; the second wait just returns the page fragment that is
        // showing.
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);

        assertEquals(1, activity.getCurrentPageNumber());
        AudioTextView text = page.getAudioTextViews().get(0);
        assertEquals("The cat sat.", text.getText().toString());
        Spannable spannable = text.getSpannableText();
        ClickableWordsSpan[] words = spannable.getSpans(0, spannable.length(), ClickableWordsSpan.class);
        // One span per word of "The cat sat.", and the span at index 1 is expected to hold "cat".
        assertEquals(3, words.length);
        assertEquals("cat", words[1].word.getWord());
        assertTrue(text.isShown());
    }

    @Test
    public void aResumedBookReloadsItsPageWithoutDoublingItsViews() {
        ActivityController<BookActivity> controller = BookRobot.start();

        // Pausing and resuming the same controller makes the page reload; it must replace its text
        // views rather than add to them.
        controller.pause().resume();
        PageFragment page = BookRobot.waitForPage(controller.get());

        assertEquals(1, page.getAudioTextViews().size());
    }
}
