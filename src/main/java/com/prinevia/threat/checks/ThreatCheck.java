package com.prinevia.threat.checks;

import android.content.Context;

import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Base of the device, network and app checks: a check runs only while the console collects its
 * threat type (the COLLECT_ flags the threat-response policy writes).
 */
public abstract class ThreatCheck {

    public abstract ThreatType getThreatType();

    /** The check itself; the event that started it may be null. */
    protected abstract void handleEvent(Context context, ZipsInternal.zIPSEvent event);

    public void dispatch(Context context, ZipsInternal.zIPSEvent event) {
        if (isEnabled(context)) {
            handleEvent(context, event);
        }
    }

    public boolean isEnabled(Context context) {
        return isEnabledFor(context, getThreatType());
    }

    protected boolean isEnabledFor(Context context, ThreatType type) {
        return StatsStore.getInstance(context).isCollectEnabled(type);
    }
}
