/*
 * Lazily created single instance: getInstance creates it on the first call and returns the stored
 * object after that. getTag returns null.
 */
package com.prinevia.zips;

class ZipsInfoSingleton {

    private static ZipsInfoSingleton instance;

    private ZipsInfoSingleton() {}

    public static ZipsInfoSingleton getInstance() {
        if (ZipsInfoSingleton.instance == null) {
            ZipsInfoSingleton.instance = new ZipsInfoSingleton();
        }

        return ZipsInfoSingleton.instance;
    }

    String getTag() {
        return null;
    }
}
