/*
 * Handles the set-communication-channel command. It builds an HTTPS URL from the command's
 * endpoint host and port, logs it, and hands it to the CloudManager singleton as the new acceptor.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.cloud.CloudManager;
import com.prinevia.logging.Logger;

public class CommunicationChannelChange implements Command {

    private void sendChannelUpdate(final Context context, final String acceptor) {
        CloudManager.getInstance().setAcceptor(context, acceptor);
    }

    private static void logChannelChange(final String s) {
        Logger.logInfo("CommunicationChannelChange: " + s);
    }

    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_SET_COMUNICATION_CHANNEL;
    }

    @Override
    public void handle(final Context context, final ProtoZcloud.CommandMessage cmd, final String sessionId) {
        final String url = "https://" + cmd.getEndpoint().getHost()+":"+cmd.getEndpoint().getPort()+"/srx";
        logChannelChange("handle(): url=" + url);

        sendChannelUpdate(context, url);
    }
}
