/*
 * Wraps the platform media player so that starting and stopping ramp the volume rather than jump.
 * fadeIn starts playback at silence, and a daemon timer raises a 0–100 step counter by one each
 * millisecond. stop runs the reverse ramp, then really stops and resets the player. If a URI was
 * queued with setPendingUri, stop then prepares it, starts it and fades it in. Both ramps move the
 * same volumePercent counter, and the stopping flag shows that a fade-out is still running.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.Element;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FadingMediaPlayer extends MediaPlayer {

    private BookActivity activity;
    private Element element;

    /**
     * The context must be a BookActivity because it is cast here and later used as the data-source
     * context; the element supplies the looping flag for queued media.
     */
    public FadingMediaPlayer(Context context, Element element)
    {
        activity = (BookActivity) context;
        this.element = element;
    }

    /**
     * Fade position from 0 to 100; fadeIn and stop move it, and adjustVolume maps it to player
     * gain.
     */
    private int volumePercent;

    /**
     * Clamps the counter to 0–100 and then maps it logarithmically as gain = 1 − ln(100 −
     * p)/ln(100): p = 0 gives 0 and p = 90 gives 1 − ln10/ln100 = 0.5. At p = 100, ln(0) is
     * negative infinity, so the result is infinite and the second clamp pins it to 1.0.
     */
    private void adjustVolume(int delta) {
        try {
            volumePercent += delta;
            if (volumePercent < 0)
                volumePercent = 0;
            else if (volumePercent > 100)
                volumePercent = 100;
            float volume = 1.0f - (float) Math.log(100 - volumePercent) / (float) Math.log(100);
            if (volume < 0.0f)
                volume = 0.0f;
            else if (volume > 1.0f)
                volume = 1.0f;
            this.setVolume(volume, volume);
        } catch (Exception e) {
        }
    }

    /**
     * True from the call to stop until its fade reaches zero.
     */
    private boolean stopping = false;

    public Boolean isStopping()
    {
        return stopping;
    }

    /**
     * Media to play once the current fade-out ends.
     */
    private Uri nextUri = null;
    public void setPendingUri(Uri nextUri)
    {
        this.nextUri = nextUri;
    }

    /**
     * Calls the superclass stop directly so the fading override below is not entered again.
     */
    public void resetPlayer()
    {
        super.stop();
        super.reset();
    }

    public void fadeIn() {
        Log.d("AudioView","begin start");
        volumePercent = 0;
        adjustVolume(0);

        if (!this.isPlaying())
            super.start();

        // The timer fires every millisecond after a 1 ms delay, so the 100 steps take at least
        // about a tenth of a second; the task runs on the timer's own thread.
        final Timer timer = new Timer(true);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                Log.d("AudioView","VolumeUp");
                adjustVolume(1);
                // The timer cancels itself at full volume so the ramp ends after the 100th step.
                if (volumePercent == 100) {
                    timer.cancel();
                    timer.purge();
                }

            }
        }, 1, 1);

    }

    @Override
    public void stop() {
        try {
            stopping = true;

            Log.d("AudioView","start stop");
            // The fade-out always starts from full gain, wherever a running fade-in had reached.
            volumePercent = 100;
            adjustVolume(0);

            final Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    adjustVolume(-1);
                    if (volumePercent == 0) {
                        Log.d("AudioView","end stop");
                        stopping = false;
                        // At zero the player is stopped and reset, the state in which
                        // setDataSource is accepted.
                        FadingMediaPlayer.this.resetPlayer();
                        if (nextUri != null) {
                            try {
                                Log.i("AudioView", "Playing next media");
                                FadingMediaPlayer.this.setDataSource(activity, nextUri);
                                FadingMediaPlayer.this.setLooping(element.isAudioLoop());
                                FadingMediaPlayer.this.prepare();

                                FadingMediaPlayer.this.seekTo(0);
                                FadingMediaPlayer.this.start();
                                // Playback is already running after start, so fadeIn only drops
                                // the gain to zero and ramps it up.
                                fadeIn();

                                // The URI is cleared only after the new media starts; if any step
                                // throws, the exception is printed and the URI stays queued.
                                nextUri = null;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        timer.cancel();
                        timer.purge();
                    }
                }
            }, 1, 1);
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
