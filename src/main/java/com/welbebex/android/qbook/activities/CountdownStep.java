/*
 * Takes the countdown's middle step. It reads the images through the CountdownListener it wraps
 * and hands itself on to CountdownEndListener.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Runs when the second countdown image ("2") has faded: hides it and fades the last one, whose
 * end CountdownEndListener takes.
 */
class CountdownStep extends AnimatorListenerAdapter {

    final CountdownListener listener;

    CountdownStep(CountdownListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.second.setVisibility(View.INVISIBLE);
        listener.countdown.animate().setDuration(1000).alpha(0).setListener(new CountdownEndListener(this));
    }
}
