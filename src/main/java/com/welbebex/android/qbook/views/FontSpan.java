/*
 * Span that forces one typeface and one pixel size onto the paint for both measuring and drawing,
 * so measured widths match what is drawn.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a typeface and a text size in pixels over a range of text. The typeface's name is given
 * for reference only.
 */
public class FontSpan extends MetricAffectingSpan {
    private final Typeface typeface;
    private final int size;

    /**
     * The name is accepted but never stored or used.
     */
    public FontSpan(String name, Typeface typeface, int size) {
        this.typeface = typeface;
        this.size = size;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing reuses the measuring step so that both passes see the same typeface and size.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(size);
    }
}
