/*
 * Loads the native api-keys library at class initialization, reads one string from it through a
 * native method, and caches it for callers of getUrl.
 */
package com.ELRATO;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Keys {

    public static final Companion Companion = new Companion(null);

    private static final String url;

    static {
        // Must run before getKeys, or the native call has no implementation and throws
        // UnsatisfiedLinkError.
        System.loadLibrary("api-keys");
        url = Companion.getKeys();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        // Implemented in the native "api-keys" library.
        private final native String getKeys();

        public final String getUrl() {
            // Returns the string cached once in the static initializer; the native code is not
            // called again.
            return Keys.url;
        }
    }
}
