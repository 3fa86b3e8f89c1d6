/*
 * One item on a page, read from an ELEMENTS row. The constructor multiplies position and size by
 * the page scale, so getX(), getY() and so on are already in screen pixels. The child lists start
 * empty and Page.loadParts fills them in right after construction, through the lists the getters
 * return. Page is null for the book-level element that BookLayout loads.
 */
package com.welbebex.android.qbook.model;

import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One thing on a page: a picture, a text block, a sound, an animation, a button, a video and so
 * on, told apart by its type. Position and size are in page pixels, already scaled.
 */
public class Element implements Serializable {
    private final int id;
    /**
     * Null for the book-level element, which no page holds.
     */
    private final Page page;
    private final int parentId;
    /**
     * A code from the database telling what kind of element this is.
     */
    private final int type;
    private final String name;
    private final String label;
    private final String identifier;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    /**
     * Kept so that values read unscaled later can be brought to the same pixels.
     */
    private final double scale;
    private final int menuIndex;
    private final boolean autoPlay;
    private final boolean audioLoop;
    private final boolean backgroundAudio;
    /**
     * Values of 0 or less turn parallax off, as isParallax() shows.
     */
    private final int parallaxIntensity;
    private final List<Asset> assets = new ArrayList<Asset>();
    private final List<ElementAction> actions = new ArrayList<ElementAction>();
    private final List<AnimationTimeline> timelines = new ArrayList<AnimationTimeline>();
    private final List<TextTiming> textTimings = new ArrayList<TextTiming>();
    private final List<TimedWord> timedWords = new ArrayList<TimedWord>();
    private final List<AnimationTrigger> eventTriggers = new ArrayList<AnimationTrigger>();
    /**
     * Transient, so a deserialized Element has no view until setView is called again.
     */
    private transient View view;

    public Element(int id, Page page, int parentId, int type, String name, String label, String identifier,
                   double x, double y, double width, double height, double scale, int menuIndex,
                   boolean autoPlay, boolean audioLoop, boolean backgroundAudio, int parallaxIntensity) {
        this.id = id;
        this.page = page;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.label = label;
        this.identifier = identifier;
        // For example, x = 100 at scale 1.406 is stored as 140.6. The raw value is not kept.
        this.x = x * scale;
        this.y = y * scale;
        this.width = width * scale;
        this.height = height * scale;
        this.scale = scale;
        this.menuIndex = menuIndex;
        this.autoPlay = autoPlay;
        this.audioLoop = audioLoop;
        this.backgroundAudio = backgroundAudio;
        this.parallaxIntensity = parallaxIntensity;
    }

    public int getId() {
        return id;
    }

    public Page getPage() {
        return page;
    }

    /** 0 for elements without a parent */
    public int getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    /** -1 for elements that stay when the menus are hidden */
    public int getMenuIndex() {
        return menuIndex;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isAudioLoop() {
        return audioLoop;
    }

    public boolean isBackgroundAudio() {
        return backgroundAudio;
    }

    public boolean isParallax() {
        return parallaxIntensity > 0;
    }

    /**
     * 0 or negative when isParallax() is false.
     */
    public int getParallaxIntensity() {
        return parallaxIntensity;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public List<ElementAction> getActions() {
        return actions;
    }

    public List<AnimationTimeline> getTimelines() {
        return timelines;
    }

    public List<TextTiming> getTextTimings() {
        return textTimings;
    }

    public List<TimedWord> getTimedWords() {
        return timedWords;
    }

    public List<AnimationTrigger> getEventTriggers() {
        return eventTriggers;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
