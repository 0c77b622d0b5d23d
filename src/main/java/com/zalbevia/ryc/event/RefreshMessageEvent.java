/*
 * Immutable message carrying one refresh name string, fixed when the event is built.
 */
package com.zalbevia.ryc.event;

public class RefreshMessageEvent {
    private String refreshName;

    public RefreshMessageEvent(String refreshName) {
        this.refreshName = refreshName;
    }

    public String getRefreshName() {
        return refreshName;
    }
}
