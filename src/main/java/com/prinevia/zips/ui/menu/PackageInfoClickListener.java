/*
 * Flips the enabled state of the ZipsPackageInstaller component, then updates the label with the
 * result.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;

import com.prinevia.zips.ZipsPackageInstaller;
import com.prinevia.zips.ui.util.ActivityOrientation;
import com.prinevia.zips.ui.util.UiTextHelper;

class PackageInfoClickListener implements View.OnClickListener {
    final AdvancedDetailsActivity activity;

    PackageInfoClickListener(AdvancedDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {

        ActivityOrientation.toggleActivityEnabled(ZipsPackageInstaller.class);

        // The state is read back after the toggle rather than inverted locally, so the label shows
        // the component's real state even if the toggle had no effect.
        activity.packageInstallerView.setText(UiTextHelper.getEnabledString(view.getContext(),
                                                                            ActivityOrientation.isActivityEnabled(ZipsPackageInstaller.class)));
    }
}
