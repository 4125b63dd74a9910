/*
 * Holds the request settings shared by the app's network calls: an endpoint returned by a native
 * library, fixed branch and currency ids, and a token derived from both ids.
 */
package com.ELRATO

import android.app.Application
import java.security.MessageDigest

class API: Application() {

    companion object {
        /**
         * Companion initializers run in textual order, so the library loads before url calls
         * getKeys on the next lines.
         */
        init {
            System.loadLibrary("api-keys")
        }

        private external fun getKeys(): String

        val url = getKeys()
        val branchId = "1044"
        val currencyId = "1"

        /* Token is the hex SHA-256 digest of "<branchId>+mobileApps+<currencyId>" */
        val token = MessageDigest.getInstance("SHA-256")
            .digest("$branchId+mobileApps+$currencyId".toByteArray())
            .fold("", { str, it -> str + "%02x".format(it) })
    }
}
