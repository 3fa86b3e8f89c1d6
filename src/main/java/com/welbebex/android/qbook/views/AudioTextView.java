/*
 * Shows one text block of a book page, styled with font and colour runs and optionally filled in
 * from saved placeholder values, and colours its words in step with narration played through the
 * shared effect player. The constructor picks the element's text and audio assets and calls
 * loadText, which builds the spannable text and its spans. It then subscribes one broadcast
 * receiver to page and autoplay notifications, and creates the handler on the UI thread. Playback
 * goes from startPlayback, which points the shared player at a content URI or a recorded file and
 * prepares it, to onPrepared, which starts autoplay, plays a selected range, or seeks to the first
 * word. Highlighting runs as runnables posted on the handler field or on local handlers. They are
 * tracked in pendingRunnables and highlightTasks so they can be cancelled, and each colour span
 * they add goes into appliedStyles so clearAppliedStyles can strip it again.
 */
package com.welbebex.android.qbook.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.Playable;
import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.BookTextItem;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.Asset;
import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.model.FontInfo;
import com.welbebex.android.qbook.model.FontRun;
import com.welbebex.android.qbook.model.TextStyle;
import com.welbebex.android.qbook.model.TextTiming;
import com.welbebex.android.qbook.model.TimedWord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lint suppression allows extending the platform TextView directly; the view also acts as the
 * prepared and completion listener for the shared player.
 */
@SuppressLint("AppCompatCustomView")
public class AudioTextView extends TextView implements Playable, OnCompletionListener, OnPreparedListener, BookTextItem {
    private static final String LOG_TAG = "AudioTextView";
    private static final byte[] LINE_BREAK_BYTES = {0x5C, 0x6E};
    private static final String LINE_BREAK = new String(LINE_BREAK_BYTES);
    /**
     * Shared by every instance and keyed by font name, so a font file is loaded once per process;
     * only typefaces loaded from a file are stored here, never the fallbacks.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    /**
     * Set to true in the constructor and never changed, so autoplay scheduling is gated only by
     * the activity's autoplay switch and the page number.
     */
    private final boolean autoPlayEnabled;
    public Element element;
    /**
     * Colour runs with index 1; their colours are used for the word highlights applied by
     * highlight tasks, prepareHighlights and startHighlightAnimation.
     */
    public List<FontRun> primaryRuns;
    /**
     * Colour runs with index 2; their colours are used by the scroll highlight task and by the
     * delayed spans of prepareHighlights.
     */
    public List<FontRun> secondaryRuns;
    /**
     * One clickable span per timing, filled only for non-template text by loadText; the receiver
     * disables them all while autoplay is on.
     */
    public List<ClickableWordsSpan> wordSpans;
    /**
     * Posted by scheduleHighlightRange; stopTextAudioAnimation and prepareRange remove it, so it
     * must hold the same instance that was posted.
     */
    public Runnable scheduledStartTask;
    public static int playStateStart = 1;
    /**
     * Passing this state to createSpanHighlightTask makes the task end playback instead of
     * colouring a word, which is why onPrepared can pass a null timing.
     */
    public static int playStateStop = 3;
    /**
     * The constructor posts this start and initialHighlightTask when autoplay is on; the receiver
     * removes both so they cannot fire after a newer start.
     */
    private Runnable initialStartTask;
    private Runnable initialHighlightTask;
    /**
     * Both stop tasks are posted by onPrepared and removed there before new ones are posted, so at
     * most one of each is pending.
     */
    private Runnable stopAudioTask = null;
    private Runnable delayedHighlightTask;
    private Runnable delayedStartTask;
    private Runnable stopTask = null;
    /**
     * Holds every colour span passed to trackStyle; the base font and colour spans from loadText
     * are never added, so clearAppliedStyles leaves the block's own styling in place.
     */
    private final List<CharacterStyle> appliedStyles = new ArrayList<CharacterStyle>();
    private final String packageName;
    /**
     * Null until the UI-thread runnable from the constructor runs; every post or removal through
     * this field needs it to exist by then.
     */
    private Handler handler = null;
    private Asset textAsset = null;
    private Asset audioAsset = null;
    /**
     * The book's database path, appended directly after the package name to build the content URI
     * for book audio.
     */
    private String authority = null;
    private List<TextTiming> timings = null;
    private List<TimedWord> timedWords = null;
    /**
     * End of the last range handed to scheduleHighlightRange; onSeekComplete times stopAudioTask
     * from its end.
     */
    private TextTiming seekEndTiming;
    /**
     * Sub-word offsets for child highlighting, relative to parentWordStart; both come from the
     * setters near the end of the class.
     */
    private List<TimedWord> subWords = null;
    private int parentWordStart = 0;
    private Context context = null;
    /**
     * Start time in seconds of the first timing; the book-audio branch of onPrepared seeks to it.
     */
    private double firstStartTime = 0;
    /**
     * Created lazily by the task factories and set to null by cancelPendingRunnables, so a list
     * built after a cancel holds only newer tasks.
     */
    private ArrayList<Runnable> pendingRunnables = null;
    private final int pageNumber;
    /**
     * True when the book's own audio is used rather than the user's recording; startPlayback
     * recomputes it before each playback.
     */
    private boolean useBookAudio = true;
    private Spannable spannable = null;
    /**
     * Set when a range has been scheduled and cleared by onPrepared or by a failed playback; while
     * set, startPlayback neither clears colours nor stops the player, and onPrepared plays only
     * the range.
     */
    private boolean seekPending = false;
    /**
     * Earliest and latest timings of the scheduled range, set together by scheduleHighlightRange
     * and read by onPrepared.
     */
    private TextTiming firstTiming = null;
    private TextTiming lastTiming = null;
    /**
     * Sum of all timing durations in seconds; template text spreads it evenly over its words.
     */
    private double totalDuration = 0;
    private final BroadcastReceiver broadcastReceiver;
    private boolean isTemplateText = false;
    private int wordCount = 0;
    /**
     * Pairs each runnable with the local Handler it was posted on, because removal only works
     * through that same Handler.
     */
    private List<HighlightTask> highlightTasks = new ArrayList<HighlightTask>();
    /**
     * Filled by prepareHighlights and consumed by startPreparedHighlights; resetHighlightLists
     * replaces both lists with empty ones.
     */
    private List<HighlightSpan> highlightSpans = new ArrayList<HighlightSpan>();
    private List<AudioTextView.TimedHighlightSpan> timedHighlightSpans = new ArrayList<AudioTextView.TimedHighlightSpan>();

    /**
     * Reads the page's database path and number, picks the text and audio assets, and loads the
     * text; wordSpans must exist before loadText adds clickable spans to it. The element needs a
     * text asset, because its font runs are read unconditionally. The receiver is then registered
     * for six actions, and the handler is created through runOnUiThread, which runs at once when
     * the constructor is already on the UI thread and otherwise posts to it.
     */
    public AudioTextView(Context context, Element e, boolean isBackgroundPage, boolean usePlaceholders) {
        super(context);

        this.context = context;
        autoPlayEnabled = true;
        wordSpans = new ArrayList<ClickableWordsSpan>();
        packageName = context.getPackageName();
        authority = e.getPage().getBookLayout().getDatabasePath();
        pageNumber = e.getPage().getPageNumber();
        element = e;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.BLACK);

        //
        // Remove highlight color
        //
        setHighlightColor(Color.TRANSPARENT);

        // Only an initial value; startPlayback calls hasNoRecording again, so a recording made
        // later is picked up.
        useBookAudio = hasNoRecording();

        // The asset type is matched by prefix, so when several assets share a prefix the last one
        // in the list wins; assets of other types are ignored.
        for (Asset asset : e.getAssets()) {
            if (asset.getType() != null && asset.getType().startsWith("text")) {
                textAsset = asset;
            } else if (asset.getType() != null && asset.getType().startsWith("audio")) {
                audioAsset = asset;
            }
        }

        if (textAsset.getId() == 114) {
            Log.i("AudioTextView", "HERE");
        }
        primaryRuns = textAsset.getFontRuns(1);
        secondaryRuns = textAsset.getFontRuns(2);
        loadText();

        // Notifications for other pages are dropped first, so only the view on the activity's
        // current page reacts.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int currentPageNumber = ((BookActivity) AudioTextView.this.context).getCurrentPageNumber();

                if (getPageNumber() != currentPageNumber) {
                    return;
                }

                boolean isAutoPlayOn = ((BookActivity) AudioTextView.this.context).isAutoPlayOn();

                if (isAutoPlayOn && wordSpans != null) {
                    for (ClickableWordsSpan sp : wordSpans) {
                        sp.disable();
                    }
                }

                String action = intent.getAction();
                // Another playback is starting, so runnables pending through the handler field are
                // cancelled; spans that are already applied stay until cleared.
                if ("QBookNotification.action.AudioViewWillStartPlayinf" == action) {
                    Log.i("AudioTextView", "AUDIO_VIEW_WILL_START_PLAYING");
                    cancelAnimation();
                } else if ("QBookNotification.action.PageChanged" == action || "QBookNotification.action.AutoPlayTurnedOn" == action) {
                    cancelAnimation();
                    cancelPendingRunnables();
                    stopPlayback();
                    // A start still waiting from the view's creation or an earlier notification is
                    // dropped, so playback and highlighting start only once.
                    handler.removeCallbacks(initialStartTask);
                    handler.removeCallbacks(initialHighlightTask);
                    handler.removeCallbacks(delayedStartTask);
                    // Without the extra the page number defaults to 0, so the delayed start is
                    // only posted for a view whose page is 0.
                    int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                    if (autoPlayEnabled && isAutoPlayOn && getPageNumber() == pageNumber) {
                        Log.i("AudioTextView", action + ": will be handled on page " + getPageNumber());
                        delayedStartTask = getDelayedStartTask();
                        handler.postDelayed(delayedStartTask, 1000); // Start a second later
                    }

                    // Unlike the start, the highlight depends only on autoplay being on; the
                    // previous delayed highlight is removed first, so only one stays pending.
                    if (isAutoPlayOn) {
                        Log.d(LOG_TAG, "Setting delayedHighlight: " + action);
                        if (delayedHighlightTask != null) {
                            handler.removeCallbacks(delayedHighlightTask);
                        }
                        delayedHighlightTask = getDelayedHighlightTask();
                        handler.postDelayed(delayedHighlightTask, 1000); // Start a second later
                    }

                } else if ("QBookNotification.action.AutoPlayTurnedOff" == action) {
                    if (handler != null && delayedStartTask != null) {
                        handler.removeCallbacks(delayedStartTask);
                    }
                    if (handler != null && delayedHighlightTask != null) {
                        handler.removeCallbacks(delayedHighlightTask);
                    }
                    handler.removeCallbacks(initialHighlightTask);
                    handler.removeCallbacks(initialStartTask);

                    Log.d(LOG_TAG, "AUTO_PLAY_TURNED_OFF");
                    clearAppliedStyles();
                    stopPlayback();
                    cancelPendingRunnables();

                    cancelHighlightTasks();
                } else {
                    // The remaining actions, block finished and screen tapped, clear colours and
                    // stop audio only when autoplay is off; a tap also cancels the highlight tasks
                    // on local handlers.
                    if (!isAutoPlayOn) {
                        clearAppliedStyles();
                        stopPlayback();
                    }
                    if ("QBookNotification.action.UserTappedOnScreen" == action) {
                        cancelHighlightTasks();
                    }
                }

            }
        };

        //
        // Subscribe to BookActivity notifications
        //
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        // One receiver gets six filters; unregistering it in unsubscribe or onDetachedFromWindow
        // removes all of them at once.
        IntentFilter filter = new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying");
        manager.registerReceiver(broadcastReceiver, filter);

        filter = new IntentFilter("QBookNotification.action.AudioViewWillStartPlayinf");
        manager.registerReceiver(broadcastReceiver, filter);

        filter = new IntentFilter("QBookNotification.action.UserTappedOnScreen");
        manager.registerReceiver(broadcastReceiver, filter);

        filter = new IntentFilter("QBookNotification.action.AutoPlayTurnedOff");
        manager.registerReceiver(broadcastReceiver, filter);

        filter = new IntentFilter("QBookNotification.action.AutoPlayTurnedOn");
        manager.registerReceiver(broadcastReceiver, filter);

        filter = new IntentFilter("QBookNotification.action.PageChanged");
        manager.registerReceiver(broadcastReceiver, filter);

        // Get the Activity context so we can setup a Handler for deferred tasks
        final Activity activity = (Activity) context;

        //
        // Create the Handler on the UI thread and schedule autoplay
        //
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    Boolean isAutoPlayOn = ((BookActivity) activity).isAutoPlayOn();

                    // Created inside the UI runnable, so it is bound to the main looper; it is
                    // created even for views that are not on the current page, before the page
                    // check returns.
                    handler = new Handler();
                    if (autoPlayEnabled && isAutoPlayOn) {
                        int currentPageNumber = ((BookActivity) AudioTextView.this.context).getCurrentPageNumber();

                        if (getPageNumber() != currentPageNumber) {
                            return;
                        }
                        initialHighlightTask = getDelayedHighlightTask();
                        initialStartTask = getDelayedStartTask();
                        // Start and highlight are both delayed by 1000 ms, so audio and colouring
                        // begin together.
                        handler.postDelayed(initialStartTask, 1000); // Start a second later
                        handler.postDelayed(initialHighlightTask, 1000); // Start a second later
                    }

            }
        });
    }

    /**
     * Each preference whose key contains "Textbox-" yields a placeholder name with that text
     * removed, and "#{name}" is replaced by the value's string form. For example, a saved
     * "Textbox-city" of "Rome" turns "In #{city}" into "In Rome". Placeholders that hold a colon,
     * such as "#{city:x}", never match this exact form.
     */
    private String replaceTextboxPlaceholders(String s) {
        //
        // Get all placeholders that we can have saved in preferences
        // so we can replace them in the string
        //
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> prefMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
            if (entry.getKey().contains("Textbox-")) {
                String key = entry.getKey().replace("Textbox-", "");
                String value = entry.getValue().toString();
                s = s.replace("#{" + key + "}", value);
            }
        }
        return s;
    }

    /**
     * With true, pending runnables are cancelled as well. The shared player is stopped if playing,
     * then reset to its idle state and its prepared listener removed, so an old listener cannot
     * start a later source. Finally any range start posted by scheduleHighlightRange is dropped.
     */
    private void stopTextAudioAnimation(boolean shouldRemoveTextAnimation) {


        Log.i(AudioTextView.LOG_TAG, "stopTextAudioAnimation: shouldRemoveTextAnimation: " + shouldRemoveTextAnimation);
        if (shouldRemoveTextAnimation) {
            //
            // Remove the animation
            //
            cancelAnimation();
        }

        //
        // Stop any playing audio
        //
        MediaPlayer player = AudioPlayerHolder.getEffectPlayer();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }

            player.reset();
            player.setOnPreparedListener(null);
        }

        // Cancel any delayed start task
        Runnable taskToRemove = scheduledStartTask;
        if (taskToRemove != null) {
            // The catch absorbs the exception raised here when the handler has not been created
            // yet.
            try {
                handler.removeCallbacks(taskToRemove);
            } catch (Exception e) {
            }

        }

    }

    /**
     * Returns the text after the first colon of the first placeholder, or an empty string when
     * there is no placeholder or no colon. For example, "Hi #{name:first}" gives "first", while
     * "Hi #{name}" gives "".
     */
    private String extractPlaceholderValue(String s) {
        String t = "";
        String[] placeholders = findPlaceholders(s);
        if (placeholders.length > 0) {
            String[] parts = placeholders[0].replace("#{", "").replace("}", "").split(":");
            if (parts.length > 1) {
                t = parts[1];
            }
        }

        return t;
    }

    /**
     * The pattern accepts letters, digits, colons and hyphens between "#{" and "}". For example,
     * "#{a:b} and #{c}" gives ["#{a:b}", "#{c}"], while "#{a b}" is not matched because of the
     * space.
     */
    private String[] findPlaceholders(String s) {
        List<String> placeholders = new ArrayList<String>();
        Pattern ptrn = Pattern.compile("[#][{][:a-zA-Z0-9-]*[}]");
        Matcher m = ptrn.matcher(s);
        while (m.find()) {
            String match = m.group(0);
            placeholders.add(match);
        }
        String[] arr = new String[placeholders.size()];
        arr = placeholders.toArray(arr);
        return arr;
    }

    /**
     * Builds the path without creating it or checking that it exists. With language "en" on page 3
     * the file is recording/recording_en_3.mp4 under the app's external files directory. The
     * language comes from "Main.CurrentLanguage", with the configured default when that preference
     * is unset.
     */
    private File getRecordedAudioFile() {
        File path = getActivity().getExternalFilesDir(null);
        String externalFilesPackagePath = path.getAbsolutePath() + "/recording";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String language = prefs.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());

        File audioDir = new File(externalFilesPackagePath);
        File audioFile = new File(audioDir, "recording_" + language + "_" + this.getPageNumber() + ".mp4");

        //
        // Debugging
        //
        Log.d("getRecordingAudioFile", "Audio-FileName-Playing: " + "recording_" + language + "_" + this.getPageNumber() + ".mp4");

        return audioFile;
    }

    /**
     * Returns false only when the user chose their own narration and the recording file for this
     * page and language exists. Preferences and the file system are read on every call, including
     * from the stop task when playback ends.
     */
    private boolean hasNoRecording() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean useMyNarration = prefs.getBoolean("Narration.UseMyNarration", false);
        boolean noRecording = !useMyNarration;
        if (!noRecording) {
            //
            // Use the audio files from the book if the
            // user does not have own recordings yet
            //
            noRecording = !getRecordedAudioFile().exists();
        }
        return noRecording;
    }

    private void prepareSpannableText() {
        Spannable text = (Spannable) getText();
    }

    /**
     * Each task is removed through the handler it was posted on; entries stay in the list after
     * removal.
     */
    private void cancelHighlightTasks() {
        if (highlightTasks != null)
            for (HighlightTask task : highlightTasks) {
                task.handler.removeCallbacks(task.task);
            }
    }

    /**
     * removeCallbacks only reaches runnables posted through the handler field, so tasks posted on
     * the local handlers of the animation methods are not removed here.
     */
    private void cancelPendingRunnables() {
        if (pendingRunnables != null) {
            for (Runnable r : pendingRunnables) {
                handler.removeCallbacks(r);
            }
            pendingRunnables = null; // Cleanup
        }
    }

    /**
     * Linear search matching both the word text and its location, so identical words at different
     * places stay distinct; returns null when nothing matches.
     */
    public TimedWord findTimedWord(TextTiming t) {
        for (TimedWord w : timedWords) {
            if (w.getWord().equals(t.getWord()) && w.getLocation() == t.getLocation()) {
                return w;
            }
        }
        return null;
    }

    /**
     * The returned runnable must be posted by the caller. When it runs it re-enables the
     * activity's controls and removes the span from the current text.
     */
    public Runnable createRemoveSpanTask(final ForegroundColorSpan span) {
        if (pendingRunnables == null) {
            pendingRunnables = new ArrayList<Runnable>();
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                ((BookActivity) getContext()).setControlsEnabled(true);
                Spannable text = (Spannable) getText();
                text.removeSpan(span);
            }
        };
        pendingRunnables.add(task);
        return task;
    }

    public Runnable createHighlightTask(TextTiming t, int highlightState) {


        // A timing with no child index highlights the whole word range.
        return createSpanHighlightTask(t, highlightState, false, 0);
    }


    /**
     * Colours are taken from primaryRuns when the task is created. In the stop state t is never
     * read, so it may be null. That branch does nothing while the user's own recording is in use;
     * with autoplay on it stops playback and broadcasts that this page's block finished. Any other
     * state colours the word, or one of its sub-words when childHighlight is set and the index is
     * above 0.
     */
    public Runnable createSpanHighlightTask(final TextTiming t, final int highlightState, final boolean childHighlight, final int childSpanIndex) {

        if (pendingRunnables == null) {
            pendingRunnables = new ArrayList<Runnable>();
        }

        final List<FontRun> runs = primaryRuns;
        Runnable task = new Runnable() {

            @Override
            public void run() {
                Spannable text = (Spannable) getText();

                if (highlightState == playStateStop) {
                    //
                    // Remove the animation
                    //
                    if (!hasNoRecording()) {
                        return;
                    }

                    if (((BookActivity) context).isAutoPlayOn()) {
                        stopPlayback();
                        Intent notification = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
                        notification.putExtra("QBookNotification.param.PageNumber", getPageNumber());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(notification);
                    }
                    return;
                }

                // Highlight the word immediately
                int start = t.getLocation();
                int end = start + t.getLength();

                // Index 0 falls through to the whole word. With parentWordStart 10 and a sub-word
                // at location 2 of length 3, the span covers 12 to 15.
                if (childHighlight && childSpanIndex > 0) {

                    TimedWord subWord = subWords.get(childSpanIndex);
                    start = parentWordStart + subWord.getLocation();
                    end = start + subWord.getLength();

                    Log.d("AudioTextView", "Highlight children: Location: " + start + " end: " + end);
                }

                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(findColor(t, runs)));
                trackStyle(span);

                text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        };
        pendingRunnables.add(task);

        return task;
    }

    /**
     * Colours come from secondaryRuns. When the task runs it scrolls the page if needed, applies
     * the colour, and posts the colour's removal on h after the word's duration. For example, a
     * timing of duration 0.4 s is uncoloured 400 ms after the task runs.
     */
    public Runnable createScrollHighlightTask(final TextTiming t, final Handler h) {
        if (pendingRunnables == null) {
            pendingRunnables = new ArrayList<Runnable>();
        }

        final List<FontRun> runs = secondaryRuns;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                PageFragment pf = ((BookActivity) getContext()).getPageFragment();


                TimedWord word = findTimedWord(t);

                if (word != null) {

                    // Scroll down when the word gets close to the bottom of the visible area
                    if ((word.getY() + 50.0 + word.getHeight()) > (pf.scrollView.getHeight() + pf.scrollView.getScrollY())) {
                        ObjectAnimator animator = ObjectAnimator.ofInt(pf.scrollView, "scrollY", (int) (word.getY() + 200.0 - pf.scrollView.getHeight()));
                        animator.setDuration(500);
                        animator.start();
                    }
                    Log.d(LOG_TAG, "ScrollCompare: ScrollHeight: " + pf.scrollView.getHeight() + "-" + word.getWord()
                            + ", ScrollY:" + pf.scrollView.getScrollY() + "textTimingY: " + word.getY());
                }
                // The colour is applied even when no timed word matches, in which case only the
                // scroll is skipped.
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(findColor(t, runs)));
                trackStyle(span);
                spannable.setSpan(span, t.getLocation(), t.getLocation() + t.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Runnable unHighlightTask = createRemoveSpanTask(span);
                h.postDelayed(unHighlightTask, (int) Math.round(t.getDuration() * 1000.0));

            }
        };
        pendingRunnables.add(task);

        return task;
    }

    /**
     * Returns the colour of the first run that fully contains the timing. With runs covering 0–10
     * and 10–25, a timing at 8 of length 4 spans both, so it falls back to the first run's colour.
     * With no runs at all the result is black.
     */
    public String findColor(TextTiming t, List<FontRun> runs) {

        for (FontRun run : runs) {
            if (t.getLocation() >= run.getLocation() && (t.getLocation() + t.getLength()) <= run.getLocation() + run.getLength()) {
                return run.getColorCode();
            }
        }

        if (runs.size() > 0) {
            return runs.get(0).getColorCode();
        }

        return "#000000";
    }

    /**
     * Only the bookkeeping lists are replaced; spans already on the text and runnables already
     * posted are untouched.
     */
    public void resetHighlightLists() {
        highlightSpans = new ArrayList<AudioTextView.HighlightSpan>();
        timedHighlightSpans = new ArrayList<AudioTextView.TimedHighlightSpan>();
    }

    public void startPlayback(OnPreparedListener listener) {
        // Without an audio asset nothing happens, not even clearing or stopping.
        if (audioAsset != null) {
            startPlayback(listener, audioAsset.getId(), false);
        }
    }

    /**
     * overrideUserNarration forces the book audio URI even when the user's recording would be
     * used.
     */
    public void startPlayback(OnPreparedListener listener, int assetId, boolean overrideUserNarration) {
        //
        // Unless a range is about to be played, remove the old highlighting
        //
        if (!seekPending) {
            clearAppliedStyles();
        }

        //
        // Unless a range is about to be played, stop the current
        // animation and audio playback
        //
        if (!seekPending) {
            stopPlayback();
        }

        //
        // Always check before playback if user can listen to audio files from the app
        // or his own recording
        //
        useBookAudio = hasNoRecording();

        //
        // URI for the audio files
        //
        Uri audioUri;
        if (useBookAudio || overrideUserNarration) {
            audioUri = Uri.parse("content://" + packageName + authority + "?" + "id=" + assetId);
        } else {
            audioUri = Uri.fromFile(getRecordedAudioFile());
        }

        // The player is shared through AudioPlayerHolder, so resetting it here ends whatever
        // another view was playing. LocalBroadcastManager.sendBroadcast delivers later on the main
        // thread, so receivers, this view included, run their cancelAnimation after this method
        // returns.
        MediaPlayer mp = AudioPlayerHolder.getEffectPlayer();
        if (mp != null) {
            try {
                Intent notification = new Intent("QBookNotification.action.AudioViewWillStartPlayinf");
                notification.putExtra("message", "This is my message!");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(notification);
                mp.reset();
                mp.setDataSource(getContext(), audioUri);
                mp.setOnPreparedListener(listener);
                mp.setLooping(false);

                // prepare blocks until the source is ready; playback begins from the prepared
                // listener, since nothing here calls start.
                mp.prepare();

                // Set after prepare; only a finished recording of the user is reported to the
                // activity. The default branch of onPrepared replaces this listener with the view
                // itself.
                mp.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (!useBookAudio) {
                            if (context != null) {
                                if (context instanceof BookActivity) {
                                    ((BookActivity) context).onRecordingFinished();
                                }

                            }
                        }
                    }


                });

                ((BookActivity) getContext()).setControlsEnabled(false);

            } catch (Exception e) {
                // A range that cannot play is dropped, so later playbacks clear and stop as usual.
                seekPending = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Every highlight span must pass through here to be removed by clearAppliedStyles.
     */
    public void trackStyle(CharacterStyle span) {
        appliedStyles.add(span);
    }

    /**
     * Each timing whose start time lies between the start times of start and end, both inclusive,
     * is coloured at once with its primary colour and queued twice. For example, with a range
     * start of 2.0 and a timing at 3.4 lasting 0.5, the removal delay is 1900 ms, while the
     * secondary entry truncates to startSeconds 1 and delay 0.
     */
    public void prepareHighlights(TextTiming start, TextTiming end) {
        List<TextTiming> timings = this.timings;
        Spannable text = getSpannableText();
        //
        // Iterate over all text timings that should be highlighted
        //
        for (final TextTiming t : timings) {
            double startTime = start.getStartTime();
            double endTime = end.getStartTime();

            double timingTime = t.getStartTime();
            if (timingTime >= startTime && timingTime <= endTime) {
                //
                // First schedule highlighting of text
                //
                final ForegroundColorSpan primarySpan = new ForegroundColorSpan(Color.parseColor(findColor(t, primaryRuns)));
                final ForegroundColorSpan secondarySpan = new ForegroundColorSpan(Color.parseColor(findColor(t, secondaryRuns)));

                trackStyle(primarySpan);
                text.setSpan(primarySpan, t.getLocation(), t.getLocation() + t.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlightSpans.add(new HighlightSpan(primarySpan, (int) Math.round((timingTime - startTime + t.getDuration()) * 1000.0)));
                // Casting to int truncates to whole seconds here, unlike the millisecond rounding
                // of the line above.
                timedHighlightSpans.add(new TimedHighlightSpan(secondarySpan, (int) t.getDuration(), (int) (timingTime - startTime), t));
            }
        }
    }

    /**
     * Spans are removed from the spannable captured by loadText, and the list is emptied so none
     * is removed twice.
     */
    public void clearAppliedStyles() {
        for (CharacterStyle style : appliedStyles) {
            CharacterStyle span = style;
            spannable.removeSpan(span);
        }
        appliedStyles.clear();
    }

    /**
     * For timings in ascending order, first ends as the earliest and last as the latest timing
     * starting inside the range; a single match is both. When nothing matches, the method returns
     * without setting seekPending or posting anything.
     */
    public void scheduleHighlightRange(TextTiming start, TextTiming end) {
        //
        // Audio playback occurs only if there is audio available
        //
        if (audioAsset == null) {
            return;
        }

        seekEndTiming = end;
        TextTiming first = null;
        TextTiming last = null;
        double startTime = start.getStartTime();
        double endTime = end.getStartTime();
        for (TextTiming t : timings) {
            double timingTime = t.getStartTime();
            if (timingTime >= startTime && timingTime <= endTime) {
                if (first == null) {
                    first = t;
                } else if (timingTime > first.getStartTime()) {
                    last = t;
                } else {
                    if (last != null) {
                        first = last;
                    }
                    last = first;
                    first = t;
                }
            }
        }

        if (first != null && last == null) {
            last = first;
        }

        if (first == null && last == null) {
            return;
        }

        firstTiming = first;
        lastTiming = last;
        // Marking the range as pending makes the next startPlayback keep the selection colours and
        // makes onPrepared play only this range.
        seekPending = true;
        scheduledStartTask = getDelayedStartTask();

        // Zero when the range's own start timing is in the list, so the start is posted with no
        // delay.
        double delay = firstTiming.getStartTime() - startTime;
        handler.postDelayed(scheduledStartTask, Math.round(1000.0 * delay));
    }

    /**
     * Readies a dragged range, clearing the selection colours: the next startPlayback() plays the
     * words from start to end once.
     */
    public void prepareRange(TextTiming start, TextTiming end) {
        clearAppliedStyles();
        scheduleHighlightRange(start, end);
        // Removing the start that was just posted leaves seekPending, firstTiming and lastTiming
        // set for an explicit startPlayback(). When no audio or no timing matched, nothing was
        // posted and seekPending keeps its earlier value.
        handler.removeCallbacks(scheduledStartTask);
    }

    /**
     * Plays the range that prepareRange readied; without one it does nothing.
     */
    public void startPlayback() {
        if (seekPending) {
            // Because autoplay is checked first in onPrepared, the range is played only while
            // autoplay is off.
            startPlayback(this);
        }
    }

    /**
     * Colours the words of a range being dragged, in place of the previous selection.
     */
    public void selectRange(TextTiming start, TextTiming end) {
        clearAppliedStyles();
        prepareHighlights(start, end);
        // Dropping the queued removals keeps the new colours on the text until the next
        // clearAppliedStyles.
        resetHighlightLists();
    }

    public boolean isTemplate() {
        return isTemplateText;
    }

    /**
     * Uses a Handler on the calling thread's looper. Template text is split on spaces, and each
     * word is coloured and then uncoloured one interval after the previous one, starting from the
     * first timing's start. Other text colours all timed words at once and uncolours each at its
     * end, while a scroll task adds the secondary colour at its start.
     */
    public void startHighlightAnimation() {
        Handler h = new Handler();
        if (isTemplateText) {
            double textStartDelay = 0;
            if (timings.size() > 0) {
                textStartDelay = timings.get(0).getStartTime(); // Waits until first word in text should start playing
            }
            String cleanText = getText().toString();
            String[] words = cleanText.split(" ", -1);
            // For "a bb c" with totalDuration 3 there are 3 words, so the interval is 1 s.
            double interval = totalDuration / words.length;

            int wordStart = 0;
            int wordEnd = cleanText.indexOf(" ", 0);

            int counter = 0;
            boolean dontContinue = false;
            boolean lastWord = false;
            // Text without any space gives wordEnd -1, and text without timings has no color to
            // take, so nothing is highlighted.
            while (wordEnd > -1 && !dontContinue && timings.size() > 0) {
                if (lastWord) {
                    dontContinue = true;
                }
                counter++;
                //
                // Highlight the word
                //
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(findColor(timings.get(0), primaryRuns)));
                trackStyle(span);
                spannable.setSpan(span, wordStart, wordEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Runnable unHighlightTask = createRemoveSpanTask(span);
                // With a first start of 0.5 s and an interval of 1 s, the first word is uncoloured
                // at 1.5 s and the second at 2.5 s.
                h.postDelayed(unHighlightTask, (int) Math.round((counter * interval + textStartDelay) * 1000.0));
                // From the second word on, a span begins at the space before the word.
                wordStart = wordEnd;
                wordEnd = cleanText.indexOf(" ", wordStart + 1);
                if (wordEnd == -1) {
                    if (wordStart + 1 < cleanText.length()) {
                        wordEnd = cleanText.length() - 1;
                        lastWord = true;
                    }
                }
            }
        } else {

            Log.d(LOG_TAG, "Setting up highlight tasks for text: " + getText());
            Spannable text = (Spannable) getText();
            // Timings are indexed up to wordCount, which loadText set to the timings' size.
            for (int i = 0; i < wordCount; i++) {

                TextTiming t = timings.get(i);

                final ForegroundColorSpan primarySpan = new ForegroundColorSpan(Color.parseColor(findColor(t, primaryRuns)));
                trackStyle(primarySpan);
                text.setSpan(primarySpan, t.getLocation(), t.getLocation() + t.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                Runnable scrollTask = createScrollHighlightTask(t, h);

                highlightTasks.add(new HighlightTask(h, scrollTask));
                Runnable unHighlightTask = createRemoveSpanTask(primarySpan);

                // A timing starting at 1.2 s and lasting 0.3 s gets its scroll task at 1200 ms and
                // loses its primary colour at 1500 ms.
                h.postDelayed(unHighlightTask, (int) Math.round((t.getStartTime() + t.getDuration()) * 1000.0));
                h.postDelayed(scrollTask, (int) Math.round((t.getStartTime()) * 1000.0));
            }
        }
    }

    /**
     * Reads the element's timings and sums their durations, fills placeholders in template text,
     * and sets the text as a spannable. It then adds clickable spans for non-template text and
     * applies the font, size, colour, line spacing and alignment from the text asset's index 0
     * runs and its first style.
     */
    public void loadText() {
        timings = element.getTextTimings();
        timedWords = element.getTimedWords();

        wordCount = timings.size();
        if (wordCount > 0) {
            firstStartTime = timings.get(0).getStartTime();
        }
        totalDuration = 0;

        for (TextTiming t : timings) {
            totalDuration += t.getDuration();
        }

        String s = textAsset.getText();

        //
        // Check if the text string contains placeholder(s) in it
        //
        isTemplateText = s.contains("#{");

        if (isTemplateText) {
            //
            // Replace saved placeholder values line by line and drop
            // lines whose placeholders could not be replaced
            //
            Set<String> foundPlaceholders = new HashSet<String>();
            StringBuilder processedString = new StringBuilder();
            // Each line keeps its trailing line separator. A line without a named placeholder is
            // kept only when saving replaced every placeholder in it. For example, "Dear #{name}"
            // becomes "Dear Sam" when "Textbox-name" is "Sam", and is dropped otherwise.
            String[] lines = s.split("\\r?\\n");

            for (int i = 0; i < lines.length; i++) {
                String name = this.extractPlaceholderValue(lines[i]);
                String value = this.replaceTextboxPlaceholders(lines[i]);

                if (name == "") {

                    if (value.contains("#{") == false) { // Make sure we don't have any unreplaced placeholders
                        processedString.append(value).append(System.getProperty("line.separator"));
                    }

                } else if (this.extractPlaceholderValue(value) == "" && !foundPlaceholders.contains(name)) { //Placeholder was replaced by now
                    processedString.append(value).append(System.getProperty("line.separator"));
                    foundPlaceholders.add(name);
                }
            }

            s = processedString.toString();

            // Texts with placeholders are not focusable
            setFocusable(false);
            setFocusableInTouchMode(false);
        }

        //
        // Remove the placeholders and replace carriage returns with line feeds
        //
        s = s.replaceAll("[#][{][:a-zA-Z0-9-]*[}]", "");
        s = s.replaceAll("\r", "\n");

        setSingleLine(false);
        // The SPANNABLE buffer type is what lets getText() be cast to Spannable here and in the
        // tasks.
        setText(s, BufferType.SPANNABLE); // Sets the default text

        requestLayout();
        spannable = (Spannable) getText();


        if (!isTemplateText) {
            //
            // Create clickable spans for the timed words
            //
            for (TextTiming t : timings) {
                TimedWord word = null;
                for (TimedWord w : timedWords) {
                    if (w.getWord().equals(t.getWord()) && w.getLocation() == t.getLocation()) {
                        word = w;
                        break;
                    }
                }
                // Overwriting the timing keeps its length equal to the laid-out word, so
                // highlights cover the word as shown.
                t.setLocation(word.getLocation());
                t.setLength(word.getLength());

                int start = t.getLocation();
                int end = start + t.getLength();

                ClickableWordsSpan span = new ClickableWordsSpan(t, word);
                spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordSpans.add(span); // Add the spans to holder so they can be shut off if needed
            }
        }

        // Runs with index 0 carry the base font, size and colour.
        List<FontRun> fontRuns = textAsset.getFontRuns(0);

        for (FontRun run : fontRuns) {

            FontInfo info = run.getFontInfo();

            String typefaceName = info.getName();

            String fontFileName = info.getPath();

            Typeface typeface = typefaceCache.get(typefaceName);

            // A font that fails to load from its file falls back to a bundled asset chosen by
            // whether the name ends in "Bold", then to the platform default. Only file loads are
            // cached, so the asset fallback is repeated for every run that needs it.
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromFile(fontFileName);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Typeface.createFromFile " + typefaceName + " error: " + e.getMessage());
                }
                if (typeface != null) {
                    typefaceCache.put(typefaceName, typeface);
                }
            }

            if (typeface == null) {
                //
                // Font does not exist in database
                // So create it from the bundled Times fonts
                //
                try {

                    Log.w(LOG_TAG, "Typeface " + info.getName() + " was not found in DB.");

                    if (typefaceName.endsWith("Bold")) {
                        typeface = Typeface.createFromAsset(context.getAssets(), "timesbd.ttf");
                    } else {
                        typeface = Typeface.createFromAsset(context.getAssets(), "times.ttf");
                    }

                    //
                    // If the typeface was successfully created
                    //
                    if (typeface != null) {
                        Log.w(LOG_TAG, "Typeface " + typefaceName + " created from System");
                    }

                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Typeface times could not be created. Please include times.ttf and timesbd.ttf in your assets folder");

                }
            }


            if (typeface == null) {

                Log.w(LOG_TAG, "Typeface " + typefaceName + " could not created from system.");

                if (typefaceName.endsWith("Bold")) {
                    typeface = Typeface.DEFAULT_BOLD;
                } else {
                    typeface = Typeface.DEFAULT;
                }

                Log.w(LOG_TAG, "Default Type face is used");
            }

            // Get device dimensions
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            boolean isLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels;

            double scaleFactor = ((BookActivity) context).getBook().getScale();

            double fontSize_2 = (int) run.getFontSize();
            int heigt = AppConfig.getInstance().getReferenceScreenHeight();
            // Integer arithmetic multiplies before dividing. For example, an extra size of 4 on a
            // 1600 px high screen with an 800 px reference gives 8; a run of size 20 at scale 1.5
            // then gets 30 + 8 = 38.
            int extraSize = AppConfig.getInstance().getExtraFontSize() * displayMetrics.heightPixels / heigt;


            FontSpan fontSpan = new FontSpan(typefaceName, typeface, (int) (fontSize_2 * scaleFactor) + extraSize);

            int color = run.getColor();

            Log.d(LOG_TAG, "Screen Height : " + displayMetrics.heightPixels);
            Log.d(LOG_TAG, "LineSpacingExtra : " + getLineSpacingExtra());
            // The configured spacing is set first and replaced by the activity's value for this
            // element when one exists; both are re-applied for every run.
            setLineSpacing(AppConfig.getInstance().getLineSpacing(), 1.f);

            Map<Integer, Float> lineSpacingMap = ((BookActivity) context).getLineSpacings();

            // Check if the lineSpacingMap contains the element
            if (lineSpacingMap.containsKey(element.getId())) {
                float newLineSpacing = lineSpacingMap.get(element.getId());
                setLineSpacing(newLineSpacing, 1.f);
            }

            List<TextStyle> styles = textAsset.getTextStyles();

            // Alignment codes 0, 1, 2 and 4 map to left, centre, right and no gravity; any other
            // code leaves the gravity unchanged, and at least one style must exist.
            if (styles.get(0).getAlignment() == 2) {
                setGravity(Gravity.RIGHT);
            }
            if (styles.get(0).getAlignment() == 0) {
                setGravity(Gravity.LEFT);
            }
            if (styles.get(0).getAlignment() == 1) {
                setGravity(Gravity.CENTER);
            }
            if (styles.get(0).getAlignment() == 4) {
                setGravity(Gravity.NO_GRAVITY);
            }


            // Template text takes its font and colour from the run with index 0 only, over all
            // characters but the last, which is the trailing line separator added above. The loop
            // then stops; when no run has index 0, no font span is applied.
            if (isTemplateText && run.getIndex() == 0 && s.length() > 0) {
                //
                // Set the font with size for text
                //
                spannable.setSpan(fontSpan, 0, s.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //
                // Set the color for text - If it is a template use the
                // first color of text in the block for all
                //
                spannable.setSpan(new ForegroundColorSpan(color), 0, s.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            }

            // Non-template text gets the run's own font and colour over the run's range.
            if (!isTemplateText) {

                //
                // Create ForegroundColorSpan and FontSpan
                //
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);

                requestLayout();

                //
                // Apply the FontSpan
                //
                int start = run.getLocation();
                int end = start + run.getLength();
                if (isTemplateText) {
                    end = start + s.length();
                }

                spannable.setSpan(fontSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                // Words whose command starts with "play", in any letter case, get the colour of
                // the run containing them; the pass repeats for every run.
                for (ClickableWordsSpan span : wordSpans) {
                    // Color words whose action starts with "play"
                    {
                        final TextTiming t = span.getTextTiming();
                        final String lower = t.getCommand().toLowerCase();
                        final boolean startsWith = lower.startsWith("play");
                        if (startsWith) {
                            int start1 = t.getLocation();
                            int end1 = start1 + t.getLength();
                            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor(findColor(t, fontRuns)));
                            spannable.setSpan(colorSpan1, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                }
            }
        }
    }

    /**
     * Uses a new local Handler. Each prepared primary span is removed after its delay in ms. Each
     * secondary span is applied at startSeconds × 1000 ms and removed delay × 1000 + 1000 ms
     * later. For example, startSeconds 1 and delay 0 apply the span at 1000 ms and remove it 1000
     * ms after that. The appliers are tracked in highlightTasks so cancelHighlightTasks can remove
     * them.
     */
    public void startPreparedHighlights() {
        Handler h = new Handler();

        for (HighlightSpan hs : highlightSpans) {

            Runnable unHighlightTask = createRemoveSpanTask(hs.span);
            h.postDelayed(unHighlightTask, hs.delay);

        }
        for (final TimedHighlightSpan ths : timedHighlightSpans) {

            Runnable highlightTask = new Runnable() {
                @Override
                public void run() {
                    spannable.setSpan(ths.span, ths.timing.getLocation(), ths.timing.getLocation() + ths.timing.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Runnable unHighlightTask = createRemoveSpanTask(ths.span);
                    h.postDelayed(unHighlightTask, ths.delay * 1000 + 1000);
                }
            };

            highlightTasks.add(new HighlightTask(h, highlightTask));
            h.postDelayed(highlightTask, ths.startSeconds * 1000);
        }
    }

    /**
     * Only pending runnables on the handler field are cancelled; colours already applied stay on
     * the text.
     */
    public void cancelAnimation() {
        cancelPendingRunnables();

        prepareSpannableText();
    }

    public BookActivity getActivity() {
        Context c = getContext();
        return (BookActivity) c;
    }


    /**
     * Each call returns a new instance, so removeCallbacks works only with the instance stored in
     * the field it was posted from.
     */
    public Runnable getDelayedHighlightTask() {
        return new Runnable() {
            @Override
            public void run() {
                Log.i(AudioTextView.LOG_TAG, "Animation will start on page " + getPageNumber());
                startHighlightAnimation();
            }
        };
    }

    public Runnable getDelayedStartTask() {
        return new Runnable() {
            @Override
            public void run() {
                Log.i(AudioTextView.LOG_TAG, "Animation will start on page " + getPageNumber());
                startPlayback(AudioTextView.this);
            }
        };
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Spannable getSpannableText() {
        return spannable;
    }

    public Asset getTextAsset() {
        return textAsset;
    }

    public List<TextTiming> getTimings() {
        return timings;
    }

    /**
     * Besides stopping the player, this also cancels pending runnables and the scheduled range
     * start.
     */
    public void stopPlayback() {
        stopTextAudioAnimation(true);
    }

    /**
     * Unsubscribes from the broadcast manager.
     */
    public void unsubscribe() {
        // Removes the receiver from all six actions; onDetachedFromWindow does the same when the
        // view leaves the window.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.context);
        if (manager != null && broadcastReceiver != null) {
            manager.unregisterReceiver(broadcastReceiver); // Unregister the Broadcast receiver
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.setOnInfoListener(null);

        Spannable text = (Spannable) getText();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        LocalBroadcastManager.getInstance(this.getContext())
                .unregisterReceiver(broadcastReceiver);

        final MediaPlayer mp = AudioPlayerHolder.getEffectPlayer();

        if (mp.isPlaying()) {
            mp.stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (stopTask != null) {
            // Cancel existing stopTask
            handler.removeCallbacks(stopTask);
            stopTask = null;
        }
        if (this.stopAudioTask != null) {
            // Cancel existing stopAudioTask
            handler.removeCallbacks(this.stopAudioTask);
            this.stopAudioTask = null;
        }

        if (((BookActivity) context).isAutoPlayOn()) {
            //
            // Note: We only schedule an end for autoplay
            //
            int nDuration = ((BookActivity) context).getAutoPlayDuration();
            // The stop task is created with a null timing, which the stop state never reads.
            stopTask = createHighlightTask(null, playStateStop); // Reset highlighting at end of playback
            handler.postDelayed(stopTask, nDuration);

            ((BookActivity) context).onAutoPlayStarted();

            mp.start();
            Log.i(LOG_TAG, "Play Audio: mediaPlayer");
        } else if (seekPending) {
            //
            // Play only the selected range of the audio
            //
            seekPending = false;
            double startTime = firstTiming.getStartTime();
            double duration = lastTiming.getStartTime() + lastTiming.getDuration();
            // With a first start of 2.0 s and a last word at 3.5 s lasting 0.5 s, the range plays
            // for 2.0 s from position 2000 ms.
            double delay = (duration - startTime);
            mp.seekTo((int) Math.round(startTime * 1000.0));
            PageFragment pageFragment = ((BookActivity) getContext()).getPageFragment();
            if (pageFragment != null) {
                // The page fragment gets the range in ms, so other animations on the page can
                // follow the same window.
                pageFragment.scheduleAnimationsBetween((int) (firstTiming.getStartTime() * 1000),
                        (int) ((lastTiming.getStartTime() + lastTiming.getDuration()) * 1000));
            }

            mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    // Clearing the listener first means a later seek on the shared player cannot
                    // restart playback through this callback.
                    mp.setOnSeekCompleteListener(null);
                    mp.start();
                    ((BookActivity) getContext()).setControlsEnabled(true);
                    Log.i(LOG_TAG, "Play Audio: will stop in: " + delay + " seconds");
                    stopTask = createHighlightTask(null, playStateStop); // Reset highlighting at end of playback
                    handler.postDelayed(stopTask, (int) Math.round(delay * 1000.0));

                    PageFragment pf = ((BookActivity) getContext()).getPageFragment();

                    // The page fragment must exist here, unlike above where a null fragment is
                    // tolerated.
                    AudioTextView.this.stopAudioTask = pf.createStopAudioRunnable();


                    // This stop is timed from the end of seekEndTiming, the range's end timing,
                    // rather than from lastTiming.
                    handler.postDelayed(AudioTextView.this.stopAudioTask, (int) Math.round((seekEndTiming.getStartTime() + seekEndTiming.getDuration() - firstTiming.getStartTime()) * 1000.0));
                }
            });
        } else {
            boolean useBookAward = useBookAudio;
            mp.setOnCompletionListener(this);

            if (useBookAward) {
                double startTime = this.firstStartTime;
                mp.seekTo((int) Math.round(startTime * 1000.0));
            } else {

                Spannable text = (Spannable) getText();
            }

            try {
                mp.setOnPreparedListener(this);
                mp.prepare();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Used with setSubTextsClickedWord before a child highlight task runs; sub-word locations are
     * added to this offset.
     */
    public void setParentWordStartLocation(int location) {
        parentWordStart = location;
    }

    public void setSubTextsClickedWord(List<TimedWord> timedWords) {
        subWords = timedWords;
    }

    /**
     * Replaces the asset returned by getTextAsset; the shown text changes only when loadText runs
     * again.
     */
    public void setTextAsset(Asset asset) {
        this.textAsset = asset;
    }

    /**
     * Here delay holds the word's duration and startSeconds its offset from the range start, both
     * truncated to whole seconds, while the base class's delay is in ms.
     */
    private class TimedHighlightSpan extends HighlightSpan {

        public int startSeconds;
        public TextTiming timing;

        public TimedHighlightSpan(ForegroundColorSpan span, int delay, int startSeconds, TextTiming t) {
            super(span, delay);

            this.startSeconds = startSeconds;
            this.delay = delay;
            this.timing = t;
        }
    }

    /**
     * A colour span and the delay in ms after which startPreparedHighlights removes it.
     */
    private class HighlightSpan {

        public ForegroundColorSpan span;
        public int delay;

        public HighlightSpan(ForegroundColorSpan span, int delay) {
            this.span = span;
            this.delay = delay;
        }
    }

    /**
     * A runnable paired with the Handler it was posted on, which is the only Handler that can
     * remove it.
     */
    public class HighlightTask {
        public Handler handler = null;
        public Runnable task;

        public HighlightTask(Handler handler, Runnable task) {
            this.handler = handler;
            this.task = task;
        }
    }
}
