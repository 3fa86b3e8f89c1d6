/*
 * Keeps two process-wide media players in static fields: one for short effects and one looping,
 * fading player for background audio. Both are created lazily on first request and shared by every
 * caller until releaseAll stops, releases and clears them, after which the next request builds new
 * ones.
 */
package com.welbebex.android.qbook.views;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.Element;

public class AudioPlayerHolder {

    private static MediaPlayer effectPlayer;
    private static MediaPlayer loopingPlayer;

    public static MediaPlayer getEffectPlayer() {
        if (effectPlayer == null) {
            try {
                effectPlayer = new MediaPlayer();
                effectPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return effectPlayer;
    }

    /**
     * The activity and element are used only when the player is first built; later calls return
     * the existing player whatever arguments they pass.
     */
    public static MediaPlayer getLoopingPlayer(BookActivity activity, Element e){

        if (loopingPlayer == null){
            try {loopingPlayer = new FadingMediaPlayer(activity, e);
                loopingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                loopingPlayer.setLooping(true);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return loopingPlayer;
    }

    public static void releaseAll() {
        if (effectPlayer != null) {
            if (effectPlayer.isPlaying()) {
                effectPlayer.stop();
            }
            effectPlayer.release();
        }

        if (loopingPlayer != null) {
            if (loopingPlayer.isPlaying()) {
                loopingPlayer.stop();
            }
            loopingPlayer.release();
        }

        effectPlayer = null;
        loopingPlayer = null;
    }


}
