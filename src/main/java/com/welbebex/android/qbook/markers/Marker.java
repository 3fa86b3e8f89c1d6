package com.welbebex.android.qbook.markers;

/**
 * Declares no methods; implementing it only tags a type.
 */
public interface Marker {
}
