/*
 * One page of the book, created by BookLayout with only its size and title. The loaders fill in
 * the rest from a database the caller passes: loadElements runs first, and loadEventTriggers then
 * attaches triggers to the elements it found, so calling them in the other order drops every
 * element trigger. Each loader builds a new list and replaces the old one, so calling it again
 * reloads rather than appends. The static loadElements and loadParts are shared with BookLayout,
 * which uses them for the page-less book element.
 */
package com.welbebex.android.qbook.model;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of the book. Its elements, triggers and viewports are read from the book's database in
 * the reader's language when the page loads; elements without a language show in every one.
 */
public class Page implements Serializable {
    private final int id;
    private final int pageNumber;
    private final String title;
    private final double width;
    private final double height;
    /**
     * The scale is read through this reference, so every scaled value follows the book's scale.
     */
    private final BookLayout bookLayout;
    private List<Element> elements = new ArrayList<Element>();
    private List<AnimationTrigger> animationTriggers = new ArrayList<AnimationTrigger>();
    public List<ScrollMarker> viewPorts = new ArrayList<ScrollMarker>();

    public Page(int id, int pageNumber, String title, double width, double height, BookLayout bookLayout) {
        this.id = id;
        this.pageNumber = pageNumber;
        this.title = title;
        this.width = width;
        this.height = height;
        this.bookLayout = bookLayout;
    }

    public int getId() {
        return id;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getTitle() {
        return title;
    }

    public BookLayout getBookLayout() {
        return bookLayout;
    }

    public double getScale() {
        return bookLayout.getScale();
    }

    /** Scaled; a page larger than the book's page size scrolls */
    public double getWidth() {
        // For example, a page 768 wide at scale 1.406 measures 1080 pixels. A stored width of 1536
        // would be 2160, twice the screen.
        return Math.round(width * getScale());
    }

    public double getHeight() {
        return Math.round(height * getScale());
    }

    public List<Element> getElements() {
        return elements;
    }

    public List<AnimationTrigger> getAnimationTriggers() {
        return animationTriggers;
    }

    public void loadElements(SQLiteDatabase db, String language, Activity activity) {
        // Only this page's rows are read, either without a language or in the given one. The ORDER
        // BY sits inside the where text because the shared loader appends the text after WHERE.
        elements = loadElements(db, this, "page_id = ? AND (language IS NULL OR language = ?) ORDER BY id",
                new String[]{String.valueOf(id), language}, getScale());
    }

    /**
     * Triggers without an element are the page's animation triggers; the others belong to their
     * element.
     */
    public void loadEventTriggers(SQLiteDatabase db, String language, Activity activity) {
        List<AnimationTrigger> triggers = new ArrayList<AnimationTrigger>();
        // The lookup covers only the elements from the last loadElements call.
        Map<Integer, Element> byId = new HashMap<Integer, Element>();
        for (Element element : elements) {
            byId.put(element.getId(), element);
        }
        // Ordered by time, so both the page list and every element's list come out in ascending
        // time.
        try (Cursor c = db.rawQuery("SELECT element_id, target, time, auto_trigger, visible FROM EVENT_TRIGGERS WHERE page_id = ? ORDER BY time",
                new String[]{String.valueOf(id)})) {
            while (c.moveToNext()) {
                AnimationTrigger trigger = new AnimationTrigger(c.getString(1), c.getInt(2), c.getInt(3) == 1, c.getInt(4) == 1);
                if (c.isNull(0)) {
                    triggers.add(trigger);
                } else if (byId.containsKey(c.getInt(0))) {
                    byId.get(c.getInt(0)).getEventTriggers().add(trigger);
                }
            }
        }
        // The field is replaced only after every row is read. Element lists, though, are added to
        // as rows arrive, so a second call doubles them.
        animationTriggers = triggers;
    }

    public void loadViewPorts(SQLiteDatabase db, String language, Activity activity) {
        List<ScrollMarker> markers = new ArrayList<ScrollMarker>();
        try (Cursor c = db.rawQuery("SELECT name, x, y FROM VIEWPORTS WHERE page_id = ?", new String[]{String.valueOf(id)})) {
            while (c.moveToNext()) {
                // Scaled like element positions, so markers and elements share one coordinate
                // space.
                markers.add(new ScrollMarker(c.getString(0), c.getDouble(1) * getScale(), c.getDouble(2) * getScale()));
            }
        }
        viewPorts = markers;
    }

    /**
     * Reads the elements a where clause selects, each with its assets, actions, timelines, timings
     * and words.
     */
    static List<Element> loadElements(SQLiteDatabase db, Page page, String where, String[] args, double scale) {
        List<Element> list = new ArrayList<Element>();
        try (Cursor c = db.rawQuery("SELECT id, parent_id, type, name, label, identifier, x, y, width, height, menu_index, "
                + "auto_play, audio_loop, background_audio, parallax_intensity FROM ELEMENTS WHERE " + where, args)) {
            while (c.moveToNext()) {
                Element element = new Element(c.getInt(0), page, c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9), scale, c.getInt(10),
                        c.getInt(11) == 1, c.getInt(12) == 1, c.getInt(13) == 1, c.getInt(14));
                // Each element runs six more queries, plus one for each of its assets.
                loadParts(db, element, scale);
                list.add(element);
            }
        }
        return list;
    }

    private static void loadParts(SQLiteDatabase db, Element element, double scale) {
        String[] arg = new String[]{String.valueOf(element.getId())};
        // sort_order decides the asset order, and id breaks ties.
        try (Cursor c = db.rawQuery("SELECT id, type, file_name, additional_info, duration, text, alignment FROM ASSETS WHERE element_id = ? ORDER BY sort_order, id", arg)) {
            while (c.moveToNext()) {
                Asset asset = new Asset(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getDouble(4), c.getString(5));
                // alignment is optional. When present it becomes the asset's single text style.
                if (!c.isNull(6)) {
                    asset.getTextStyles().add(new TextStyle(c.getInt(6)));
                }
                try (Cursor r = db.rawQuery("SELECT run_set, run_index, location, length, font_name, font_path, font_size, color "
                        + "FROM FONT_RUNS WHERE asset_id = ? ORDER BY run_set, run_index", new String[]{String.valueOf(asset.getId())})) {
                    while (r.moveToNext()) {
                        // run_set must be 0, 1 or 2, the only run sets an Asset creates. Any other
                        // value throws IndexOutOfBoundsException.
                        asset.getFontRuns(r.getInt(0)).add(new FontRun(r.getInt(1), r.getInt(2), r.getInt(3),
                                new FontInfo(r.getString(4), r.getString(5)), r.getDouble(6), r.getString(7)));
                    }
                }
                element.getAssets().add(asset);
            }
        }
        try (Cursor c = db.rawQuery("SELECT command, playable FROM ACTIONS WHERE element_id = ? ORDER BY id", arg)) {
            while (c.moveToNext()) {
                element.getActions().add(new ElementAction(c.getString(0), c.getInt(1) == 1));
            }
        }
        // No ORDER BY, so the order of timelines follows whatever SQLite returns.
        try (Cursor c = db.rawQuery("SELECT frame_interval, loop_delay, looping, auto_start, hold_last_frame FROM TIMELINES WHERE element_id = ?", arg)) {
            while (c.moveToNext()) {
                element.getTimelines().add(new AnimationTimeline(c.getDouble(0), c.getDouble(1), c.getInt(2) == 1, c.getInt(3) == 1, c.getInt(4) == 1));
            }
        }
        try (Cursor c = db.rawQuery("SELECT word, location, length, start_time, duration, command FROM TEXT_TIMINGS WHERE element_id = ? ORDER BY start_time", arg)) {
            while (c.moveToNext()) {
                element.getTextTimings().add(new TextTiming(c.getString(0), c.getInt(1), c.getInt(2), c.getDouble(3), c.getDouble(4), c.getString(5)));
            }
        }
        // Only top-level words are recorded here, so sub-words nest just one level deep.
        Map<Integer, TimedWord> words = new HashMap<Integer, TimedWord>();
        try (Cursor c = db.rawQuery("SELECT id, parent_id, word, location, length, x, y, width, height, kind, asset_id, letter_count "
                + "FROM TIMED_WORDS WHERE element_id = ? ORDER BY parent_id, id", arg)) {
            while (c.moveToNext()) {
                // The word's box is scaled like the element, so it lines up with it on screen.
                TimedWord word = new TimedWord(c.getInt(0), element, c.getString(2), c.getInt(3), c.getInt(4),
                        c.getDouble(5) * scale, c.getDouble(6) * scale, c.getDouble(7) * scale, c.getDouble(8) * scale,
                        c.getInt(9), c.getInt(10), c.getInt(11));
                if (c.isNull(1)) {
                    element.getTimedWords().add(word);
                    words.put(word.getId(), word);
                } else {
                    // A sub-word must name a top-level word of this same element. Otherwise get
                    // returns null and the call throws.
                    words.get(c.getInt(1)).getSubWords().add(word);
                }
            }
        }
    }
}
