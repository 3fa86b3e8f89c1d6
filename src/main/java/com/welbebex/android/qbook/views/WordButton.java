/*
 * Button subclass adding three public fields that other code reads and writes directly; the class
 * itself never uses them, and elementName and toggleRunnable start null.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.Button;

/**
 * Invisible button over a word picture. turnedOn is true while its children show; toggleRunnable
 * is the pending click that turns it off again.
 */
public class WordButton extends Button {
    public boolean turnedOn = false;
    public String elementName;
    public Runnable toggleRunnable;

    public WordButton(Context context) {
        super(context);
    }
}
