/*
 * Content observer that turns each change notification into a RefreshThreatEvent on ZipsBus;
 * onChange runs on the Handler given to the constructor.
 */
package com.prinevia.zips;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.RefreshThreatEvent;

class ThreatLogObserver extends ContentObserver {

    final ThreatHandler owner;

    ThreatLogObserver(final ThreatHandler owner, final Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        ThreatHandler.log("  ThreatLog - ContentObserver:onChanged:" + uri);
        // Posts even when uri is null, unlike ZipsContentObserver.
        ZipsBus.post(RefreshThreatEvent.getInstance());
    }
}
