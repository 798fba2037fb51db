package com.prinevia;

public final class InstanceHolder {
    /**
     * One EntityMapper, created when the class loads and returned by every getInstance call.
     */
    private static EntityMapper instance = new EntityMapper();

    public static EntityMapper getInstance(){
        return instance;
    }
}
