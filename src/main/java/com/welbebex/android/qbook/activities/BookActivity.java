/*
 * Hosts the book, shows its pages and drives auto play. onCreate loads the BookLayout, reads
 * per-element line spacing from its database, and puts a QBookViewPager of PagesAdapter pages into
 * the content frame. Auto play lives in the autoPlayOn flag. The flag changes only in
 * startPlayback and stopPlayback, and each change is broadcast to the pages. A
 * TextBlockFinishedPlaying broadcast for the page shown turns to the next page, and a tap on text
 * or arriving at the end page with endPageAction set turns auto play off. Photo frames follow a
 * fixed order: setPendingPhoto, openPhotoPicker, onActivityResult, which copies the picture under
 * photoKey, then loadPhoto.
 */
package com.welbebex.android.qbook.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.welbebex.android.qbook.AssetProvider;
import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.fragments.EndPageFragment;
import com.welbebex.android.qbook.model.ActivityStatus;
import com.welbebex.android.qbook.model.Asset;
import com.welbebex.android.qbook.model.BookLayout;
import com.welbebex.android.qbook.model.Element;
import com.welbebex.android.qbook.model.PlaybackState;
import com.welbebex.android.qbook.views.AudioPlayerHolder;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.VideoCollapseAnimator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The book screen and launcher: a pager of the book's pages and its end page, the drawer, auto
 * play, photos, and the notifications the pages listen to (PageChanged, AutoPlayTurnedOn/Off,
 * ParallaxMoving).
 */
public class BookActivity extends DrawerBaseActivity {

    /**
     * Request code that lets onActivityResult tell the picker's result from others.
     */
    private static final int PICK_PHOTO = 1;

    /** The photo element last tapped and the key its picture is kept under */
    public static int photoElementId;
    /**
     * onActivityResult saves and shows the picked picture under this key, so it must be set before
     * the picker returns.
     */
    public static String photoKey;

    public ViewPager viewPager;
    public MediaController mediaController;

    private BookLayout book;
    private DrawerController drawer;
    private boolean autoPlayOn = false;
    /** Turns auto play off once the end page shows; the end page is made beside the last page. */
    private boolean endPageAction = false;
    /**
     * False until a page calls setCanStop(true); isInputBlocked reports the opposite.
     */
    private boolean canStop = false;
    /**
     * Filled once in onCreate; switchLanguage does not refill it.
     */
    private final Map<Integer, Float> lineSpacings = new HashMap<Integer, Float>();
    /**
     * registerPhotoView replaces any earlier view kept for the same key.
     */
    private final Map<String, ImageView> photoViews = new HashMap<String, ImageView>();
    private VideoView videoView;
    private VideoCollapseAnimator overlayController;
    private BroadcastReceiver textFinishedReceiver;
    private SensorManager sensorManager;
    private SensorEventListener rotationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.book_screen);

        book = BookLayout.load(this);
        // Read once and closed at once; only elements with a spacing set are read, and a repeated
        // id keeps its last row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT id, line_spacing FROM ELEMENTS WHERE line_spacing IS NOT NULL", null)) {
            while (c.moveToNext()) {
                lineSpacings.put(c.getInt(0), c.getFloat(1));
            }
        }
        db.close();

        FrameLayout content = findViewById(R.id.content_frame);
        drawerView = content;
        viewPager = new QBookViewPager(this);
        // A ViewPager with a fragment adapter needs a view id to attach and restore its page
        // fragments.
        viewPager.setId(R.id.viewPager);
        // Index 0 puts the pager under the frame's other children, such as the menu icon.
        content.addView(viewPager, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(new PagesAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sendPageNotification("QBookNotification.action.PageChanged");
                restoreScroll();
                // A page loaded ahead, while not shown, hands its sign video over as it shows
                PageFragment page = getPageFragment();
                // getPageFragment matches on the page number, so this is skipped on the end page
                // and for a page whose fragment is not yet made.
                if (page != null && page.getVideoView() != null) {
                    setVideoView(page.getVideoView());
                    setVideoElement(page.getVideoElement());
                    setOverlayController(page.getOverlayController());
                }
                // The adapter has pages.size() + 1 items, so index pages.size() is the end page:
                // with 12 pages, positions 0 to 11 are pages and 12 is the end page.
                if (position == book.getPages().size() && endPageAction) {
                    stopPlayback();
                }
            }
        });

        drawer = new DrawerController(this, book.getDatabasePath());

        // The end of a page's reading turns to the next page while auto play is on
        textFinishedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing page number reads as 0, which never equals the one-based current page,
                // so such broadcasts are ignored.
                int page = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                // The page check keeps a late finish from a neighbouring, preloaded page from
                // turning the book. The index check allows a turn from the last page onto the end
                // page but not past it: with 12 pages, item 11 goes to 12 and item 12 stays.
                if (autoPlayOn && page == getCurrentPageNumber() && viewPager.getCurrentItem() < book.getPages().size()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        };
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(textFinishedReceiver,
                new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] rotation = new float[9];
                float[] orientation = new float[3];
                // getOrientation fills azimuth, pitch and roll in radians; pitch and roll are sent
                // in degrees, so -0.5236 becomes about -30.
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                SensorManager.getOrientation(rotation, orientation);
                Intent intent = new Intent("QBookNotification.action.ParallaxMoving");
                intent.putExtra("rotationPitch", (float) Math.toDegrees(orientation[1]));
                intent.putExtra("rotationRoll", (float) Math.toDegrees(orientation[2]));
                LocalBroadcastManager.getInstance(BookActivity.this).sendBroadcast(intent);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Devices without a rotation vector sensor send no ParallaxMoving broadcasts.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(rotationListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        // Stops sensor updates while the screen is not in front; onResume registers again.
        sensorManager.unregisterListener(rotationListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(textFinishedReceiver);
        // Frees the shared audio players when the book screen goes away.
        AudioPlayerHolder.releaseAll();
        super.onDestroy();
    }

    /**
     * A touch on the text while the book reads itself turns auto play off before the page sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        PageFragment page = getPageFragment();
        // Only ACTION_DOWN is checked, so one gesture stops auto play once. The text's window
        // rectangle is compared with raw screen coordinates, which agree in this full-screen
        // window.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && autoPlayOn && page != null) {
            Rect bounds = new Rect();
            for (AudioTextView text : page.getAudioTextViews()) {
                if (text.getGlobalVisibleRect(bounds) && bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                    stopPlayback();
                    break;
                }
            }
        }
        // The touch is always passed on, so the tapped text still gets it after auto play stops.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The drawer handles back first; only when it returns false does the screen close.
        if (!drawer.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public Cursor loadThumbnailCursor(SQLiteDatabase db) {
        // Thumbnails are listed in page order, one row a page.
        return db.rawQuery("SELECT page_number, title FROM PAGES ORDER BY page_number", null);
    }

    @Override
    public void onDrawerAction(String action) {
        // Any other action is ignored here.
        if (action.equals("LAUNCH_PAINT_MODE")) {
            startActivity(new Intent(this, PaintActivity.class));
        }
    }

    private void sendPageNotification(String action) {
        Intent intent = new Intent(action);
        // Pages receive the one-based number and the current auto-play state with every
        // notification.
        intent.putExtra("QBookNotification.param.PageNumber", getCurrentPageNumber());
        intent.putExtra("QBookNotification.param.IsAutoPlayOn", autoPlayOn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void startPlayback() {
        autoPlayOn = true;
        sendPageNotification("QBookNotification.action.AutoPlayTurnedOn");
    }

    public void stopPlayback() {
        autoPlayOn = false;
        ((QBookViewPager) viewPager).setIsScrollEnabled(true);
        sendPageNotification("QBookNotification.action.AutoPlayTurnedOff");
    }

    public void toggleAutoPlay() {
        if (autoPlayOn) {
            stopPlayback();
        } else {
            startPlayback();
        }
    }

    public boolean isAutoPlayOn() {
        return autoPlayOn;
    }

    /** The page's reading stops the pager from turning it away */
    public void onAutoPlayStarted() {
        ((QBookViewPager) viewPager).setIsScrollEnabled(false);
    }

    /** Milliseconds the current reading lasts: the prepared audio's length */
    public int getAutoPlayDuration() {
        // The shared effect player reports on whatever it last prepared, such as the audio started
        // by playAsset.
        return AudioPlayerHolder.getEffectPlayer().getDuration();
    }

    /** The reader's own recording has ended: in auto play the page turns as after the book's audio */
    public void onRecordingFinished() {
        if (autoPlayOn) {
            // The same broadcast that onCreate's receiver handles; with the current page number it
            // passes the page check and turns the page.
            Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
            intent.putExtra("QBookNotification.param.PageNumber", getCurrentPageNumber());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void onEndPageReached() {
        // Only ever set here, never cleared, so for the rest of the activity's life every arrival
        // at the end page turns auto play off.
        endPageAction = true;
    }

    /** The first or last page has loaded: when it is the one shown, its scroll anchor and auto-play target apply */
    public void onEdgePageLoaded() {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(() -> {
            // With 12 pages this fires only when page 1 or 12 is shown.
            if (getCurrentPageNumber() == 1 || getCurrentPageNumber() == getPageCount()) {
                restoreScroll();
            }
        });
    }

    /** The page shown scrolls to its anchor and clicks its auto-play target, once it has loaded */
    private void restoreScroll() {
        PageFragment page = getPageFragment();
        if (page != null) {
            page.restoreScroll();
        }
    }

    /** Word taps play, and double taps speak sub words, unless the book reads itself */
    public PlaybackState getPlaybackState() {
        // Both permissions are the inverse of autoPlayOn.
        return new PlaybackState(!autoPlayOn, !autoPlayOn);
    }

    public BookLayout getBook() {
        return book;
    }

    public Element getAssetElement() {
        return book.getAssetElement();
    }

    public ActivityStatus getActivityStatus() {
        return book.getActivityStatus();
    }

    public DrawerController getDrawer() {
        return drawer;
    }

    public ArrayList<DrawerController.FilterItem> getVocabFilters() {
        return drawer.loadFilters();
    }

    /** Line spacing by element id, where the book sets one */
    public Map<Integer, Float> getLineSpacings() {
        return lineSpacings;
    }

    /** One-based */
    public int getCurrentPageNumber() {
        // Item 0 is page 1; on the end page this gives pages.size() + 1.
        return viewPager.getCurrentItem() + 1;
    }

    public int getPageIndex() {
        return viewPager.getCurrentItem();
    }

    public int getPageCount() {
        return book.getPages().size();
    }

    /**
     * The fragment of the page shown; null on the end page.
     */
    public PageFragment getPageFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The adapter keeps neighbouring pages alive too, so the shown one is found by its
            // page number. No page has the end page's number.
            if (fragment instanceof PageFragment && ((PageFragment) fragment).getPage().getPageNumber() == getCurrentPageNumber()) {
                return (PageFragment) fragment;
            }
        }
        return null;
    }

    public void openPage(int pageNumber) {
        // One-based: openPage(1) shows item 0.
        viewPager.setCurrentItem(pageNumber - 1);
    }

    public void goBack() {
        // Does nothing on the first page.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    public void exitBook() {
        finish();
    }

    /**
     * Stores the language and builds the pages again in it, on the same page.
     */
    public void switchLanguage(String language) {
        // commit writes synchronously, so the language is stored before the book is loaded again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Main.CurrentLanguage", language).commit();
        // Taken before the new adapter resets the pager's position.
        int item = viewPager.getCurrentItem();
        book = BookLayout.load(this);
        // A new adapter makes the pager build every page again from the reloaded book.
        viewPager.setAdapter(new PagesAdapter());
        // Jumps back to the same item without the scroll animation.
        viewPager.setCurrentItem(item, false);
    }

    /** Shows or hides the menu icon */
    public void toggleMenus() {
        View hamburger = findViewById(R.id.ImageView_Hamburger);
        // INVISIBLE keeps the icon's space in the layout.
        hamburger.setVisibility(hamburger.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /** Touches are dropped until a page has loaded */
    public boolean isInputBlocked() {
        return !canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    /** The video's controls follow whether text audio lets them be used */
    public void setControlsEnabled(boolean enabled) {
        if (mediaController != null) {
            mediaController.setEnabled(enabled);
        }
    }

    /**
     * Plays a book-level audio file through the book's content URI.
     */
    public void playAudio(String fileName) {
        // The asset is matched by exact file name; with no match nothing plays.
        for (Asset asset : book.getAssets()) {
            if (asset.getFileName().equals(fileName)) {
                playAsset(asset);
            }
        }
    }

    private void playAsset(Asset asset) {
        MediaPlayer player = AudioPlayerHolder.getEffectPlayer();
        try {
            // reset lets the same player take a new source whatever state it is in. prepare is
            // synchronous and blocks until the file is ready.
            player.reset();
            player.setDataSource(this, assetUri(asset));
            player.prepare();
            player.start();
        } catch (IOException e) {
            // A failure is only logged; nothing plays.
            Log.e("BookActivity", "Cannot play " + asset.getFileName() + ": " + e.getMessage());
        }
    }

    private Uri assetUri(Asset asset) {
        return Uri.parse("content://" + getPackageName() + book.getDatabasePath() + "?id=" + asset.getId());
    }

    /**
     * Shows a picture over the page with its sound; a tap closes it.
     */
    public void showImage(Asset image, Asset sound) {
        // A full-screen dialog without a title bar, so the picture covers the whole page.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView view = new ImageView(this);
        view.setImageBitmap(image.getBitmap());
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
        // The picture may come without a sound.
        if (sound != null) {
            playAsset(sound);
        }
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    /** The sign-language video of the page shown plays its element's video */
    public void setVideoElement(Element element) {
        // Only the element's first asset is played, through the asset URI.
        videoView.setVideoURI(assetUri(element.getAssets().get(0)));
        videoView.start();
    }

    /**
     * Pages hand their controller over from their load thread, before it is made; minimiseVideo
     * therefore asks the page shown for its own.
     */
    public void setOverlayController(VideoCollapseAnimator overlayController) {
        this.overlayController = overlayController;
    }

    /**
     * The minimise button collapses the page's sign-language video toward its corner, and brings
     * it back on the next tap.
     */
    public void minimiseVideo(Button button) {
        VideoCollapseAnimator controller = getPageFragment().getOverlayController();
        if (controller.getCollapsed()) {
            controller.expand();
        } else {
            controller.collapse();
        }
    }

    public void registerPhotoView(String key, ImageView view) {
        photoViews.put(key, view);
    }

    private File photoFile(String key) {
        // Every character other than letters, digits, "=", "_" and "-" becomes "_": "p3/a b" is
        // saved as photos/p3_a_b.
        return new File(getFilesDir(), "photos/" + key.replaceAll("[^A-Za-z0-9=_-]", "_"));
    }

    /**
     * Shows the picture kept for a photo frame, if one was picked.
     */
    public void loadPhoto(final String key) {
        File file = photoFile(key);
        final ImageView view = photoViews.get(key);
        // Nothing happens when no picture was saved or no view is registered for the key.
        if (file.exists() && view != null) {
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // The file is decoded on the calling thread; only the view update runs on the UI
            // thread.
            runOnUiThread(() -> view.setImageBitmap(bitmap));
        }
    }

    public void setPendingPhoto(int elementId) {
        // Static, like photoKey, so the value is shared by every instance of the screen.
        photoElementId = elementId;
    }

    public void openPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The chosen picture comes back to onActivityResult under PICK_PHOTO.
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, changes nothing.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                // Overwrites any picture saved earlier for the same key.
                AssetProvider.copy(in, photoFile(photoKey));
            } catch (IOException e) {
                Log.e("BookActivity", "Cannot keep the photo: " + e.getMessage());
                // Skips showing the photo when the copy failed.
                return;
            }
            loadPhoto(photoKey);
        }
    }

    /**
     * The book's pages, then the end page.
     */
    private class PagesAdapter extends FragmentStatePagerAdapter {
        PagesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // One extra item for the end page.
            return book.getPages().size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions below the page count are book pages; the next one is the end page, which
            // is given its own position.
            if (position < book.getPages().size()) {
                return PageFragment.newInstance(book.getPages().get(position), BookActivity.this);
            }
            return EndPageFragment.newInstance(position);
        }
    }
}
