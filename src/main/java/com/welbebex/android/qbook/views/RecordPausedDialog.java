/*
 * Shows a titleless dialog over a paused RecordActivity with resume, restart and finish buttons.
 * Each tap is passed to the matching activity method. The buttons are bound in onCreate, and any
 * of the three taps then closes the dialog.
 */
package com.welbebex.android.qbook.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.RecordActivity;

public class RecordPausedDialog extends Dialog implements View.OnClickListener {

    public RecordActivity recordActivity;
    public Button finishButton, restartButton, resumeButton;

    public RecordPausedDialog(RecordActivity activity) {
        super(activity, R.style.ThemeDialogCustom);
        this.recordActivity = activity;
    }

    @Override
    public void onClick(View v) {
        // Restart calls restartRecording. Finish hands a null argument to processRecording.
        if (v.getId() == R.id.btnResume){
            recordActivity.resumeRecording();
        }

        if (v.getId() == R.id.btnRestart){
            recordActivity.restartRecording();
        }

        if (v.getId() == R.id.btnFinish){
            recordActivity.processRecording(null);
        }

        // Every button reaches this line, so each choice closes the dialog once the activity call
        // returns.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, as the platform requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recording_paused);

        resumeButton = findViewById(R.id.btnResume);
        restartButton = findViewById(R.id.btnRestart);

        finishButton = findViewById(R.id.btnFinish);

        resumeButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }
}
