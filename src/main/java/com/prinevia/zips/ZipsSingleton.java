/*
 * Lazily created single instance: getInstance creates it on the first call and returns the stored
 * object after that. getLabel returns an empty string.
 */
package com.prinevia.zips;

class ZipsSingleton {

    private static ZipsSingleton instance;

    private ZipsSingleton() {}

    public static ZipsSingleton getInstance() {
        if (ZipsSingleton.instance == null) {
            ZipsSingleton.instance = new ZipsSingleton();
        }

        return ZipsSingleton.instance;
    }

    String getLabel() {
        return "";
    }
}
