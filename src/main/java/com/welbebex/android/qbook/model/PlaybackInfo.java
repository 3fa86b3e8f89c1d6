/*
 * Immutable, serializable holder of a single element id, fixed once in the constructor and only
 * ever read back.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Names the text element of a page that resumes the scene when the page is read aloud.
 */
public class PlaybackInfo implements Serializable {
    private final int elementId;

    public PlaybackInfo(int elementId) {
        this.elementId = elementId;
    }

    public int getElementId() {
        return elementId;
    }
}
