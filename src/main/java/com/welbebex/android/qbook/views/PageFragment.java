/*
 * Renders one book page inside the pager and makes it interactive. onCreateView builds the page
 * container, an optional horizontal scroller, the ScrollFrame and a transparent content layer, and
 * registers a local broadcast receiver. onResume then calls loadPageAsync, whose worker thread
 * opens the book database, fills the Page model and runs loadElements. loadElements builds one
 * view per element type and posts each addView to uiHandler. The view lists filled there are later
 * read by touch handling, lifecycle callbacks and the receiver, while stopped and contentLoaded
 * are synchronized flags shared by the worker thread and the UI. Text entries persist in default
 * SharedPreferences under keys prefixed with Textbox-.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.h.c_2;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.suke.widget.SwitchButton;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.BookTextItem;
import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.DrawerController;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.model.Asset;
import com.welbebex.android.qbook.model.AnimationTrigger;
import com.welbebex.android.qbook.model.BookLayout;
import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.model.ElementAction;
import com.welbebex.android.qbook.model.Page;
import com.welbebex.android.qbook.model.PlaybackInfo;
import com.welbebex.android.qbook.model.ScrollMarker;
import com.welbebex.android.qbook.model.TextTiming;
import com.welbebex.android.qbook.model.TimedWord;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every touch on the content layer arrives through onTouch. Hit tests therefore compare raw event
 * coordinates with view positions and element coordinates, all in the content layer's space.
 */
public class PageFragment extends Fragment implements View.OnTouchListener, BookTextItem {
    /**
     * Set by newInstance and read again from the argument bundle in onCreate, so a recreated
     * fragment still has its page.
     */
    private Page page = null;
    /**
     * Audio element that plays without a tap because it autoplays or loops. setMenuVisibility,
     * onResume and onPause start and stop it as the page is shown or hidden.
     */
    private AudioView pageTask = null;
    /**
     * Last value passed to setMenuVisibility. loadElements uses it so that autoplay audio starts,
     * and the video view is handed to the activity, only for the page currently shown.
     */
    private boolean menuVisible = false;
    private BroadcastReceiver pageReceiver = null;
    private boolean autoPlayOn = false;
    /**
     * Narrated text views, appended on the UI thread by posts from loadElements. Word hit testing,
     * range selection, tap highlighting and onDestroyView all iterate this list.
     */
    private final ArrayList<AudioTextView> audioTextViews = new ArrayList<>();
    private final ArrayList<AssetAnimationView> animationViews = new ArrayList<>();
    /**
     * Views that react to a tap by position: onTouch tests each entry's bounds on ACTION_UP and
     * casts it to View, so every entry must be both a View and a listener.
     */
    private final ArrayList<View.OnClickListener> clickListeners = new ArrayList<>();
    private final ArrayList<AudioTextView> subTextViews = new ArrayList<AudioTextView>();
    private final ArrayList<EditText> editTexts = new ArrayList<EditText>();
    /**
     * Transparent layer that holds every element view. It is sized to the page's own width and
     * height and forwards every touch to this fragment.
     */
    private FrameLayout contentLayer = null;
    public ScrollFrame scrollView = null;
    private Context hostContext = null;
    private WordButton activeWordView = null;
    private AudioView activeAudioTask;
    /**
     * Size the page would have at its scale in the current orientation, computed in onCreateView.
     * isPageResized compares it with the page's actual size to decide whether scrolling is
     * allowed.
     */
    int pageWidth = 0;
    int pageHeight = 0;
    private Handler uiHandler = null;
    private Bitmap backgroundBitmap = null;
    private ImageView backgroundImageView = null;
    public c.h.d_2 playbackCallback = null;
    /**
     * Pixels added on each side of a timed word's box, both for hit testing in findWordAt and for
     * the backing views of type 300 elements.
     */
    private int wordPadding = 5;
    public static c_2 sPageChangeListener;
    private VideoCollapseAnimator overlayController;
    private int minButtonWidth;
    private int minButtonHeight;
    private Element videoElement;
    private VideoView videoView;
    /**
     * Drag-selection state kept across touch events: the word under the finger at ACTION_DOWN and
     * the furthest later word reached while moving. handleTapUp clears these fields and both
     * timings.
     */
    private TimedWord startWord = null;
    private TimedWord endWord = null;
    private HorizontalScrollView horizontalScroll = null;
    /**
     * Holds autoplay animation triggers and word-button auto toggles, so AutoPlayTurnedOff can
     * cancel all of them with one removeCallbacksAndMessages call.
     */
    final Handler delayHandler = new Handler();
    /**
     * Type 600 textboxes by their storage key, so clearTextbox can empty and unlock the matching
     * field.
     */
    Map<String,EditText> textboxesByKey = new HashMap<String, EditText>();
    private SimpleExoPlayer exoPlayer;
    /**
     * Player window and position handed to the full-screen activity so it can continue where the
     * inline player was paused.
     */
    private int resumeWindow;
    private long resumePosition;
    private PlayerView playerView;
    private RelativeLayout playerLayout;
    TextTiming startTiming = null;
    TextTiming endTiming = null;
    /**
     * Set when a scroll marker's auto trigger targets start_after; the coordinates come from the
     * viewport named start and restoreScroll applies them.
     */
    private boolean hasScrollAnchor = false;
    private double anchorX = 0.00;
    private double anchorY = 0.00;
    /**
     * Set at the end of loadElements. Until then restoreScroll only records pendingScroll.
     */
    private boolean isLoaded = false;
    private FrameLayout fullscreenButton;
    /**
     * Cancellation flag read through isCancelled once per element in the load loop. onStop and
     * onDestroyView set it; the load thread and onResume clear it.
     */
    private boolean stopped = false;
    private boolean contentLoaded = false;
    /**
     * Starts true and changes only through setNeedsReload. While it is true every onResume
     * rebuilds the page content.
     */
    private boolean needsReload = true;
    private boolean pendingScroll = false;
    /**
     * Name of a word button or link view that restoreScroll clicks. It is set from a scroll
     * marker's auto trigger and reset to empty at the start of each load.
     */
    private String autoPlayTarget = "";
    /**
     * Non-null while a load is running. This makes loadPageAsync ignore further requests until the
     * load clears it.
     */
    private Thread loadThread = null;
    /**
     * Rebuilt by every loadElements call. wordViews gets entries as buttons are created,
     * imageViews only when the posted add runs on the UI thread.
     */
    private List<WordButton> wordViews;
    private List<ClickableLinkView> imageViews;

    /**
     * True when the page's actual size differs from the computed one. For example, at scale 1.0 in
     * portrait the computed size is 768 by 1024, so a page 768 wide and 1500 high counts as
     * resized and may scroll.
     */
    private boolean isPageResized() {
        return (int) page.getWidth() != pageWidth || (int) page.getHeight() != pageHeight;
    }
    /**
     * Stops each animation view whose timeline is not ready and leaves ready ones untouched. The
     * receiver calls this right before it schedules the page's animation triggers.
     */
    private void startAnimations() {
        for(AssetAnimationView animationView : animationViews){
            if(!animationView.isTimelineReady()) {
                animationView.stopAnimation();
            }
        }
    }
    /**
     * Stops narration in every text view. createStopAudioRunnable wraps the same call for callers
     * that need a Runnable.
     */
    private void stopAudioTextViews() {
        Log.i("PageFragment", "stopAudioTextViewsPlayback()");
        for(AudioTextView view : audioTextViews) {
            view.stopPlayback();
        }
    }

    /**
     * Finds the timing for a word by matching character location and length within its element's
     * timings. A word at location 12 with length 5 needs a timing with exactly 12 and 5; a partial
     * overlap returns null.
     */
    private TextTiming findTimingForWord(TimedWord word) {
        for (TextTiming textTiming : word.getElement().getTextTimings()) {
            if (textTiming.getLocation() == word.getLocation() && textTiming.getLength() == word.getLength()) {
                return textTiming;
            }
        }
        return null;
    }
    /**
     * Stores the page directly and as a serialized argument. The minimum button size is the scaled
     * 60 by 62: scale 1.5 gives 90 by 93 pixels, which sizes the minimise button of type 201 video
     * elements.
     */
    public static PageFragment newInstance(Page aPage, BookActivity parent) {

        PageFragment pageFragment = new PageFragment();
        pageFragment.page = aPage;
        final Bundle args = new Bundle();
        args.putSerializable("Page", aPage);
        pageFragment.setArguments(args);
        pageFragment.minButtonWidth = (int) Math.round(aPage.getScale() * 60.0);
        pageFragment.minButtonHeight = (int) Math.round(aPage.getScale() * 62.0);
        return pageFragment;
    }
    /**
     * Wires saving to focus loss and the Done action, then shows the stored value. The returned
     * text lets the caller decide whether the box starts locked.
     */
    private String bindTextbox(final EditText editText, final String key, final Boolean enabled) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text is saved only when both the text and the key are non-empty, so emptying a
                // box leaves the stored value in place. After a save the field takes the given
                // enabled state: false locks type 600 boxes, true keeps multi-line ones editable.
                if(!hasFocus) {
                    if(!editText.getText().toString().equals("") && !key.equals("")) {
                        saveTextbox(key, editText.getText().toString());
                        editText.setEnabled(enabled);
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if(actionId== EditorInfo.IME_ACTION_DONE){
                    if(!editText.getText().toString().equals("") && !key.equals("")) {
                        saveTextbox(key, editText.getText().toString());
                        editText.setEnabled(enabled);
                    }
                }
                // Returning false lets the default Done handling still run after the save.
                return false;
            }
        });
        // The listeners are attached before the stored value is shown; setText does not move
        // focus, so showing the value does not save it again. The result is the empty string when
        // nothing was stored.
        String result = loadTextbox(key);
        editText.setText(result);
        return result;
    }

    /**
     * Ends a touch gesture. It restores pager and scroll state, extends the selection with the
     * word under the release point, then either plays the selected range with timed highlights or
     * treats the gesture as a tap on the start word.
     */
    private void handleTapUp(int x, int y, boolean fromTouchMove) {
        ((QBookViewPager) ((BookActivity)getActivity()).viewPager).setIsScrollEnabled(true);
        scrollView.setScrollingEnabled(isPageResized());

        // The screen-tap notice is sent only when the finger did not start on a word and no
        // positioned click listener handled the release.
        if(startWord == null && !fromTouchMove) {
            Intent intent = new Intent("QBookNotification.action.UserTappedOnScreen");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        TimedWord tappedWord = findWordAt(x, y);
        TextTiming tappedTiming = null;

        if (tappedWord != null) {
            tappedTiming = findTimingForWord(tappedWord);
        }

        // The release word becomes the new end only if its timing starts later than the current
        // end, keeping the range forward-only as onTouchMove does.
        if (tappedTiming != null && tappedWord != null) {
            if(endTiming == null || tappedTiming.getStartTime() > endTiming.getStartTime()) {
                endWord = tappedWord;
                endTiming = tappedTiming;
            }
        }

        // A range exists when a start timing is known and the end is a different word. Otherwise
        // the release counts as a single tap on the start word.
        if(startTiming != null && startWord != endWord && endWord != null) {
            for(AudioTextView view : audioTextViews) {
                List<TextTiming> timings = view.getTimings();
                view.prepareRange(startTiming, endTiming);
                Spannable spannable = view.getSpannableText();
                for(TextTiming timing : timings) {
                    // Only timings whose start lies between the selected start and end, both
                    // inclusive, get a highlight span.
                    if(timing.getStartTime() < startTiming.getStartTime() || timing.getStartTime() > endTiming.getStartTime()) {
                        continue;
                    }
                    ForegroundColorSpan newSpan = new ForegroundColorSpan(Color.parseColor(view.findColor(timing, view.primaryRuns)));
                    view.trackStyle(newSpan);
                    spannable.setSpan(newSpan, timing.getLocation(), timing.getLocation() + timing.getLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Runnable textFinished = view.createRemoveSpanTask(newSpan);
                    // Each highlight is removed when its word finishes, measured from the start of
                    // the range. With a range starting at 2.0 s, a word starting at 3.5 s that
                    // lasts 0.4 s is cleared after (3.5 − 2.0 + 0.4) × 1000 = 1900 ms.
                    uiHandler.postDelayed(textFinished, (int)Math.round((timing.getStartTime() - startTiming.getStartTime() + timing.getDuration())  * 1000.0));
                }
                // Playback starts only after all highlight spans and their removal tasks for this
                // view are in place.
                view.startPlayback();
            }
            Log.d("PageFragment", "First word: " + startWord.getWord() + ", last: " + endWord.getWord());
        }
        else {
            // Also reached when the start word has no timing, because startTiming is then null and
            // no range can form.
            if(startWord != null) { // Single touch
                Log.i("PageFragment", "Clicked: " + startWord.getWord());
                clickWord(startWord);
            }
        }

        // Clearing the selection in every branch makes the next gesture start empty.
        startTiming = null;
        startWord = null;
        endTiming = null;
        endWord = null;
    }
    /**
     * Routes raw content-layer events to the down, move and up handlers. The flag tells
     * handleTapUp whether onTouch already delivered a click. Nothing happens while the activity
     * blocks input.
     */
    private void handleTouch(View v, MotionEvent event, boolean fromTouchMove) {
        if (((BookActivity)getActivity()).isInputBlocked()) {
            return;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
           onTouchDown(x, y);
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            onTouchMove(x, y);

        }

        else if(action == MotionEvent.ACTION_UP) { //Touch screen pressed
            handleTapUp(x, y, fromTouchMove);
        }
    }

    /**
     * Moves each child of the element to the parent's origin plus the child's own offset and shows
     * or hides it. For example, a child at (10, 20) under a parent at (300, 400) gets left margin
     * 310 and top margin 420.
     */
    private void placeElement(Element element, boolean visible) {
        for(Element child : page.getElements()) {
            Log.i("KIWA_I", child.getParentId() + "-" + element.getId());
            if (child.getParentId() != element.getId())
                continue;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getView().getLayoutParams();
            params.topMargin = (int) (child.getY() + element.getY());
            params.leftMargin = (int) (child.getX() + element.getX());
            child.getView().setLayoutParams(params);
            child.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        }

        // Hiding children also stops the last audio started by a word button and marks the active
        // button off, so its next tap turns it on again.
        if(activeAudioTask != null) {
            activeAudioTask.stopPlayback();
        }
        if (activeWordView != null)
            activeWordView.turnedOn = false;
    }
    /**
     * commit writes synchronously, so the value is stored before the method returns. The element
     * key is prefixed with Textbox-, matching loadTextbox and removeTextbox.
     */
    private void saveTextbox(String id, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("Textbox-" + id, value);
        edit.commit();
    }
    /**
     * Same repositioning as placeElement, but each child is also raised above its siblings and
     * audio is left playing. Word buttons use it to reveal their children.
     */
    private void showElement(Element element, boolean visible) {
        for(Element child : page.getElements()) {
            Log.i("KIWA_I", child.getParentId() + "-" + element.getId());
            if (child.getParentId() != element.getId())
                continue;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getView().getLayoutParams();
            params.topMargin = (int) (child.getY() + element.getY());
            params.leftMargin = (int) (child.getX() + element.getX());
            child.getView().setLayoutParams(params);
            child.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            child.getView().bringToFront();
        }

    }

    /**
     * Fires every span whose word id equals the tapped word's id across all narrated text views,
     * so if one word has spans in several views, all of them react.
     */
    private void clickWord(TimedWord word) {
        for (AudioTextView audioTextView : audioTextViews) {
            for (ClickableWordsSpan span : audioTextView.wordSpans) {
                if (span.word != null && span.word.getId() == word.getId()) {
                    span.onClick(audioTextView);
                }
            }
        }
    }

    /**
     * Returns the first word in list order whose padded box contains the point. Template views are
     * skipped.
     */
    private TimedWord findWordAt(int x, int y) {
        for (AudioTextView audioTextView : audioTextViews) {
            if (audioTextView.isTemplate())
                continue;
            List<TimedWord> words = audioTextView.element.getTimedWords();
            for (TimedWord word : words) {
                int wordX = (int) word.getX() - wordPadding;
                int wordY = (int) word.getY() - wordPadding;
                // The left and top edges are exclusive and the right and bottom edges inclusive.
                // For example, a word at (100, 200) sized 40 by 20 with padding 5 accepts x in
                // (95, 145] and y in (195, 225].
                if (x > wordX && x <= wordX + (int) (word.getWidth() + 2 * wordPadding)
                        && y > wordY
                        && y <= wordY + (int) (word.getHeight() + 2 * wordPadding)) {
                    return word;
                }
            }
        }

        return null;
    }
    /**
     * Removes the stored value under the same Textbox- prefix. commit makes the removal take
     * effect before the method returns.
     */
    private void removeTextbox(String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("Textbox-" + id);
        edit.commit();
    }

    /**
     * Linear search over the page elements. It returns null when no element has the id, and in
     * that case hide-sibling binding attaches no listener.
     */
    private Element findElementById (int aIdentifier) {
        for(Element element : page.getElements()) {
            if(element.getId() == aIdentifier)
                return element;
        }
        return null;
    }
    /**
     * Returns the empty string when nothing is stored under the key, which callers treat as an
     * empty, editable box.
     */
    private String loadTextbox(String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String result = prefs.getString("Textbox-" + id, "");
        return(result);

    }
    /**
     * Starts a gesture. It clears old highlights and narration, then records the word under the
     * finger as the selection start.
     */
    private void onTouchDown(int x, int y) {
        // Clears leftover highlights, stops narration and announces the end of the text block for
        // this page before any new selection begins.
        for (AudioTextView audioTextView : audioTextViews) {
            if (!audioTextView.isTemplate())
                audioTextView.clearAppliedStyles();
        }
        stopAudioTextViews();
        Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
        intent.putExtra("QBookNotification.param.PageNumber", page.getPageNumber());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // A touch that starts off any word leaves the selection empty and scrolling untouched, so
        // the page and pager can still be dragged.
        startWord = findWordAt(x, y);
        if (startWord == null)
            return;

        endWord = null;
        if (startWord != null) {
            startTiming = findTimingForWord(startWord);
            ((QBookViewPager) ((BookActivity)getActivity()).viewPager).setIsScrollEnabled(false);
            scrollView.setScrollingEnabled(false);
        }

        Log.i("PageFragment", startWord != null ? "StartTouched word: " + startWord.getWord() : "StartTouched word: null");
    }

    /**
     * Grows the selection while the finger moves over timed words. Moves over empty space or
     * untimed words change nothing.
     */
    private void onTouchMove(int x, int y) {

        TimedWord tappedWord = findWordAt(x, y);
        if (tappedWord == null) {
            return;
        }

        TextTiming tappedTiming = findTimingForWord(tappedWord);

        if (tappedTiming == null) { // End went out of bounds
            return;
        }


        // A word whose timing starts before the current end is ignored, so dragging back never
        // shrinks the range.
        if (endTiming != null && tappedTiming.getStartTime() < endTiming.getStartTime()) { // Forward only check!
            return;
        }

        if (startTiming == null) // When entering from another sentence, or from a word without timing - other starts here
        {
            startWord = tappedWord;
            startTiming = tappedTiming;
        } else if (startWord != tappedWord) {
            endWord = tappedWord;
            endTiming = tappedTiming;
        }

        // Every text view receives the same start and end timings and marks the part of the range
        // that it holds.
        if(startWord != null && startWord != endWord && endWord != null) {
            for(AudioTextView view : audioTextViews) {
                view.selectRange(startTiming, endTiming);
            }
        }
    }

    /**
     * Records the current window and position, so the full-screen activity can continue from the
     * same place. A negative position is clamped, e.g. −1 becomes 0.
     */
    private void openFullScreenVideo(String fileName) {
        Intent i = new Intent(getActivity(), FullScreenVideoActivity.class);

        i.putExtra("VideoFile", fileName);
        resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0L, playerView.getPlayer().getCurrentPosition());
        i.putExtra("VideoFile", fileName);
        i.putExtra("mResumeWindow", resumeWindow);
        i.putExtra("mResumePosition", resumePosition);

        startActivity(i);
    }
    /**
     * Only the first view whose identifier equals the target starts; an unknown target does
     * nothing.
     */
    private void playAnimation(String id) {
        for(AssetAnimationView view : animationViews) {
            if (view.getIdentifier().equals(id)) {
                Log.d("Anim", "Animation: " + id + "started");
                view.startAnimation();
                break;
            }
        }
    }

    /**
     * Replays the auto-play target and the start anchor once content exists. Before that it only
     * records the request for loadElements to repeat.
     */
    public void restoreScroll() {
        if (isLoaded) {
            // Every word button and every link view whose name matches the target is clicked, not
            // only the first match.
            if (autoPlayTarget != "") {
                for (WordButton wordButton : wordViews) {
                    if (autoPlayTarget.equals(wordButton.elementName)) {
                        wordButton.callOnClick();
                    }
                }

                for (ClickableLinkView clickableLinkView : imageViews) {
                    if (autoPlayTarget.equals(clickableLinkView.element.getName())) {
                        clickableLinkView.callOnClick();
                    }
                }
            }

            // Both scrollers receive the same anchor, and each one moves along the axis it
            // scrolls.
            if (hasScrollAnchor && horizontalScroll != null) {
                Log.d("PageFragment", "Scroll:" + scrollView.getChildAt(0).getHeight() + " - " + scrollView.getHeight() + " - " + (int) anchorY);
                horizontalScroll.scrollTo((int) anchorX, (int) anchorY);
                scrollView.scrollTo((int) anchorX, (int) anchorY);
            }
        } else {
            // The request is remembered and replayed one second after loadElements finishes.
            pendingScroll = true;
        }
    }

    /**
     * Lets callers schedule stopping all narration as a task, for example on a Handler.
     */
    public Runnable createStopAudioRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                stopAudioTextViews();
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setStopped(true);
        // The receiver was registered with the container's context. LocalBroadcastManager keeps
        // one instance per application, so this instance is the one holding the registration.
        LocalBroadcastManager.getInstance(hostContext).unregisterReceiver(pageReceiver);
        pageReceiver = null;

        for (AssetAnimationView animationView : animationViews) {
            animationView.stopAnimation();
        }

        for (AudioTextView audioTextView : audioTextViews) {
            audioTextView.unsubscribe();
        }

        // Removing every view drops all element views; the next onResume with needsReload set
        // rebuilds them from scratch. The player is released so no decoder outlives the view.
        contentLayer.removeAllViews();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Stops every kind of audio this page can be playing: the autoplay task, tap-started audio
     * views and narration.
     */
    @Override
    public void onPause() {
        if (null != pageTask) {
            pageTask.stopPlayback();
        }

        // Among the positioned click listeners, only AudioView entries have playback to stop;
        // animation views keep running.
        for (View.OnClickListener clickable : clickListeners) {
            Log.d("QBLP", "Class=" + clickable.getClass());

            if (clickable instanceof AudioView) {
                ((AudioView)clickable).stopPlayback();
            }
        }

        for (int i = 0; i < audioTextViews.size(); i++) {
            audioTextViews.get(i).stopPlayback();
        }

        Log.d("QBLP", "onPausePage...");
        super.onPause();
    }

    /**
     * Either rebuilds the page or resumes its autoplay audio, depending on needsReload.
     */
    @Override
    public void onResume() {
        super.onResume();

        String logMessage = "";

        // With needsReload set, the layer is emptied, the placeholder bitmap is shown again and
        // both flags are reset before a new load starts.
        if(isReloadNeeded())
        {
            contentLayer.removeAllViews();
            showBackgroundImage();
            contentLoaded = false;
            stopped = false;
            loadPageAsync();
            logMessage = "onResume reload";
        }
        else {
            if (null != pageTask) {
                pageTask.startPlayback();
            }
            logMessage = "onResume no reload " + isContentLoaded() + ", " + isCancelled();
        }
        Log.i("KIWA_I_F", logMessage);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("KIWA_I_F", "onStart");
    }
    @Override
    public void onStop(){
        super.onStop();
        setStopped(true);
    }

    /**
     * Builds the container views and registers the receiver. Element views come later from
     * loadElements, so at first this returns only the containers and the placeholder image.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        pageWidth = 0;
        pageHeight = 0;
        int orientation = getResources().getConfiguration().orientation;
        // Portrait rounds and landscape truncates. At scale 1.25, portrait gives 960 by 1280; at
        // scale 0.7, landscape gives 716 by 537.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageWidth = (int) Math.round(page.getScale() * 768.0);
            pageHeight = (int) Math.round(page.getScale() * 1024.0);
        }
        else {
            pageWidth = (int) (page.getScale() * 1024.0);
            pageHeight = (int) (page.getScale() * 768.0);
        }

        Log.i("KIWA_I_F", "onCreateView");
        hostContext = container.getContext();
        FrameLayout.LayoutParams contentLayerLayoutParams = new FrameLayout.LayoutParams((int) page.getWidth(), (int) page.getHeight());
        List<Page> pageSpreadPages = page.getBookLayout().getPages();
        int oldBottom = 0;
        // Smallest page height of the book
        for (Page oldPage : pageSpreadPages) {
            // A value of 0 means no height has been seen yet. For example, page heights 1200, 900
            // and 1000 give 900.
            if (oldBottom == 0 || oldPage.getHeight() < oldBottom) {
                oldBottom = (int) oldPage.getHeight();
            }
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        // The scroll frame is never taller than the screen. A smallest page of 900 on an 800-pixel
        // screen gives 800.
        int oldHeight = oldBottom <= screenHeight ? oldBottom : screenHeight;

        FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(pageWidth, oldHeight);
        // Landscape centres the frame both ways; portrait centres it only vertically.
        scrollViewLayoutParams.gravity = orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.CENTER : Gravity.CENTER_VERTICAL;

        FrameLayout pageContainer = new FrameLayout(container.getContext());
        // Black when menus are hidden, white otherwise; a non-empty configured colour overrides
        // both.
        pageContainer.setBackgroundColor(AppConfig.getInstance().getHideMenus().booleanValue() ? Color.BLACK : Color.WHITE);
        String backgroundColor = AppConfig.getInstance().getBackgroundColor();

        if(!backgroundColor.isEmpty()) {
            pageContainer.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        horizontalScroll = new HorizontalScrollView(container.getContext());
        scrollView = new ScrollFrame(container.getContext());
        contentLayer = new FrameLayout(container.getContext());
        contentLayer.setOnTouchListener(this);
        contentLayer.setBackgroundColor(Color.TRANSPARENT);
        // A page wider than its computed width gets a horizontal scroller around the vertical one,
        // so both axes can move.
        if(page.getWidth() > pageWidth) {
            pageContainer.addView(horizontalScroll, scrollViewLayoutParams);
            horizontalScroll.addView(scrollView, scrollViewLayoutParams);
        } else {
            pageContainer.addView(scrollView, scrollViewLayoutParams);
        }
        scrollView.addView(contentLayer, contentLayerLayoutParams);

        // Pages at exactly the computed size do not scroll.
        if(!isPageResized()) {
            scrollView.setScrollingEnabled(false);
        }
        startWord = null;
        endWord = null;
        endTiming = null;
        startTiming = null;

        // One receiver handles page changes and both autoplay switches. Because of the if/else
        // structure, page changes also reach the autoplay scheduling branch.
        pageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("QBookNotification.action.PageChanged")) { // User has changed page
                    // Page numbers start at 1 and pager items at 0, so item 0 is page 1. A page
                    // that is no longer current stops its inline player.
                    if (((BookActivity)getActivity()).viewPager.getCurrentItem() + 1 != page.getPageNumber() && exoPlayer != null) {
                        exoPlayer.stop();
                    }

                    if (sPageChangeListener != null) {
                        sPageChangeListener.a();
                    }
                }

                if(intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOn")) {
                    scrollView.scrollTo(0, 0);
                    scrollView.setScrollingEnabled(false);
                }

                // Turning autoplay off cancels every pending task on delayHandler, including
                // scheduled animation triggers and word-button auto toggles. The else branch
                // handles the other two actions.
                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff")) {
                    autoPlayOn = false;
                    delayHandler.removeCallbacksAndMessages(null);
                    scrollView.setScrollingEnabled(true);
                }
                else {


                    // Animations are scheduled only when the intent says autoplay is on and names
                    // this page. Each trigger runs after its own time in milliseconds from
                    // receipt.
                    int pageToAnimate = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                    autoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
                    Log.i("PageFragment", "isAutoplay " + autoPlayOn);
                    if (autoPlayOn &&  pageToAnimate == page.getPageNumber()) {

                        startAnimations();

                        if (page.getAnimationTriggers() != null) {
                            for (final AnimationTrigger trigger : page.getAnimationTriggers()) {
                                Log.d("AnimDebug", "Animation scheduled: " + trigger.getTarget() + " at: " + trigger.getTime());
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        playAnimation(trigger.getTarget());
                                    }
                                }, trigger.getTime());
                            }

                        }
                    }
                }
            }
        };

        // The receiver is registered once per action with a separate filter; onDestroyView removes
        // it with a single unregister call.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(container.getContext());
        manager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        manager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.PageChanged"));

        manager.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
        // Shows the placeholder bitmap if one was set before the view was created.
        showBackgroundImage();

        return pageContainer;

    }

    /**
     * Takes effect at the next showBackgroundImage call: view creation, a reload in onResume or a
     * forced reload in loadPageAsync.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }

    /**
     * Schedules the triggers strictly inside the window, relative to t1. For example, with t1 =
     * 1000 and t2 = 5000, a trigger at 3000 runs after 2000 ms; triggers at exactly 1000 or 5000
     * are skipped.
     */
    public void scheduleAnimationsBetween(int t1, int t2) {
        if (page.getAnimationTriggers() != null) {
            for (final AnimationTrigger trigger : page.getAnimationTriggers()) {
                if (trigger.getTime() > t1 && trigger.getTime() < t2) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playAnimation(trigger.getTarget());
                        }
                    }, trigger.getTime() - t1);
                }

            }

        }
    }

    /**
     * Removes the stored value. If a type 600 box with that key exists, it is emptied and unlocked
     * so it can be filled again.
     */
    public void clearTextbox(String key) {
        removeTextbox(key);
        EditText text = textboxesByKey.get(key);
        if(text !=null) {
            text.setText("");
            text.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("MAIN", "onCreate");

        page = (Page) (getArguments() != null? getArguments().getSerializable("Page") : null);
        // Created on the main thread, where fragment callbacks run. loadElements posts all view
        // additions through it, so they run on the UI thread.
        uiHandler = new Handler();
    }

    /**
     * Tracks whether this page is the shown page and starts or stops its autoplay audio to match.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        this.menuVisible = visible;
        Log.w("PageFragment", "Page: " + page.getPageNumber() + " setMenuVisibility " + visible);

        if(null != pageTask) {
            if (visible)
                pageTask.startPlayback();
            else
                pageTask.stopPlayback();
        }
        if(this.animationViews != null) {
            for (AssetAnimationView assetAnimationView : this.animationViews) {
                if (visible) {
                    // When the page is shown, looping animations with a ready timeline restart;
                    // other animations are only redrawn. Hiding the page leaves animations as they
                    // are.
                    if (assetAnimationView.isLooping() && assetAnimationView.isTimelineReady()) {
                        assetAnimationView.startAnimation();
                        continue;
                    }
                    assetAnimationView.invalidate();
                }
            }
        }
    }

    /**
     * The lock makes the flag written here visible to the load thread, which reads it through
     * isCancelled.
     */
    public synchronized void setStopped(boolean stop) {
        stopped = stop;
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    /**
     * Written by the load thread at the end of loadElements and read from the UI thread, hence
     * synchronized like the getters.
     */
    public synchronized void setContentLoaded(boolean loaded) {
        contentLoaded = loaded;
    }

    public ArrayList<AudioTextView> getAudioTextViews(){
        return this.audioTextViews;
    }

    public ArrayList<EditText> getEditTexts() {
        return this.editTexts;
    }

    public Element getVideoElement() {
        return videoElement;
    }

    public VideoView getVideoView() {
        return videoView;
    }


    /**
     * Handles positioned clicks, menu toggling and keyboard hiding on release, then passes every
     * event on to word selection.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean handleClick =  false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Each release toggles the activity's menus, unless the app is standalone or menus are
            // hidden.
            if (!AppConfig.getInstance().isStandalone() && !AppConfig.getInstance().getHideMenus()) {
                if (getActivity() instanceof BookActivity) {
                    ((BookActivity) getActivity()).toggleMenus();
                }
            }

            Log.i("PageFragment", "Touch coordinates : " +
                    String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()) + ", View: " + v.getClass().getName());
            for (View.OnClickListener clickable : clickListeners) {
                View view = (View) clickable;
                // The bounds test uses strict inequalities, so a release exactly on an edge does
                // not click. Every overlapping listener fires, not only the topmost.
                if (x > view.getX() && x < view.getWidth() + view.getX() && y > view.getY() && y < view.getHeight() + view.getY()) {
                    clickable.onClick(view);
                    handleClick   = true;
                }
            }

            // Hide soft keyboard when clicking out of edit text
            View current = getActivity().getCurrentFocus();

            // Any release closes the soft keyboard of the focused view, so tapping outside a
            // textbox dismisses it.
            if (current != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
            }
        }

        // Returning true keeps the layer receiving the rest of the gesture; move and up handling
        // depend on that.
        handleTouch(v, event, handleClick);
        return true;
    }

    public VideoCollapseAnimator getOverlayController() {
        return overlayController;
    }

    public synchronized boolean isContentReady() {
        return contentLoaded;
    }

    public Page getPage() {
        return page;
    }

    public ArrayList<AudioTextView> getSubTextViews() {
        return subTextViews;
    }

    public synchronized boolean isCancelled() {
        return stopped;
    }

    public boolean isReloadNeeded() {
        return needsReload;
    }

    public synchronized boolean isContentLoaded() {
        return contentLoaded;
    }

    /**
     * Runs on the load thread. It creates a view for each element by type and posts each addition
     * to uiHandler, then reports completion and replays a pending scroll.
     */
    protected void loadElements() {
        wordViews = new ArrayList<>();
        imageViews = new ArrayList<>();
        // A reload starts again from no views, so nothing is listed or called twice.
        audioTextViews.clear();
        animationViews.clear();
        clickListeners.clear();
        subTextViews.clear();
        editTexts.clear();
        autoPlayTarget = "";
        // Playback info is looked up by page number. A non-null entry names the text element whose
        // narration resumes on this page.
        final PlaybackInfo pageInfo = page.getBookLayout().getPlaybackInfos().get(page.getPageNumber());

        Log.d("PageFragment", "Loading elements for page: " + this.getPage().getPageNumber());

        boolean contentLoaded = true;
        boolean sceneStarted = false;
        // Pages without elements build nothing; only the special page with id -1 is passed to
        // layoutFullPage.
        if (page.getElements().size() > 0) {
            if (AppConfig.getInstance().isDebugMode()) {

                final TextView textView = new TextView(contentLayer.getContext());
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) hostContext.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay()
                        .getMetrics(metrics);

                String resolution = "default";

                // Densities between the named buckets keep the label default.
                switch (metrics.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        resolution = "ldpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        resolution = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        resolution = "hdpi";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        resolution = "xhdpi";
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        resolution = "xxhdpi";
                }

                String debugText = "Screen Resolution: " + metrics.widthPixels + "x" + metrics.heightPixels + "\nDpi folder:" + resolution;
                textView.setText(debugText);
                textView.setGravity(Gravity.RIGHT);
                textView.setTextColor(Color.BLACK);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(metrics.widthPixels, 150);

                // Views are created on the load thread, but each add to contentLayer runs later on
                // the UI thread in posting order. Lists filled inside these tasks are therefore
                // incomplete until the posts run.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.addView(textView, 0, params);
                    }
                });
            }
            for (final Element element : page.getElements()) {
                try {
                    Log.i("KIWA_I", "Loading " + element.getName() + " ...");


                    // Cancellation is checked once per element. A cancelled load leaves
                    // contentLoaded false, so the placeholder stays and a later onResume can
                    // reload.
                    if(isCancelled()) {
                        Log.i("KIWA_D", "Cancelled.");
                        contentLoaded = false;
                        break;
                    }

                    final int layoutWidth = (int) element.getWidth();
                    final int layoutHeight = (int) element.getHeight();

                    final FrameLayout.LayoutParams params;

                    params = new FrameLayout.LayoutParams(
                            layoutWidth,
                            layoutHeight);

                    params.leftMargin = (int)element.getX();
                    params.topMargin =  (int)element.getY();
                    // rightMargin holds the element's right edge: x 100 with width 200 gives 300.
                    params.rightMargin = (int) (element.getX() + params.width);
                    Log.i("PageFragment", "View " + element.getName() + " created: " + "(" + params.leftMargin + ", " + params.topMargin + ")");

                    // The first asset is the background image; a parallax element gets a view that
                    // moves with the given intensity.
                    if (element.getType() == 1) { // Page Background
                        List<Asset> assets = element.getAssets();
                        Asset asset = assets.get(0);

                        ImageAssetView imageView;
                        if (element.isParallax()) {
                            ParallaxPageView parallaxPageView = new ParallaxPageView(contentLayer.getContext(), asset);
                            parallaxPageView.setParallaxIntensity(element.getParallaxIntensity());
                            imageView = parallaxPageView;
                        }
                        else {
                            imageView = new ImageAssetView(contentLayer.getContext(), asset);
                        }

                        element.setView(imageView);

                        if (element.getParentId() > 0) { // Set non-default positions
                            // A child background is shifted right by 1024 scaled units, e.g. 768
                            // pixels at scale 0.75.
                            params.leftMargin = (int) (1024.0 * element.getScale());

                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Index 0 puts the background below every view already in the
                                // layer.
                                contentLayer.addView(imageView, 0, params);
                            }
                        });
                    }

                    // A word button toggles between on and off. On shows its child elements and
                    // plays its audio; off hides the children and stops the audio. When audio is
                    // present, the button turns itself off after the audio's length.
                    if(element.getType() == 502)
                    {
                        List<Asset> assetsList = element.getAssets();

                        Asset normalAsset = null;
                        Asset selectedAsset = null;
                        Asset playAudioAsset = null;
                        Boolean hasAudio = false;
                        Boolean hasImage = false;
                        ImageAssetView imageView = null;

                        // Later assets with the same role replace earlier ones. The image pair is
                        // used only when both a normal and a selected image exist.
                        for (Asset asset : assetsList) {
                            if (asset.getType().contains("audio")) {
                                hasAudio = true;
                                playAudioAsset = asset;

                            }
                            if (asset.getType().contains("image")) {
                                if (asset.getAdditionalInfo().equals("normal")) {
                                    normalAsset = asset;
                                }

                                if (asset.getAdditionalInfo().equals("selected")) {
                                    selectedAsset = asset;
                                }
                            }
                        }
                        if (normalAsset != null && selectedAsset != null) {
                            imageView = new ImageAssetView(contentLayer.getContext(), normalAsset, selectedAsset);
                            hasImage = true;
                        }
                        final AudioView audioView = new AudioView(contentLayer.getContext(), element);
                        // Asset durations are in seconds: 2.35 s gives a 2350 ms auto toggle.
                        // Without audio the delay is 0 and nothing is scheduled.
                        final int delay = hasAudio && playAudioAsset != null? (int) (playAudioAsset.getDuration() * 1000.0) : 0;

                            Log.d("Happy", "Element Type : " + element.getType() + "  " + element.getId());

                            final WordButton wordView = new WordButton(contentLayer.getContext());
                            wordViews.add(wordView);
                            wordView.setBackgroundColor(Color.TRANSPARENT);
                            wordView.elementName = element.getName();
                            final ImageAssetView finalImageView = imageView;
                            final Boolean finalHasImage = hasImage;
                            final Boolean finalHasAudio = hasAudio;
                            wordView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The last button turned on or off becomes the active one that
                                // placeElement switches off.
                                activeWordView = wordView;

                                wordView.turnedOn = !wordView.turnedOn;

                                if (finalHasImage && finalImageView != null) {
                                    finalImageView.toggleBackground();
                                }
                                if (wordView.turnedOn) {
                                    // Toggle back once the audio has finished
                                    if (delay > 0) {
                                        // The scheduled click runs this listener again with
                                        // turnedOn true, which turns the button off.
                                        wordView.toggleRunnable = () -> view.callOnClick();
                                        delayHandler.postDelayed(wordView.toggleRunnable, delay);
                                    }
                                    showElement(element, true);
                                    if (finalHasAudio) {
                                        audioView.startPlayback();
                                        activeAudioTask = audioView;
                                    }
                                } else {
                                    // Cancels the pending auto toggle when the user turns the
                                    // button off first, so it cannot turn the button on again
                                    // later.
                                    delayHandler.removeCallbacks(wordView.toggleRunnable);
                                    if(finalHasAudio) {
                                        audioView.stopPlayback();
                                    }
                                    Log.d("Happy","********************** coming in click  for false...2nd time");
                                    // placeElement hides the children and stops the active audio.
                                    placeElement(element, false);
                                }

                            }

                        });

                        element.setView(wordView);
                        wordView.setLayoutParams(params);

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (finalHasImage) {
                                    contentLayer.addView(finalImageView, 0, params);
                                }

                                contentLayer.addView(wordView,0,params);

                            }
                        });
                    }

                    // Builds an ExoPlayer in a PlayerView for the element's first asset, with a
                    // full-screen button that hands playback to another activity.
                    if (element.getType() == 200){ // Video player
                        Button closeVideoButton = new Button(contentLayer.getContext());

                        playbackCallback = null;

                        playerView = new PlayerView(contentLayer.getContext());

                        try {
                            playerLayout = new RelativeLayout(contentLayer.getContext());

                            RelativeLayout.LayoutParams playerLayoutParams =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            playerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            Asset video = element.getAssets().get(0);
                            final String fileName = video.getFileName();

                            final SimpleExoPlayer player = new SimpleExoPlayer.Builder(contentLayer.getContext()).build();
                            // The player of an earlier load is released in favour of this one.
                            final SimpleExoPlayer previousPlayer = exoPlayer;
                            // The fragment keeps one player. An earlier one is released on the UI
                            // thread before the new one takes its place.
                            if (previousPlayer != null)
                                getActivity().runOnUiThread(previousPlayer::release);
                            exoPlayer = player;
                            FrameLayout playerControl = playerView.findViewById(R.id.exo_controller);
                            fullscreenButton = playerControl.findViewById(R.id.exo_fullscreen_button);

                            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Playback is paused before the full-screen activity starts,
                                    // and the view and player are stored on the application object
                                    // for that activity to use.
                                    player.setPlayWhenReady(false);
                                    openFullScreenVideo(fileName);
                                    ((AppConfig) getActivity().getApplication()).playerView = playerView;
                                    ((AppConfig) getActivity().getApplication()).player = player;
                                }
                            });

                            // Attaching the player and preparing the source are posted to the UI
                            // thread, while the rest of this setup runs on the load thread.
                            getActivity().runOnUiThread(() -> playerView.setPlayer(player));
                            playerView.setLayoutParams(playerLayoutParams);
                            playerLayout.addView(playerView);
                            Looper.prepare();

                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(contentLayer.getContext(),
                                    Util.getUserAgent(contentLayer.getContext(),
                                            "ORT0002"));

                            String videoUri = "asset:///" + video.getFileName().toLowerCase();

                            final MediaSource videoSrc = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUri));
                            getActivity().runOnUiThread(() -> player.prepare(videoSrc));

                        } catch (Exception ex) {
                            Log.d("Here:", ex.getMessage());
                            ex.printStackTrace();
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(playerLayout, 0, params);
                            }
                        });

                    }
                    // A transparent button whose actions can switch the vocabulary language;
                    // without a usable action it navigates away.
                    if (element.getType() == 5001) { // Back button
                        Log.i("KIWA_I", "Button " + (int) element.getWidth() + ", " + (int) element.getHeight());

                        final Button button = new Button(contentLayer.getContext());

                        button.setBackgroundColor(Color.TRANSPARENT);

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Boolean handled = false;

                                for (ElementAction action : element.getActions()) {
                                    String command = action.getCommand();
                                    ArrayList<DrawerController.FilterItem> vocabFilters = ((BookActivity) getActivity()).getVocabFilters();
                                    int parsed = -1;
                                    boolean isNumber = false;
                                    try {
                                        parsed = Integer.parseInt(command);
                                        isNumber = true;
                                    } catch (NumberFormatException ex) {

                                    }

                                    // A numeric command selects a vocabulary filter by index. With
                                    // three filters, command 2 selects the last one and command 3
                                    // is ignored.
                                    if (isNumber && parsed <= vocabFilters.size() - 1) {
                                        DrawerController.FilterItem filter = vocabFilters.get(parsed);
                                        ((BookActivity)getActivity()).switchLanguage(filter.getName());
                                        handled = true;
                                        break;
                                    }
                                }

                                // Without a matching language action, the button goes back, or
                                // exits the book in standalone mode.
                                if (!handled) {
                                    if (!AppConfig.getInstance().isStandalone())
                                        ((BookActivity)getActivity()).goBack();
                                    else
                                        ((BookActivity) getActivity()).exitBook();
                                }
                            }
                        });

                        element.setView(button);

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(button, 0, params);
                            }
                        });

                    }


                    // Video elements played through VideoView. Type 201 also gets a minimise
                    // button in a corner chosen by its label.
                    if (element.getType() == 33 || element.getType() == 34 || element.getType() == 201) {
                        Log.d("Here:", "Element Type *************************************:");
                        final FrameLayout.LayoutParams bottomButtParams = new FrameLayout.LayoutParams(minButtonWidth, minButtonHeight);

                        if (element.getType() == 201) {
                            // Corners are inset by one pixel. For element x 100, width 300 and
                            // minimum width 90, the right corner's left margin is 100 + 300 − 90 −
                            // 1 = 309.
                            if (element.getLabel().equals("min_button;top;right")) {
                                bottomButtParams.leftMargin = (int) element.getX()+ params.width - minButtonWidth - 1;
                                bottomButtParams.topMargin = (int) element.getY() + 1;
                            } else if (element.getLabel().equals("min_button;top;left")) {
                                bottomButtParams.leftMargin = (int) element.getX() + 1;
                                bottomButtParams.topMargin = (int) element.getY() + 1;
                            } else if (element.getLabel().equals("min_button;bottom;left")) {
                                bottomButtParams.leftMargin = (int) element.getX() + 1;
                                bottomButtParams.topMargin = (int) element.getY() + params.height - minButtonHeight - 1;
                            } else if (element.getLabel().equals("min_button;bottom;right")) {
                                bottomButtParams.leftMargin = (int) element.getX()+ params.width - minButtonWidth - 1;
                                bottomButtParams.topMargin = (int) element.getY() + params.height - minButtonHeight - 1;
                            }
                        }
                        final VideoView videoView = new VideoView(contentLayer.getContext());
                        // With menus hidden, the video gets system media controls, which are also
                        // handed to the activity.
                        if (AppConfig.getInstance().getHideMenus()) {
                            MediaController mediaController = new MediaController(getActivity());
                            mediaController.setAnchorView(videoView);
                            mediaController.requestFocus();
                            videoView.setMediaController(mediaController);
                            ((BookActivity) getActivity()).mediaController = mediaController;
                        }

                        if (element.getType() == 200) {
                            final Button closeVideoButton = new Button(contentLayer.getContext());

                            Log.d("Here:", "Element Type *************************************:");
                            closeVideoButton.setText("RRRRRRRR");
                            closeVideoButton.setBackgroundColor(Color.TRANSPARENT);

                            closeVideoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!AppConfig.getInstance().isStandalone())
                                        ((BookActivity) getActivity()).goBack();
                                    else
                                        ((BookActivity) getActivity()).exitBook();
                                }
                            });

                            element.setView(closeVideoButton);

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    contentLayer.addView(closeVideoButton, 0, params);
                                }
                            });
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { // When video completes
                                @Override
                                public void onCompletion(MediaPlayer paramMediaPlayer) {
                                    Intent localIntent = new Intent("QBookNotification.action.VideoPlayerCompleted");

                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(localIntent);

                                }
                            });
                        }

                        element.setView(videoView);
                        // The last video element loaded is kept in fields that the public getters
                        // and the activity read.
                        videoElement = element;
                        this.videoView = videoView;

                        // Only the page currently shown hands its video, element and collapse
                        // controller to the activity.
                        if (menuVisible) {
                            ((BookActivity) getActivity()).setVideoView(this.videoView);
                            ((BookActivity) getActivity()).setVideoElement(videoElement);
                            ((BookActivity) getActivity()).setOverlayController(overlayController);
                        }

                        final Button minimiseButton = new Button(contentLayer.getContext());

                        if (element.getType() == 201) {
                            minimiseButton.setBackgroundColor(Color.TRANSPARENT);
                            minimiseButton.setBackgroundResource(R.drawable.sign_language_minimise_button);
                            minimiseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((BookActivity)getActivity()).minimiseVideo(minimiseButton);

                                }
                            });
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Added without an index, so the video sits above views already in
                                // the layer. For type 201 the minimise button and the collapse
                                // controller are created only after the video is attached.
                                contentLayer.addView(videoView, params);
                                if (element.getType() == 201) {
                                    contentLayer.addView(minimiseButton, bottomButtParams);
                                    overlayController = new VideoCollapseAnimator();
                                    overlayController.setVideoView(PageFragment.this.videoView, videoElement.getLabel());
                                }

                            }
                        });
                    }

                    // Audio elements either play without a tap or wait for a tap found by position
                    // in onTouch.
                    if (element.getType() == 100) {


                        final AudioView audioView = new AudioView(contentLayer.getContext(), element);
                        element.setView(audioView);
                        if (AppConfig.getInstance().isDebugMode()) {
                            final GradientDrawable border = new GradientDrawable();
                            border.setStroke(1, Color.BLACK);
                            if (Build.VERSION.SDK_INT < 16) {
                                audioView.setBackgroundDrawable(border);
                            } else {
                                audioView.setBackground(border);
                            }
                        }

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(audioView, 0, params);
                                // Autoplay or looping audio becomes pageTask and starts at once
                                // only if this page is shown; other audio joins the positioned
                                // click listeners.
                                if (element.isAutoPlay() || element.isAudioLoop()) {
                                    pageTask = audioView;
                                    if (menuVisible) {
                                        pageTask.startPlayback();
                                    }
                                }
                                else {
                                    clickListeners.add(audioView);
                                }
                            }
                        });


                    }
                    if (element.getType() == 2) {
                        if(element.getId() == 752 && page.getId() == 744) {
                            Log.i("KIWA_I", "stop here");
                        }
                        // Animations are tracked for autoplay and teardown. Non-looping ones also
                        // start when tapped by position.
                        final AssetAnimationView animationView = new AssetAnimationView(contentLayer.getContext(), element, 0.00);

                        element.setView(animationView);

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(animationView, 0, params);
                                animationViews.add(animationView);

                                if (!animationView.isLooping()) {
                                    clickListeners.add(animationView);
                                }
                            }
                        });
                    }

                    // Narrated text: each kind 0 timed word gets a padded backing view at its box,
                    // then one AudioTextView covers the whole element.
                    if (element.getType() == 300) {
                        for (TimedWord audioClip : element.getTimedWords()) { // For each clip around the word
                            if(audioClip.kind == 0) {
                                try {

                                    final ImageView textBack = new ImageView(contentLayer.getContext());

                                    int width = (int) (audioClip.getWidth() + 2 * wordPadding);
                                    int height = (int) (audioClip.getHeight() + 2 * wordPadding);
                                    final FrameLayout.LayoutParams paramsWord =
                                            new FrameLayout.LayoutParams(
                                                    new ViewGroup.MarginLayoutParams(width, height));

                                    paramsWord.leftMargin = (int) audioClip.getX() - wordPadding;
                                    paramsWord.topMargin = (int) audioClip.getY() - wordPadding;

                                    if (AppConfig.getInstance().isDebugMode()) {
                                        GradientDrawable border = new GradientDrawable();

                                        border.setStroke(1, Color.BLACK);
                                        if (Build.VERSION.SDK_INT < 16) {
                                            textBack.setBackgroundDrawable(border);
                                        } else {
                                            textBack.setBackground(border);
                                        }
                                    }

                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            contentLayer.addView(textBack, 0, paramsWord);
                                        }
                                    });
                                } catch (Exception ex) {
                                    Log.d("PageFragment", "Error loading subtexts: " + ex.getMessage());
                                }


                            }
                        }

                        final AudioTextView audioTextView;
                        // The text element named by this page's playback info starts in resume
                        // mode, and this marks that a scene resumes on this page.
                        if(pageInfo != null && pageInfo.getElementId() == element.getId()) { // Autoplay on due to scene resume sentence.
                            audioTextView = new AudioTextView(contentLayer.getContext(), element, true, autoPlayOn);
                            sceneStarted = true;
                        } else {
                            audioTextView = new AudioTextView(contentLayer.getContext(), element, false, autoPlayOn);
                        }

                        // subTextViews gets the view immediately, while audioTextViews gets it
                        // only when the posted add runs.
                        subTextViews.add(audioTextView);
                        element.setView(audioTextView);

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        WindowManager windowManager = (WindowManager) hostContext.getSystemService(Context.WINDOW_SERVICE);

                        final FrameLayout.LayoutParams paramsText =
                                new FrameLayout.LayoutParams(
                                        new ViewGroup.MarginLayoutParams(
                                                (int) element.getWidth(),
                                                (int) element.getHeight()));

                        paramsText.leftMargin = (int) element.getX();
                        paramsText.topMargin = (int) element.getY();
                        paramsText.rightMargin = (int) (element.getX() + paramsText.width);

                        audioTextView.setPadding(0, 0, 0, 0);
                        audioTextView.setIncludeFontPadding(false);

                        /* Offset textview position, size for landscape page */
                        paramsText.width = (int) (paramsText.width * AppConfig.getInstance().getWidthScale());
                        paramsText.height = (int) (paramsText.height * AppConfig.getInstance().getHeightScale());
                        // Each dimension is scaled by its own factor and truncated, e.g. a top
                        // margin of 400 with a top scale of 0.9 becomes 360.
                        paramsText.topMargin = (int) (paramsText.topMargin * AppConfig.getInstance().getTopScale());
                        paramsText.leftMargin = (int) (paramsText.leftMargin * AppConfig.getInstance().getHorizontalScale());
                        paramsText.rightMargin = (int) (paramsText.rightMargin * AppConfig.getInstance().getHorizontalScale());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(audioTextView, 0, paramsText);
                                audioTextViews.add(audioTextView);
                            }
                        });

                    }
                    // Scroll markers can become a tappable link that scrolls to a named viewport,
                    // an auto-play target or the start anchor. Markers that stay hidden are
                    // skipped with continue.
                    if (element.getType() == 400) { // Scroll marker
                        boolean showMarker;
                        String markerTarget;
                        Iterator<AnimationTrigger> triggers;
                        // Only the first event trigger of the element is read.
                        if (element.getEventTriggers() != null && (triggers = element.getEventTriggers().iterator()).hasNext()) {
                            AnimationTrigger trigger = triggers.next();
                            showMarker = trigger.visible;
                            markerTarget = trigger.getTarget();
                            // A start_after target never shows a marker. With an auto trigger it
                            // sets the start anchor instead; other auto targets are clicked later
                            // by restoreScroll.
                            if (trigger.getTarget().equals("start_after")) {
                                showMarker = false;
                            }
                            if (trigger.isAutoTrigger() && !trigger.getTarget().equals("start_after")) {
                                autoPlayTarget = trigger.getTarget();
                                showMarker = false;
                            }
                            if (trigger.isAutoTrigger() && trigger.getTarget().equals("start_after")) {
                                for (ScrollMarker marker : page.viewPorts) {
                                    if (marker.getName().equals("start")) {
                                        hasScrollAnchor = true;
                                        anchorX = marker.getX();
                                        anchorY = marker.getY();
                                    }
                                }
                            }
                        } else {
                            markerTarget = "";
                            showMarker = false;
                        }
                        if (!showMarker) {
                            continue;
                        }

                        final ClickableLinkView markerView = new ClickableLinkView(contentLayer.getContext(), element);
                        element.setView(markerView);
                        // The marker is added only when a viewport with its target name exists;
                        // tapping it scrolls vertically to that viewport's y.
                        boolean markerFound = false;
                        if (page.viewPorts != null) {
                            for (ScrollMarker marker : page.viewPorts) {
                                if (marker.getName().equals(markerTarget)) {
                                    final double scrollY = marker.getY();
                                    markerView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            scrollView.scrollTo(0, (int) scrollY);
                                        }
                                    });
                                    markerFound = true;
                                    break;
                                }
                            }
                        }
                        if (markerFound) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (markerView != null) {
                                        contentLayer.addView(markerView, 0, params);
                                    }
                                }
                            });
                        }
                    }
                    // User-input elements chosen by label prefix: textview gives a multi-line
                    // editable box, switch gives a toggle, and both are stored under the label.
                    if (element.getType() == 50001) {
                        if (element.getLabel() != null && element.getLabel().startsWith("textview")) {
                            final Activity parent = getActivity();

                            // The multi-line box is both created and added on the UI thread, so it
                            // is not in editTexts or textboxesByKey.
                            parent.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EditText text = new EditText(getActivity());
                                    text.setLayoutParams(params);
                                    text.setSingleLine(false);
                                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                    text.setSingleLine(false);
                                    text.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                    text.setGravity(Gravity.LEFT | Gravity.TOP);
                                    bindTextbox(text, element.getLabel(), true);
                                    contentLayer.addView(text, 0, params);

                                }

                            });
                        }

                        if (element.getLabel() != null && element.getLabel().startsWith("switch")) {

                            final SwitchButton switchView = new SwitchButton(getActivity());

                            // The switch is on only when the stored value is exactly checked; each
                            // change writes checked or notchecked.
                            switchView.setChecked("checked".equals(loadTextbox(element.getLabel())));



                            switchView.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(SwitchButton switchButton, boolean checked) {
                                    saveTextbox(element.getLabel(), checked ? "checked" : "notchecked");
                                }
                            });

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    contentLayer.addView(switchView, 0, params);

                                }
                            });
                        }
                    }
                    // Photo slot keyed by page id and label. The activity gets the view to fill
                    // and is asked to load any stored photo.
                    if (element.getType() == 10 ) {
                        final ImageView imageView = new ImageView(getActivity());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        element.setView(imageView);
                        Log.i("PageFragment", "Element Type: " + element.getType());
                        ((BookActivity)getActivity()).registerPhotoView(page.getId() + "=" + element.getLabel(), imageView);
                        ((BookActivity)getActivity()).loadPhoto(page.getId() + "=" + element.getLabel());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(imageView, 0, params);
                            }
                        });
                    }

                    // Photo picker link: tapping it records the element and a key built from the
                    // page id and the first action's command, then opens the picker.
                    if (element.getType() == 500 && element.getLabel() != null && element.getLabel().equals("access_photo")) {

                        final ClickableLinkView photoLink = new ClickableLinkView(getActivity(), element);
                        element.setView(photoLink);
                        Log.i("PageFragment", "Element Type: " + element.getType());

                        final BookActivity bookActivity = (BookActivity) getActivity();
                        final ElementAction action =  element.getActions().get(0);
                        photoLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BookActivity.photoElementId = element.getId();
                                BookActivity.photoKey = page.getId() + "=" + action.getCommand();
                                bookActivity.setPendingPhoto(element.getId());
                                bookActivity.openPhotoPicker();

                            }
                        });
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(photoLink, 0, params);
                            }
                        });
                    } else if (element.getType() != 500) {
                        if (element.getType() == 600) { // Textbox
                            Log.i("KIWA_I", "Debug" + (int) element.getWidth() + ", " + (int) element.getHeight());
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    EditText text = new EditText(hostContext);
                                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                                    text.setGravity(Gravity.CENTER);
                                    text.setTypeface(null, Typeface.BOLD);
                                    text.setTextSize(12.0F);
                                    text.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                    text.setTextColor(Color.BLACK);
                                    text.setPadding(0, 0, 0, 0);
                                    text.setIncludeFontPadding(false);
                                    editTexts.add(text);
                                    String key = (element.getActions().size() > 0
                                            ? element.getActions().get(0).getCommand() : "").replace("input://textbox/", "");
                                    textboxesByKey.put(key, text);
                                    // A box that already holds a stored value starts locked; an
                                    // empty one stays editable until a value is saved.
                                    if (!bindTextbox(text, key, false).equals("")) {
                                        text.setEnabled(false);
                                    } else {
                                        text.setEnabled(true);
                                    }
                                    contentLayer.addView(text, 0, params);
                                    Log.d("Test", "");
                                }
                            });
                        } else {
                            Log.w("PageFragment", "Unkown Element Type: " + element.getType());
                        }
                    } else { // Interaction element

                        if (element.getId() == 41505){
                            Log.i("KIWA_D", "Debug.");
                        }

                        View interactionView = null;
                        if (element.getAssets() != null)
                            element.getAssets().size();
                        // An image view is created from the first asset only when the label is set
                        // and is not show_image. The link view is still created and is set as the
                        // element's view only when there is no image.
                        if (element.getAssets() != null && element.getAssets().size() > 0 && element.getLabel() != null && !(element.getLabel().equals("show_image")) ) {
                            for (int z = 0 ; z < element.getAssets().size() ; z++){
                                Log.d("Cheez:", "At : " + z + "is " + element.getAssets().get(z).getId());
                            }
                            final Asset asset = element.getAssets().get(0);

                            final ImageAssetView imageView = new ImageAssetView(contentLayer.getContext(), asset);

                            interactionView = imageView;

                            element.setView(interactionView);
                        }


                        Log.i("PageFragment", "Element Type: " + element.getType());

                        final ClickableLinkView linkView = new ClickableLinkView(contentLayer.getContext(), element);

                        if (interactionView == null)
                            element.setView(linkView);

                        int bookMarkPageToAdd = 0;
                        Boolean isBookmarkTarget = false;

                        // Bind click events for this interaction

                        if (element.getLabel() != null && element.getLabel().equals("bookmark")) {
                            bookMarkPageToAdd = 1;
                            isBookmarkTarget = true;
                        }

                        Boolean isLinkTarget = false;
                        String linkTarget = "";

                        Boolean isHideTarget = false;

                        Boolean isPlayTarget = false;
                        String targetPlayAsset = "";

                        Boolean isPdfTarget = false;
                        String linkPdfTarget = "";
                        String linkPdfName = "";

                        // A failing command stops the processing of the remaining ones
                        try {
                            for (ElementAction command : element.getActions()) {
                                String txtCommand = command.getCommand();
                                if (txtCommand != null) {
                                    // Commands like play;x;id take the third field as the id of an
                                    // asset of the activity's asset element; the plain command
                                    // play is excluded.
                                    if (txtCommand.toLowerCase().startsWith("play") && !txtCommand.equals("play")) {
                                        isPlayTarget = true;
                                        String[] commands = txtCommand.split(";");
                                        if (commands.length > 2) {
                                            String identifier = commands[2];
                                            for (Asset a : ((BookActivity) getActivity()).getAssetElement().getAssets()) {
                                                Log.i("PageFragment", "AssetAddInfo: " + a.getAdditionalInfo() + " / " + identifier);

                                                if (a.getAdditionalInfo().equals(identifier)) {
                                                    targetPlayAsset = a.getFileName();
                                                }
                                            }
                                        }
                                    }
                                }

                                if (txtCommand != null && txtCommand.toLowerCase().equals("hide sibling")) {
                                    isHideTarget = true;
                                }

                                // A numeric command sets the target page, and a value above zero
                                // makes the link a bookmark; non-numeric commands are ignored
                                // here.
                                try {
                                    bookMarkPageToAdd = Integer.parseInt(txtCommand);
                                    if (bookMarkPageToAdd > 0) {
                                        isBookmarkTarget = true;
                                    }
                                } catch (NumberFormatException e) {
                                }

                                try {
                                    new URL(txtCommand);
                                    linkTarget = txtCommand;
                                    isLinkTarget = true;
                                } catch (Exception ex) {
                                }

                                // A PDF link needs a label containing a semicolon; the field after
                                // it is the page to open, e.g. label pdf;4 opens page 4.
                                if (!isLinkTarget && txtCommand != null && element.getLabel() != null && txtCommand.toLowerCase().contains(".pdf") && element.getLabel().contains(";")) {
                                    isPdfTarget = true;
                                    linkPdfTarget = txtCommand;
                                    String[] labelCommand = element.getLabel().split(";");
                                    if (labelCommand.length > 1)
                                        linkPdfName = labelCommand[1];
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("KIWA_I", "load command failed: " + ex.getMessage());
                        }

                        // Each setOnClickListener replaces the previous one, so later bindings
                        // win: show_image over reset_user_data, language switch, autoplay, play,
                        // hide sibling and bookmark, all over the link or PDF binding.
                        if (isLinkTarget && !isBookmarkTarget) {
                            final String urlTarget = linkTarget;
                            linkView.setOnClickListener(view -> {
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(urlTarget));
                                    getActivity().startActivity(browserIntent);
                                } catch (Exception ex) {

                                }
                            });
                        } else if (isPdfTarget) {
                            // A non-numeric page field throws here; the per-element catch logs it
                            // and the link view is never added.
                            final int pageNo = Integer.parseInt(linkPdfName);
                            final String url = linkPdfTarget;
                            linkView.setOnClickListener(view -> { // Create custom dialog object
                                final Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.pdf_dialog);
                                ImageView closeButton = dialog.findViewById(R.id.button_close);
                                // if button is clicked, close the custom dialog
                                closeButton.setOnClickListener(view1 -> dialog.dismiss());
                                PDFView pdfView = dialog.findViewById(R.id.pdfView);

                                PDFView.Configurator configurator = pdfView.fromAsset(url);

                                configurator.defaultPage(pageNo);

                                configurator.pageFitPolicy(FitPolicy.WIDTH);
                                configurator.enableSwipe(true);

                                configurator.enableDoubletap(true);
                                configurator.enableAnnotationRendering(true);
                                configurator.load();

                                dialog.show();
                                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            });
                        }

                        // internalPage is captured when the listener is built, so it holds the
                        // page number parsed from the actions.
                        if (isBookmarkTarget) {
                            int internalPage = bookMarkPageToAdd;
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity)getActivity()).openPage(internalPage);
                                }
                            });
                        }

                        // The element's parent is the element to hide; its children are hidden and
                        // any active audio stops.
                        if (isHideTarget) {
                            Element elementToHide = findElementById(element.getParentId());

                            if (elementToHide != null) {
                                linkView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        placeElement(elementToHide, false);
                                    }
                                });
                            }
                        }

                        final String playTarget = targetPlayAsset;
                        if (isPlayTarget && playTarget.length() > 0) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity) getActivity()).playAudio(playTarget);
                                }
                            });
                        }

                        if (element.getLabel() != null && element.getLabel().equals("autoplay")) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity)getActivity()).toggleAutoPlay();
                                }
                            });
                        }

                        if (element.getLabel() != null && element.getLabel().startsWith("switch_language:")) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String languageCode = element.getLabel().replace("switch_language:", "");
                                    ((BookActivity)getActivity()).switchLanguage(languageCode);
                                }
                            });
                        }

                        if (element.getLabel() != null && element.getLabel().equals("reset_user_data")) {
                            linkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    List<ElementAction> elementAction = element.getActions();
                                    if (elementAction == null)
                                        return;
                                    if (elementAction.size() <= 0)
                                        return;

                                    clearTextbox(elementAction.get(0).getCommand());
                                }
                            });
                        }

                        // The last audio asset and the last image asset are passed to the
                        // activity; either may be null.
                        if (element.getLabel() != null && element.getLabel().equals("show_image")) {
                            if (element.getAssets() != null && element.getAssets().size() > 0) {

                                Asset soundAsset = null;
                                Asset imageAsset = null;
                                for (Asset lookAsset : element.getAssets()) {
                                    if (lookAsset.getType().toLowerCase().contains("audio")) {
                                        soundAsset = lookAsset;
                                    }
                                    if (lookAsset.getType().toLowerCase().contains("image")) {
                                        imageAsset = lookAsset;
                                    }
                                }

                                final Asset showImage = imageAsset;
                                final Asset showSound = soundAsset;

                                linkView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((BookActivity)getActivity()).showImage(showImage, showSound);
                                    }
                                });
                            }
                        }

                        // The image is inserted first and the link view second, both at index 0,
                        // and the link view is recorded for restoreScroll.
                        final ImageView finalImageView = (ImageView) interactionView;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalImageView != null)
                                    contentLayer.addView(finalImageView, 0, params);
                                if (linkView != null) {
                                    imageViews.add(linkView);
                                    contentLayer.addView(linkView, 0, params);
                                }
                            }
                        });
                    }
                    // Elements with a menu index are hidden while menus are hidden.
                    if (element.getMenuIndex() > -1) {
                        final View view = element.getView();

                        final Boolean hideMenu = AppConfig.getInstance().getHideMenus();

                        if (view != null && hideMenu) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }

                } catch (Exception ex) {
                    Log.i("KIWA_I", "Error load content loop. ElementID:  " + element.getId() + "-" + element.getName() + " ...");
                }
                // Child elements start hidden and appear only when a word button or placeElement
                // reveals them; this also runs when loading the element failed.
                if (element.getView() != null && element.getParentId() > 0) {
                    element.getView().setVisibility(View.INVISIBLE);
                }

            }

            // When no text on this page resumes a scene, an autoplay control is added instead.
            if (!sceneStarted) {
                // Display autoplay button since no scene on this page resumes.

                final AutoPlayView autoPlayView = new AutoPlayView(hostContext, page.getPageNumber(), true);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.addView(autoPlayView);
                    }
                });
            }

            // A cancelled load reports false here, which keeps the placeholder bitmap in place.
            setContentLoaded(contentLoaded);

            if (contentLoaded && backgroundImageView != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The placeholder is removed on the UI thread after all the element
                        // additions posted before it.
                        contentLayer.removeView(backgroundImageView);
                        backgroundImageView = null;
                        backgroundBitmap = null;
                    }
                });
            }

            // Only a complete load hands the collapse controller to the activity; the first and
            // last pages also notify it.
            if (contentLoaded) {
                ((BookActivity) getActivity()).setOverlayController(overlayController);
                if (this.getPage().getPageNumber() == 1 || this.getPage().getPageNumber() == ((BookActivity) getActivity()).getPageCount())
                    ((BookActivity) getActivity()).onEdgePageLoaded();
            }
            // Clearing the thread reference is what lets loadPageAsync start a new load. The load
            // thread clears it as well when it ends, for pages with no elements or a failed load.
            loadThread = null;
        } else if (getPage().getId() == -1) {
            layoutFullPage();
            Log.d("Debug", "OMG OMG WE FOUND THE PLACE");
        }

        // Set even after a cancelled load, so restoreScroll from then on acts at once.
        isLoaded = true;

        // Waits a second after the additions were posted before replaying the stored scroll, so
        // the views are in place when it runs.
        if (pendingScroll) {
            pendingScroll = false;

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreScroll();
                }
            }, 1000L);
        }
    }

    protected void layoutFullPage() {
        if (getPage().getId() == -1) {
            BookLayout layout = page.getBookLayout();

            final int layoutWidth = (int) Math.round(layout.getWidth() * layout.getScale());
            final int layoutHeight = (int) Math.round(layout.getHeight() * layout.getScale());

            final FrameLayout.LayoutParams params;

            params = new FrameLayout.LayoutParams(
                    layoutWidth,
                    layoutHeight);

            params.leftMargin = 0;
            params.topMargin = 0;
        }
    }

    /**
     * Shows the placeholder bitmap at the book layout's scaled size, e.g. 1024 at scale 0.75 gives
     * 768 pixels wide. A previous placeholder is removed first, so at most one is shown.
     */
    protected void showBackgroundImage() {
        if (backgroundBitmap != null) {
            BookLayout layout = page.getBookLayout();

            final int layoutWidth = (int) Math.round(layout.getWidth() * layout.getScale());
            final int layoutHeight = (int) Math.round(layout.getHeight() * layout.getScale());

            final FrameLayout.LayoutParams params;

            params = new FrameLayout.LayoutParams(
                    layoutWidth,
                    layoutHeight);

            params.leftMargin = 0;
            params.topMargin = 0;

            if (backgroundImageView != null) {
                contentLayer.removeView(backgroundImageView);
                backgroundImageView = null;
            }

            backgroundImageView = new ImageView(hostContext);
            backgroundImageView.setImageBitmap(backgroundBitmap);

            contentLayer.addView(backgroundImageView, params);
        }
    }

    /**
     * Starts a worker thread that loads the page unless a load is running or the content is
     * already loaded.
     */
    public void loadPageAsync() {
        if (loadThread != null) {
            Log.i("KIWA_I", "Still Loading...Ignore loading signal.");
            return;
        }

        // Already-loaded content is kept, unless the page has a type 600 textbox; then the layer
        // is cleared and a full reload follows.
        if (isContentLoaded()) {
            Boolean reloadRequired = false;

            Log.i("KIWA_I", "Set Can Stop True 1");
            ((BookActivity) getActivity()).setCanStop(true);

            Log.i("KIWA_I", "Already loaded...Ignore loading signal.");

            for (Element element : page.getElements()) {
                if (element.getType() == 600) { // Forced reload of page
                    contentLayer.removeAllViews();
                    showBackgroundImage();
                    contentLoaded= false;
                    stopped = false;
                    reloadRequired = true;
                }
            }

            if (!reloadRequired)
                return;


        }

        Runnable loadRunnable = new Runnable() { // Open book, populate all page data
            @Override
            public void run() {
                BookActivity activity = (BookActivity)getActivity();

                try {
                    SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    // The language stored under Main.CurrentLanguage selects the text to load,
                    // falling back to the configured default language.
                    String currentLanguageCode = mSharedPreference.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
                    setStopped(false);

                    Log.i("KIWA_I", "openDatabase started: page number:" + page.getPageNumber());
                    // The database is opened read-only and without localized collators, for
                    // element data only.
                    SQLiteDatabase database = SQLiteDatabase.openDatabase(
                            page.getBookLayout().getDatabasePath(), null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Log.i("KIWA_I", "openDatabase finished: page number:" + page.getPageNumber());

                    Log.i("KIWA_I", "loadElements started: page number:" + page.getPageNumber());
                    if (page.getPageNumber() == 6) {
                        Log.i("KIWA_I", "here");
                    }
                    page.loadElements(database, currentLanguageCode, activity);
                    Log.i("KIWA_I", "loadElements finished: page number:" + page.getPageNumber());
                    Log.i("KIWA_I", "loadEventTriggers started: page number:" + page.getPageNumber());
                    page.loadEventTriggers(database, currentLanguageCode, activity);
                    Log.i("KIWA_I", "loadEventTriggers finished: page number:" + page.getPageNumber());
                    Log.i("KIWA_I", "loadViewPorts started: page number:" + page.getPageNumber());
                    page.loadViewPorts(database, currentLanguageCode, activity);
                    Log.i("KIWA_I", "loadViewPorts finished: page number:" + page.getPageNumber());

                    // A failure while building views is caught here, so the database is still
                    // closed and the activity still allowed to stop.
                    try {
                        loadElements();
                    } catch (Exception error) {
                        Log.i("KIWA_I", "loadElementContents failed: pageid:" + page.getId() + " - " + error.getMessage());
                    }
                    database.close();

                    if (activity != null) {
                        activity.setCanStop(true);
                    }
                } catch (Exception error) {
                    Log.i("KIWA_I", "Load crashed re-lloading app: pageid: " + page.getId() + " - " + error.getMessage());
                }
                // Only the thread that owns the reference clears it, so a newer load started
                // meanwhile keeps its own.
                if (loadThread == Thread.currentThread())
                    loadThread = null;
            }
        };

        loadThread = new Thread(loadRunnable);
        loadThread.start();

    }
}
