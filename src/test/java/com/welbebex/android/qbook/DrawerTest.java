/*
 * Robolectric tests of the book's drawer, run with native graphics so that drawing frames drives
 * the drawer's slide. The helpers open the drawer through the hamburger, run 600 ms of frames, and
 * find menu buttons by name through the drawer adapter's ImageListener map. They also read the
 * side panel left_drawer_2, whose first child is its title. Together the tests cover page
 * thumbnails, the logo link, language choice, the tablet layout, panel switching with the back
 * key, the teacher-notes download, and a book with painting turned off.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.listeners.ImageListener;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer: opening and closing, thumbnails, menu buttons and their panels, the back key and the
 * teacher notes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {

    /**
     * 600 ms of frames lets the slide finish before anything checks isDrawerOpen.
     */
    static void openDrawer(BookActivity activity) {
        activity.findViewById(R.id.ImageView_Hamburger).performClick();
        BookRobot.frames(activity, 600);
    }

    static ImageView menuButton(BookActivity activity, String name) {
        // Keyed by names such as "LANGUAGE" or "RECORDING"; the lookup returns null for a name the
        // adapter has no button for.
        return ((ImageListener) MediaTest.drawerAdapter(activity)).getImageViews().get(name);
    }

    /** The panel's title, "" when it is closed */
    static String panel(BookActivity activity) {
        // A panel with zero width or no children counts as closed; otherwise its first child is
        // the title TextView.
        LinearLayout panel = activity.findViewById(R.id.left_drawer_2);
        if (panel.getLayoutParams().width == 0 || panel.getChildCount() == 0) {
            return "";
        }
        return ((TextView) panel.getChildAt(0)).getText().toString();
    }

    static View panelRow(BookActivity activity, String text) {
        ViewGroup panel = activity.findViewById(R.id.left_drawer_2);
        // Only TextView children are compared, and only on their exact text.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View row = panel.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no panel row " + text);
    }

    static void tapMenu(BookActivity activity, String name) {
        menuButton(activity, name).performClick();
        // Frames after the tap let the panel's opening or closing settle.
        BookRobot.frames(activity, 600);
    }

    @Test
    public void hamburgerOpensTheDrawerAndAThumbnailShowsItsPageAndClosesIt() {
        BookActivity activity = BookRobot.start().get();
        openDrawer(activity);
        assertTrue(activity.getDrawer().isDrawerOpen());

        ListView thumbnails = activity.getDrawer().getThumbnailList();
        // Four thumbnails, one for each page of the book.
        assertEquals(4, thumbnails.getAdapter().getCount());
        View row = thumbnails.getAdapter().getView(1, null, thumbnails);
        // The title button is looked up by id 1 in row 1 and by id 0 in row 0, so these ids follow
        // the row index.
        Button title = (Button) row.findViewById(1);
        // Only the row of the current page, which is row 0 on page one, shows SelectedImage.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.SelectedImage).getVisibility());
        assertEquals(View.VISIBLE, thumbnails.getAdapter().getView(0, null, thumbnails).findViewById(R.id.SelectedImage).getVisibility());
        assertEquals("The Sun", title.getText().toString());
        Button first = (Button) thumbnails.getAdapter().getView(0, null, thumbnails).findViewById(0);
        assertEquals("The Cat", first.getText().toString());
        // The first seven characters, "The Cat", must carry a bold StyleSpan; only the first span
        // found is checked.
        assertEquals(Typeface.BOLD, ((Spanned) first.getText()).getSpans(0, 7, StyleSpan.class)[0].getStyle());
        // Tapping row 1's title shows page 2, and the frames that follow let the drawer finish
        // closing.
        title.performClick();
        BookRobot.frames(activity, 600);

        assertEquals(2, activity.getCurrentPageNumber());
        assertFalse(activity.getDrawer().isDrawerOpen());
    }

    @Test
    public void logoOpensThePublishersSite() {
        BookActivity activity = BookRobot.start().get();
        openDrawer(activity);

        activity.findViewById(R.id.Drawer_Logo).performClick();

        // Robolectric records started activities instead of launching them, so the VIEW intent can
        // be read back here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.publisher.example", intent.getDataString());
    }

    @Test
    public void languagePanelShowsTheBookInTheChosenLanguage() {
        BookActivity activity = BookRobot.start().get();
        openDrawer(activity);
        tapMenu(activity, "LANGUAGE");
        assertEquals("Language", panel(activity));

        // Choosing French reloads the shown page, whose text then comes from the book's French
        // version.
        panelRow(activity, "Français").performClick();
        PageFragment page = BookRobot.waitForPage(activity);

        assertEquals("Le chat dort.", page.getAudioTextViews().get(0).getText().toString());
    }

    static void assertOnScreen(BookActivity activity, View view) {
        Rect rect = new Rect();
        // The view must be visible on screen, with its right edge inside the window's width, so
        // nothing is pushed off to the right.
        assertTrue(view.getGlobalVisibleRect(rect));
        assertTrue(rect.right <= activity.getWindow().getDecorView().getWidth());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void onATabletThumbnailsAndPanelShowBesideTheMenusAndChoosingALanguageClosesTheDrawer() {
        BookActivity activity = BookRobot.start().get();
        openDrawer(activity);
        tapMenu(activity, "LANGUAGE");

        ListView thumbnails = activity.getDrawer().getThumbnailList();
        // getChildCount counts only the rows that were laid out, so a value above zero shows that
        // some rows are on screen.
        assertTrue(thumbnails.getChildCount() > 0);
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            assertOnScreen(activity, thumbnails.getChildAt(i));
        }
        ViewGroup panel = activity.findViewById(R.id.left_drawer_2);
        for (int i = 0; i < panel.getChildCount(); i++) {
            assertOnScreen(activity, panel.getChildAt(i));
        }

        panelRow(activity, "Français").performClick();
        BookRobot.frames(activity, 600);
        assertFalse(activity.getDrawer().isDrawerOpen());
    }

    @Test
    public void openingAPanelWhileAnotherIsOpenClosesTheFirstThenTheBackKeyClosesPanelAndDrawer() {
        BookActivity activity = BookRobot.start().get();
        openDrawer(activity);
        tapMenu(activity, "INFO");
        assertEquals("Info", panel(activity));

        // Opening RECORDING while INFO is open must replace INFO's panel rather than stack on top
        // of it.
        tapMenu(activity, "RECORDING");
        assertEquals("Recording", panel(activity));

        // The first back press closes only the panel; the second closes the drawer, and neither
        // may finish the activity.
        activity.onBackPressed();
        BookRobot.frames(activity, 600);
        assertEquals("", panel(activity));
        assertTrue(activity.getDrawer().isDrawerOpen());
        activity.onBackPressed();
        BookRobot.frames(activity, 600);
        assertFalse(activity.getDrawer().isDrawerOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadCopiesTheTeacherNotesAndAsksForAPdfViewerOrSaysThereIsNone() {
        BookActivity activity = BookRobot.start().get();
        // Storage must be mounted so the download can copy the PDF before offering it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openDrawer(activity);

        menuButton(activity, "DOWNLOADING").performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The file is handed out through the app's content provider under external_files/PDFs, not
        // as a file path.
        assertEquals("content://com.welbebex.android.qbook.ORT0002.provider/external_files/PDFs/teachernote.pdf",
                intent.getDataString());

        // A device with no PDF viewer
        shadowOf(activity.getApplication()).checkActivities(true);
        menuButton(activity, "DOWNLOADING").performClick();
        assertEquals("No app can open the PDF", ShadowToast.getTextOfLatestToast());

        // No external storage to copy it to
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menuButton(activity, "DOWNLOADING").performClick();
        assertEquals("External Storage is not Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void aBookWithRecordingButNoPaintingShowsNoEmptyButtonBesideIt() {
        // The first start only makes the database reachable; the edit takes effect in the second
        // start, which reads the book again.
        BookActivity first = BookRobot.start().get();
        BookRobot.editBook(first, "UPDATE BOOK SET painting_enabled = ?", 0);
        BookActivity activity = BookRobot.start().get();
        openDrawer(activity);

        // The RECORDING button's parent is its landscape row; that row's second image slot must be
        // GONE rather than shown as an empty button.
        View row = (View) menuButton(activity, "RECORDING").getParent();
        assertEquals(View.GONE, row.findViewById(R.id.Drawer_Menu_Landscape_ImageView2).getVisibility());
    }
}
