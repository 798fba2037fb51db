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
        // Only posts an event; whatever subscribes to EulaDeclinedEvent acts on the refusal.
        ZipsBus.post(new EulaDeclinedEvent());
    }
}
