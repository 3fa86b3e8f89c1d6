/*
 * Takes the first step of the record countdown. It holds the activity, the three images, the
 * parent layout and the context, and CountdownStep reaches the later images through it. Each step
 * hides the image that has just faded and fades the next one over 1000 ms, so the images disappear
 * in order, one a second.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Runs when the first countdown image ("3") has faded: hides it and fades the second one, whose
 * end CountdownStep takes.
 */
class CountdownListener extends AnimatorListenerAdapter {

    final RecordActivity activity;
    final ImageView first;
    final ImageView second;
    /** The last image of the countdown ("1") */
    final ImageView countdown;
    final FrameLayout parentLayout;
    final Context context;

    CountdownListener(RecordActivity activity, ImageView first, ImageView second, ImageView countdown,
                      FrameLayout parentLayout, Context context) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.countdown = countdown;
        this.parentLayout = parentLayout;
        this.context = context;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        first.setVisibility(View.INVISIBLE);
        // Passing this listener on lets CountdownStep reach the second and last images.
        second.animate().setDuration(1000).alpha(0).setListener(new CountdownStep(this));
    }
}
