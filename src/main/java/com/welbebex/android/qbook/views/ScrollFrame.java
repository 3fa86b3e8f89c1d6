/*
 * Both touch hooks short-circuit on the flag. While it is false, the frame neither takes gestures
 * from its children nor scrolls; while it is true, it behaves as a plain ScrollView.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical page scroller whose dragging can be switched off; scrollTo still works.
 */
public class ScrollFrame extends ScrollView {
    private boolean scrollingEnabled = true;

    public ScrollFrame(Context context) {
        super(context);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the whole gesture to the child views.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
