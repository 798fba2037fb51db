/*
 * Click handler that asks the system to uninstall the package named by the fragment's threat,
 * starting ACTION_DELETE with a package URI such as package:com.example.app.
 */
package com.prinevia.zips.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class UninstallClickListener2 implements View.OnClickListener {

    final ThreatDetailFragment fragment;

    UninstallClickListener2(final ThreatDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final Uri packageURI = Uri.parse("package:" + fragment.threat.getPackageName());
        final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        fragment.startActivity(uninstallIntent);
    }
}
