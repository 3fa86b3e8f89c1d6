/*
 * Starts the book from the launcher intent, waits for page 1, prints one line per element and
 * saves the window as a PNG. Each line gives the element's id, type and name, its view class,
 * whether it is shown, and its position, size and any text. The fixed qualifiers set the screen
 * size and density, and native graphics mode makes drawing produce real pixels for the screenshot.
 */
package com.welbebex.android.qbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README), not a test: Robolectric plays the Android host. It starts the
 * book from the launcher intent, prints what page 1 shows and saves a screenshot under target/.
 * Surefire leaves it out of the test run; it runs only when named with -Dtest=LaunchBook.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h512dp-port-xhdpi")
public class LaunchBook {

    @Test
    public void launch() throws Exception {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);

        System.out.println("Page " + page.getPage().getPageNumber() + " of " + activity.getPageCount()
                + " (" + page.getPage().getTitle() + ")");
        for (Element element : page.getPage().getElements()) {
            View view = element.getView();
            // An element with no view is listed as no view instead of being skipped, so every
            // element of the page appears in the output.
            String shown = view == null ? "no view" : view.getClass().getSimpleName()
                    + (view.isShown() ? " shown" : " hidden") + " at " + (int) view.getX() + "," + (int) view.getY()
                    + " " + view.getWidth() + "x" + view.getHeight();
            // Text is added only for TextView-based views, quoted so leading and trailing spaces
            // stay visible.
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("  element " + element.getId() + " type " + element.getType() + " " + element.getName()
                    + ": " + shown + text);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
        // 0, as it would be before layout.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target/ must already exist
        // or FileOutputStream throws.
        File file = new File("target/screenshot-page1.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
