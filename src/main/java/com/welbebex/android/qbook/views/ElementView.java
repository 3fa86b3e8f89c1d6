/*
 * Plain View subclass with only the context constructor, so it cannot be inflated from XML.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.View;

/**
 * Base of the views that draw a page element themselves.
 */
public class ElementView extends View {
    public ElementView(Context context) {
        super(context);
    }
}
