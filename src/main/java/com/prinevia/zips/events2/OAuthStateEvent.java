/*
 * Tracks the progress of OAuth work as a sticky bus event, so the latest state can be read at any
 * time without registering a subscriber.
 */
package com.prinevia.zips.events2;

import com.prinevia.zips.events.ZipsBus;

public class OAuthStateEvent {
    private OAuthState state;

    private OAuthStateEvent(OAuthState state) {
        this.state = state;
    }

    public static OAuthStateEvent of(OAuthState state) {
        return new OAuthStateEvent(state);
    }

    public static OAuthState getCurrentState() {
        // With no sticky OAuthStateEvent posted yet, or after it has been removed, the state reads
        // as IDLE.
        OAuthStateEvent stateEvent = ZipsBus.getSticky(OAuthStateEvent.class);
        return (stateEvent != null) ? stateEvent.getState() : OAuthState.IDLE;
    }

    public OAuthState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "OAuthStateEvent: state=" + state;
    }

    /**
     * Represents the state of the OAuth behaviors.
     */
    public enum OAuthState {
        IDLE, REQUESTING, COMPLETE
    }
}
