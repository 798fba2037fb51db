/*
 * Passes an Android Intent to bus subscribers unchanged; unlike most events here it is built with
 * the public constructor rather than a factory.
 */
package com.prinevia.zips.events2;

import android.content.Intent;

public class ZipsIntentEvent {
    private Intent intent;

    public ZipsIntentEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        return "ZipsIntent: intent=" + intent;
    }
}
