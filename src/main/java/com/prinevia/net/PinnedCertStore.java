package com.prinevia.net;

import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zips.CertificateHostVerifier;
import com.prinevia.zips.ZTrustManager;
import com.prinevia.zips.Zcloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PinnedCertStore {
    private static PinnedCertStore instance = null;

    /**
     * The TLS SSLContext handed out by this store.
     */
    private SSLContext sslContext;

    /**
     * A KeyStore containing the currently pinned certificates.
     */
    private KeyStore keyStore;

    /**
     * The host names of the currently pinned certificates.
     */
    private HashSet<String> hostNames;

    /**
     * The currently pinned certificates.
     */
    private HashSet<Certificate> certificates;
    private boolean hashesLoaded;
    private HashSet hashes;
    private HashSet storedHashes;

    /**
     * A TrustManagerFactory initialized with the pinned certificates.
     */
    private TrustManagerFactory trustManagerFactory;

    /**
     * Private Constructor creates pinned cert list using supported certificates in the config class
     * Throws Exceptions if anything goes wrong
     **/
    private PinnedCertStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        //Init holders...
        sslContext = SSLContext.getInstance("TLS");
        keyStore = null;
        hostNames = new HashSet<String>();
        certificates = new HashSet<Certificate>();
        hashes = new HashSet<String>();
        storedHashes = new HashSet<String>();
        this.hashesLoaded = false;

        log("PinnedCertStore()");

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            String certs = ZDetection2.getConfig().getSupportedCertificates();
            String entryMessage;

            if (TextUtils.isEmpty(certs)) {
                certs = ZDetection2.getSafeConfig().getSupportedCertificates();
                entryMessage = "\tUsing Default certs in ziap";

            } else {
                entryMessage = "\tUsing custom certs from the implemented Configuration";

            }

            //Load the supported certificates int our internal object..
            log(entryMessage);
            addCertificates(certs);
            //at the end of the day, see if we have any certs someone has pushed down to the configuration locally.
            //these will add onto the pinnedest certs
            loadFromStorage();

            // Create TrustManager that trusts the CAs in the KeyStore
            log("\tCreate TrustManager...");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            this.trustManagerFactory = tmf;


        } catch (Exception ex1) {
            log("\tException: " + ex1);
            throw ex1;
        }
    }

    /**
     * Returns the singleton instance of the PinnedCertStore object, and creates one if necessary.
     */
    public static synchronized PinnedCertStore getInstance() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (instance == null) {
            instance = new PinnedCertStore();
        }
        return instance;
    }

    private static void log(String msg) {
        Logger.logInfo("PinnedCertStore: " + msg);
    }


    private void addCertificates(String certs) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        if (certs == null) {
            return;
        }
        String splitCert[] = certs.split("-----BEGIN CERTIFICATE-----");
        int i;
        for (i = 0; i < splitCert.length; i++) {
            log("\t" + i + ":" + splitCert[i]);
            if (TextUtils.isEmpty(splitCert[i])) {
                log("\t\tEmpty entry...");
            } else {

                splitCert[i] = "-----BEGIN CERTIFICATE-----" + splitCert[i];

                ByteArrayInputStream bi = new ByteArrayInputStream(splitCert[i].getBytes("UTF-8"));
                try {
                    Certificate cert;
                    log("\tGenerating Certificate(" + i + "): ");
                    cert = certFactory.generateCertificate(bi);
                    X509Certificate c = (X509Certificate) cert;
                    String alias = "ca" + keyStore.size();
                    log("\t" + alias + "=" + c.getSubjectDN().getName());
                    log("\tCreate a new KeyStore alias: " + alias);
                    keyStore.setCertificateEntry(alias, c);
                    certificates.add(c);

                    List<String> hosts = CertificateHostVerifier.getHostnames(c);
                    if (hosts != null) {
                        log("\tAdding host: " + hosts.size());
                        hostNames.addAll(hosts);
                    }
                    //create hash
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] encodedPublicKey = c.getPublicKey().getEncoded();
                    md.update(encodedPublicKey, 0, encodedPublicKey.length);
                    String publicKeyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    log("\tPublic key hash=" + publicKeyHash);
                    hashes.add(publicKeyHash);

                } finally {
                    bi.close();
                }
            }
        }
    }


    /**
     * Return the singleton SSLContext object.
     */
    public SSLContext getSslContext() {
        try {
            sslContext.init(null, new TrustManager[]{new ZTrustManager()}, null);
        } catch (KeyManagementException e) {
            Logger.logError("PinnedCertStore: " + e.getMessage());
        }
        return sslContext;
    }

    /**
     * Return the singleton SSLContext object with your supplied TrustManager
     *
     * @throws KeyManagementException - can occur if you init the SSLContext with your new
     *                                TrustManager
     */
    public SSLContext getSslContextWith(ZTrustManager trustManager) throws KeyManagementException {
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        return sslContext;
    }


    /**
     * This method adds the certificate to the pinnedCertStore and re sets the TrustManagerFactory
     * instance to refresh the array of the TrustManagers with the new pinnedCert included
     *
     * @param cert - The certificate to be added to the pinned cert store
     */
    public void addCert(String cert) {
        try {
            addCertificates(cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            this.trustManagerFactory = tmf;
        } catch (Exception e) {
            Logger.logErrorException("PinnedCertStore addCert", e);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Error adding cert to pinned cert store");
        }

    }


    /**
     * Return true if this certificate chain is one of the pinned certificates.
     */
    public boolean containsCertificate(X509Certificate[] certChain) {
        int i;
        for (i = 0; i < certChain.length; i++) {
            if (certificates.contains(certChain[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean hasStoredHash(String publicKeyHash) {

        if (this.storedHashes.contains(publicKeyHash)) {
            return true;
        }
        return false;
    }


    /**
     * Return true if the hostName is matched in the hostName set, false otherwise.
     */
    public boolean matchesHost(String hostName) {
        Iterator<String> it = this.hostNames.iterator();
        while (it.hasNext()) {
            String name = it.next();
            if (hostName.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return an array of TrustManagers that have been initialized with the pinned certificates.
     */
    public TrustManager[] getTrustManagers() {
        TrustManager[] trustManagers = null;
        if (this.trustManagerFactory != null) {
            trustManagers = this.trustManagerFactory.getTrustManagers();
        }
        return trustManagers;
    }

    public boolean isHashesLoaded() {
        return this.hashesLoaded;
    }

    public boolean isPinnedHash(String hash) {
        return this.hashes.contains(hash);
    }


    public void loadFromStorage() {
        //now add the certs stored by Zcloud
        String storedCert = Zcloud.readCerts();

        if (storedCert.length() > 0) {
            try {
                //Pass the local cert down to the instance of pincert store
                addCertificates(storedCert);
            } catch (Exception e) {
                Logger.logErrorException("PinnedCertStore addCert", e);
                ZDetection2.logMessage(ZLogLevel.DEBUG, "Error adding certs from storage to pinned cert store");

            }
        }


        // Add public Key hashes to our cache
        String storedHashes[] = Zcloud.readPublicKeyHashes();

        if (storedHashes != null) {
            log("readCertsFromStorage: read hashes=" + storedHashes.length);

            for (String pHash : storedHashes) {
                addPublicKeyHash(pHash);
            }
        }
    }

    public void addPublicKeyHash(String publicKeyHash) {
        //public keys must contain a "\n"
        int pos = publicKeyHash.indexOf('\n');
        if (pos >= 0) {
            String hash = publicKeyHash.substring(pos + 1);
            log("setPublicKeyHashes: add=" + hash);
            this.storedHashes.add(hash);
            this.hashesLoaded = true;
        }
    }

    public void clearPins() {
        this.hashes.clear();
        this.storedHashes.clear();
    }


}
