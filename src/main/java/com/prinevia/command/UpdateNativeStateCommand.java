package com.prinevia.command;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.cloud.CloudManager;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Maps the native engine state to a ZEngineState and reports it to CloudManager.
 */
public class UpdateNativeStateCommand implements ZipsEventHandler {
    private void updateNativeState(Context context, ZEngineState state) {
        // Only the state is passed; the other two arguments are null.
        CloudManager.getInstance().updateDetectionState(null, state, null);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE;
    }

    @Override
    public void handleEvent(Context context, ZipsInternal.zIPSEvent aIPSEvent, String module) {
        ZipsInternal.zEventUpdateNativeState actionUpdateNativeState = aIPSEvent.getActionUpdateNativeState();

        Logger.logInfo("Running command: UpdateNativeState", "state", actionUpdateNativeState.getState());

        switch (actionUpdateNativeState.getState()) {
            case DETECTION_ENGINE_RUNNING:
                Logger.logInfo("UpdateNativeState: DETECTING");
                updateNativeState(context, ZEngineState.DETECTING);
                break;
            case DETECTION_ENGINE_UPDATING:
                Logger.logInfo("UpdateNativeState: UPDATING");
                updateNativeState(context, ZEngineState.UPDATING);
                break;
            case DETECTION_ENGINE_NOT_RUNNING:
                Logger.logInfo("UpdateNativeState: NOT_DETECTING");
                updateNativeState(context, ZEngineState.NOT_DETECTING);
                break;
            // FAIL_TO_START is reported as NOT_DETECTING, so the distinct state shows only in the
            // log.
            case DETECTION_ENGINE_FAIL_TO_START:
                Logger.logInfo("UpdateNativeState: FAIL_TO_START");
                updateNativeState(context, ZEngineState.NOT_DETECTING);
                break;

            // Any other state is ignored and nothing is reported.
            default:
                break;
        }
    }
}
