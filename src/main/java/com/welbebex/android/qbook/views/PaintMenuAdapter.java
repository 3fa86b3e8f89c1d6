/*
 * Two-row drawer menu used in paint mode. Every getView inflates a fresh row, and the newest
 * ImageView for each name is kept in buttons. Before that entry is replaced, its old "NAME:ON/OFF"
 * tag is copied across, so the state survives a rebuild. A click on PAINT flips its tag and image
 * and tells the drawer to open or close the colour panel; FINISH asks the drawer to end paint
 * mode.
 */
package com.welbebex.android.qbook.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.listeners.ImageListener;

import java.util.Hashtable;

/**
 * The paint-mode menu: PAINT opens and closes the colour panel, FINISH ends paint mode. Tags have
 * the form "NAME:ON" or "NAME:OFF", as in the book's menus.
 */
public class PaintMenuAdapter extends BaseMenuAdapter implements View.OnClickListener, ImageListener {

    private final PaintActivity activity;
    /**
     * Keyed "PAINT" and "FINISH", always holding the button built last; it is exposed as-is
     * through getImageViews.
     */
    private final Hashtable<String, ImageView> buttons = new Hashtable<String, ImageView>();

    public PaintMenuAdapter(PaintActivity activity) {
        super(activity, R.layout.drawer_menu_portrait_layout);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable as list items; only the buttons inside them take clicks.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated anew on every call and convertView is ignored, which is why the previous
        // button's tag is carried over below.
        View row = activity.getLayoutInflater().inflate(R.layout.drawer_menu_portrait_layout, null);
        ImageView button = row.findViewById(R.id.Drawer_Menu_ImageView);
        String name = position == 0 ? "PAINT" : "FINISH";
        ImageView shown = buttons.get(name);
        // On the first build the tag is "PAINT:OFF". Later builds copy the old button's tag, so
        // PAINT keeps "PAINT:ON" while the colour panel is open.
        button.setTag(shown == null ? name + ":OFF" : shown.getTag());
        buttons.put(name, button);
        setImageSelected(button, ((String) button.getTag()).endsWith(":ON"));
        button.setOnClickListener(this);
        return row;
    }

    @Override
    public Hashtable<String, ImageView> getImageViews() {
        return buttons;
    }

    @Override
    public void setImageSelected(ImageView imageView, Boolean isSelected) {
        String tag = (String) imageView.getTag();
        // The tag must contain ':'; without one, indexOf returns -1 and substring throws.
        String name = tag.substring(0, tag.indexOf(':'));
        imageView.setTag(name + (isSelected ? ":ON" : ":OFF"));
        if (name.equals("PAINT")) {
            imageView.setImageResource(isSelected ? R.drawable.paint_on : R.drawable.paint);
        } else {
            // FINISH shows the same image whether or not it is selected; only its tag changes.
            imageView.setImageResource(R.drawable.stop);
        }
    }

    @Override
    public void onClick(View view) {
        ImageView button = (ImageView) view;
        String tag = (String) button.getTag();
        if (tag.startsWith("PAINT")) {
            // A tag ending in ":OFF" means the panel is closed, so this click opens it; a tag
            // ending in ":ON" makes the click close it.
            boolean open = tag.endsWith(":OFF");
            setImageSelected(button, open);
            activity.getDrawer().setPaintMenu(open);
        } else {
            activity.getDrawer().finishPaintMode();
        }
    }
}
