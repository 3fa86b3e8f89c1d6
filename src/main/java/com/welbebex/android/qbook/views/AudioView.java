/*
 * Plays the first audio asset of an element, either as a one-shot effect on click or as looping or
 * background audio tied to the element's page. Audio is read from a content URI built from the
 * package name, the book's database path and the asset id. Looping and background audio use the
 * shared fading player from AudioPlayerHolder and obey the Sound.BackgroundMusic preference, while
 * effects use the shared effect player and announce themselves with a broadcast before starting. A
 * local broadcast receiver reacts to page changes and preference changes to start or stop
 * playback.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.BookTextItem;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.Asset;
import com.welbebex.android.qbook.model.Element;

public class AudioView extends View implements View.OnClickListener, BookTextItem {

    private Element element = null;
    private Asset audioFrame = null;
    private String audioPath = null;
    private BookActivity activity;
    private final String packageName;
    private final BroadcastReceiver notificationReceiver;
    /**
     * One of the shared players from AudioPlayerHolder; this view borrows it and never releases
     * it.
     */
    private MediaPlayer mediaPlayer = null;

    public AudioView(Context context, Element element) {
        super(context);

        // Only a BookActivity context is kept; the receiver and startPlayback use it for
        // preferences and the current page number.
        if (context instanceof BookActivity) {
            this.activity = (BookActivity) context;
        }


        packageName = context.getPackageName();

        audioPath = element.getPage().getBookLayout().getDatabasePath();

        this.element = element;
        this.setBackgroundColor(Color.TRANSPARENT);

        try {
            // The first asset whose type contains audio is used; if none matches, or scanning
            // throws first, audioFrame stays null.
            for (Asset frame : element.getAssets()) {
                if (frame.getType().contains("audio")) {
                    audioFrame = frame;
                    break;
                }
            }
        } catch (Exception e2) {
            Log.d("Error", "test");
        }

        final Element currentElement = this.element;
        final BookActivity bookActivity = this.activity;

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (currentElement != null) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(bookActivity);
                    boolean allowBackgroundMusic = pref.getBoolean("Sound.BackgroundMusic", true);
                    // An audio loop ignores every broadcast while its page is not the one shown.
                    if (currentElement.isAudioLoop()) {
                        if (bookActivity.getCurrentPageNumber() != currentElement.getPage().getPageNumber()) {
                            return;
                        }
                        Log.d("AudioView", "Trying to play audioLoop: AudioPage:" + currentElement.getPage());

                    }

                    // A page change starts looping or background audio only when music is allowed
                    // and this element's page is the current one.
                    if (action == "QBookNotification.action.PageChanged" && (currentElement.isAudioLoop() || currentElement.isBackgroundAudio()) && allowBackgroundMusic) {
                        if (bookActivity.getCurrentPageNumber() == currentElement.getPage().getPageNumber()) {
                            startPlayback();
                        }
                    }

                     // Turning the preference on restarts looping or background audio on the shown
                     // page; turning it off stops it in each such view that hears the broadcast.
                     if (action == "QBookNotification.action.AllowBackgroundMusicChanged") {
                        Log.d("Jorin", "allow Background Music : " + allowBackgroundMusic);

                        if (currentElement.isAudioLoop() || currentElement.isBackgroundAudio()) {
                            if (allowBackgroundMusic) {
                                Log.d("Jorin", "Getting here to start audio : " + currentElement.getPage().getPageNumber() + "   " + bookActivity.getPageIndex());
                                // Background audio of pages not shown stays silent.
                                if (bookActivity.getCurrentPageNumber() == currentElement.getPage().getPageNumber())
                                    startPlayback();
                            } else {
                                    stopPlayback();
                            }
                        }
                    }
                }
            }
        };

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        // Of the five registered actions, only PageChanged and AllowBackgroundMusicChanged lead to
        // start or stop calls in the receiver.
        broadcastManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
        broadcastManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        broadcastManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
        broadcastManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
        broadcastManager.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.AllowBackgroundMusicChanged"));
    }

    public void startPlayback() {
        boolean fadeAudio = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean allowBackgroundMusic = pref.getBoolean("Sound.BackgroundMusic", true);

        // Looping and background audio return early when the preference forbids music.
        if (element.isAudioLoop() || element.isBackgroundAudio()) {
            if (!allowBackgroundMusic) {
                return;
            }
        }
        // One-shot effects first stop and reset whatever this view holds, then broadcast that an
        // audio view is about to play, before the shared effect player is loaded.
        if (!element.isAudioLoop() && !element.isBackgroundAudio()) {
            stopPlayback();
            Log.i("AudioView", "send event AUDIO_VIEW_WILL_START_PLAYING");
            Intent intent = new Intent("QBookNotification.action.AudioViewWillStartPlayinf");
            LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
        }
        if (this.element == null) {
            return;
        }

        Uri uri = null;
        if (element.isAudioLoop() || element.isBackgroundAudio()) {
            this.mediaPlayer = AudioPlayerHolder.getLoopingPlayer(this.activity, this.element);
            fadeAudio = true;
        } else {
            this.mediaPlayer = AudioPlayerHolder.getEffectPlayer();
        }

        uri = Uri.parse("content://" + packageName + audioPath + "?id=" + audioFrame.getId());

        if (mediaPlayer != null) {
            try {
                // The effect player is loaded and prepared synchronously, then started from the
                // beginning; setDataSource needs the player in its idle state, which the reset in
                // stopPlayback provides.
                if (!fadeAudio) {
                    mediaPlayer.setDataSource(getContext(), uri);
                    mediaPlayer.setLooping(element.isAudioLoop());
                    mediaPlayer.prepare();
                    mediaPlayer.setVolume(100f, 100f);
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    // The cast relies on getLoopingPlayer building a FadingMediaPlayer. While that
                    // player is still stopping, the new URI is handed over as pending instead of
                    // being loaded now.
                    FadingMediaPlayer fmp = ((FadingMediaPlayer)mediaPlayer);
                    if (fmp.isStopping()){
                        Log.i("AudioView","Audio Is Stopping");
                        fmp.setPendingUri(uri);
                    }
                    else {
                        Log.i("AudioView","Audio Is Not Stopping, playing directly");
                        fmp.setDataSource(getContext(), uri);
                        fmp.setLooping(element.isAudioLoop());
                        mediaPlayer.setVolume(100f, 100f);
                        fmp.prepare();
                        fmp.seekTo(0);
                        fmp.start();
                    }
                }

            } catch (Exception e) {

                // If loading fails, the player is restarted from the start with whatever source it
                // already has, and a second failure is ignored.
                try {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();

                } catch (Exception e1) {
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Only plain players are reset to idle; the fading player is left as it is after stop. Either
     * way the view drops its reference while the holder keeps the player.
     */
    public void stopPlayback() {
        Log.i("AudioView","stopAudioPlayback()");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (!(mediaPlayer instanceof FadingMediaPlayer)){
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.reset();
            }
        }
        mediaPlayer = null;
    }

    @Override
    public void onClick(View v) {
        Log.i("try to play ", "content://" + AudioView.class.getPackage().getName() + audioPath + "?id=" + audioFrame.getId());

        // Assigning the effect player first lets the stopPlayback inside startPlayback reset the
        // shared player so it can accept a new data source.
        mediaPlayer = AudioPlayerHolder.getEffectPlayer();
        startPlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops but does not release the player, since AudioPlayerHolder owns it and other views
        // may reuse it.
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(notificationReceiver);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
        }
        mediaPlayer = null;
    }


}
