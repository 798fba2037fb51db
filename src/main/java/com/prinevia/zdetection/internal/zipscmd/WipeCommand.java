/*
 * Registers a handler for the wipe command whose handleCommand ignores all of its arguments and
 * returns at once, so receiving this command changes nothing on the device.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class WipeCommand implements ZipsCommandHandler {

    @Override
    public ZipsZcloud.zips_command_names getCommandName() {
        return ZipsZcloud.zips_command_names.COMMAND_WIPE;
    }

    @Override
    public void handleCommand(Context context, ZipsZcloud.zIPSCommand command, String metaData) {
        // No action is taken for this command.
        return;
    }
}
