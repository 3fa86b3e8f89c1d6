/*
 * Immutable pair of flags that are always read together; both are fixed at construction, so
 * changing a setting means building a new instance.
 */
package com.welbebex.android.qbook.model;

/**
 * The two switches a tapped word reads: whether a single tap plays the word, and whether a double
 * tap speaks its sub words.
 */
public class PlaybackState {
    private final boolean autoPlayOn;
    private final boolean clickSpeakEnabled;

    public PlaybackState(boolean autoPlayOn, boolean clickSpeakEnabled) {
        this.autoPlayOn = autoPlayOn;
        this.clickSpeakEnabled = clickSpeakEnabled;
    }

    public boolean isAutoPlayOn() {
        return autoPlayOn;
    }

    public boolean isClickSpeakEnabled() {
        return clickSpeakEnabled;
    }
}
