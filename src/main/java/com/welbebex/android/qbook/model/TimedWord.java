/*
 * Serializable word record whose identity, text range, page box, asset and letter count are fixed
 * at construction. Two parts stay open after construction: kind is a public mutable field, and
 * subWords is a live list that starts empty and is filled by whoever calls getSubWords.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A word of a text block with its box on the page (scaled pixels) and its own audio asset.
 * Sub words spell it out: the first is the whole word at its place in the text, the others sit at
 * offsets from it and count their letters. kind 0 words get a background box on the page.
 */
public class TimedWord implements Serializable {
    private final int id;
    /**
     * Serializing a TimedWord also serializes this reference, so that only succeeds if the Element
     * is Serializable or null.
     */
    private final Element element;
    private final String word;
    private final int location;
    private final int length;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    /**
     * Public and not final, unlike every other field, so code outside this class can change it at
     * any time without going through an accessor.
     */
    public int kind;
    private final int assetId;
    private final int letterCount;
    /**
     * Starts empty. getSubWords returns this very list, not a copy, so adding to or clearing the
     * returned list changes this word's sub words directly.
     */
    private final List<TimedWord> subWords = new ArrayList<TimedWord>();

    public TimedWord(int id, Element element, String word, int location, int length, double x, double y,
                     double width, double height, int kind, int assetId, int letterCount) {
        this.id = id;
        this.element = element;
        this.word = word;
        this.location = location;
        this.length = length;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.assetId = assetId;
        this.letterCount = letterCount;
    }

    public int getId() {
        return id;
    }

    public Element getElement() {
        return element;
    }

    public String getWord() {
        return word;
    }

    public int getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getAssetId() {
        return assetId;
    }

    public int getLetterCount() {
        return letterCount;
    }

    public List<TimedWord> getSubWords() {
        return subWords;
    }
}
