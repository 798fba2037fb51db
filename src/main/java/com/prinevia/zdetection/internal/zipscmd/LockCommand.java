/*
 * Handles the lock command by passing the user message and PIN code from the command to the
 * profile listener's lockDevice. If no profile listener is registered, the command is only logged
 * and no lock happens.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandLock;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

public class LockCommand implements ZipsCommandHandler
{

    @Override
    public void handleCommand(Context applicationContext, zIPSCommand zipsCommand, String commandId)
    {

        zCommandLock lockCmd = zipsCommand.getLock();
        String userMsg = lockCmd.getUserMsg();
        String pinCode = lockCmd.getPinCode();
        // Only the user message is logged; the PIN code is not.
        Logger.logInfo("Running command: Lock Device Screen", "usermsg", userMsg);

        // get the profile listener and perform the action.
        if (null != ZDetection2.getProfileListener())
        {
            // The listener is fetched again after the null check.
            ZDetection2.getProfileListener().lockDevice(userMsg, pinCode);
        }
    }

    @Override
    public zips_command_names getCommandName()
    {
        return zips_command_names.COMMAND_LOCK;
    }

}
