/*
 * Keeps a book drawer's own content touchable. While the registered drawer view is open, touches
 * inside its bounds are not intercepted, so its children handle them and DrawerLayout does not
 * start a drag. Touches elsewhere, or with the drawer closed, go through the usual DrawerLayout
 * handling. The logo's click reads the controller only when tapped, so setDrawer must have run
 * before the first tap.
 */
package com.welbebex.android.qbook;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welbebex.android.qbook.activities.DrawerController;

/**
 * The book's drawer. Touches on the drawer's own view go to its buttons and lists instead of
 * being taken for a drag, and the logo opens the publisher's site.
 */
public class CustomDrawerLayout extends DrawerLayout {
    private View drawerView;
    private DrawerController drawer;

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerViewWithoutIntercepting(View view) {
        drawerView = view;
    }

    public void setDrawer(DrawerController drawer) {
        this.drawer = drawer;
    }

    public void setLogoImageView(ImageView logo) {
        logo.setOnClickListener(v -> drawer.openWebsite());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (drawerView != null && isDrawerOpen(drawerView)) {
            Rect bounds = new Rect();
            // getHitRect gives the child's bounds in this layout's coordinates, the same space as
            // ev.getX/getY.
            drawerView.getHitRect(bounds);
            if (bounds.contains((int) ev.getX(), (int) ev.getY())) {
                // Returning false passes the touch on to the drawer's children instead of taking
                // it over.
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
