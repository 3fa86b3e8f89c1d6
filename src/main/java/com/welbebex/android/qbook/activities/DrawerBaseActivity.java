/*
 * A base activity that slides a drawer panel view 95 dp to the right to show it and back to hide
 * it, with drawerShown tracking which state it is in. Subclasses must set drawerView before either
 * call and override loadThumbnailCursor and onDrawerAction, whose defaults return null and do
 * nothing.
 */
package com.welbebex.android.qbook.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.FragmentActivity;

public class DrawerBaseActivity extends FragmentActivity {


    protected boolean drawerShown = false;
    protected View drawerView;



    /**
     * The default gives DrawerController a null cursor for the thumbnail list.
     */
    public Cursor loadThumbnailCursor(SQLiteDatabase db)
    {
        return null;
    }

    public void onDrawerAction(String action)
    {

    }

    public void hideDrawerPanel()
    {
        float logical95Px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 95, this.getResources().getDisplayMetrics());

        // Hiding only animates when the panel is shown, so repeated hides do nothing.
        if (this.drawerShown)
        {
            drawerShown = false;


            Animation animation = new TranslateAnimation(logical95Px, 0, 0, 0);
            animation.setDuration(150);
            // Fill-after keeps the view at the end offset once the animation finishes.
            animation.setFillAfter(true);

            drawerView.startAnimation(animation);
        }

    }

    /**
     * Showing always animates, even when the panel is already shown, and takes 200 ms against 150
     * ms for hiding.
     */
    public void showDrawerPanel()
    {
        drawerShown = true;

        float logical95Px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 95, this.getResources().getDisplayMetrics());

        Animation animation = new TranslateAnimation(0, logical95Px, 0, 0);
        animation.setDuration(200);
        animation.setFillAfter(true);

        drawerView.startAnimation(animation);
    }

}
