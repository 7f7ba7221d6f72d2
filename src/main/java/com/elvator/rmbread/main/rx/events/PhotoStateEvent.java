/*
 * Immutable carrier of one call-state code, read through getState by whoever receives the event.
 */
package com.elvator.rmbread.main.rx.events;

/**
 * The phone's call state for the camera: 0 ringing, 1 in a call, 2 idle again.
 */
public class PhotoStateEvent {
    private final int state;

    public PhotoStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
