/*
 * Carries a single on/off flag to bus subscribers; instances come only from of(), and toString
 * prints the flag for the bus log.
 */
package com.prinevia.zips.events2;

public class DangerZoneStateEvent {
    private boolean enabled;

    private DangerZoneStateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public static DangerZoneStateEvent of(boolean enabled) {
        return new DangerZoneStateEvent(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "DangerZoneStateEvent: enabled=" + enabled;
    }
}
