// Stands in for Android's layout of shared storage: on a device the public directories (Download,
// Pictures, ...) are folders of the external storage directory, getExternalStoragePublicDirectory(type)
// being getExternalStorageDirectory()/type; Robolectric's own shadow puts them in an unrelated folder.
package com.prinevia.standin;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class ShadowSharedStorage extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return new File(Environment.getExternalStorageDirectory(), type);
    }
}
