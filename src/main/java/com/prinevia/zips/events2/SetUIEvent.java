/*
 * Names the screen the UI should show. The constructor is private, so these nine constants are the
 * only instances; since equals is not overridden, subscribers compare them by identity, e.g. event
 * == SetUIEvent.DASHBOARD. The label serves only the log text from toString.
 */
package com.prinevia.zips.events2;

public class SetUIEvent {
    public static final SetUIEvent ACTIVATION = new SetUIEvent("ACTIVATION");
    public static final SetUIEvent SPLASH = new SetUIEvent("SPLASH");
    public static final SetUIEvent EULA = new SetUIEvent("EULA");
    public static final SetUIEvent DASHBOARD = new SetUIEvent("DASHBOARD");
    public static final SetUIEvent DISCONNECT_WIFI = new SetUIEvent("DISCONNECT_WIFI");
    public static final SetUIEvent SUBSCRIPTION_ERROR = new SetUIEvent("SUBSCRIPTION_ERROR");
    public static final SetUIEvent SUBSCRIPTION_ENDED = new SetUIEvent("SUBSCRIPTION_ENDED");
    public static final SetUIEvent MANUAL_SCAN = new SetUIEvent("MANUAL_SCAN");
    public static final SetUIEvent TUTORIAL = new SetUIEvent("TUTORIAL");

    private String label;

    private SetUIEvent(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "SetUIEvent: " + label;
    }
}
