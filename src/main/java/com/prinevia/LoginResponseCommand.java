/*
 * Handles the login-response command by saving the new auth token from the command's AuthResponse
 * through the CloudManager singleton, without checking the token's value.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.cloud.CloudManager;
import com.prinevia.logging.Logger;

public class LoginResponseCommand implements Command {
    @Override
    public ProtoZcloud.CommandType getType() {
        return ProtoZcloud.CommandType.COMMAND_LOGIN_RESPONSE;
    }

    @Override
    public void handle(final Context context, final ProtoZcloud.CommandMessage cmd, final String sessionId) {
        final ProtoZcloud.AuthResponse authResponse = cmd.getAuthResponse();
        Logger.logInfo("Running command: handle login response");
        CloudManager.getInstance().saveAuthToken(context, authResponse.getNewAuthToken());
    }
}
