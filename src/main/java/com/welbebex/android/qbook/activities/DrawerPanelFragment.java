/*
 * Builds the drawer's side menus in code. Each show method clears left_drawer_2, adds a black
 * title, then adds buttons or a checkbox. Rows that start something broadcast CloseMenu. The
 * language and recording menus need a BookActivity and the paint menu a PaintActivity: the
 * recording menu casts as soon as it opens, and the others cast when a row is tapped.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.views.ResetDialog;
import com.welbebex.android.qbook.views.ResetRecordingDialog;

import java.util.ArrayList;

/**
 * Fills the drawer's side panel (left_drawer_2) with the rows of one menu. DrawerController opens
 * and closes the panel around it.
 */
public class DrawerPanelFragment {

    /** Paint colours offered in paint mode */
    static final int[] PAINT_COLORS = {Color.RED, Color.rgb(255, 152, 0), Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK};

    private static LinearLayout openPanel(Activity activity, String title) {
        LinearLayout panel = activity.findViewById(R.id.left_drawer_2);
        // Clears the previous menu so that menus do not stack up in the panel.
        panel.removeAllViews();
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        // Text size 20 sp; the padding is 16 px on every side.
        titleView.setTextSize(20);
        titleView.setPadding(16, 16, 16, 16);
        panel.addView(titleView);
        return panel;
    }

    private static Button addButton(LinearLayout panel, String text, View.OnClickListener listener) {
        Button button = new Button(panel.getContext());
        button.setText(text);
        // Keeps the button labels as written instead of in capitals.
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        panel.addView(button);
        return button;
    }

    /** A row that acts closes the panel and the drawer */
    private static void closeMenu(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("QBookNotification.action.CloseMenu"));
    }

    public static void showGameMenu(Activity activity) {
        // Only the title is shown; the menu has no rows.
        openPanel(activity, "Games");
    }

    public static void showInfoMenu(final Activity activity) {
        LinearLayout panel = openPanel(activity, "Info");
        addButton(panel, "Delete fill-in text", v -> new ResetDialog(activity).show());
    }

    /**
     * One row a language; choosing one shows the book in it.
     */
    public static void showLanguageMenu(final Activity activity, ArrayList<DrawerController.FilterItem> filters) {
        LinearLayout panel = openPanel(activity, "Language");
        for (final DrawerController.FilterItem filter : filters) {
            // The button shows the language's title, but its name is what gets passed to
            // switchLanguage.
            addButton(panel, filter.getTitle(), v -> {
                ((BookActivity) activity).switchLanguage(filter.getName());
                closeMenu(activity);
            });
        }
    }

    public static void showRecordingMenu(final Activity activity) {
        LinearLayout panel = openPanel(activity, "Recording");
        final BookActivity book = (BookActivity) activity;
        addButton(panel, "Record this page", v -> {
            Intent intent = new Intent(activity, RecordActivity.class);
            // RecordActivity gets the one-based page shown in the book.
            intent.putExtra("QBookNotification.param.PageNumber", book.getCurrentPageNumber());
            activity.startActivity(intent);
            closeMenu(activity);
        });
        CheckBox narration = new CheckBox(activity);
        narration.setText("Use my narration");
        // Unchecked while the setting has never been saved; each change is written at once with
        // commit.
        narration.setChecked(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Narration.UseMyNarration", false));
        narration.setOnCheckedChangeListener((button, checked) ->
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("Narration.UseMyNarration", checked).commit());
        panel.addView(narration);
        addButton(panel, "Delete my recordings", v -> new ResetRecordingDialog(activity).show());
    }

    public static void showPaintMenu(final Activity activity) {
        LinearLayout panel = openPanel(activity, "Colours");
        for (final int color : PAINT_COLORS) {
            // A swatch has no text and shows only its colour. Tapping it sets the paint colour and
            // leaves the panel open.
            Button swatch = addButton(panel, "", v -> ((PaintActivity) activity).setPaintColor(color));
            swatch.setBackgroundColor(color);
        }
    }
}
