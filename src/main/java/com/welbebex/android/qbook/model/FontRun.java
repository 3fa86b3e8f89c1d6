/*
 * One FONT_RUNS row of a text asset: a run from location covering length characters, with its
 * font, size and colour. Runs belong to run set 0, 1 or 2 of the asset and are sorted by index
 * within it. The colour stays a string until getColor() parses it.
 */
package com.welbebex.android.qbook.model;

import android.graphics.Color;

import java.io.Serializable;

/**
 * A character range of a text asset with its font, size and colour ("#RRGGBB").
 */
public class FontRun implements Serializable {
    /**
     * The run's position within its run set. Page reads the runs sorted by it.
     */
    private final int index;
    private final int location;
    private final int length;
    private final FontInfo fontInfo;
    /**
     * Kept as read, without the page scale.
     */
    private final double fontSize;
    private final String colorCode;

    public FontRun(int index, int location, int length, FontInfo fontInfo, double fontSize, String colorCode) {
        this.index = index;
        this.location = location;
        this.length = length;
        this.fontInfo = fontInfo;
        this.fontSize = fontSize;
        this.colorCode = colorCode;
    }

    public int getIndex() {
        return index;
    }

    public int getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }

    public FontInfo getFontInfo() {
        return fontInfo;
    }

    public double getFontSize() {
        return fontSize;
    }

    public String getColorCode() {
        return colorCode;
    }

    public int getColor() {
        // Parses on every call. A code that Color.parseColor cannot read throws
        // IllegalArgumentException here rather than at load time.
        return Color.parseColor(colorCode);
    }
}
