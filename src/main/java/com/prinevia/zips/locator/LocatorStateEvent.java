/*
 * Sticky bus event reporting where LocatorManager's lookup stands: NOT_SUPPORTED when the build
 * has no locator URL, otherwise IDLE, REQUESTING and COMPLETE in turn.
 */
package com.prinevia.zips.locator;

public class LocatorStateEvent {
    private LocatorState state;

    private LocatorStateEvent(LocatorState state) {
        this.state = state;
    }

    public static LocatorStateEvent of(LocatorState state) {
        return new LocatorStateEvent(state);
    }

    public LocatorState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "LocatorStateEvent: state=" + state;
    }

    public enum LocatorState {
        NOT_SUPPORTED, IDLE, REQUESTING, COMPLETE
    }
}
