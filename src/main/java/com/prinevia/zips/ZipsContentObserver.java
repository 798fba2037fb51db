/*
 * Content observer that posts a RefreshThreatEvent on ZipsBus for each change notification that
 * carries a URI.
 */
package com.prinevia.zips;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.RefreshThreatEvent;

class ZipsContentObserver extends ContentObserver {

    final ThreatHandler owner;

    ZipsContentObserver(final ThreatHandler owner, final Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // A notification with a null URI posts nothing.
        if (uri != null) {
            ZipsBus.post(RefreshThreatEvent.getInstance());
        }
    }
}
