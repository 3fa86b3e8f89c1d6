/*
 * Immutable, serializable viewport marker: a name plus an x and a y in scaled page pixels, all
 * fixed at construction.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * A named viewport of a page, in scaled page pixels.
 */
public class ScrollMarker implements Serializable {
    /**
     * Kept exactly as given, with no check here for null, empty or duplicate names.
     */
    private final String name;
    private final double x;
    private final double y;

    public ScrollMarker(String name, double x, double y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
