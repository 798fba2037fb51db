/*
 * Accessibility service that only logs its lifecycle. Each event it receives is recycled unread,
 * an interruption is logged, and connecting does nothing.
 */
package com.prinevia.zips.insight;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.prinevia.logging.Logger;

public class SiteInsightService extends AccessibilityService {

    private static void log(String message) {
        Logger.logInfo("SiteInsightService: " + message);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Recycling returns the event to the platform's pool, so the event must not be used after
        // this call.
        event.recycle();
    }

    @Override
    public void onCreate() {
        log("onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        log("onInterrupt()");
    }

    @Override
    public void onServiceConnected() {
    }
}
