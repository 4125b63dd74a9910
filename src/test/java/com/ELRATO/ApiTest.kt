/*
 * Checks that API's url, branch id, currency id and token hold the expected values and match the
 * Keys companion. It then sends requests to the server at API.url with the same headers the app
 * uses. The server must answer 200 for the token and 401 for any other value. status opens a plain
 * HttpURLConnection, and reading responseCode is what performs the request.
 */
package com.ELRATO

import com.ELRATO.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before
    fun boot() = Device.boot()

    @Test
    fun credentialsComeFromTheNativeLibraryAndTheServerTakesOnlyTheMatchingToken() {
        assertEquals("http", URL(API.url).protocol)
        val keys: Keys.Companion = Keys.Companion
        assertEquals(API.url, keys.url)
        assertEquals("1044", API.branchId)
        assertEquals("1", API.currencyId)
        // SHA-256 of "1044+mobileApps+1"
        assertEquals("18887f7182ed38438acae2f5e70e1f9bb3bc8383232de08f71a9044dc21c3a8a", API.token)
        assertEquals(200, status(API.token))
        // The reversed token has the same length and characters but a different value, so the 401
        // shows that only an exact match is accepted.
        assertEquals(401, status(API.token.reversed()))
    }

    private fun status(token: String): Int {
        val connection = URL(API.url).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("branchId", API.branchId)
        connection.setRequestProperty("currencyId", API.currencyId)
        return connection.responseCode
    }
}
