package com.prinevia.zips.events;

import com.prinevia.logging.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Each call logs its argument before using the default EventBus, so the argument's toString runs
 * on every bus operation.
 */
public class ZipsBus {

    public static void unregister(Object subscriber) {
        log("unregister: " + subscriber);
        if (EventBus.getDefault().a(subscriber)) {
            EventBus.getDefault().f(subscriber);
        }
    }

    public static void register(Object subscriber) {
        log("register: " + subscriber);
        if (!EventBus.getDefault().a(subscriber)) {
            EventBus.getDefault().d(subscriber);
        }
    }

    public static void post(Object event) {
        log("post: " + event);
        EventBus.getDefault().b(event);
    }

    public static void postSticky(Object event) {
        log("postSticky: " + event);
        EventBus.getDefault().c(event);
    }

    /**
     * Returns a raw Object, so callers cast it to eventType themselves, as
     * OAuthStateEvent.getCurrentState does.
     */
    public static Object getSticky(Class eventType) {
        log("getSticky: " + eventType);
        return EventBus.getDefault().a(eventType);
    }

    public static void removeSticky(Object event) {
        log("removeSticky: " + event);
        EventBus.getDefault().e(event);
    }

    private static void log(String message, Object... data) {
        Logger.logInfo("ZipsBus: " + message, data);
    }
}
