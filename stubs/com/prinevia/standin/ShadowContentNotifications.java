// Stands in for Android's content service observer tree: a change notified on a URI reaches the
// observers registered on that URI, those on its ancestors that asked for descendants, and every
// observer registered on a URI below it (authority and path segments under the changed one).
// Robolectric's ShadowContentResolver reaches only the first two; this adds the observers below,
// each told of the changed URI, as Android does.
package com.prinevia.standin;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Objects;

@Implements(ContentResolver.class)
public class ShadowContentNotifications extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        List<String> changed = uri.getPathSegments();
        List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        for (Object entry : entries) {
            Uri registered = ReflectionHelpers.getField(entry, "uri");
            ContentObserver other = ReflectionHelpers.getField(entry, "observer");
            List<String> segments = registered.getPathSegments();
            if (other != observer && Objects.equals(registered.getAuthority(), uri.getAuthority())
                    && segments.size() > changed.size() && segments.subList(0, changed.size()).equals(changed)) {
                other.dispatchChange(false, uri);
            }
        }
    }
}
