/*
 * A font's name and file path from a FONT_RUNS row, kept as read. Nothing here loads the font.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * A typeface name and the font file it loads from; the path may be empty.
 */
public class FontInfo implements Serializable {
    private final String name;
    private final String path;

    public FontInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
