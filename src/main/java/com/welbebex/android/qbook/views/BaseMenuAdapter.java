/*
 * Thin ArrayAdapter of strings that only forwards the context and the row layout resource; it adds
 * no behaviour of its own.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Base of the drawer's menu adapters; each builds its rows of icon buttons itself.
 */
public class BaseMenuAdapter extends ArrayAdapter<String> {
    public BaseMenuAdapter(Context context, int resource) {
        super(context, resource);
    }
}
