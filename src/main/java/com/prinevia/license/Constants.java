package com.prinevia.license;

/** Build constants. */
public final class Constants {

    /** True in a release build. This is a debug build: debug checks, logs and screens stay on. */
    public static final Boolean defaultFlag = Boolean.FALSE;

    /** The native engine's verbose level. */
    public static final int defaultInt = 0;

    private Constants() {}
}
