// Stand-in for Microsoft ADAL's Telemetry (com.microsoft.aad.adal): hands each token request's
// event to the registered dispatcher.
package com.microsoft.aad.adal;

import java.util.Map;

public final class Telemetry {
    private static final Telemetry INSTANCE = new Telemetry();
    private IDispatcher dispatcher;

    public static Telemetry getInstance() {
        return INSTANCE;
    }

    public synchronized void registerDispatcher(IDispatcher dispatcher, boolean aggregationRequired) {
        this.dispatcher = dispatcher;
    }

    synchronized void dispatch(Map<String, String> event) {
        if (dispatcher != null) {
            dispatcher.dispatchEvent(event);
        }
    }
}
