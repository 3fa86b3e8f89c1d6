/*
 * Drives the app's side drawer. It has two parts: a hamburger-toggled drawer holding menu buttons
 * and page thumbnails read from a read-only SQLite database, and a 260 dp second sidebar that
 * shows one sub-menu at a time (language, game, info, paint or recording). Menu button clicks
 * arrive as local broadcasts. currentMenu names the open sub-menu. Opening a different one while
 * another is open first closes the old one and parks the new name in pendingMenu, which
 * applyPendingMenu replays when the left drawer's CHANGING transition ends. hideMenuPanel re-posts
 * itself every 200 ms until no sub-menu is open, then locks the drawer closed and passes
 * pendingAction to the activity. The activity must be a DrawerBaseActivity whose drawer is a
 * CustomDrawerLayout.
 */
package com.welbebex.android.qbook.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.CustomDrawerLayout;
import com.welbebex.android.qbook.ORT0002.R;
import com.welbebex.android.qbook.listeners.ImageListener;
import com.welbebex.android.qbook.views.BaseMenuAdapter;
import com.welbebex.android.qbook.views.LandscapeMenuAdapter;
import com.welbebex.android.qbook.views.PageThumbnailAdapter;
import com.welbebex.android.qbook.views.PaintMenuAdapter;
import com.welbebex.android.qbook.views.PortraitMenuAdapter;
import com.welbebex.android.qbook.views.QBookViewPager;

import java.util.ArrayList;

public class DrawerController {
    private Activity activity;
    private String databasePath;
    private DrawerLayout drawerLayout;
    private ArrayList<FilterItem> filters;
    private ImageView hamburgerIcon;

    private BaseMenuAdapter drawerAdapter;

    private PageThumbnailAdapter adapter;
    private RelativeLayout thumbnailContainer = null;
    private ListView thumbnailList = null;

    /**
     * An empty string means no sub-menu is open. The menu setters test it with equals, so it is
     * reset to "" rather than to null.
     */
    private String currentMenu = "";
    /**
     * The menu waiting to open once the current one has closed; it is "" when nothing is queued.
     */
    private String pendingMenu = "";
    /**
     * The action string handed to onDrawerAction once the drawer is locked closed; it is cleared
     * after dispatch so each action fires once.
     */
    private String pendingAction = "";
    /**
     * Set only by expandSidebar and collapseSidebar; handleBackPress reads it.
     */
    private boolean sidebarOpen;
    private boolean playEnabled;
    BroadcastReceiver menuReceiver;

    /**
     * This must run after the activity's content view is set, because every view is looked up by
     * id here.
     */
    public DrawerController(Activity activity, String databasePath) {

        this.activity = activity;
        this.databasePath = databasePath;

        drawerLayout = activity.findViewById(R.id.drawer_layout);
        // A transparent scrim means content behind the open drawer is not dimmed.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        View drawerXml = activity.findViewById(R.id.mainRoot);
        ((CustomDrawerLayout) drawerLayout).setDrawerViewWithoutIntercepting(drawerXml);
        ((CustomDrawerLayout) drawerLayout).setDrawer(DrawerController.this);

        RelativeLayout drawerContainer = drawerLayout.findViewById(R.id.drawer1container);

        // The cast requires the container's background to be a bitmap drawable; any other drawable
        // throws ClassCastException.
        BitmapDrawable background = (BitmapDrawable) drawerContainer.getBackground();

        // Tiled background that does not force a minimum size on the container
        BitmapDrawable tiledBackground = new BitmapDrawable(background.getBitmap()) {
            @Override
            public int getMinimumHeight() {
                return 0;
            }

            @Override
            public int getMinimumWidth() {
                return 0;
            }
        };

        // Copies the original tile modes so the replacement tiles the same way.
        tiledBackground.setTileModeXY(background.getTileModeX(), background.getTileModeY());
        drawerContainer.setBackgroundDrawable(tiledBackground);

        // Filters are read once here and later passed to the language menu.
        filters = loadFilters();

        LinearLayout leftDrawer =
                activity.findViewById(R.id.left_drawer);

        ImageView logo = activity.findViewById(R.id.Drawer_Logo);

        if (logo != null) {
            logo.setClickable(true);
            ((CustomDrawerLayout) drawerLayout).setLogoImageView(logo);
        }

        // Relies on left_drawer having a LayoutTransition from its layout, since
        // getLayoutTransition returns null otherwise.
        LayoutTransition transition = leftDrawer.getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setDuration(200);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

        transition.addTransitionListener(
                new LayoutTransition.TransitionListener() {
                    @Override
                    public void startTransition(LayoutTransition t, ViewGroup c, View v, int type) {}

                    @Override
                    public void endTransition(LayoutTransition t, ViewGroup c, View v, int type) {
                        // Only the end of a CHANGING transition replays the queued menu, i.e. once
                        // the drawer has finished resizing.
                        if (type == LayoutTransition.CHANGING) {
                            applyPendingMenu();
                        }
                    }
                });

        leftDrawer.setLayoutTransition(transition);

        setupThumbnails();
        // With currentMenu still empty this takes hideMenuPanel's closing branch. It locks the
        // drawer closed and, 270 ms later, calls onDrawerAction with an empty action.
        dispatchPendingAction();
        setupHamburgerIcon();
        setupDrawerHamburger();
        // drawerAdapter is created here. showMenu, refreshDrawerAdapter and a non-empty
        // applyPendingMenu all need it.
        setupDrawerList();
        registerReceivers();
    }

    /**
     * With open false it records the menu as current, then closes it. Names matching no menu
     * change nothing else.
     */
    private void applyMenuState(Boolean open, String menu) {

        if (!open) {
            currentMenu = menu;
        }

        // Names match ignoring case here, while the setters store upper-case names such as "GAME".
        if (menu.equalsIgnoreCase("LANGUAGE")) {
            setLanguageMenu(open);
        }
        else if (menu.equalsIgnoreCase("GAME")) {
            setGameMenu(open);
        }
        else if (menu.equalsIgnoreCase("INFO")) {
            setInfoMenu(open);
        }
        else if (menu.equalsIgnoreCase("PAINT")) {

            setPaintMenu(open);
        }
        else if (menu.equalsIgnoreCase("RECORDING")) {
            setRecordingMenu(open);
        }
    }

    /**
     * Closes the open sub-menu through applyCurrentMenu. The queued one opens later, from
     * applyPendingMenu, when the resulting CHANGING transition ends.
     */
    private void  queueMenu(String menu)
    {
        pendingMenu = menu;
        applyCurrentMenu();
    }

    private void setSidebarOpen(boolean isOpen)
    {
        sidebarOpen = isOpen;
    }


    private void setGameMenu(boolean open) {
        // If another sub-menu is current and GAME is asked for, the request is deferred; e.g.
        // current "INFO" with open true calls queueMenu("GAME"). With open false the sidebar
        // always collapses.
        if (!currentMenu.equals("") && open && !currentMenu.equals("GAME")) {
                queueMenu("GAME");
        } else {
            if (open) {
                currentMenu = "GAME";

                DrawerPanelFragment.showGameMenu(activity);

                expandSidebar();
            } else {
                collapseSidebar();
            }
        }
    }


    private void setInfoMenu(boolean open) {
        // Same deferral rule as the game menu, for INFO.
        if (!currentMenu.equals("") && open && !currentMenu.equals("INFO")) {
                queueMenu("INFO");
        } else {
            if (open) {
                currentMenu = "INFO";

                DrawerPanelFragment.showInfoMenu(activity);

                expandSidebar();
            }
            else {
                collapseSidebar();
            }

        }
    }


    private void setLanguageMenu(boolean open) {
        if (!currentMenu.equals("") && open && !currentMenu.equals("LANGUAGE")) {
                queueMenu("LANGUAGE");
        } else {
            if (open) {
                currentMenu = "LANGUAGE";

                // The language panel receives the filters loaded in the constructor.
                DrawerPanelFragment.showLanguageMenu(activity, filters);

                expandSidebar();
            }
            else {
                collapseSidebar();
            }

        }
    }
    private void setRecordingMenu(boolean open) {
        // Same deferral rule as the game menu, for RECORDING.
        if (!currentMenu.equals("") && open && !currentMenu.equals("RECORDING")) {
                queueMenu("RECORDING");
        } else {
            if (open) {
                currentMenu = "RECORDING";

                DrawerPanelFragment.showRecordingMenu(activity);

                expandSidebar();
            }
            else {
                collapseSidebar();
            }

        }
    }
    /**
     * Orientation is read when the menu adapter is chosen at construction, not on later rotation.
     */
    private boolean isLandscape()
    {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void hideMenuPanel()
    {
        // A null currentMenu also lands here, because equals cannot be called on it.
        // applyCurrentMenu then resets it to empty.
        if (currentMenu == null || (!currentMenu.equals("")))
        {
            // Close the open sub-menu first, then try again once its transition has run
            LinearLayout leftDrawer = activity.findViewById(R.id.left_drawer);
            // The sub-menu close is sped up to 130 ms, and the retry is posted after 200 ms so the
            // close can finish first.
            LayoutTransition transition = leftDrawer.getLayoutTransition();

            transition.setDuration(130);
            leftDrawer.setLayoutTransition(transition);
            applyCurrentMenu();
            new Handler().postDelayed(new Runnable() { @Override public void run() {
            hideMenuPanel();
        } }, 200);
        }
        else {

            // lock the drawer closed
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // The activity gets the action 270 ms after the lock is set, and pendingAction is then
            // cleared.
            new Handler().postDelayed(new Runnable() { @Override public void run() {
            ((DrawerBaseActivity)activity).onDrawerAction(pendingAction);
            pendingAction = "";
            } }, 270);
        }

    }

    /**
     * Closes whatever sub-menu is current and clears currentMenu. With "" no menu matches, so only
     * the adapter refresh and the reset take effect.
     */
    private void applyCurrentMenu()
    {

        refreshDrawerAdapter();

        applyMenuState(false, this.currentMenu);

        this.currentMenu = "";
    }

    private void dispatchPendingAction()
    {
        hideMenuPanel();
    }

    private boolean isSidebarOpen()
    {
        return sidebarOpen;
    }

    /**
     * Opening the drawer. For BookActivity it disables page scrolling, marks the play icon
     * selected (stop) while auto play runs, and selects the current page thumbnail.
     */
    private void showMenu()
    {
        // Only used inside the BookActivity branch, where it is overwritten.
        boolean isPlaying = true;

        if (activity instanceof BookActivity) {

            isPlaying = ((BookActivity) activity).isAutoPlayOn();
            ((QBookViewPager) ((BookActivity) activity).viewPager).setIsScrollEnabled(false);

            // drawerAdapter must implement ImageListener. The PLAY image may be absent from the
            // adapter's map, hence the null check.
            ImageListener imageListener = (ImageListener) drawerAdapter;
            ImageView playButton = imageListener.getImageViews().get("PLAY");
            if (playButton != null) {
                imageListener.setImageSelected(playButton, isPlaying);
                drawerAdapter.notifyDataSetChanged();
            }

            // getCurrentPageNumber is 1-based, so page 3 selects list position 2.
            int pageNumber = ((BookActivity) activity).getCurrentPageNumber() - 1;
            ((PageThumbnailAdapter) getThumbnailList().getAdapter()).setSelectedPosition(pageNumber);
            ((PageThumbnailAdapter) getThumbnailList().getAdapter()).notifyDataSetChanged();
            // Scrolls the thumbnail list to the current page.
            getThumbnailList().setSelection(pageNumber);
        }

        LinearLayout leftDrawer = activity.findViewById(R.id.left_drawer);
        LayoutTransition transition = leftDrawer.getLayoutTransition();

        // Puts back the 200 ms duration that hideMenuPanel shortens to 130 ms.
        transition.setDuration(200);
        leftDrawer.setLayoutTransition(transition);

        // lock the drawer open
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
    }

    private void refreshDrawerAdapter()
    {
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Clears currentMenu, slides the panel back through hideDrawerPanel and sets the sidebar width
     * to 0.
     */
    private void collapseSidebar()
    {
        currentMenu = "";

        LinearLayout sidebar = activity.findViewById(R.id.left_drawer_2);

        // Removing the sidebar's own transition keeps its width change from being animated by it.
        sidebar.setLayoutTransition(null);

        ((DrawerBaseActivity)activity).hideDrawerPanel();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sidebar.getLayoutParams();

        params.width = 0;
        sidebar.setLayoutParams(params);

        setSidebarOpen(false);
    }
    /**
     * Widens the sidebar to 260 dp, e.g. 520 px at density 2.0; the cast truncates any fraction.
     */
    private void expandSidebar()
    {
        LinearLayout sidebar = activity.findViewById(R.id.left_drawer_2);

        float logical260Px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 260, activity.getResources().getDisplayMetrics());

        sidebar.setLayoutTransition(null);
        ((DrawerBaseActivity)activity).showDrawerPanel();
        setSidebarOpen(true);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sidebar.getLayoutParams();

        params.width = (int) logical260Px;
        sidebar.setLayoutParams(params);
    }


    private void setupDrawerHamburger()
    {
        ImageView hamburgerIcon;
        hamburgerIcon = activity.findViewById(R.id.Drawer_Hamburger);
        hamburgerIcon.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
      }
     });
    }

    private void setupHamburgerIcon()
    {
        // The icon side is 100/1428 of the screen height; e.g. 1920 px tall gives 1920 * 100 /
        // 1428 = 134 px.
        int height = 1428;
        int hamburgerHeight = 100;


        int globalHeight = activity.getResources().getDisplayMetrics().heightPixels;

        final int actualIconsHeight = globalHeight * hamburgerHeight / height;


        hamburgerIcon = activity.findViewById(R.id.ImageView_Hamburger);
        hamburgerIcon.bringToFront();
        hamburgerIcon.getLayoutParams().width = actualIconsHeight;
        hamburgerIcon.getLayoutParams().height = actualIconsHeight;

        hamburgerIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
    }

    private void setupDrawerList()
    {
        RelativeLayout layout = activity.findViewById(R.id.Drawer_LinearLayout_First);

        ListView drawerList = new ListView(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, so the 60 px top offset does not scale with density.
        lp.setMargins(0,60,0,0);

        drawerList.setDividerHeight(0);
        drawerList.setVerticalScrollBarEnabled(false);
        drawerList.setLayoutParams(lp);

        if (activity instanceof BookActivity)
        {
            // Book screens get a landscape or portrait adapter, fixed at creation. Any other
            // activity must be a PaintActivity, or the cast throws.
            drawerAdapter = isLandscape() ? new LandscapeMenuAdapter(activity) : new PortraitMenuAdapter(activity);
        }
        else
        {
            drawerAdapter = new PaintMenuAdapter(
                (PaintActivity) this.activity);
        }

        drawerList.setAdapter(drawerAdapter);
        layout.addView(drawerList);
    }

    private void setupThumbnails()
    {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        // db is not closed here because the cursor drawn from it feeds the adapter.
        SQLiteDatabase db =
                SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        // The default implementation returns null. The cursor is only logged and is still handed
        // to the adapter.
        Cursor cursor = ((DrawerBaseActivity)activity).loadThumbnailCursor(db);

        String gravityName = "Gravity:";

        Log.d(gravityName, cursor == null ? "Cursor is null" : "Cursor is not null");

        Log.d(gravityName,"setUpThumbnails() of Drawer.java  " + this.databasePath) ;

        thumbnailContainer = activity.findViewById(R.id.Drawer_FrameLayout_Thumbnails);
        // The container is thumbLargeWidth dp wide, converted to pixels.
        LinearLayout.LayoutParams thumbnailContainerParams = new LinearLayout.LayoutParams(PageThumbnailAdapter.dpToPx(PageThumbnailAdapter.thumbLargeWidth, activity), FrameLayout.LayoutParams.MATCH_PARENT);
        thumbnailContainer.setLayoutParams(thumbnailContainerParams);

        View fillView = activity.findViewById(R.id.fill_view);
        if (fillView != null)
        {
            int width = 648;
            int thumbnailWidth = 42;
            // The fill view is the container width less 42/648 of it; e.g. 324 px gives a margin
            // of 21 and a fill width of 303.
            int margin = thumbnailContainer.getLayoutParams().width * thumbnailWidth / width;
            fillView.getLayoutParams().width = thumbnailContainer.getLayoutParams().width - margin;
        }


        thumbnailList = new ListView(activity, null);
        thumbnailList.setLayoutParams(params);
        thumbnailList.setDividerHeight(0);
        thumbnailList.setVerticalScrollBarEnabled(false);
        thumbnailList.setSelection(0);
        thumbnailList.setBackgroundColor(Color.TRANSPARENT);
        thumbnailList.setSelector(activity.getResources().getDrawable(R.drawable.listview_selector));


        Log.d(gravityName,"11111111    setUpThumbnails() of Drawer.java  " + this.databasePath) ;

        // The adapter gets this controller as well as the cursor.
        adapter = new PageThumbnailAdapter(activity, cursor, DrawerController.this);

        thumbnailList.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        thumbnailContainer.addView(thumbnailList);



    }

    private void registerReceivers()
    {
        menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // Broadcasts are ignored unless the activity is a BookActivity.
                if (activity instanceof BookActivity) {
                    BookActivity bookActivity = (BookActivity) activity;

                    // LANGUAGE, PLAY and BG match ignoring case, while RECORDING, GAME, INFO and
                    // PAINT must match exactly.
                    if (action.equalsIgnoreCase("QBookNotification.action.MenuButtonClicked")) {
                        String menu = intent.getStringExtra("NAME");
                        // Only "ON", in any case, counts as on. The STATUS extra must be present,
                        // because equalsIgnoreCase is called on it.
                        boolean turnOn = intent.getStringExtra("STATUS").equalsIgnoreCase("ON");

                        if (menu.equalsIgnoreCase("LANGUAGE")) {
                            setLanguageMenu(turnOn);
                        }
                        else if (menu.equals("RECORDING")) {
                            setRecordingMenu(turnOn);
                        }
                        else if (menu.equals("GAME")) {

                            setGameMenu(turnOn);
                        }
                        else if (menu.equals("INFO")) {
                            setInfoMenu(turnOn);
                        }
                        else if (menu.equals("PAINT")) {


                            // Paint opens no sub-menu. It closes the drawer, and the activity gets
                            // LAUNCH_PAINT_MODE after hideMenuPanel's delay.
                            pendingAction = "LAUNCH_PAINT_MODE";
                            hideMenuPanel();
                        }
                        else if (menu.equalsIgnoreCase("PLAY")) {
                            if (turnOn) {
                                playEnabled = true;
                                bookActivity.startPlayback();
                                // toggleMenu closes the drawer while it is open.
                                toggleMenu();
                            } else {
                                playEnabled = false;
                                bookActivity.stopPlayback();
                            }
                        }
                        else if (menu.equalsIgnoreCase("BG"))
                        {
                            Log.i("QBOOK_I", "Button BG Music status: " + turnOn);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                            SharedPreferences.Editor prefsEdit = prefs.edit();
                            prefsEdit.putBoolean("Sound.BackgroundMusic", turnOn);
                            // commit writes at once. The new value is then announced with the
                            // AllowBackgroundMusicChanged broadcast.
                            prefsEdit.commit();

                            Intent notificationIntent = new Intent("QBookNotification.action.AllowBackgroundMusicChanged");
                            notificationIntent.putExtra("QBookNotification.param.IsAllowBackgroundMusicOn", turnOn);

                            LocalBroadcastManager.getInstance(activity).sendBroadcast(notificationIntent);
                        }
                    }
                    else if (action.equals("QBookNotification.action.CloseMenu"))
                    {
                        // The close waits 100 ms before running.
                        new Handler().postDelayed(new Runnable() { @Override public void run() {
                                hideMenuPanel();
                         } }, 100);
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(activity).registerReceiver(menuReceiver,
                new IntentFilter("QBookNotification.action.MenuButtonClicked"));

        LocalBroadcastManager.getInstance(activity).registerReceiver(menuReceiver,
                new IntentFilter("QBookNotification.action.CloseMenu"));

    }


    /**
     * The activity gets FINISH_PAINT_MODE 270 ms after the drawer is locked closed, once any open
     * sub-menu has been closed first.
     */
    public void finishPaintMode()
    {
        pendingAction = "FINISH_PAINT_MODE";
        hideMenuPanel();
    }

    /**
     * Unlike the other menu setters, this opens PAINT at once even while another sub-menu is
     * current.
     */
    public void setPaintMenu(boolean open) {

        if (open) {
            currentMenu = "PAINT";

            DrawerPanelFragment.showPaintMenu(activity);

            expandSidebar();
        }
        else {
            collapseSidebar();
        }
    }

    public String getCurrentMenu() { return currentMenu; }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ListView getThumbnailList() {
        return thumbnailList;
    }

    public boolean isDrawerOpen() {
        // Treats the layout's child at index 1 as the drawer, so the content view must come first
        // in the layout.
        return (drawerLayout.isDrawerOpen(drawerLayout.getChildAt(1)));
    }

    /**
     * The first back press closes an open sub-menu and the next closes the drawer. It returns
     * false when neither is open, so the caller can do its default back handling.
     */
    public boolean handleBackPress() {

        boolean wasHandled = false;
        if (isSidebarOpen()) {

            applyCurrentMenu();
            refreshDrawerAdapter();

            wasHandled = true;
        }
        else if (isDrawerOpen()) {

            toggleMenu();
            wasHandled = true;
        }
        return wasHandled;
    }




    public ArrayList<FilterItem> loadFilters() {
        ArrayList<FilterItem> list = new ArrayList<FilterItem>();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);


        // Only language filters are read, in sort order. Columns are read by position from SELECT
        // *, so the table's column order must be id, name, title, subtitle, sort order, flag.
        Cursor filtersCursor = db.rawQuery("SELECT *  FROM FILTERS where language_filter = 1 order by sort_order", new String[]{});


        while (filtersCursor.moveToNext()) {
            int filter_id = filtersCursor.getInt(0);
            String name = filtersCursor.getString(1);
            String title = filtersCursor.getString(2);
            String subtitle = filtersCursor.getString(3);
            int sort_order = filtersCursor.getInt(4);
            int flag = filtersCursor.getInt(5);

            FilterItem item = new FilterItem();

            item.setFilterId(filter_id);
            item.setName(name);
            item.setTitle(title);
            item.setSubtitle(subtitle);
            item.setSortOrder(sort_order);
            item.setFlag(flag);

            list.add(item);
        }
        // Both are closed here because every row has been copied into FilterItem objects.
        filtersCursor.close();
        db.close();

        return list;
    }
    public void openWebsite() {
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example"));
        activity.startActivity(launchBrowser);
    }

    /**
     * Acts only while the drawer is open, so it never opens the drawer.
     */
    public void closeDrawer() {
        if (isDrawerOpen()) {
            toggleMenu();
        }
    }

    /**
     * Closing goes through hideMenuPanel, so any open sub-menu is shut first.
     */
    public void toggleMenu() {
        Log.i("QBOOK_I", "showHideMenu()");

        if (isDrawerOpen()) {

            hideMenuPanel();
        }
        else {

            showMenu();
        }
    }

    public class FilterItem {
        private String name;
        private String title;

        public String getTitle() {
            return title;
        }

        public void setFilterId(int filter_id) {
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getName() {
            return name;
        }

        public void setSubtitle(String subtitle) {
        }

        public void setSortOrder(int sort_order) {
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFlag(int flag) {
        }
    }

    /**
     * Runs when the CHANGING transition ends. It replays a click on the queued menu's button in
     * the drawer adapter and records that menu as current, even if no button was found. For
     * example, with INFO open and GAME requested, the GAME button is clicked once INFO has
     * finished closing.
     */
    public void applyPendingMenu()
    {
        if (!pendingMenu.equals(""))
        {
            ImageListener imageListener = (ImageListener) drawerAdapter;
            ImageView menuButton = imageListener.getImageViews().get(pendingMenu);
            if (menuButton != null)
              imageListener.onClick(menuButton);

            currentMenu = pendingMenu;

            pendingMenu = "";
        }
    }
}
