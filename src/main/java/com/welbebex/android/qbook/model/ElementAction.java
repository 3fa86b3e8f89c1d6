/*
 * One command of an element, one ACTIONS row, kept in the order of its id. The command string is
 * stored as read; whoever runs the action interprets it. Nothing is parsed or checked here.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * A command attached to an element: a URL, a page number, "play;…;ID", a PDF name and so on.
 */
public class ElementAction implements Serializable {
    private final String command;
    private final boolean playable;

    public ElementAction(String command, boolean playable) {
        this.command = command;
        this.playable = playable;
    }

    public String getCommand() {
        return command;
    }

    public boolean isPlayable() {
        return playable;
    }
}
