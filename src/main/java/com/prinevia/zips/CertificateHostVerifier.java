/*
 * Pulls host names out of X.509 certificates and supplies a HostnameVerifier. Both static helpers
 * split the string form of the subject distinguished name on commas. One returns the first common
 * name; the other collects every common name plus the DNS subject-alternative names. verify does
 * no matching of its own and defers to HttpsURLConnection's default verifier, so neither helper
 * takes part in it.
 */
package com.prinevia.zips;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.prinevia.logging.Logger;

/** Host name verifier. */
public class CertificateHostVerifier implements HostnameVerifier {

    private static String commonNamePrefix = "CN=";

    /**
     * Returns the text after the first comma-separated token that begins exactly with CN=, or null
     * if there is none; e.g. CN=a.b,O=c gives a.b. A token with a space before CN= does not match
     * here.
     */
    public static String getCommonName(Principal principal) {
        // here we already have DN
        String[] tokens = principal.toString().split(",");
        for (String s : tokens) {
            if (s.startsWith(commonNamePrefix)) {
                String commonName = s.substring(commonNamePrefix.length(), s.length());
                Logger.logDebug("getCNFromSubject: CN=" + commonName);
                return commonName;
            }
        }
        return null;
    }

    public static List<String> getHostnames(Certificate certificate) {
        List<String> hosts = new ArrayList<>();
        // The cast happens before the try, so a non-X.509 certificate throws ClassCastException to
        // the caller. A failure inside the try returns whatever names were gathered up to that
        // point.
        X509Certificate x509Certificate = (X509Certificate) certificate;
        Pattern cn_regex = Pattern.compile("( )*CN="); // start from 0+ spaces
        String[] tokens = x509Certificate.getSubjectDN().toString().split(",");
        try {
            for (String token : tokens) {
                Matcher matcher = cn_regex.matcher(token);
                if (matcher.find()) {
                    // Strips leading spaces, CN= and any asterisks, so " CN=*.a.b" becomes ".a.b".
                    String hostname1 = token.replaceFirst("( )*CN=(\\*)*", "");
                    Logger.logDebug("getHostFromCertificates: " + "CN=" + hostname1);
                    hosts.add(hostname1);
                }
            }

            Collection<List<?>> entries = x509Certificate.getSubjectAlternativeNames();
            if (entries != null) {
                for (List<?> entry : entries) {
                    // Type 2 is the dNSName choice of an X.509 GeneralName; every other entry type
                    // is skipped.
                    if (((Integer) entry.get(0)) == 2) {
                        // A DNS name is skipped when its form without one leading asterisk is
                        // already listed, but an added name keeps its asterisk; e.g. with .a.b
                        // already listed, *.a.b is not added.
                        if (entry.get(1) instanceof String && !hosts.contains(((String) entry.get(1)).replaceFirst("^\\*", ""))) {
                            hosts.add((String) entry.get(1));
                            Logger.logDebug("getHostFromCertificates: DNS=" + entry.get(1));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logDebug("getHostFromCertificates: can't get alternative names");
        }
        return hosts;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
