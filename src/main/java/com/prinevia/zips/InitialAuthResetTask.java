/*
 * Clears an AUTH_FAILED error from the app's shared detection state while keeping its cloud and
 * engine states, then sends message 23 to the handler whether or not anything changed.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

class InitialAuthResetTask implements Runnable
{
    final ZipsApp.StateHandler handler;

    InitialAuthResetTask(ZipsApp.StateHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        if (ZipsApp.getInstance().detectionState.errorState == ZErrorState.AUTH_FAILED)
        {
            // The state object is replaced rather than modified, so code still holding the old
            // instance keeps seeing AUTH_FAILED.
            ZipsApp.getInstance().detectionState = new DetectionState(ZipsApp.getInstance().detectionState.cloudState,
                    ZipsApp.getInstance().detectionState.engineState,
                    ZErrorState.NO_ERROR);
        }

        // state changed message
        handler.sendEmptyMessage(23);
    }
}
