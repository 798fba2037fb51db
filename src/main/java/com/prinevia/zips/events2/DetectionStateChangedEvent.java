/*
 * Reports a change of DetectionState to bus subscribers, holding both the new and the previous
 * state so a handler can react to the transition itself. Both arguments of of() have the same
 * type, so their order decides which getter returns which.
 */
package com.prinevia.zips.events2;

import com.prinevia.zdetection.api.v1.DetectionState;

public class DetectionStateChangedEvent {
    private DetectionState newState;
    private DetectionState previousState;

    private DetectionStateChangedEvent(DetectionState newState, DetectionState previousState) {
        this.newState = newState;
        this.previousState = previousState;
    }

    public static DetectionStateChangedEvent of(DetectionState newState, DetectionState previousState) {
        return new DetectionStateChangedEvent(newState, previousState);
    }

    public DetectionState getNewState() {
        return newState;
    }

    public DetectionState getPreviousState() {
        return previousState;
    }

    @Override
    public String toString() {
        // Only the new state appears in the log line.
        return "DetectionStateChangedEvent: newState=" + newState;
    }
}
