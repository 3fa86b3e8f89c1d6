/*
 * One file-backed or text item of an element, built by Page.loadParts, which also fills its font
 * runs and text styles. getBitmap decodes the file from the app's assets on every call and caches
 * nothing. The sized overload scales the result, multiplying the asked size by pixelRatio once
 * that has been set above 0.
 */
package com.welbebex.android.qbook.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welbebex.android.qbook.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A picture, sound, video or text of an element. Files live in the app's assets under fileName;
 * text assets carry their text, font runs and styles.
 */
public class Asset implements Serializable {
    private final int id;
    private final String type;
    private final String fileName;
    private final String additionalInfo;
    private final double duration;
    private final String text;
    /** Font runs by run set: 0 fonts, 1 primary highlight colours, 2 secondary highlight colours */
    private final List<List<FontRun>> fontRuns = new ArrayList<List<FontRun>>();
    private final List<TextStyle> textStyles = new ArrayList<TextStyle>();
    /**
     * 0 means the sized getBitmap uses the asked width and height as given.
     */
    private double pixelRatio = 0;

    public Asset(int id, String type, String fileName, String additionalInfo, double duration, String text) {
        this.id = id;
        this.type = type;
        this.fileName = fileName;
        this.additionalInfo = additionalInfo;
        this.duration = duration;
        this.text = text;
        // All three run sets exist from the start, so getFontRuns(0), (1) and (2) never return
        // null. Any other index throws.
        for (int i = 0; i < 3; i++) {
            fontRuns.add(new ArrayList<FontRun>());
        }
    }

    public int getId() {
        return id;
    }

    /** The id as text, as "play;…;ID" commands name it */
    public String getAssetId() {
        return String.valueOf(id);
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /** Seconds */
    public double getDuration() {
        return duration;
    }

    public String getText() {
        return text;
    }

    public List<FontRun> getFontRuns(int runSet) {
        return fontRuns.get(runSet);
    }

    public List<TextStyle> getTextStyles() {
        return textStyles;
    }

    /** A ratio above 0 scales the size asked of getBitmap(width, height) */
    public void setPixelRatio(double pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    /**
     * Decodes the picture file; null when it cannot be read.
     */
    public Bitmap getBitmap() {
        // AppConfig must already exist, since the assets are opened through it. The try block
        // closes the stream on every path.
        try (InputStream in = AppConfig.getInstance().getAssets().open(fileName)) {
            // BitmapFactory returns null when the data is not a picture it can decode, so callers
            // get null for that case as well as for a missing file.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("Asset", "No picture " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    public Bitmap getBitmap(int width, int height) {
        Bitmap bitmap = getBitmap();
        // A null picture or a size of 0 or less comes back unscaled.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        if (pixelRatio > 0) {
            // For example, 200 x 100 with a ratio of 1.5 becomes 300 x 150. Math.round then the
            // cast means 100.5 rounds up to 101.
            width = (int) Math.round(width * pixelRatio);
            height = (int) Math.round(height * pixelRatio);
        }
        // Both sides are set independently, so the picture is stretched to the exact size asked.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
