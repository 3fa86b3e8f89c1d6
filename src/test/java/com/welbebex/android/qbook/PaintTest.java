/*
 * Robolectric tests in landscape for paint mode, reached from the book's drawer. Once in
 * PaintActivity, they pick a colour from the drawer's panel and draw a horizontal stroke with
 * synthesised touch events. They then switch pictures from the thumbnail list and leave with
 * FINISH. Pixels are read by drawing the canvas view into a bitmap, which needs native graphics
 * mode to give real colours.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.listeners.ImageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Paint mode, from the book's landscape drawer to colouring and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class PaintTest {

    /**
     * The drawing surface is the first child of content_frame.
     */
    private static View canvasView(PaintActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
    }

    private static int pixel(View view, int x, int y) {
        // Renders the whole view on every call and reads one pixel. Coordinates outside the view's
        // size make getPixel throw, and a view with a size of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static void stroke(View view, float x1, float y, float x2) {
        long now = SystemClock.uptimeMillis();
        // Each row holds an action and an x: a down at x1, a move to the midpoint, then a move to
        // x2, all at the same y and event time. No ACTION_UP is sent.
        for (float[] point : new float[][]{{MotionEvent.ACTION_DOWN, x1}, {MotionEvent.ACTION_MOVE, (x1 + x2) / 2}, {MotionEvent.ACTION_MOVE, x2}}) {
            MotionEvent event = MotionEvent.obtain(now, now, (int) point[0], point[1], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void paintButtonOfTheBookStartsPaintMode() {
        BookActivity book = BookRobot.start().get();
        DrawerTest.openDrawer(book);

        ((ImageListener) MediaTest.drawerAdapter(book)).getImageViews().get("PAINT").performClick();
        // Frames are run before the next started activity is read.
        BookRobot.frames(book, 600);

        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(PaintActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void strokePaintsInTheChosenColourThumbnailShowsTheOtherPictureAndFinishReturns() {
        PaintActivity activity = Robolectric.buildActivity(PaintActivity.class).setup().get();
        View canvas = canvasView(activity);
        int y = canvas.getHeight() / 2;
        int x = canvas.getWidth() / 2;

        activity.findViewById(R.id.ImageView_Hamburger).performClick();
        BookRobot.frames(activity, 600);
        ImageListener menu = (ImageListener) MediaTest.drawerAdapter(activity);
        menu.getImageViews().get("PAINT").performClick();
        BookRobot.frames(activity, 600);
        ViewGroup panel = activity.findViewById(R.id.left_drawer_2);
        // Child 5 of the colour panel is the swatch whose background must be blue after the click.
        panel.getChildAt(5).performClick();
        assertEquals(Color.BLUE, ((android.graphics.drawable.ColorDrawable) panel.getChildAt(5).getBackground()).getColor());

        // An 80 px stroke through the canvas centre, for example from x 200 to 280 on a 480 px
        // wide canvas, so the centre pixel must be blue.
        stroke(canvas, x - 40, y, x + 40);
        assertEquals(Color.BLUE, pixel(canvas, x, y));

        // A pixel at 22% of the width and height is sampled before and after thumbnail 1 is
        // picked; a change shows the other picture was loaded.
        int corner = pixel(canvas, canvas.getWidth() * 22 / 100, canvas.getHeight() * 22 / 100);
        ListView thumbnails = activity.getDrawer().getThumbnailList();
        // The thumbnail row is built straight from the adapter, and its child with id 1 is
        // clicked.
        thumbnails.getAdapter().getView(1, null, thumbnails).findViewById(1).performClick();
        assertNotEquals(corner, pixel(canvas, canvas.getWidth() * 22 / 100, canvas.getHeight() * 22 / 100));

        menu.getImageViews().get("FINISH").performClick();
        // After 900 ms of frames the activity is finishing, which means control goes back to the
        // book.
        BookRobot.frames(activity, 900);
        assertTrue(activity.isFinishing());
    }
}
