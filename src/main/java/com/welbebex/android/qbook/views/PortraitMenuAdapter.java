/*
 * Builds the icon-only drawer menu and keeps each icon's on/off state in its tag, written as
 * NAME:STATE. In a BookActivity there are six rows: play, language, background music, recording,
 * info and teacher note. In other hosts the rows are paint and a "SHARE" icon. A tap toggles the
 * icon through setImageSelected and is reported as a local broadcast with NAME and STATUS extras,
 * except the teacher-note icon, which copies a bundled PDF out and opens it. A local receiver
 * registered in the constructor turns the play icon off when auto-play ends.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.listeners.ImageListener;
import com.welbebex.android.qbook.model.ActivityStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PortraitMenuAdapter extends BaseMenuAdapter implements View.OnClickListener, ImageListener  {
    /**
     * Empty marker object attached to each inflated row as its tag.
     */
    private static class MenuItemTag{
    }

    /**
     * Maps a button name such as "PLAY" or "BG" to the icon most recently built for it; a rebuilt
     * row replaces the earlier entry, and the auto-play receiver and getImageViews read it.
     */
    Hashtable<String, ImageView> buttons;

    /**
     * Action of the local broadcast that resets the play icon to its off state.
     */
    public static String autoPlayOffAction = "QBookNotification.action.AutoPlayTurnedOff";

    Context context;

    BroadcastReceiver receiver;

    public PortraitMenuAdapter(Context context){
        super(context, R.layout.drawer_menu_portrait_layout);
        this.context = context;
        buttons = new Hashtable<>();

        // The receiver stays registered for the adapter's life. The context must be an Activity
        // because the handler switches to its UI thread before touching views.
        LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(context);
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {

                ((Activity)PortraitMenuAdapter.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        String action = intent.getAction();
                        if (autoPlayOffAction == action) {
                            ImageView start = buttons.get("PLAY");
                            if (start != null) {
                                // Forcing false rather than toggling leaves the icon at "PLAY:OFF"
                                // with the play drawable even if it already was.
                                PortraitMenuAdapter.this.setImageSelected(start, false);
                            }
                            PortraitMenuAdapter.this.notifyDataSetChanged();
                        }
                    }});}};
        broadCastManager.registerReceiver(receiver, new IntentFilter(autoPlayOffAction));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            Log.d("Gravity:", "getView() of PortraitMenyAdaptor.java: null " + position);
        }else{
            Log.d("Gravity:", "getView() of PortraitMenyAdaptor.java " + position);
            // A recycled row is reused only when its view id equals the position; every other call
            // inflates a new row, which registers its icon in buttons again.
            if(convertView.getId() == position){
                return convertView;
            }
        }
        convertView = createMenuItem(position, parent);
        return convertView;
    }

    @SuppressLint("NewApi")
    private View createMenuItem(int position, ViewGroup parent) {
        MenuItemTag tag = new MenuItemTag();

        // Inflates a fresh row without a parent; its single ImageView is set up below according to
        // position.
        View menuItem = ((Activity)context).getLayoutInflater().inflate(R.layout.drawer_menu_portrait_layout, null);

        ImageView iv = menuItem.findViewById(R.id.Drawer_Menu_ImageView);

        Log.d("Gravity:", "setUp setUpThumbnail() of PortraitMenyAdaptor.java");
        Log.d("Debug", "cursor position - " + position);
        // Rows whose feature is unavailable keep their place but hide the icon with GONE.
        if (this.context instanceof BookActivity){
            BookActivity bookActivity = (BookActivity)context;
            ActivityStatus status = bookActivity.getActivityStatus();

            switch(position){
                case 0:
                    buttons.put("PLAY", iv);
                    // The icon shows what a tap will do: stop while auto-play runs and play
                    // otherwise, with the tag holding the matching ON or OFF.
                    if(bookActivity.isAutoPlayOn()){
                        iv.setImageResource(R.drawable.stop);
                        iv.setTag("PLAY" + ":" + "ON");
                    }else{
                        iv.setImageResource(R.drawable.play);
                        iv.setTag("PLAY" + ":" + "OFF");
                    }
                    break;
                case 1:
                    // The language switch is offered only when more than one vocabulary filter
                    // exists.
                    if(bookActivity.getVocabFilters().size() > 1){
                        iv.setImageResource(R.drawable.language);
                        iv.setTag(new String("LANGUAGE" + ":" + "OFF"));
                        buttons.put("LANGUAGE", iv);
                    } else {
                        iv.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    if(!status.isBackgroundMusicDisabled()) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        // The initial state comes from the "Sound.BackgroundMusic" preference and
                        // is on when the preference is unset.
                        boolean musicOn = prefs.getBoolean("Sound.BackgroundMusic", true);
                        buttons.put("BG", iv);
                        if(musicOn){
                            iv.setImageResource(R.drawable.bg_on);
                            iv.setTag(new String("BG" + ":" + "ON"));
                        }else{
                            iv.setImageResource(R.drawable.bg_off);
                            iv.setTag(new String("BG" + ":" + "OFF"));
                        }
                    }else{
                        iv.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    iv.setImageResource(R.drawable.recording);
                    iv.setTag(new String("RECORDING" + ":" + "OFF"));
                    buttons.put("RECORDING", iv);
                    break;
                case 4:
                    buttons.put("INFO", iv);
                    iv.setImageResource(R.drawable.info);
                    iv.setTag(new String("INFO" + ":" + "OFF"));
                    break;
                case 5:
                    Boolean hasTeacherNote = false;
                    // The teacher-note icon appears only if the root of the assets holds
                    // "teachernote.pdf", the name openTeacherNote opens. If the assets cannot be
                    // listed, the icon stays hidden.
                    try
                    {
                        List<String> assetsList = Arrays.asList(getContext().getAssets().list(""));

                        Iterator<String> it = assetsList.iterator();
                        while (it.hasNext()) {
                            String name = it.next();
                            if (name.equals("teachernote.pdf")) {
                                hasTeacherNote = true;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    if (hasTeacherNote) {
                        // Unlike the others, this icon is drawn as a background, and
                        // setImageSelected has no branch for its tag, so taps never change its
                        // look.
                        iv.setBackgroundResource(R.drawable.download);
                        iv.setTag(new String("DOWNLOADING" + ":" + "OFF"));
                        buttons.put("DOWNLOADING", iv);
                    }else{
                        iv.setVisibility(View.GONE);
                    }
                    break;
            }
        } else {
            // A PaintActivity asks only for positions 0 and 1 because getCount returns 2 there.
            switch (position){
                case 0:
                    iv.setImageResource(R.drawable.paint);
                    iv.setTag(new String("PAINT" + ":" + "ON"));
                    break;
                case 1:
                    iv.setImageResource(R.drawable.language);
                    iv.setTag(new String("SHARE" + ":" + "OFF"));
                    break;
                case 3:
                case 2:
                    iv.setImageResource(R.drawable.info);
                    iv.setTag(new String("INFO" + ":" + "OFF"));
            }
        }

        // Every icon, hidden or not, sends its taps to onClick; the row itself is disabled below.
        iv.setOnClickListener(this);
        menuItem.setTag(tag);
        return menuItem;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never selectable as list items, so taps reach only the icons' own listeners.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Two rows in a PaintActivity, six in any other context.
        if (this.context instanceof PaintActivity) {
            return 2;
        }else{
            return 6;
        }
    }

    private void sendIntent(Intent intent){
        LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(this.context);
        // Uses the local broadcast manager, so only receivers registered in this process get the
        // menu events.
        broadCastManager.sendBroadcast(intent);
    }

    public void refreshButton(ImageView iv){
        // Passing null makes setImageSelected toggle the icon from its current tag.
        setImageSelected(iv, null);
    }

    private void setTagAndImage(ImageView iv, String tag, int resource){
        iv.setTag(tag);
        iv.setImageResource(resource);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller owns both.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];

        int bytesRead;

        while ((bytesRead = input.read(buffer)) != -1) {

            output.write(buffer, 0, bytesRead);

        }

    }

    /**
     * Returns true when the part after the first colon is OFF in any letter case: "BG:OFF" gives
     * true and "BG:ON" false. A tag without a colon has no second token and throws.
     */
    private boolean isOffTag(String tag){
        String[] tag_token = tag.split(":");

        if(tag_token[1].equalsIgnoreCase("OFF")){
            return true;
        }
        return false;
    }

    /**
     * Copies the bundled asset to PDFs/teachernote.pdf under the app's external files directory,
     * overwriting any earlier copy, then asks another app to show it.
     */
    private void openTeacherNote()
    {
        AssetManager mngr = context.getAssets();
        // Without mounted external storage nothing is copied, and the user only sees a toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(context, "External Storage is not Available", Toast.LENGTH_SHORT).show();
            return;
        }

        File pdfDir = new File(getContext().getExternalFilesDir(null).getAbsolutePath() + "/PDFs");
        if (!pdfDir.exists())
        {
            // mkdir creates only the PDFs level, on top of the directory returned by
            // getExternalFilesDir.
            pdfDir.mkdir();
        }

        File f = new File(pdfDir + "/teachernote.pdf");

        try {

            InputStream in = mngr.open("teachernote.pdf");

            OutputStream out = new BufferedOutputStream(new FileOutputStream(f));

            copyStream(in, out);

            in.close();

            out.flush();

            out.close();

        } catch (Exception e) {

            Log.e("tag", e.getMessage());
            // A partial or earlier copy is not opened in place of the note.
            f.delete();

        }


        // The file exists here only if the copy finished, because a failed copy deletes it.
        if (f.exists()) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A FileProvider content URI together with the read-grant flag lets the viewer app
            // read the file without direct file access.
            Uri contentUri = FileProvider.getUriForFile(context, "com.welbebex.android.qbook.ORT0002.provider", f);
            intent.setDataAndType(contentUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No app can open the PDF", Toast.LENGTH_SHORT).show();
            }

        } else {

            Toast.makeText(context, "The file not exists! ", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onClick(View view) {
        // Every handled tap is reported as this local broadcast.
        Intent intent = new Intent("QBookNotification.action.MenuButtonClicked");

        ImageView iv = (ImageView)view;
        String tag = (String)view.getTag();
        // STATUS is the state the button moves to: a tag of "PLAY:OFF" gives "ON".
        String status = isOffTag(tag) ? "ON" : "OFF";
        // Taps assume the host is a BookActivity, which supplies the drawer's current menu.
        BookActivity bookActivity = (BookActivity)this.context;

        // The icon is flipped when no menu is open, when the tag belongs to the open menu, and
        // always for the background-music and play toggles. For example, "PLAY:OFF" becomes
        // "PLAY:ON" with the stop drawable.
        if ((bookActivity.getDrawer().getCurrentMenu().equals("")
                || (tag.startsWith(bookActivity.getDrawer().getCurrentMenu())) || tag.startsWith("BG") || tag.startsWith("PLAY"))
            ){
            refreshButton(iv);
        }

        // Only known names are broadcast. The teacher-note icon opens the PDF without a broadcast,
        // and a tag such as "SHARE:OFF" matches nothing and ends the tap silently.
        if(tag.startsWith("PLAY")){
            intent.putExtra("NAME", "PLAY");
        }else if(tag.startsWith("BG")){
            intent.putExtra("NAME", "BG");
        } else if(tag.startsWith("LANGUAGE")) {
            intent.putExtra("NAME", "LANGUAGE");
        } else if(tag.startsWith("RECORDING")){
            intent.putExtra("NAME", "RECORDING");
        } else if(tag.startsWith("PAINT")){
            intent.putExtra("NAME", "PAINT");
        } else if(tag.startsWith("GAME")){
            intent.putExtra("NAME", "GAME");
        } else if(tag.startsWith("INFO")){
            intent.putExtra("NAME", "INFO");
        } else if(tag.startsWith("DOWNLOADING")){
            openTeacherNote();
            return;
        } else {
            return;
        }

        // STATUS is computed before the refresh, so when the icon was flipped it matches the tag
        // the icon now carries.
        intent.putExtra("STATUS", status);
        sendIntent(intent);
    }

    @Override
    public Hashtable<String, ImageView> getImageViews() {
        return buttons;
    }

    @Override
    public void setImageSelected(ImageView imageView, Boolean selected) {
        // With null, the new state is the opposite of the tag. With true or false the state is
        // forced, so repeating the same value leaves tag and image as they were. Each known name
        // swaps ON and OFF in its tag and picks its on or off drawable; other names, such as
        // DOWNLOADING or SHARE, return with nothing changed.
        String tag = (String)imageView.getTag();

        if(selected == null){
            selected = isOffTag(tag);
        }

        String nextTag = "";
        int nextTagID = 0;

        if(tag.startsWith("PLAY")){
            if(selected){
                nextTag = tag.replace("OFF", "ON");
                nextTagID = R.drawable.stop;
            } else {
                nextTag = tag.replace("ON", "OFF");
                nextTagID = R.drawable.play;
            }
        } else if(tag.startsWith("BG")){
            if(selected){
                nextTag = tag.replace("OFF", "ON");
                nextTagID = R.drawable.bg_on;
            } else {
                nextTag = tag.replace("ON", "OFF");
                nextTagID = R.drawable.bg_off;
            }
        } else if(tag.startsWith("LANGUAGE")){
            if(selected){
                nextTag = tag.replace("OFF", "ON");
                nextTagID = R.drawable.language_on;
            } else {
                nextTag = tag.replace("ON", "OFF");
                nextTagID = R.drawable.language;
            }
        } else if(tag.startsWith("RECORDING")){
            if(selected){
                nextTag = tag.replace("OFF", "ON");
                nextTagID = R.drawable.recording_on;
            } else {
                nextTag = tag.replace("ON", "OFF");
                nextTagID = R.drawable.recording;
            }
        } else if(tag.startsWith("PAINT")){
            if(selected){
                nextTag = tag.replace("OFF", "ON");
                nextTagID = R.drawable.paint_on;
            } else {
                nextTag = tag.replace("ON", "OFF");
                nextTagID = R.drawable.paint;
            }
        } else if(tag.startsWith("GAME")){
            if(selected){
                nextTag = tag.replace("OFF", "ON");
                nextTagID = R.drawable.game_on;
            } else {
                nextTag = tag.replace("ON", "OFF");
                nextTagID = R.drawable.game;
            }
        } else if(tag.startsWith("INFO")){
            if(selected){
                nextTag = tag.replace("OFF", "ON");
                nextTagID = R.drawable.info_on;
            } else {
                nextTag = tag.replace("ON", "OFF");
                nextTagID = R.drawable.info;
            }
        } else {
            return;
        }
        setTagAndImage(imageView, nextTag, nextTagID);
    }
}
