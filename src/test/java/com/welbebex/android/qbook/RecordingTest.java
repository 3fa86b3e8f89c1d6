/*
 * Robolectric tests drive RecordActivity and BookActivity through the same clicks a user would
 * make, and check the files left in the app's "recording" folder. Sample mp4 segments from the
 * test resources are copied to the paths the recorder reports before each stop, so the later merge
 * has real data to join. Outcomes are checked by file existence, by mp4 track duration, by the
 * shadow recorder and media player, and by toasts and dialogs. The helpers share one folder,
 * recordings(), and follow the naming recording_<language>_<page>_<segment>.mp4 for segments and
 * recording_<language>_<page>.mp4 for a merged page.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.views.AudioPlayerHolder;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.RecordPausedDialog;
import com.welbebex.android.qbook.views.ResetDialog;
import com.welbebex.android.qbook.views.ResetRecordingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Own narration: the recording screen, its segments and merge, narration playback, and the two
 * reset dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {

    /**
     * Resolves the folder under the app's external files directory that every test reads and
     * writes, so all helpers agree on where segments and merged files live.
     */
    private static File recordings() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "recording");
    }

    /**
     * Creates the folder first because nothing may have been recorded yet, and REPLACE_EXISTING
     * lets a test write the same segment name again after a restart. The resource path is taken
     * from the classpath root.
     */
    private static void copySegment(String name, File target) throws Exception {
        target.getParentFile().mkdirs();
        try (InputStream in = RecordingTest.class.getResourceAsStream("/recording/" + name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Sums every track's length in milliseconds by converting from that track's timescale units.
     * For example, 88200 units at timescale 44100 gives 2000 ms. Multiplying before dividing keeps
     * precision, and integer division truncates each track separately.
     */
    private static long duration(File file) throws Exception {
        long total = 0;
        Movie movie = MovieCreator.build(file.getPath());
        for (Track track : movie.getTracks()) {
            total += track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
        }
        return total;
    }

    /** What the recording panel hands RecordActivity for a page */
    private static Intent recordIntent(int pageNumber) {
        return new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("QBookNotification.param.PageNumber", pageNumber);
    }

    /** Starts RecordActivity as the recording panel does and runs its countdown */
    private static ActivityController<RecordActivity> startRecording(Intent intent) {
        // setup() takes the activity through create, start and resume. The 3300 ms of frames that
        // follow are what the first test shows is enough for the countdown to fade and the stop
        // button to appear.
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        BookRobot.frames(controller.get(), 3300);
        return controller;
    }

    private static AudioRecorderView recorderView(RecordActivity activity) {
        // Looks for the recorder among the stop button's siblings rather than by id, and throws if
        // none is found so that a layout change fails the test plainly.
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(R.id.stopBtn).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof AudioRecorderView) {
                return (AudioRecorderView) root.getChildAt(i);
            }
        }
        throw new AssertionError("no recorder");
    }

    private static String output(RecordActivity activity) {
        // Reads the path the activity last gave the shadow MediaRecorder, which tells which
        // segment is being recorded.
        return shadowOf(recorderView(activity).recorder).getOutputPath();
    }

    private static Intent recordIntentFromPanel() {
        // Reaches RecordActivity through the drawer's RECORDING panel on page 2. Robolectric
        // records the started activity instead of launching it, so the intent is checked and
        // handed back for the test to build.
        BookActivity book = BookRobot.start().get();
        BookRobot.showPage(book, 2);
        DrawerTest.openDrawer(book);
        DrawerTest.tapMenu(book, "RECORDING");
        DrawerTest.panelRow(book, "Record this page").performClick();
        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("QBookNotification.param.PageNumber", 0));
        return intent;
    }

    @Test
    public void countdownLeadsToTheRecorderAndPauseResumeRestartFinishDriveTheSegments() throws Exception {
        Intent intent = recordIntentFromPanel();
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        RecordActivity activity = controller.get();
        Button stop = activity.findViewById(R.id.stopBtn);
        // The recording screen must use a translucent window theme so that the book stays visible
        // behind it.
        assertTrue(activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        BookRobot.frames(activity, 3300);

        // After the countdown its first digit is fully transparent, and the microphone is feeding
        // segment 1 of page 2 in English.
        assertEquals(0f, activity.findViewById(R.id.countdown1).getAlpha(), 0f);
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorderView(activity).recorder).getAudioSource());
        assertEquals(new File(recordings(), "recording_en_2_1.mp4").getPath(), output(activity));

        // The segment file has to exist before stop is clicked so that pausing and the later merge
        // find data at the reported path.
        copySegment("segment1.mp4", new File(recordings(), "recording_en_2_1.mp4"));
        stop.performClick();
        RecordPausedDialog paused = (RecordPausedDialog) ShadowDialog.getLatestDialog();
        paused.resumeButton.performClick();
        // Resuming moves on to a new segment number instead of overwriting the first one.
        assertEquals(new File(recordings(), "recording_en_2_2.mp4").getPath(), output(activity));

        copySegment("segment2.mp4", new File(recordings(), "recording_en_2_2.mp4"));
        stop.performClick();
        ((RecordPausedDialog) ShadowDialog.getLatestDialog()).restartButton.performClick();
        // Restart deletes every segment of the page and begins again at segment 1.
        assertEquals(new File(recordings(), "recording_en_2_1.mp4").getPath(), output(activity));
        assertFalse(new File(recordings(), "recording_en_2_1.mp4").exists());
        assertFalse(new File(recordings(), "recording_en_2_2.mp4").exists());

        copySegment("segment1.mp4", new File(recordings(), "recording_en_2_1.mp4"));
        stop.performClick();
        ((RecordPausedDialog) ShadowDialog.getLatestDialog()).resumeButton.performClick();
        copySegment("segment2.mp4", new File(recordings(), "recording_en_2_2.mp4"));
        stop.performClick();
        ((RecordPausedDialog) ShadowDialog.getLatestDialog()).finishButton.performClick();
        // Idling gives the merge time to finish before its output is checked.
        BookRobot.idle(2000);

        File merged = new File(recordings(), "recording_en_2.mp4");
        assertTrue(merged.exists());
        // The same resources are copied to separate files so their durations can be measured. The
        // merged file must last exactly as long as both segments together, which proves both were
        // joined in order.
        File one = new File(recordings(), "one.mp4");
        File two = new File(recordings(), "two.mp4");
        copySegment("segment1.mp4", one);
        copySegment("segment2.mp4", two);
        assertEquals(duration(one) + duration(two), duration(merged));
        // The merge removes its source segments.
        assertFalse(new File(recordings(), "recording_en_2_1.mp4").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeOutFinishesTheRecordingThroughTheBus() throws Exception {
        ActivityController<RecordActivity> controller = startRecording(recordIntent(1));
        copySegment("segment1.mp4", new File(recordings(), "recording_en_1_1.mp4"));

        // With no click at all, 30200 ms of elapsed time ends the recording and merges segment 1
        // into the page file.
        BookRobot.advance(30200);
        BookRobot.idle(2000);

        assertTrue(new File(recordings(), "recording_en_1.mp4").exists());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aFailedMergeKeepsTheSegmentsAndSaysSo() throws Exception {
        RecordActivity activity = startRecording(recordIntent(1)).get();
        File segment = new File(recordings(), "recording_en_1_1.mp4");
        copySegment("segment1.mp4", segment);
        // Keeps only the first 1000 bytes of the segment so the mp4 cannot be parsed and the merge
        // fails.
        Files.write(segment.toPath(), Arrays.copyOf(Files.readAllBytes(segment.toPath()), 1000));

        activity.findViewById(R.id.stopBtn).performClick();
        ((RecordPausedDialog) ShadowDialog.getLatestDialog()).finishButton.performClick();
        BookRobot.idle(2000);

        // A failed merge leaves the segment on disk, shows the error toast and still closes the
        // screen.
        assertTrue(segment.exists());
        assertEquals("The recording could not be saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** A recorder whose microphone cannot be had */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Makes every start() call throw, which simulates a microphone the app cannot get.
         */
        @Implementation
        protected void start() {
            throw new RuntimeException("start failed");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void noCountdownRunsWhenTheRecorderCannotStart() {
        RecordActivity activity = startRecording(recordIntent(1)).get();

        // The same 30200 ms that ends a normal recording does not close this one, because the
        // timer only runs once recording has started. The stop button still opens the pause
        // dialog.
        BookRobot.advance(30200);
        BookRobot.idle(2000);

        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.stopBtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecordPausedDialog);
    }

    @Test
    public void narrationOnReadsThePageWithTheOwnRecording() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes the preference synchronously, so BookActivity sees own narration
        // switched on when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Narration.UseMyNarration", true).commit();
        File recording = new File(recordings(), "recording_en_1.mp4");
        copySegment("segment1.mp4", recording);
        BookActivity activity = BookRobot.start().get();

        activity.startPlayback();
        BookRobot.advance(1200);

        // Playback uses the page's own recording file as the effect player's source, not the
        // book's built-in narration.
        assertEquals(DataSource.toDataSource(context, Uri.fromFile(recording)),
                shadowOf(AudioPlayerHolder.getEffectPlayer()).getDataSource());
        assertTrue(AudioPlayerHolder.getEffectPlayer().isPlaying());
        // Once the recording has played, the book turns to page 2 by itself.
        BookRobot.advance(1100);
        BookRobot.idle(100);
        assertEquals(2, activity.getCurrentPageNumber());
    }

    @Test
    public void resetDialogsDeleteOnlyWhatTheyOwn() throws Exception {
        BookActivity activity = BookRobot.start().get();
        // Recordings in two languages show whether the reset is limited to the current language.
        copySegment("segment1.mp4", new File(recordings(), "recording_en_1.mp4"));
        copySegment("segment1.mp4", new File(recordings(), "recording_fr_1.mp4"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("Textbox-Input:Name", "Ann").putBoolean("Sound.BackgroundMusic", false).commit();

        ResetRecordingDialog recordings = new ResetRecordingDialog(activity);
        recordings.show();
        recordings.resetButton.performClick();
        ResetDialog text = new ResetDialog(activity);
        text.show();
        text.btnOkToReset.performClick();

        // The recording reset removed only the English file. The text reset removed the typed name
        // but kept the sound setting, and the default of true in getBoolean proves that the stored
        // false survived.
        assertFalse(new File(recordings(), "recording_en_1.mp4").exists());
        assertTrue(new File(recordings(), "recording_fr_1.mp4").exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("Textbox-Input:Name"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Sound.BackgroundMusic", true));
    }
}
