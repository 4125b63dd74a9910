/*
 * Covers behaviour specific to the slot screen. MainActivity shows it first, so each test uses
 * Screens.shown without opening a menu entry. It checks the WebView settings, that a connection
 * timeout loads another of the slot item's urls, that the file chooser launches an image picker
 * and returns the result to the page, the timing window for a second back press, and that an
 * offline refresh keeps the page. error builds a WebResourceError with a timeout code and the
 * given description.
 */
package com.ELRATO

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebViewClient
import com.ELRATO.stubs.Device
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlotScreenTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        Device.boot()
        main = Device.start().second
    }

    @Test
    fun pageRunsWithTheAppsUserAgentJavaScriptDomStorageAndNoCache() {
        val settings = Screens.webView(Screens.shown(main)).settings
        // The user agent must start with the app's marker and a space, and anything may follow.
        assertTrue(settings.userAgentString, settings.userAgentString.startsWith("ANDROID_MOBILE_USER_AGENT "))
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
    }

    @Test
    fun connectionTimeoutLoadsAFreshUrl() {
        val webView = Screens.webView(Screens.shown(main))
        val client = shadowOf(webView).webViewClient
        webView.loadUrl("about:blank")
        // The screen must answer a timeout by loading one of the slot item's urls in place of
        // about:blank.
        client.onReceivedError(webView, Screens.request("http://x"), error("net::ERR_CONNECTION_TIMED_OUT"))
        Device.idleUntil { shadowOf(webView).lastLoadedUrl != "about:blank" }
        val urls = Screens.item(0).getJSONArray("url")
        assertTrue((0 until urls.length()).any { urls.getString(it) == shadowOf(webView).lastLoadedUrl })
    }

    @Test
    fun fileChooserOpensTheImagePickerAndHandsItsResultToThePage() {
        val chromeClient = shadowOf(Screens.webView(Screens.shown(main))).webChromeClient
        val picked = Uri.parse("content://media/images/1")
        // Runs two rounds: a picked image must reach the callback as a one-element array, and a
        // cancel must hand it null.
        for ((resultCode, data, expected) in listOf(
            Triple(Activity.RESULT_OK, Intent().setData(picked), arrayOf(picked)),
            Triple(Activity.RESULT_CANCELED, null, null)
        )) {
            // received starts as an empty array rather than null, so the cancel round proves the
            // callback was actually called with null.
            var received: Array<Uri>? = arrayOf()
            assertTrue(chromeClient.onShowFileChooser(null, ValueCallback { received = it }, null))
            val chooser = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            // The chooser wraps the actual GET_CONTENT picker, limited to images, in EXTRA_INTENT.
            val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            assertEquals("image/*", picker.type)
            // receiveResult delivers the result to the activity as the chooser would, and it must
            // reach the page's callback.
            shadowOf(main).receiveResult(chooser.intent, resultCode, data)
            assertArrayEquals(expected, received)
        }
    }

    @Test
    fun secondBackPressCountsOnlyWithinHalfASecond() {
        val webView = Screens.webView(Screens.shown(main))
        val toasts = ShadowToast.shownToastCount()
        assertTrue(Screens.pressBack(webView))
        Screens.nextToastText(toasts)
        // Both a real 600 ms sleep and 600 ms of looper time pass, beyond the half-second window
        // whichever clock the screen reads. So the next press warns again, and only the press
        // right after it is left unconsumed for the activity.
        Thread.sleep(600)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(Screens.pressBack(webView))
        assertFalse(Screens.pressBack(webView))
    }

    @Test
    fun refreshWithoutNetworkShowsTheErrorAndKeepsThePage() {
        val webView = Screens.webView(Screens.shown(main))
        val page = shadowOf(webView).lastLoadedUrl
        Device.offline {
            val toasts = ShadowToast.shownToastCount()
            main.findViewById<View>(R.id.refreshButton).performClick()
            // The test waits for at least two new toasts, one of them the refresh toast. The page
            // url must stay unchanged.
            Device.idleUntil { ShadowToast.shownToastCount() > toasts + 1 }
            assertTrue(ShadowToast.showedToast(Screens.config.getJSONObject("toast").getString("refresh_button")))
            assertEquals(page, shadowOf(webView).lastLoadedUrl)
        }
    }

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_TIMEOUT
        override fun getDescription() = description
    }
}
