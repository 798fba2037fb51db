package com.prinevia.zips.ui.activation;

import android.view.View;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.StatsStore;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.ui.util.SchemeUriParser;

class ReActivateClickListener implements View.OnClickListener {
    final ActivationFragment fragment;

    ReActivateClickListener(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.log("reActivateClickListener");
        // Both buttons are disabled and the loader is shown before any state changes.
        fragment.domainLoginButton.setEnabled(false);
        fragment.activateButton.setEnabled(false);
        fragment.loadingView.showSpinner();

        fragment.oldAcceptor = StatsStore.getStringStat("STAT_CURRENT_ACCEPTOR");

        // Only an activation URI is consumed. It is removed from the sticky store so it is handled
        // once, the config store is reset and the session logged out; on LOGGED_OUT,
        // processLoggedOut logs in with it. Any other value leaves schemeHelper null.
        fragment.schemeHelper = ZipsBus.getSticky(SchemeUriParser.class);
        if (fragment.schemeHelper != null && fragment.schemeHelper.isActivationUri()) {
            ZipsBus.removeSticky(fragment.schemeHelper);
            ZDetection2.resetConfigStore(fragment.getContext());
            ZDetection2.logout(fragment.getContext());
        }
        else {
            fragment.schemeHelper = null;
        }
    }
}
