/*
 * Robolectric tests with native graphics for the book's sound and moving pictures. They cover the
 * looping page player and its fade, the shared effect player hit by taps, the drawer's music
 * switch, and frame animations checked by drawing views to bitmaps. They also cover the ExoPlayer
 * view handed to a full-screen activity and back, the sign-language VideoView, and the parallax
 * background fed a rotation-vector event. Players are reached through AudioPlayerHolder's static
 * getters and AppConfig's shared player, so their state carries across activities within one test.
 * An animation counts as running when two draws of the same view give different bitmaps.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.listeners.ImageListener;
import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.views.AudioPlayerHolder;
import com.welbebex.android.qbook.views.FadingMediaPlayer;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.ParallaxPageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Page sound, tap sounds, background music, animation, video, sign-language video and parallax.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /**
     * Returns the holder's looping player. It is used both to inspect the page sound and, after
     * the activity is destroyed, to show that a new instance is handed out.
     */
    private static MediaPlayer music(BookActivity activity) {
        return AudioPlayerHolder.getLoopingPlayer(activity, null);
    }

    private static Bitmap draw(View view) {
        // Width and height are clamped to at least 1 because createBitmap rejects a size of 0,
        // which a view that has not been laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void pageSoundPlaysOnItsPageFadesOutOnTheNextAndIsReleasedWithTheBook() {
        ActivityController<BookActivity> controller = BookRobot.start();
        BookActivity activity = controller.get();
        // Idling lets the first page's sound start before the player is inspected.
        BookRobot.idle(50);
        FadingMediaPlayer player = (FadingMediaPlayer) music(activity);
        assertEquals(BookRobot.sound(activity, 1014), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        BookRobot.showPage(activity, 2);
        // Right after the page turn the player is either still fading out or already stopped;
        // either state passes.
        assertTrue(player.isStopping() || !player.isPlaying());
        // After 1000 ms the fade has finished and playback has ended.
        BookRobot.idle(1000);
        assertFalse(player.isStopping());
        assertFalse(player.isPlaying());

        // Destroying the activity releases the player, so the holder builds a different instance
        // on the next request.
        controller.pause().stop().destroy();
        assertNotSame(player, music(activity));
    }

    @Test
    public void fadeInRaisesTheVolumeFromSilence() throws Exception {
        BookActivity activity = BookRobot.start().get();
        Element music = BookRobot.element(BookRobot.waitForPage(activity), 12);
        List<Float> volumes = new CopyOnWriteArrayList<>();
        // This subclass records every volume it is given and then passes the call on, so the
        // fade's steps can be counted without changing them.
        FadingMediaPlayer player = new FadingMediaPlayer(activity, music) {
            @Override
            public void setVolume(float left, float right) {
                volumes.add(left);
                super.setVolume(left, right);
            }
        };
        // The source is the content URI for asset 1014, built by ReadingTest.source.
        player.setDataSource(activity, Uri.parse(ReadingTest.source(activity, 1014)));
        player.prepare();

        player.fadeIn();
        BookRobot.idle(1000);

        // The ramp must start at exactly 0, end at exactly 1 and take more than 50 steps within
        // 1000 ms, so a jump straight to full volume fails.
        assertEquals(0f, volumes.get(0), 0f);
        assertEquals(1f, volumes.get(volumes.size() - 1), 0f);
        assertTrue(volumes.size() > 50);
        player.release();
    }

    @Test
    public void tapInsideASoundsBoundsPlaysIt() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        View meow = BookRobot.element(page, 13).getView();
        // The tap is aimed at the centre of the view in page coordinates, so it lands inside the
        // sound's bounds whatever their size.
        float x = meow.getX() + meow.getWidth() / 2f;
        float y = meow.getY() + meow.getHeight() / 2f;

        BookRobot.touch(page, MotionEvent.ACTION_DOWN, x, y);
        BookRobot.touch(page, MotionEvent.ACTION_UP, x, y);

        assertEquals(BookRobot.sound(activity, 1015), shadowOf(AudioPlayerHolder.getEffectPlayer()).getDataSource());
        assertTrue(AudioPlayerHolder.getEffectPlayer().isPlaying());
    }

    @Test
    public void backgroundMusicButtonTurnsTheMusicOffAndOn() {
        BookActivity activity = BookRobot.start().get();
        BookRobot.idle(50);
        // The drawer's adapter is an ImageListener whose image views are keyed by name; BG is the
        // music button.
        ImageView bg = ((ImageListener) drawerAdapter(activity)).getImageViews().get("BG");
        MediaPlayer player = music(activity);
        assertTrue(player.isPlaying());

        bg.performClick();
        // After 1000 ms the preference Sound.BackgroundMusic is false and the music has stopped.
        // The default of true makes a missing key fail.
        BookRobot.idle(1000);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Sound.BackgroundMusic", true));
        assertFalse(player.isPlaying());

        bg.performClick();
        BookRobot.idle(50);
        assertTrue(player.isPlaying());
    }

    @Test
    public void turningMusicBackOnLeavesTheBackgroundSoundOfAPageNotShownSilent() {
        BookActivity first = BookRobot.start().get();
        // The first activity only edits the book's database to mark element 13 as background
        // audio; the second start reads the changed book.
        BookRobot.editBook(first, "UPDATE ELEMENTS SET background_audio = ? WHERE id = ?", 1, 13);
        BookActivity activity = BookRobot.start().get();
        BookRobot.showPage(activity, 2);
        ImageView bg = ((ImageListener) drawerAdapter(activity)).getImageViews().get("BG");

        bg.performClick();
        BookRobot.idle(1000);
        bg.performClick();
        BookRobot.idle(50);

        // This passes unless the music player is playing element 13's sound, asset 1015, while
        // page 2 is shown.
        assertFalse(music(activity).isPlaying() && BookRobot.sound(activity, 1015).equals(shadowOf(music(activity)).getDataSource()));
    }

    /**
     * Also used by PaintTest: takes the first child of the drawer's first layout as a ListView and
     * returns its adapter. It throws ClassCastException if that child is something else.
     */
    static Object drawerAdapter(android.app.Activity activity) {
        ViewGroup menu = (ViewGroup) activity.findViewById(com.welbebex.android.qbook.ORT0002.R.id.Drawer_LinearLayout_First);
        return ((android.widget.ListView) menu.getChildAt(0)).getAdapter();
    }

    @Test
    public void animationAdvancesItsFramesWhenTapped() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.waitForPage(activity);
        View animation = BookRobot.element(page, 14).getView();
        Bitmap still = draw(animation);

        float x = animation.getX() + animation.getWidth() / 2f;
        float y = animation.getY() + animation.getHeight() / 2f;
        BookRobot.touch(page, MotionEvent.ACTION_DOWN, x, y);
        BookRobot.touch(page, MotionEvent.ACTION_UP, x, y);
        // One extra draw after the tap is discarded, and the bitmap from the draw after it is
        // compared with the still frame.
        draw(animation);
        Bitmap second = draw(animation);

        assertFalse(still.sameAs(second));
    }

    @Test
    public void autoStartingAnimationRunsWhenItsPageShows() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 4);
        View wave = BookRobot.element(page, 51).getView();

        // Two draws with no input must differ, which shows the animation started by itself when
        // the page was shown.
        Bitmap first = draw(wave);
        Bitmap next = draw(wave);

        assertFalse(first.sameAs(next));
    }

    @Test
    public void fullScreenButtonHandsTheVideoOnAndGetsThePlayerBack() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 2);
        PlayerView playerView = findPlayerView(page);

        // The full-screen button is found inside the PlayerView by its resource id.
        playerView.findViewById(com.welbebex.android.qbook.ORT0002.R.id.exo_fullscreen_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("book/clip.mp4", intent.getStringExtra("VideoFile"));
        // The extras carry the video path, resume window 0 and a resume position.
        assertEquals(0, intent.getIntExtra("mResumeWindow", -1));
        assertTrue(intent.hasExtra("mResumePosition"));

        ActivityController<FullScreenVideoActivity> full = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
        ViewGroup fullContent = full.get().findViewById(android.R.id.content);
        // While the full-screen activity holds AppConfig's shared player, the page's view has
        // none; destroying that activity gives the same instance back to the page.
        assertSame(AppConfig.getInstance().player, ((PlayerView) fullContent.getChildAt(0)).getPlayer());
        assertEquals(null, playerView.getPlayer());
        full.pause().stop().destroy();
        assertSame(AppConfig.getInstance().player, playerView.getPlayer());
    }

    private static PlayerView findPlayerView(PageFragment page) {
        ViewGroup content = (ViewGroup) page.scrollView.getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // A video is recognised as a direct child group whose first child is a PlayerView; the
            // first such group in child order wins.
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && ((ViewGroup) v).getChildAt(0) instanceof PlayerView) {
                return (PlayerView) ((ViewGroup) v).getChildAt(0);
            }
        }
        throw new AssertionError("no video player");
    }

    @Test
    public void signVideoPlaysOnAPageTurnedTo() {
        BookActivity activity = BookRobot.start().get();
        VideoView video = BookRobot.showPage(activity, 2).getVideoView();

        // Sign videos use the same content URI scheme as sounds, here with asset id 2015.
        assertEquals("content://" + activity.getPackageName() + activity.getBook().getDatabasePath() + "?id=2015",
                shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void minimiseButtonCollapsesTheSignVideoAndBringsItBack() {
        BookActivity activity = BookRobot.start().get();
        PageFragment page = BookRobot.showPage(activity, 2);
        VideoView video = page.getVideoView();
        // The starting width is kept so the restored width can be compared with it.
        int width = video.getLayoutParams().width;
        Button minimise = findMinimiseButton(page);

        minimise.performClick();
        // Ten steps of 30 ms, each with a draw, let the collapse animation run to its end.
        for (int i = 0; i < 10; i++) {
            BookRobot.advance(30);
            draw(page.scrollView.getChildAt(0));
        }
        assertEquals(0, video.getLayoutParams().width);

        minimise.performClick();
        for (int i = 0; i < 10; i++) {
            BookRobot.advance(30);
            draw(page.scrollView.getChildAt(0));
        }
        assertEquals(width, video.getLayoutParams().width);
    }

    private static Button findMinimiseButton(PageFragment page) {
        ViewGroup content = (ViewGroup) page.scrollView.getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // The minimise button is matched by exact class Button, so subclasses do not count,
            // and by a bitmap background; the first match is returned.
            if (v.getClass() == Button.class && v.getBackground() instanceof android.graphics.drawable.BitmapDrawable) {
                return (Button) v;
            }
        }
        throw new AssertionError("no minimise button");
    }

    @Test
    public void rotationSensorMovesTheParallaxBackground() {
        ActivityController<BookActivity> controller = BookRobot.start();
        BookActivity activity = controller.get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is added before pause and resume so the activity finds it
        // when it resumes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        controller.pause().resume();
        PageFragment page = BookRobot.showPage(activity, 2);
        Element background = BookRobot.element(page, 39);
        ParallaxPageView parallax = (ParallaxPageView) background.getView();
        // The starting left margin is the baseline for detecting movement.
        int left = ((FrameLayout.LayoutParams) parallax.getLayoutParams()).leftMargin;

        // Pitch of about 30 degrees
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0.26f, 0f, 0f, 0.97f}).build());
        // Idling delivers the event, and the draws that follow let the background move toward its
        // new offset.
        BookRobot.idle(20);
        for (int i = 0; i < 10; i++) {
            draw(parallax);
        }

        // Left and top margins are folded into one value, left plus 1000 times top, so a move on
        // either axis changes it. For example, left 0 and top 5 give 5000, compared with the
        // starting left margin.
        assertNotEquals(left, ((FrameLayout.LayoutParams) parallax.getLayoutParams()).leftMargin
                + ((FrameLayout.LayoutParams) parallax.getLayoutParams()).topMargin * 1000);
    }
}
