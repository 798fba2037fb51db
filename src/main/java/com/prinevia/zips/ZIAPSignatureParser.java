/*
 * Reads an X.509 certificate from bytes and pulls out the public key number, the modulus for RSA
 * or y for DSA. Leading zero bytes are stripped, and the value is stored with the subject name in
 * a ZIAPSignature. Parsing first uses the default certificate factory and retries once with the
 * provider named BC if that yields no certificate.
 */
package com.prinevia.zips;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ZIAPSignatureParser {

        private static String LOG_TAG = ZIAPSignatureParser.class.getSimpleName();

        /**
         * Any later failure, including a certificate that never parsed, is logged and returns
         * null. Key types other than RSA and DSA leave publicKey null.
         */
        public static ZIAPSignature getPublicKey(byte[] data)
        {
                ZIAPSignature ret = null;
                CertificateFactory certFactory = null;
                X509Certificate cert = null;
                int nTry = 0;
                Logger.logDebug(LOG_TAG,"getPublicKey="+data.length);
                do {
                        try {
                                if(nTry > 0) {
                                        Logger.logDebug(LOG_TAG,"getPublicKey: using BC instance.");
                                        certFactory = CertificateFactory.getInstance("X.509", "BC");
                                } else {
                                        certFactory = CertificateFactory.getInstance("X.509");
                                }
                                InputStream in =  new ByteArrayInputStream(data);
                                cert = (X509Certificate)certFactory.generateCertificate(in);
                        } catch (Exception ex) {
                                Logger.logError(LOG_TAG,"getPublicKey: generating cert failed: " + ex);
                        }

                        nTry++;
                } while (nTry < 2 && cert == null && certFactory.getProvider().getName().equals("BC") == false);

                try {
                        PublicKey pk = cert.getPublicKey();
                        // Rebuilding the key through a KeyFactory for its algorithm gives the
                        // typed RSA or DSA interface used below.
                        X509EncodedKeySpec specK = new X509EncodedKeySpec(pk.getEncoded());

                        byte[] publicKey = null;
                        BigInteger y;
                        BigInteger mod;
                        KeyFactory keyFact = KeyFactory.getInstance(pk.getAlgorithm());

                        if (pk.getAlgorithm().compareTo("RSA") == 0) {
                                RSAPublicKey genK = (RSAPublicKey) keyFact.generatePublic(specK);
                                mod = genK.getModulus();
                                // toByteArray is big-endian two's complement and prepends a zero
                                // byte when the top bit is set, so a 2048-bit modulus gives 257
                                // bytes before removeZeros trims it to 256.
                                publicKey = mod.toByteArray();
                        } else if (pk.getAlgorithm().compareTo("DSA") == 0) {
                                DSAPublicKey genK = (DSAPublicKey) keyFact.generatePublic(specK);
                                y = genK.getY();
                                publicKey = y.toByteArray();
                        }

                        ret = new ZIAPSignature();
                        ret.publicKey = removeZeros(publicKey);
                        ret.subjectName = cert.getSubjectDN().toString();
                } catch (Exception ex) {
                        ZDetection2.logMessage(ZLogLevel.DEBUG, "getPublicKey: exception occurred");
                        Logger.logErrorException(LOG_TAG + " getPublicKey: exception occurred", ex);
                }

                return ret;
        }

        /**
         * Strips every leading zero byte. The input array is returned as-is when there are none,
         * an all-zero array becomes empty, and null passes through.
         */
        public static byte[] removeZeros(byte[] data)
        {
                if(data == null)
                        return data;
                int i = 0;
                while(i < data.length && data[i] == 0)
                        i++;

                return i > 0 ? Arrays.copyOfRange(data, i, data.length) : data;
        }

}
