/*
 * Handles the sinkhole-settings command by taking the settings from the command and handing them
 * to a new SinkholeSettingsWriter, which is started with this handler as its first argument.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.logging.Logger;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class SinkholeSettingsCommand implements ZipsCommandHandler {

    private final String logPrefix = "UpdateSinkholeSettings: ";

    final void logInfo(String message) {
        Logger.logInfo(logPrefix + message);
    }

    @Override
    public ZipsZcloud.zips_command_names getCommandName() {
        return ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS;
    }

    @Override
    public void handleCommand(Context context, ZipsZcloud.zIPSCommand command, String metaData) {
        ZipsZcloud.SinkholeSettings sinkholeSettings = command.getSinkholeSettings();
        // The writer is started right away and its result is not awaited or checked here; metaData
        // is not used.
        new SinkholeSettingsWriter(this, context, sinkholeSettings).start();
    }
}
