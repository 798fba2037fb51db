/*
 * Accepts a TLS server chain only when every trust manager from PinnedCertStore passes it and at
 * least one of its certificates matches a pin held by that store. checkServerTrusted stores the
 * chain and a whitelist flag in instance fields. HasWhitelistedCert and getCertAccepted read those
 * fields back, so they reflect the most recent check and are false or null before one has run.
 * getAcceptedIssuers merges the issuers of the same delegate managers.
 */
package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.net.PinnedCertStore;
import com.prinevia.logging.Logger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ZTrustManager implements X509TrustManager {

  private boolean isWhitelistCertFound = false;
  private X509Certificate[] certAccepted;

  public boolean HasWhitelistedCert() {
    return isWhitelistCertFound;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] xcs, String string) {

  }

  @Override
  public void checkServerTrusted(X509Certificate[] xcs, String string) throws java.security.cert.CertificateException {
    certAccepted = xcs;
    Logger.logInfo("checkServerTrusted: DN=" + xcs[0].getIssuerDN());

    TrustManager[] trustManagers = new TrustManager[0];

    try {

      trustManagers = PinnedCertStore.getInstance().getTrustManagers();

    } catch (Exception e) {
      Logger.logError("checkServerTrusted: " + e.getMessage());
    }

    boolean hasWhitelistCerts = false;

    try {
      hasWhitelistCerts = PinnedCertStore.getInstance().isHashesLoaded();
    } catch (Exception e) {
      Logger.logError("checkServerTrusted: exception=" + e);

    }

    try {

      // Each delegate must accept the chain, and the first CertificateException is rethrown below,
      // so pin matching never runs for a chain a delegate rejects.
      for (TrustManager tm : trustManagers) {
        ((X509TrustManager) tm).checkServerTrusted(xcs, string);
      }
    } catch (CertificateException certEx) {
      // A platform rejection is rethrown even when the store reports hashes loaded.
      if (hasWhitelistCerts) {
        Logger.logError("checkServerTrusted: has whitelisted cert.");
      }
      throw certEx;
    }

    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      boolean isPinned = false;
      boolean isPinnedByCert = false;

      for (int i = 0; i < xcs.length; i++) {
        byte[] publickey = xcs[i].getPublicKey().getEncoded();
        md.update(publickey, 0, publickey.length);
        // digest() hashes the encoded public key and resets md, so each certificate gets its own
        // SHA-256. The 32-byte result becomes a 44-character Base64 pin with no line breaks.
        String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

        isPinned = PinnedCertStore.getInstance().isPinnedHash(pin);
        // This looks up the whole chain rather than xcs[i], so its result is the same on every
        // pass.
        isPinnedByCert = PinnedCertStore.getInstance().containsCertificate(xcs);
        // This is overwritten on every pass, so the flag ends up describing the last certificate
        // hashed before the loop stopped.
        isWhitelistCertFound = PinnedCertStore.getInstance().hasStoredHash(pin);

        Logger.logInfo("checkServerTrusted, pinned in public key=" + isPinned + ", pinned in cert=" + isPinnedByCert + ", whitelist=" + isWhitelistCertFound);

        if (isPinned || isPinnedByCert) {
          Logger.logInfo("checkServerTrusted: cert is pinned.");
          break;
        }
      }

      // Both flags are false here only when no certificate matched, either by key hash or by
      // whole-chain lookup, so the chain is rejected.
      if (!isPinned && !isPinnedByCert) {
        Logger.logError("This is not one of pinned cert.");
        throw new CertificateException("No pinned cert found: invalid certificate exception.");
      }

      return;

    } catch (NoSuchAlgorithmException ex) {
      Logger.logError("Cannot generate hash. ");
      throw new CertificateException("Cannot generate hash.", ex);
    } catch (KeyStoreException | IOException ex) {
      Logger.logError("Cannot generate key store. ");
      throw new CertificateException("Cannot generate key store.", ex);
    }

  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    List<X509Certificate> issuers = new ArrayList<>();
    try {
      for (TrustManager tm : PinnedCertStore.getInstance().getTrustManagers()) {
        issuers.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
      }
    } catch (Exception e) {
      Logger.logError("getAcceptedIssuers: " + e.getMessage());
    }
    return issuers.toArray(new X509Certificate[0]);
  }

  public X509Certificate[] getCertAccepted() {
    return certAccepted;
  }

}
