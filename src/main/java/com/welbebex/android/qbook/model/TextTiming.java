/*
 * Serializable timing record for one word of a text block. The word, the times and the command are
 * fixed at construction. Location and length have setters, so the character range can be moved
 * without building a new record.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * When a word of a text block is read in the block's audio: start time and duration in seconds,
 * its character range, and the command a tap on it runs ("play;…;ID" or empty).
 */
public class TextTiming implements Serializable {
    private final String word;
    /**
     * Location and length are the only non-final fields, so any holder of the record can shift its
     * range while the timing stays the same.
     */
    private int location;
    private int length;
    /**
     * Both are seconds, held as doubles; a word starting at 1.5 s with a duration of 0.4 s ends at
     * 1.9 s.
     */
    private final double startTime;
    private final double duration;
    private final String command;

    public TextTiming(String word, int location, int length, double startTime, double duration, String command) {
        this.word = word;
        this.location = location;
        this.length = length;
        this.startTime = startTime;
        this.duration = duration;
        this.command = command;
    }

    public String getWord() {
        return word;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getDuration() {
        return duration;
    }

    public String getCommand() {
        return command;
    }
}
