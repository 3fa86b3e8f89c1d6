/*
 * Timing of an animation element, one row of the TIMELINES table, fixed after construction.
 * Page.loadParts adds any number of these to an element, in no set order.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Frame timing of an animation element. Intervals and delays are in 1/90 s units.
 */
public class AnimationTimeline implements Serializable {
    /**
     * For example, 9 here means a tenth of a second between frames, and 90 means one frame per
     * second.
     */
    private final double frameInterval;
    /**
     * A loopDelay of 45 is a half-second pause before the animation repeats.
     */
    private final double loopDelay;
    private final boolean looping;
    private final boolean autoStart;
    private final boolean holdLastFrame;

    public AnimationTimeline(double frameInterval, double loopDelay, boolean looping, boolean autoStart, boolean holdLastFrame) {
        this.frameInterval = frameInterval;
        this.loopDelay = loopDelay;
        this.looping = looping;
        this.autoStart = autoStart;
        this.holdLastFrame = holdLastFrame;
    }

    public double getFrameInterval() {
        return frameInterval;
    }

    public double getLoopDelay() {
        return loopDelay;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isHoldLastFrame() {
        return holdLastFrame;
    }
}
