package com.prinevia.zips.bus.events;

/**
 * Asks the app to stop and exit; carries no data.
 */
public class ExitAppEvent {
    @Override
    public String toString() {
        return "ExitAppEvent";
    }
}
