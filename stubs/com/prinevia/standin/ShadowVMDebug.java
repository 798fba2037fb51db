// Stands in for the VM's instance counts (dalvik.system.VMDebug.countInstancesOfClass/-Classes),
// which Android's StrictMode asks for the class instance limits of a VM policy: on a device they
// count the live objects of each class on the heap. Robolectric answers null there, so the check
// StrictMode runs from a main-looper idle handler threw a NullPointerException.
// What it can count: the activities the host's activity thread holds (launched and not yet
// destroyed). What it can't: instances of other classes, and destroyed activities not yet
// collected (the JVM offers no per-class heap count here); those count as 0.
package com.prinevia.standin;

import android.app.Activity;
import android.app.ActivityThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(className = "dalvik.system.VMDebug", isInAndroidSdk = false)
public class ShadowVMDebug {

    @Implementation
    protected static long countInstancesOfClass(Class<?> klass, boolean assignable) {
        return countInstancesOfClasses(new Class<?>[]{klass}, assignable)[0];
    }

    @Implementation
    protected static long[] countInstancesOfClasses(Class<?>[] classes, boolean assignable) {
        long[] counts = new long[classes.length];
        ActivityThread thread = ActivityThread.currentActivityThread();
        Map<?, ?> records = thread == null ? null : ReflectionHelpers.getField(thread, "mActivities");
        for (Object record : records == null ? java.util.Collections.emptyList() : records.values()) {
            Activity activity = ReflectionHelpers.getField(record, "activity");
            for (int i = 0; activity != null && i < classes.length; i++) {
                if (assignable ? classes[i].isInstance(activity) : classes[i] == activity.getClass()) {
                    counts[i]++;
                }
            }
        }
        return counts;
    }
}
