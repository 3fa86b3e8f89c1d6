/*
 * Animates a VideoView inside a FrameLayout between its original size and zero size, shrinking
 * toward one of four corners picked by a button position string and kept 20 dp in from that
 * corner. setVideoView must be called first to capture the original layout params and the corner;
 * collapse and expand then rewrite width, height and margins on every animation step. Two flags
 * coordinate the calls: animating blocks a new animation while one runs, and collapsed, set once a
 * collapse finishes, is required before expand. Both flags flip through Handler callbacks 50 ms
 * after the 200 ms animation, and a finished expand restarts the video.
 */
package com.welbebex.android.qbook.views;

import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.VideoView;

import common.ui.display.util.metrics.DisplayMetricsUtil;

public class VideoCollapseAnimator {
    public VideoView videoView;
    /**
     * Length of each animation in ms; the flag callbacks fire at durationMs + 50, 250 ms by
     * default.
     */
    private int durationMs = 200;
    /**
     * Layout values captured by setVideoView; every animation step computes from these, not from
     * the current params.
     */
    private int originalWidth;
    private int originalHeight;
    private int originalLeft;
    private int originalTop;
    /**
     * One of four strings naming the corner; any other value makes each animation step change
     * nothing but still request a layout.
     */
    private String buttonPosition;
    private Boolean collapsed = false;
    private Boolean animating = false;

    /**
     * new Handler() binds to the calling thread's Looper, so these helpers must run on a thread
     * that has one, normally the UI thread.
     */
    private void resetAnimatingAfterDelay() {

        // Clears animating 50 ms after the animation's nominal end, so a call arriving just as it
        // finishes is still refused.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                VideoCollapseAnimator.this.animating = false;
                Log.i("Animation","animationDidEnd: Animation Finished");
            }
        }, durationMs+50);
    }

    private void markCollapsedAfterDelay() {

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.i("Animation","collapseDidEnd!!!");
                VideoCollapseAnimator.this.collapsed = true;
            }
        }, durationMs+50);
    }

    /**
     * Marks the view expanded and resumes playback once the expand animation has had time to
     * finish.
     */
    private void  markExpandedAfterDelay(){
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.i("Animation","expandDidEnd!!!");
                VideoCollapseAnimator.this.collapsed = false;
                if (VideoCollapseAnimator.this.videoView != null) {
                    VideoCollapseAnimator.this.videoView.start();
                }
            }
        }, durationMs+50);
    }

    /**
     * Ignored while another animation runs; otherwise starts the shrink and schedules both flag
     * updates.
     */
    public void collapse(){
        if (!animating){
            final VideoView view = videoView;

            Animation animation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The inset grows from 0 to 20 dp, converted to pixels, as interpolatedTime
                    // goes from 0 to 1.
                    float inset = DisplayMetricsUtil.dpToPx(videoView.getContext(), 20.0F) * interpolatedTime;

                    if (buttonPosition.equals("min_button;top;right") || buttonPosition.equals("min_button;top;left")){

                        // Trace with originalWidth 400 at interpolatedTime 0.5: width = 400 - 200
                        // = 200; for a right corner leftMargin = originalLeft + 200 - inset, so
                        // the right edge stays at originalLeft + 400 - inset while the left edge
                        // closes in.
                        int width =  originalWidth -  (int)(( originalWidth) * interpolatedTime);
                        int height = originalHeight -  (int)(( originalHeight) * interpolatedTime);

                        view.getLayoutParams().width = width;
                        view.getLayoutParams().height = height;

                        if (buttonPosition.equals("min_button;top;right")) {
                            ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) ((originalLeft + (originalWidth - width)) - inset);
                        } else {
                            ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) (originalLeft + inset);
                        }
                        ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = (int) (originalTop + inset);
                    } else if (buttonPosition.equals("min_button;bottom;right") || buttonPosition.equals("min_button;bottom;left")){

                        int width =  originalWidth -  (int)(( originalWidth) * interpolatedTime);
                        int height = originalHeight -  (int)(( originalHeight) * interpolatedTime);

                        view.getLayoutParams().width = width;
                        view.getLayoutParams().height = height;

                        // Bottom corners pin the bottom edge: topMargin is originalTop +
                        // (originalHeight - height) - inset, so top plus height stays originalTop
                        // + originalHeight - inset.
                        if (buttonPosition.equals("min_button;bottom;right")) {
                            ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) ((originalLeft + (originalWidth - width)) - inset);
                        } else {
                            ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) (originalLeft + inset);
                        }
                        ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = (int) ((originalTop +(originalHeight -height)) - inset);

                    }

                    // Update the layout parameters
                    view.requestLayout();
                }
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            // set the animation properties
            this.animating = true;
            animation.setDuration(durationMs);
            // Clear the animation so we can start a new one
            view.clearAnimation();
            // start the animation
            view.startAnimation(animation);
            // Both callbacks use the same delay, so animating clears and collapsed is set together
            // about 250 ms from now.
            resetAnimatingAfterDelay();
            markCollapsedAfterDelay();

            Log.i("Animation","Collapse Animation Started");
        }
        else {
            Log.i("Animation","Can't collapse animation happening");
        }

    };

    /**
     * The video must carry FrameLayout.LayoutParams, or the cast throws ClassCastException; the
     * params' width and height are taken as the sizes to animate.
     */
    public void setVideoView(VideoView video, String buttonPosition){
        Log.i("Animation","Animation Object prepared");
        FrameLayout.LayoutParams existingLayoutParams = (FrameLayout.LayoutParams) video.getLayoutParams();
        this.originalHeight = existingLayoutParams.height;
        this.originalWidth = existingLayoutParams.width;
        this.originalLeft = existingLayoutParams.leftMargin;
        this.originalTop = existingLayoutParams.topMargin;
        this.videoView = video;
        this.buttonPosition = buttonPosition;
    }

    public void expand(){
        // Expand needs a finished collapse and no running animation; otherwise it only logs which
        // condition failed.
        if (this.collapsed && !this.animating) {
            final VideoView view = videoView;

            Animation animation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Here the remaining inset, fullInset - undoneInset, runs from the full 20
                    // dp down to 0, reversing the collapse.
                    float fullInset = DisplayMetricsUtil.dpToPx(videoView.getContext(), 20.0F);

                    float undoneInset = fullInset * interpolatedTime;

                    if (buttonPosition.equals("min_button;top;right") || buttonPosition.equals("min_button;top;left")) {
                        // Size grows from 0 to the original, for example height 75 at
                        // interpolatedTime 0.25 with originalHeight 300; at 1 the size and margins
                        // equal the captured originals, since the remaining inset is 0.
                        int height = (int) (originalHeight * interpolatedTime);
                        int width = (int) (originalWidth * interpolatedTime);

                        view.getLayoutParams().width = width;
                        view.getLayoutParams().height = height;

                        if (buttonPosition.equals("min_button;top;right")) {
                            ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) ((originalLeft + (originalWidth - width)) - (fullInset - undoneInset));
                        } else {
                            ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) (originalLeft + (fullInset - undoneInset));
                        }
                        ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = (int) (originalTop + (fullInset - undoneInset));
                    } else if (buttonPosition.equals("min_button;bottom;right") || buttonPosition.equals("min_button;bottom;left")){
                            // Bottom corners keep the bottom edge at originalTop + originalHeight
                            // minus the remaining inset while the height grows upward.
                            int height = (int) (originalHeight * interpolatedTime);
                            int width = (int) (originalWidth * interpolatedTime);

                            view.getLayoutParams().width = width;
                            view.getLayoutParams().height = height;

                            ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = (int) ((originalTop + (originalHeight - height)) - (fullInset - undoneInset));
                            if (buttonPosition.equals("min_button;bottom;right")){
                                ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) ((originalLeft + (originalWidth - width)) - (fullInset - undoneInset));
                            } else {
                                ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = (int) (originalLeft + (fullInset - undoneInset));
                            }

                    }

                    // Update the layout parameters
                    view.requestLayout();
                }
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            // set the animation properties
            this.animating = true;
            animation.setDuration(durationMs);
            // Clear the animation so we can start a new one
            view.clearAnimation();
            // start the animation
            view.startAnimation(animation);
            resetAnimatingAfterDelay();
            // Playback restarts only from this callback, after the view is back to full size.
            markExpandedAfterDelay();
            Log.i("Animation","Expand Animation Started");
        }
        else {
            if (!this.collapsed){
                Log.i("Animation","Can't expand not collapsed");
            }
            if (this.animating){
                Log.i("Animation","Can't expand animation happening");
            }
        }
    }

    /**
     * Reads false until a collapse's delayed callback has run, even while the collapse animation
     * is already visible.
     */
    public Boolean getCollapsed(){
        return this.collapsed;
    }
}
