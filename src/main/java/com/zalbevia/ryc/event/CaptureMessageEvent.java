/*
 * Immutable message that carries one pile id string, set once at construction.
 */
package com.zalbevia.ryc.event;

public class CaptureMessageEvent {
    private String pileId;

    public CaptureMessageEvent(String pileId) {
        this.pileId = pileId;
    }

    public String getPileId() {
        return pileId;
    }
}
