package com.prinevia;

import nl.qbusict.cupboard.Cupboard;

public final class InstanceHolder {
    /**
     * One Cupboard, created when the class loads and returned by every getInstance call.
     */
    private static Cupboard instance = new Cupboard();

    public static Cupboard getInstance(){
        return instance;
    }
}
