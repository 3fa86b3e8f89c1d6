/*
 * ViewPager whose swipe paging can be switched off. While it is disabled, the pager neither
 * intercepts nor handles touches, so child views still receive them.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class QBookViewPager extends ViewPager {

    private boolean isScrollEnabled = true;

    public QBookViewPager(Context context) {
        super(context);
    }

    public QBookViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns false when disabled without calling super, so the pager never starts a drag.
        return isScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollEnabled && super.onTouchEvent(ev);
    }

    /**
     * Takes effect from the next touch event.
     */
    public void setIsScrollEnabled(boolean isScrollEnabled) {
        this.isScrollEnabled = isScrollEnabled;
    }
}
