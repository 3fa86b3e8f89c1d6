/*
 * Declares an empty interface; implementing classes take on this type without gaining any methods.
 */
package com.welbebex.android.qbook;

public interface BookTextItem {
}
