package com.prinevia.command;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.logging.Logger;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Only logs the running state from the event; no state is changed.
 */
public class UpdateRunningStateCommand implements ZipsEventHandler {
    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_RUNNING_STATE;
    }

    @Override
    public void handleEvent(Context context, ZipsInternal.zIPSEvent aIPSEvent, String module) {
        ZipsInternal.zEventUpdateRunningState actionUpdateRunningState = aIPSEvent.getActionUpdateRunningState();

        Logger.logInfo("Running command: Update Running State", "current_state", actionUpdateRunningState.getState().getState());
    }
}
