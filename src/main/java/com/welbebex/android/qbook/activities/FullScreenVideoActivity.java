/*
 * Plays the app-wide video player on the whole screen. onCreate builds a borderless window around
 * a new black PlayerView, moves the player from the page's view onto it, then seeks to the window
 * and position given in the extras and starts playback. onDestroy pauses the player and moves it
 * back to the page's view. The two views therefore share one player, and only one of them shows it
 * at a time.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.AppConfig;

/**
 * Shows a page's video on the whole screen. The page hands its player over through AppConfig;
 * the video goes on from the window and position in the extras, and the player goes back to the
 * page's view when this screen closes.
 */
public class FullScreenVideoActivity extends Activity {

    private PlayerView fullScreenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before content is set, so these window calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fullScreenView = new PlayerView(this);
        fullScreenView.setBackgroundColor(Color.BLACK);
        setContentView(fullScreenView);

        AppConfig config = (AppConfig) getApplication();
        SimpleExoPlayer player = config.player;
        // config.player and config.playerView must be set before this screen starts, because the
        // next line calls into the player directly.
        PlayerView.switchTargetView(player, config.playerView, fullScreenView);
        // Both extras default to 0, so with no extras playback starts at the beginning of the
        // first window.
        player.seekTo(getIntent().getIntExtra("mResumeWindow", 0), getIntent().getLongExtra("mResumePosition", 0));
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        AppConfig config = (AppConfig) getApplication();
        // The player may have been cleared from AppConfig by then, and in that case there is
        // nothing to pause or hand back.
        if (config.player != null) {
            // Pausing before the switch means the page's view gets the player stopped, at the
            // position reached here.
            config.player.setPlayWhenReady(false);
            PlayerView.switchTargetView(config.player, fullScreenView, config.playerView);
        }
        super.onDestroy();
    }
}
