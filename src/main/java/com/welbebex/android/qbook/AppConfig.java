/*
 * Keeps the process-wide state of the book app. onCreate stores the running Application in a
 * static field, so getInstance returns null until the system has created the app. The Otto Bus is
 * a single static instance, made when the class loads and shared by every caller. The playerView
 * and player fields are plain public slots that one screen fills and another reads. Every reader
 * setting is a fixed constant: a reference height of 1024, scales of 1.0, and zero extra font size
 * and line spacing.
 */
package com.welbebex.android.qbook;

import android.app.Application;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.otto.Bus;

/**
 * The application: the event bus, the video player handed between a page and the full-screen
 * screen, and the reader's settings.
 */
public class AppConfig extends Application {
    /**
     * Set once in onCreate and never cleared.
     */
    private static AppConfig instance;
    private static final Bus eventBus = new Bus();

    /** The page's video view and player while FullScreenVideoActivity shows the video */
    public PlayerView playerView;
    public SimpleExoPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any screen calls getInstance, which Android ensures by creating the
        // Application first.
        instance = this;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public static Bus getEventBus() {
        return eventBus;
    }

    public String getDefaultLanguage() {
        return "en";
    }

    /** The book runs as its own app: the back button leaves it and taps do not toggle menus */
    public boolean isStandalone() {
        return false;
    }

    public Boolean getHideMenus() {
        return false;
    }

    /** Single mode shows only the language and info buttons */
    public boolean isSingleMode() {
        return false;
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isEndPageActionEnabled() {
        return true;
    }

    /** Page background colour, "" for the default */
    public String getBackgroundColor() {
        return "";
    }

    /** Extra text size in pixels at the reference screen height */
    public int getExtraFontSize() {
        return 0;
    }

    public int getReferenceScreenHeight() {
        return 1024;
    }

    public float getLineSpacing() {
        return 0f;
    }

    public double getWidthScale() {
        return 1.0;
    }

    public double getHeightScale() {
        return 1.0;
    }

    public double getTopScale() {
        return 1.0;
    }

    public double getHorizontalScale() {
        return 1.0;
    }
}
