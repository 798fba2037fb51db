/*
 * Dataless signal whose type alone carries the meaning; the private constructor leaves one shared
 * instance, returned by getInstance() for every post.
 */
package com.prinevia.zips.events2;

public class RefreshThreatEvent {
    private static final RefreshThreatEvent INSTANCE = new RefreshThreatEvent();

    private RefreshThreatEvent() {
    }

    public static RefreshThreatEvent getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "RefreshThreatEvent";
    }
}
