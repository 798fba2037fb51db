/*
 * Click handler for the pinned danger zone entry; it calls the dashboard's hideActionContainer,
 * which opens the danger zone map without a new camera position.
 */
package com.prinevia.zips.ui.dashboard;

import android.view.View;

/** Opens the danger zone map. */
class DangerZoneClickListener implements View.OnClickListener
{
    final DashboardFragment fragment;

    DangerZoneClickListener(DashboardFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        fragment.hideActionContainer();
    }
}
