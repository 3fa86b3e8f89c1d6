/*
 * Three book-wide switches, read once from the single BOOK row when BookLayout is built and fixed
 * after that. They cover whether own recordings are allowed, whether painting is allowed, and
 * whether background music is off.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * What the book allows besides reading: own recordings, painting and background music.
 */
public class ActivityStatus implements Serializable {
    private final boolean recordingEnabled;
    private final boolean paintingEnabled;
    /**
     * This one is negated, unlike the other two: true means the book plays no background music.
     */
    private final boolean backgroundMusicDisabled;

    public ActivityStatus(boolean recordingEnabled, boolean paintingEnabled, boolean backgroundMusicDisabled) {
        this.recordingEnabled = recordingEnabled;
        this.paintingEnabled = paintingEnabled;
        this.backgroundMusicDisabled = backgroundMusicDisabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isPaintingEnabled() {
        return paintingEnabled;
    }

    public boolean isBackgroundMusicDisabled() {
        return backgroundMusicDisabled;
    }
}
