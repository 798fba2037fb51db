package com.prinevia.zips.events.messages;

/**
 * Posted when the user accepts the EULA; carries no data.
 */
public class EulaAcceptedEvent {
    @Override
    public String toString() {
        return "EulaAcceptedEvent";
    }
}
