/*
 * Contract for a handler that keeps ImageViews by string key, marks one as selected or not, and
 * receives their clicks.
 */
package com.welbebex.android.qbook.listeners;

import android.view.View;
import android.widget.ImageView;

import java.util.Hashtable;

public interface ImageListener {
    void setImageSelected(ImageView imageView, Boolean isSelected);

    Hashtable<String, ImageView> getImageViews();

    void onClick(View view);
}
