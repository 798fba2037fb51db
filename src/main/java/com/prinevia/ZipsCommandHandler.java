/*
 * Contract for a cloud command handler: it names the command it serves and handles it with
 * context, command and sender id.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zips.zcloud.ZipsZcloud;

public interface ZipsCommandHandler {
    public abstract ZipsZcloud.zips_command_names getCommandName();
    public abstract void handleCommand(Context context, ZipsZcloud.zIPSCommand command, String senderId);
}
