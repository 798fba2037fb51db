/*
 * Click handler for the license accept button: it posts an acceptance event on the app bus and
 * leaves all further handling to subscribers.
 */
package com.prinevia.zips.ui.eula;

import android.view.View;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events.messages.EulaAcceptedEvent;

class EulaAcceptListener implements View.OnClickListener {

    final EulaFragment fragment;

    EulaAcceptListener(EulaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ZipsBus.post(new EulaAcceptedEvent());
    }
}
