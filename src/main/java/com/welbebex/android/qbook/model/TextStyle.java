/*
 * Immutable, serializable carrier of one alignment code; the constructor takes any int, so codes
 * other than 0, 1, 2 and 4 pass through unchecked.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Paragraph style of a text asset: alignment 0 left, 1 center, 2 right, 4 none.
 */
public class TextStyle implements Serializable {
    private final int alignment;

    public TextStyle(int alignment) {
        this.alignment = alignment;
    }

    public int getAlignment() {
        return alignment;
    }
}
