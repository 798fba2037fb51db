package com.prinevia.zips;

/**
 * A signing certificate's public key and subject, handed to the native side (which reads the
 * fields by name).
 */
public class ZIAPSignature {
    public byte[] publicKey;
    public String subjectName;

    public ZIAPSignature() {
    }
}
