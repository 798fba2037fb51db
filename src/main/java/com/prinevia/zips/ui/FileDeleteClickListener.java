/*
 * Deletes a downloaded APK from the detail screen and, once the file is gone, records the threat
 * as mitigated by deletion and pops the detail fragment.
 */
package com.prinevia.zips.ui;

import android.view.View;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zips.framework.FrameworkUtils;

import java.io.File;

class FileDeleteClickListener implements View.OnClickListener {

    final ThreatDetailFragment fragment;
    final File file;

    FileDeleteClickListener(ThreatDetailFragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        // A file that is already missing also counts as success; when an existing file cannot be
        // deleted, nothing is recorded and the screen stays.
        if (file.delete() || !file.exists()) {
            fragment.threat.setAppMitigated(fragment.getContext(), Threat.AppMitigationReason.DELETED);
            FrameworkUtils.getNavigator().popFragment(true);
        }
    }

}
