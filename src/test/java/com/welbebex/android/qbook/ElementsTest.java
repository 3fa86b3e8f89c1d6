/*
 * Robolectric tests that start a BookActivity through BookRobot, find page elements by id or by
 * scanning the page's scroll content, then click, type or switch them. Each test checks the result
 * through view state, the default SharedPreferences, started intents, dialogs or the shared effect
 * player. Every test starts its own activity and reaches a page with waitForPage or showPage, and
 * fetches the page again after any step that reloads the book. Saved values are read back under
 * fixed keys such as Textbox-Input:Name, which ties these tests to the keys the app writes.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.views.AudioPlayerHolder;
import com.welbebex.android.qbook.views.ImageAssetView;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Elements you touch on a page: word buttons, the back button, text fields, switches, photos and
 * interaction links.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {

    /**
     * Reads the same default preferences store the assertions expect the app to write to, so
     * values saved during a test are visible here at once.
     */
    private static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void wordButtonShowsItsChildSwapsItsPictureAndPlaysThenTogglesBack() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        View button = BookRobot.element(page, 15).getView();
        View child = BookRobot.element(page, 16).getView();
        // Precondition: the child starts hidden, so the VISIBLE state after the click shows that
        // the click revealed it.
        assertEquals(View.INVISIBLE, child.getVisibility());

        button.performClick();
        assertEquals(View.VISIBLE, child.getVisibility());
        // The effect player comes from a static holder shared by the whole book, so this shows the
        // tap reached that one player.
        assertTrue(AudioPlayerHolder.getEffectPlayer().isPlaying());
        // The picture is looked up after the click; findPicture fails with an AssertionError if no
        // picture sits exactly at the button's position.
        ImageAssetView picture = findPicture(page);
        assertTrue(picture.showingSecondary);

        // After 900 ms the toggle has run back: the child is hidden again and the picture has
        // returned to its primary image.
        BookRobot.advance(900);
        assertEquals(View.INVISIBLE, child.getVisibility());
        assertFalse(picture.showingSecondary);
    }

    /**
     * Only direct children of the scroll view's first child are searched, so a picture nested
     * deeper is not found.
     */
    private static ImageAssetView findPicture(PageFragment page) {
        android.view.ViewGroup content = (android.view.ViewGroup) page.scrollView.getChildAt(0);
        View button = BookRobot.element(page, 15).getView();
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // A child counts as the button's picture only when its x and y exactly equal the
            // button's; the first such child in child order wins.
            if (v instanceof ImageAssetView && v.getX() == button.getX() && v.getY() == button.getY()) {
                return (ImageAssetView) v;
            }
        }
        throw new AssertionError("no button picture");
    }

    @Test
    public void backButtonWithALanguageIndexShowsTheBookInThatLanguage() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);

        // Element 17 is the back button that carries a language index; clicking it reloads the
        // book, so the page is fetched again below.
        BookRobot.element(page, 17).getView().performClick();
        page = BookRobot.waitForPage(activity);

        // The empty default makes a missing Main.CurrentLanguage key fail here instead of passing
        // by accident.
        assertEquals("fr", prefs(activity).getString("Main.CurrentLanguage", ""));
        assertEquals("Le chat dort.", page.getAudioTextViews().get(0).getText().toString());
    }

    @Test
    public void markersScrollToTheirViewportAndRingTheirTargetAndAPlainBackButtonGoesBack() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 4);
        BookRobot.advance(1100);
        // The page's auto trigger clicks the element it names: the bell rings as the page shows
        assertEquals(BookRobot.sound(activity, 501), shadowOf(AudioPlayerHolder.getEffectPlayer()).getDataSource());

        // Page 2 starts scrolled to the top, which is the baseline that proves the marker link
        // moves the scroll view.
        page = BookRobot.showPage(activity, 2);
        assertEquals(0, page.scrollView.getScrollY());

        BookRobot.link(page, 33).performClick();
        assertTrue(page.scrollView.getScrollY() > 0);

        // Element 35 is the plain back button, so the current page drops from 2 to 1.
        BookRobot.element(page, 35).getView().performClick();
        assertEquals(1, activity.getCurrentPageNumber());
    }

    @Test
    public void pageWithAStartAnchorShowsScrolledToIt() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 3);
        BookRobot.advance(1100);

        // The expected scroll is 100 page units times the page scale, truncated to int: a scale of
        // 1.5 gives 150 px, and 1.333 gives 133.
        assertEquals((int) (100 * page.getPage().getScale()), page.scrollView.getScrollY());
    }

    @Test
    public void textboxSavesWhenLeftAndLocksAndItsResetClearsIt() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 3);
        EditText name = page.getEditTexts().get(0);

        // Focus is taken and then dropped because the save is checked on leaving the field.
        name.requestFocus();
        name.setText("Ann");
        name.clearFocus();
        assertEquals("Ann", prefs(activity).getString("Textbox-Input:Name", ""));
        // Once saved, the field is disabled and stays locked until the reset link is used.
        assertFalse(name.isEnabled());

        // Link 43 is the reset for this textbox.
        BookRobot.link(page, 43).performClick();
        // A null default separates a removed key from one holding an empty string, so this proves
        // the key was deleted.
        assertNull(prefs(activity).getString("Textbox-Input:Name", null));
        assertEquals("", name.getText().toString());
        assertTrue(name.isEnabled());
    }

    @Test
    public void photoPickedForTheFrameShowsNowAndAfterTheBookReopensAndACancelKeepsIt() throws Exception {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 3);
        ImageView frame = (ImageView) BookRobot.element(page, 46).getView();
        assertNull(frame.getDrawable());

        BookRobot.link(page, 47).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A cancelled picker returns no data, and the frame must stay empty.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(frame.getDrawable());

        // A real 8x8 PNG in the cache dir gives the picker result a readable file URI; its width
        // of 8 is checked once it has been decoded.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BookRobot.link(page, 47).performClick();
        picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Idling gives the picked image time to load before the frame's drawable is read.
        BookRobot.idle(50);
        assertEquals(8, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());

        // A fresh activity must still show the photo, so the pick must have been kept beyond the
        // first activity's views.
        BookActivity reopened = BookRobot.start().get();
        page = BookRobot.showPage(reopened, 3);
        assertNotNull(((ImageView) BookRobot.element(page, 46).getView()).getDrawable());
    }

    @Test
    public void interactionLinksOpenTheWebAPdfAPageTheBellAutoPlayAPictureAndTheFirstPage() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 2);

        // Link 25 starts an ACTION_VIEW intent whose data is the web address; the intent is read
        // from the shadow's queue of started activities.
        BookRobot.link(page, 25).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.publisher.example/", web.getDataString());

        // The PDF link opens a dialog that holds a PDFView; its close button must dismiss it.
        BookRobot.link(page, 26).performClick();
        Dialog pdf = ShadowDialog.getLatestDialog();
        assertTrue(pdf.isShowing());
        assertNotNull(pdf.findViewById(com.welbebex.android.qbook.ORT0002.R.id.pdfView));
        assertTrue(pdf.findViewById(com.welbebex.android.qbook.ORT0002.R.id.pdfView) instanceof PDFView);
        pdf.findViewById(com.welbebex.android.qbook.ORT0002.R.id.button_close).performClick();
        assertFalse(pdf.isShowing());

        // Link 28 plays the same bell asset, 501, that page 4's auto trigger rings.
        BookRobot.link(page, 28).performClick();
        assertEquals(BookRobot.sound(activity, 501), shadowOf(AudioPlayerHolder.getEffectPlayer()).getDataSource());

        // The auto-play link is a toggle: a second click turns it back off.
        BookRobot.link(page, 29).performClick();
        assertTrue(activity.isAutoPlayOn());
        BookRobot.link(page, 29).performClick();
        assertFalse(activity.isAutoPlayOn());

        // Link 31 shows the picture in a dialog, which is dismissed so it does not affect later
        // steps.
        BookRobot.link(page, 31).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Link 27 jumps to page 3; page 2 is then shown again so that link 32 can be clicked, and
        // that link returns to page 1.
        BookRobot.link(page, 27).performClick();
        assertEquals(3, activity.getCurrentPageNumber());
        page = BookRobot.showPage(activity, 2);
        BookRobot.link(page, 32).performClick();
        assertEquals(1, activity.getCurrentPageNumber());
    }

    @Test
    public void freeTextAndSwitchAreSavedUnderTheirLabels() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 3);
        // Neither field has an id here, so the free-text field and the switch are found by type
        // among the direct children of the scroll content.
        android.view.ViewGroup content = (android.view.ViewGroup) page.scrollView.getChildAt(0);
        EditText notes = null;
        com.suke.widget.SwitchButton like = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // The free-text field is any EditText not in getEditTexts. If several match, the last
            // one wins; if none match, notes stays null and the test fails with a
            // NullPointerException.
            if (v instanceof EditText && !page.getEditTexts().contains(v)) {
                notes = (EditText) v;
            } else if (v instanceof com.suke.widget.SwitchButton) {
                like = (com.suke.widget.SwitchButton) v;
            }
        }

        notes.requestFocus();
        notes.setText("Cats like sun");
        notes.clearFocus();
        like.setChecked(true);
        // Idling lets the switch's change be written before the preferences are read.
        BookRobot.idle(50);

        // Saved keys join Textbox- with the field's label. Unlike the textbox input, the notes
        // field stays enabled after saving.
        assertEquals("Cats like sun", prefs(activity).getString("Textbox-textview_notes", ""));
        assertTrue(notes.isEnabled());
        // The switch state is stored as the string checked, not as a boolean.
        assertEquals("checked", prefs(activity).getString("Textbox-switch_like", ""));
    }
}
