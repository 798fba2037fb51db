/*
 * Contract for an internal zIPS event handler: getEventName names the event it serves, and
 * handleEvent processes that event with a context and device id, possibly throwing I/O, keystore,
 * algorithm or certificate exceptions.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zips.internal.ZipsInternal;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface ZipsEventHandler {
  public abstract ZipsInternal.zips_event_names getEventName();
  public abstract void handleEvent(Context context, ZipsInternal.zIPSEvent event, String deviceId) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
}
