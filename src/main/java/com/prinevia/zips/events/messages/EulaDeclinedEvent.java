package com.prinevia.zips.events.messages;

/**
 * Posted when the user declines the EULA; carries no data.
 */
public class EulaDeclinedEvent {
    @Override
    public String toString() {
        return "EulaDeclinedEvent";
    }
}
