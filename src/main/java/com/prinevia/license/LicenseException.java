package com.prinevia.license;

/** A licence refused: not readable, or out of date. Unchecked. */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
