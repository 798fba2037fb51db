package com.prinevia.command;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.net.PinnedCertStore;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Replaces the pinned public key hashes with the list carried by the event.
 */
public class SetPublicKeyHashesCommand implements ZipsEventHandler {
    private static void logHashes(String str) {
        Logger.logInfo("SetPublicKeyHashes: " + str);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_SET_PUBLIC_KEY_HASHES;
    }

    @Override
    public void handleEvent(Context context, ZipsInternal.zIPSEvent aIPSEvent, String module) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        logHashes("handle:" + module);
        List<ZipsZcloud.CertDetails> certs = aIPSEvent.getActionSetPublicKeyHashes().getCertDetailsList();
        logHashes("handle: cert count=" + certs.size());

        // Pins are cleared first. An empty list leaves no pins, and an exception partway through
        // leaves only the hashes added so far.
        PinnedCertStore.getInstance().clearPins();
        for (ZipsZcloud.CertDetails currentCertificate : certs) {
            logHashes("add public key hash=" + currentCertificate.getPublicKeyHash() + " for CN=" + currentCertificate.getCname());
            // Each entry is the CN, then a newline, then the hash.
            PinnedCertStore.getInstance().addPublicKeyHash(currentCertificate.getCname() + "\n" + currentCertificate.getPublicKeyHash());
        }
        // The update time is recorded only after every hash has been added; an exception skips it.
        StatsStore.setLongStat("STAT_CERT_UPDATE_DATE", System.currentTimeMillis());
    }
}
