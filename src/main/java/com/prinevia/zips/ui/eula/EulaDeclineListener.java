/*
 * Click handler for the decline button: it posts a decline event on the app bus, then reaches the
 * host activity through the held fragment to run its Back handling.
 */
package com.prinevia.zips.ui.eula;

import android.view.View;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events.messages.EulaDeclinedEvent;

class EulaDeclineListener implements View.OnClickListener {

    final EulaFragment fragment;

    EulaDeclineListener(EulaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ZipsBus.post(new EulaDeclinedEvent());
        // Declining leaves the app as Back does on this screen.
        fragment.getActivity().onBackPressed();
    }
}
