/*
 * A full-screen recording screen for one page. onCreate fades the third countdown image over one
 * second and hands the countdown images and parent layout to CountdownListener;
 * CountdownEndListener later creates recorderView and starts recording. The stop button pauses
 * recording behind a RecordPausedDialog. A RecordingFinishedEvent from the event bus stops and
 * merges the recordings in the background, then closes the screen. The bus is joined in onResume
 * and left in onPause, which also finishes the activity.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.BookTextItem;
import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.events.RecordingFinishedEvent;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.RecordPausedDialog;

public class RecordActivity extends Activity implements BookTextItem {

    /**
     * Package-private so CountdownEndListener can show, size and place it.
     */
    Button stopButton;
    int pageNumber = 0;
    private ProgressDialog progressDialog;
    /**
     * Null until CountdownEndListener creates it at the end of the countdown; every recorder call
     * here needs it set.
     */
    AudioRecorderView recorderView;

    private void confirmStop() {
        RecordPausedDialog pausedDialog = new RecordPausedDialog(this);
        pausedDialog.show();
        // The dialog is shown first, then recording pauses behind it.
        recorderView.pauseRecording();

    }

    public void restartRecording() {
        recorderView.restartRecording();
    }

    // Bus handler: stops and merges the recordings off the UI thread, then closes the screen
    @Subscribe
    public void processRecording(RecordingFinishedEvent event) {
        // An indeterminate dialog that stays up until onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(this, "Recording", "Processing audio files", true);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Stops before merging; both run off the UI thread.
                recorderView.stopRecording();
                return recorderView.mergeRecordings();
            }

            @Override
            protected void onPostExecute(Boolean merged) {
                progressDialog.dismiss();
                // A failed merge only shows a toast, and the screen closes either way, without a
                // transition animation.
                if (!merged) {
                    Toast.makeText(RecordActivity.this, "The recording could not be saved", Toast.LENGTH_LONG).show();
                }
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }

    public void resumeRecording() {
        recorderView.resumeRecording();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Puts the audio system in normal mode before recording.
        manager.setMode(AudioManager.MODE_NORMAL);

        // Defaults to 0 when the extra is missing. CountdownEndListener passes it to the new
        // AudioRecorderView.
        pageNumber = getIntent().getIntExtra("QBookNotification.param.PageNumber", 0);

        setContentView(R.layout.activity_record);

        stopButton = findViewById(R.id.stopBtn);
        stopButton.setOnClickListener((View v) -> {
            confirmStop();
        });
        FrameLayout parentLayout = (FrameLayout) stopButton.getParent();
        parentLayout.setBackgroundColor(Color.TRANSPARENT);

        final ImageView countdown1 = findViewById(R.id.countdown1);
        final ImageView countdown2 = findViewById(R.id.countdown2);
        ImageView countdown3 = findViewById(R.id.countdown3);

        countdown3.animate().setDuration(1000).alpha(0).setListener(
                new CountdownListener(this, countdown3, countdown2, countdown1, parentLayout, this));


    }

    @Override
    protected void onDestroy() {

        // The dialog can still be showing if the activity is destroyed during processing. Any
        // exception from dismissing it is only printed.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Any pause ends the screen, and the bus is left before the superclass call.
        finish();
        AppConfig.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.getEventBus().register(this);
        // Low-profile mode dims the system bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);


    }
}
