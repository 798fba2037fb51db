/*
 * Relaunches the installer activity's intent through launchAndroidInstaller when clicked. The new
 * intent copies only the action, data URI and MIME type, so extras and flags of the original are
 * not carried over.
 */
package com.prinevia.zips;

import android.content.Intent;
import android.view.View;

class PackageInstallClickListener implements View.OnClickListener
{
    final ZipsPackageInstaller installer;

    PackageInstallClickListener(ZipsPackageInstaller installer)
    {
        this.installer = installer;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            Intent intent = new Intent(installer.getIntent().getAction());
            intent.setDataAndType(installer.getIntent().getData(), installer.getIntent().getType());
            installer.launchAndroidInstaller(intent);
        }
        catch (Exception e)
        {
            ZipsPackageInstaller.log("Exception: " + e);
        }
        // Reached after both a successful launch and a logged exception.
        installer.finish();
    }
}
