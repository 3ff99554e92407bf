/*
 * Loads the classic0280 native library and declares a native wait until the client is ready.
 */
package com.quavanex.slclassic;

public final class ClassicBootstrap {
    private ClassicBootstrap() {
    }

    public static native void awaitReady();

    /** Loads the native client library. */
    public static void start() {
        System.loadLibrary("classic0280");
    }
}
