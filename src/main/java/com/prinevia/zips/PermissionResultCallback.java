/*
 * Receives the outcome of a permission check started by PermissionRequestCallback. The
 * justification screen intent is taken from ZipsApp, and the three result lists are only logged,
 * one line per name.
 */
package com.prinevia.zips;

import android.content.Intent;

import com.prinevia.logging.PermissionListener;

import java.util.List;

class PermissionResultCallback implements PermissionListener
{
    final PermissionRequestCallback owner;

    PermissionResultCallback(PermissionRequestCallback owner)
    {
        this.owner = owner;
    }

    @Override
    public Intent getJustificationIntent()
    {
        return ZipsApp.getInstance().getJustificationIntent();
    }

    @Override
    public void onPermissionsChecked(List<String> granted,
                                    List<String> denied,
                                    List<String> deniedDontAskAgain)
    {
        ZipsApp.logDebug("\tonPermissionResult()");

        // Each list may be null on its own; a null list logs nothing and the others are still
        // logged.
        if (granted != null)
        {
            for (String name : granted)
            {
                ZipsApp.logDebug("\t\t" + name + " granted");
            }
        }

        if (denied != null)
        {
            for (String name : denied)
            {
                ZipsApp.logDebug("\t\t" + name + " denied");
            }
        }

        if (deniedDontAskAgain != null)
        {
            for (String name : deniedDontAskAgain)
            {
                ZipsApp.logDebug("\t\t" + name + " denied dont ask again");
            }
        }
    }

}
