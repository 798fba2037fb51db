/*
 * Handles server error commands but acts only on the UNAUTH code; other codes are dropped without
 * logging. For UNAUTH it logs the error, clears the zcloud preferences and stops detection. It
 * then sleeps five seconds on the calling thread and queues a standard login with the application
 * context and no listener.
 */
package com.prinevia;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.cloud.LoginHandler;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;

public class ServerErrorCommand implements Command {

    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_ERROR_OCCURED;
    }

    @Override
    public void handle(final Context context, final ProtoZcloud.CommandMessage cmd, final String sessionId) {
        if (cmd.getError().getCode() == ProtoZcloud.ErrorCode.UNAUTH) {
            Logger.logInfo("Running command: SERVER ERROR",
                    "message", cmd.getError().getMessage(),
                    "error", cmd.getError().getCode().name(),
                    "code", cmd.getError().getCode().getNumber());
            Logger.logError("!! SERVER ERROR : UNAUTH : LOGGING OUT USER !!");

            // We want to reset the cloud and have the user relog in.

            // Remove the stored cloud preferences.
            SharedPreferences preferences = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
            // commit() blocks until the cleared preferences are written, so the queued login below
            // sees them already empty.
            preferences.edit().clear().commit();

            // Stop detection
            ZDetection2.stopDetection();
            // Wait a little before logging in again.
            try { Thread.sleep(5000L); } catch (InterruptedException e) { Logger.logException("ErrorOccured GeneralCommandHandler", e); }

            Logger.logInfo("Queuing standard re-login");
            ZDetection2.queueStandardLogin(context.getApplicationContext(), (LoginHandler.LoginListener) null);
        }
    }
}
