/*
 * Click handler that asks the system to uninstall a package. It starts an ACTION_DELETE intent
 * with a "package:" URI built from the name, then calls popQueuedIntent right away without waiting
 * for the uninstall to finish.
 */
package com.prinevia.zips.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class UninstallClickListener implements View.OnClickListener {

    final ThreatPopupActivity activity;
    final String packageName;

    UninstallClickListener(ThreatPopupActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public void onClick(View v) {
        // The scheme "package:" followed by the package name is the URI form that ACTION_DELETE
        // expects.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        activity.startActivity(uninstallIntent);
        activity.popQueuedIntent();
    }
}
