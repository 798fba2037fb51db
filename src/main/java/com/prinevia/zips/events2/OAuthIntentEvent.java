/*
 * Hands an Android Intent, typically from an OAuth redirect, to bus subscribers along with its
 * data Uri.
 */
package com.prinevia.zips.events2;

import android.content.Intent;
import android.net.Uri;

public class OAuthIntentEvent {
    private Intent intent;
    private Uri data;

    private OAuthIntentEvent(Intent intent) {
        // The data Uri is read once here, so the intent must be non-null, and later changes to the
        // intent's data are not seen by getData().
        this.data = intent.getData();
        this.intent = intent;
    }

    public static OAuthIntentEvent of(Intent intent) {
        return new OAuthIntentEvent(intent);
    }

    public Intent getIntent() {
        return intent;
    }

    public Uri getData() {
        return data;
    }

    @Override
    public String toString() {
        return "OAuthIntentEvent: " + intent;
    }
}
