/*
 * A target name paired with a time in milliseconds, read from EVENT_TRIGGERS.
 * Page.loadEventTriggers keeps the rows without an element as page triggers and hangs the others
 * on their element.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Names a target (an animation identifier, an element name or a viewport) and a time in
 * milliseconds. Page triggers play animations during auto play; element triggers drive scroll
 * markers.
 */
public class AnimationTrigger implements Serializable {
    private final String target;
    /**
     * Milliseconds. Page reads triggers ordered by this value, so every trigger list it builds is
     * in ascending time.
     */
    private final int time;
    private final boolean autoTrigger;
    /**
     * The only field that stays mutable: it is public and not final, so holders can switch it
     * after loading.
     */
    public boolean visible;

    public AnimationTrigger(String target, int time, boolean autoTrigger, boolean visible) {
        this.target = target;
        this.time = time;
        this.autoTrigger = autoTrigger;
        this.visible = visible;
    }

    public String getTarget() {
        return target;
    }

    public int getTime() {
        return time;
    }

    public boolean isAutoTrigger() {
        return autoTrigger;
    }
}
