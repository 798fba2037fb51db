/*
 * Handles the subscription-state command by mapping the received state onto the detection engine's
 * license type. SUBSCRIBED and TRIAL each set the matching license type.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.cloud.LicenseType;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;

public class SubscriptionUpdateCommand implements Command {

    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_UPDATE_SUBSCRIPTION_STATE;
    }

    @Override
    public void handle(Context context, ProtoZcloud.CommandMessage message, String jsonMessage) {
        Logger.logInfo("Running command: update subscription status");
        Logger.logInfo(" - Got state : ", message.getSubscriptionUpdate().getState());
        if (message.getSubscriptionUpdate().getState() == ProtoZcloud.SubscriptionState.SUBSCRIBED) {
            ZDetection2.setLicenseType(LicenseType.SUBSCRIBED);
        } else if (message.getSubscriptionUpdate().getState() == ProtoZcloud.SubscriptionState.TRIAL) {
            ZDetection2.setLicenseType(LicenseType.TRIAL);
        }
    }
}
