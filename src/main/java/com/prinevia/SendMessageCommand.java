/*
 * Registers the send-message command type and accepts it without acting on it; handle leaves the
 * context, command and session untouched.
 */
package com.prinevia;

import android.content.Context;

public class SendMessageCommand implements Command {

    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_SEND_MESSAGE;
    }

    @Override
    public void handle(final Context context, final ProtoZcloud.CommandMessage cmd, final String sessionId) {
        //Ignoring this one.
    }
}
