package com.prinevia.cloud;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.command.CheckSystemTamperingCommand;
import com.prinevia.command.ListInstalledAppsHandler;
import com.prinevia.command.PhishingClassifierUpdateHandler;
import com.prinevia.command.PhishingDbUpdateHandler;
import com.prinevia.command.ReportAttackImpl;
import com.prinevia.command.SendMitigateThreatCommand;
import com.prinevia.command.SetPublicKeyHashesCommand;
import com.prinevia.command.UpdateCloudUrlsCommand;
import com.prinevia.command.UpdateNativeStateCommand;
import com.prinevia.command.UpdateRunningStateCommand;
import com.prinevia.logging.Logger;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the internal events the native engine raises to the ZipsEventHandler of their name.
 */
public class EventDispatcher {
    private final Map<ZipsInternal.zips_event_names, ZipsEventHandler> handlers = new HashMap<>();

    public EventDispatcher() {
        for (ZipsEventHandler h : new ZipsEventHandler[]{new UpdateRunningStateCommand(),
                new SendMitigateThreatCommand(), new PhishingClassifierUpdateHandler(),
                new SetPublicKeyHashesCommand(), new CheckSystemTamperingCommand(), new PhishingDbUpdateHandler(),
                new ReportAttackImpl(), new UpdateCloudUrlsCommand(), new UpdateNativeStateCommand(),
                new ListInstalledAppsHandler()}) {
            handlers.put(h.getEventName(), h);
        }
    }

    public void dispatchEvent(Context context, ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        ZipsEventHandler handler = handlers.get(name);
        if (handler == null) {
            Logger.logWarning("No handler for event", "name", name);
            return;
        }
        try {
            handler.handleEvent(context, event, ZDetection2.getDeviceId(context));
        } catch (Exception e) {
            Logger.logErrorException("Event handler failed: " + name, e);
        }
    }
}
