/*
 * Ends the recording countdown: when the countdown animation finishes it hides the countdown
 * image, shows the stop button, adds a new AudioRecorderView as a tool bar across the parent
 * layout and places the stop button on top of it, then starts recording. Every size comes from the
 * parent layout's measured width, so layout must have run before the animation ends. All shared
 * state is reached through step.listener (countdown, parentLayout, context and the
 * RecordActivity).
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.FrameLayout;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.views.AudioRecorderView;

class CountdownEndListener extends AnimatorListenerAdapter {

    final CountdownStep step;

    CountdownEndListener(CountdownStep step) {
        this.step = step;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.step.listener.countdown.setVisibility(View.INVISIBLE);
        this.step.listener.activity.stopButton.setVisibility(View.VISIBLE);

        int marginTop = 0;

        // The tool bar and the stop button are scaled from the tool bar artwork proportions
        int width = (int)(this.step.listener.parentLayout.getMeasuredWidth() * 0.7);

        // Keeps the 950:185 artwork ratio; e.g. a 1000 px parent gives width 700 and height 700 *
        // 185 / 950 = 136 with integer division.
        int height = width * 185 / 950;

        // A 15% left margin with a 70% width leaves 15% on each side, so the bar is centred.
        int margin = (int)(this.step.listener.parentLayout.getMeasuredWidth() * 0.15);

        // For the 136 px bar this is 136 * 30 / 180 = 22 px.
        int toolBarTopMargin = height * 30 / 180;

        marginTop = toolBarTopMargin;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.topMargin = marginTop;
        layoutParams.leftMargin = margin;
        FrameLayout.LayoutParams buttonLayoutParams = (FrameLayout.LayoutParams)this.step.listener.activity.stopButton.getLayoutParams();
        buttonLayoutParams.leftMargin = margin;

        this.step.listener.activity.recorderView = new AudioRecorderView(this.step.listener.context,
                this.step.listener.activity.pageNumber);
        // The recorder view is added after the stop button already exists, so bringToFront below
        // is what keeps the button drawn over the bar.
        this.step.listener.parentLayout.addView(this.step.listener.activity.recorderView, layoutParams);
        this.step.listener.activity.recorderView.setBackgroundResource(R.drawable.menu_bar);

        // Button size and offset are fractions of the bar; for 700 x 136 they give 75 x 82, with a
        // left offset of 73 and a top offset of 27.
        int stopButtonWidth = width * 86 / 800;
        int stopButtonHeight = height * 110 / 180;

        int stopButtonLeftOffset = width * 63 / 600;
        int stopButtonTopOffset = height * 36 / 180;

        // These are the button's own params, changed in place.
        layoutParams = (FrameLayout.LayoutParams)this.step.listener.activity.stopButton.getLayoutParams();
        layoutParams.width = stopButtonWidth;
        layoutParams.height = stopButtonHeight;
        layoutParams.topMargin = marginTop + stopButtonTopOffset;
        layoutParams.leftMargin = margin + stopButtonLeftOffset;

        this.step.listener.activity.stopButton.bringToFront();
        // Recording starts only once the bar has been created and attached.
        this.step.listener.activity.recorderView.restartRecording();
    }
}
