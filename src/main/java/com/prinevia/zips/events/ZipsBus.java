/*
 * Routes all posting, sticky storage and subscriber registration through the default greenrobot
 * EventBus instance, logging each call with a "ZipsBus: " prefix first. Sticky events keep the
 * latest instance per event class until it is replaced or removed.
 */
package com.prinevia.zips.events;

import com.prinevia.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class ZipsBus {

    public static void unregister(Object subscriber) {
        log("unregister: " + subscriber);
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void register(Object subscriber) {
        log("register: " + subscriber);
        // EventBus throws if the same subscriber is registered twice, so register and unregister
        // both check the current state first, which makes repeated calls no-ops.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void post(Object event) {
        log("post: " + event);
        EventBus.getDefault().post(event);
    }

    public static void postSticky(Object event) {
        log("postSticky: " + event);
        EventBus.getDefault().postSticky(event);
    }

    public static <T> T getSticky(Class<T> eventType) {
        log("getSticky: " + eventType);
        return EventBus.getDefault().getStickyEvent(eventType);
    }

    public static void removeSticky(Object event) {
        log("removeSticky: " + event);
        // A Class argument removes whatever sticky event of that type is stored; any other object
        // is removed only if it equals the stored sticky event.
        if (event instanceof Class) {
            EventBus.getDefault().removeStickyEvent((Class<?>) event);
        } else {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    private static void log(String message, Object... data) {
        Logger.logInfo("ZipsBus: " + message, data);
    }
}
