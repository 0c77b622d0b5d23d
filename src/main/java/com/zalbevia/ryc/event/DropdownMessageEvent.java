/*
 * Immutable message carrying a single expanded flag, fixed when the event is built.
 */
package com.zalbevia.ryc.event;

public class DropdownMessageEvent {
    private boolean expanded;

    public DropdownMessageEvent(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
