package com.welbebex.android.qbook.views;

/**
 * Marker interface that declares no members.
 */
public interface MediaMarker {

}
