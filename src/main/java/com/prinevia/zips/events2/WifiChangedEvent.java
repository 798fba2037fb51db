/*
 * Dataless signal whose type alone carries the meaning; the private constructor leaves one shared
 * instance, returned by getInstance().
 */
package com.prinevia.zips.events2;

public class WifiChangedEvent {
    private static final WifiChangedEvent INSTANCE = new WifiChangedEvent();

    private WifiChangedEvent() {
    }

    public static WifiChangedEvent getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "WifiChangedEvent";
    }
}
