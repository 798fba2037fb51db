// Stand-in for Microsoft ADAL's IDispatcher (com.microsoft.aad.adal): receives telemetry events.
package com.microsoft.aad.adal;

import java.util.Map;

public interface IDispatcher {
    void dispatchEvent(Map<String, String> events);
}
