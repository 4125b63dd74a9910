/*
 * Runs each test over every screen index: 0 for the slot screen and 1 to 30 for the menu screens,
 * in a MainActivity started after Device.boot. Before each open it resets the shared recorders
 * (AnalyticsLog.events, PageLoads.loads and DeviceProxyController.proxyConfig), so a check sees
 * only what the newly opened screen did. Expectations are read from Screens.config, so the tests
 * follow whatever config is served. AuthHandler records whether the client proceeded with
 * credentials or cancelled.
 */
package com.ELRATO

import android.content.Intent
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.RotateAnimation
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.widget.ProgressBar
import androidx.webkit.ProxyConfig
import com.ELRATO.stubs.Device
import com.ELRATO.stubs.DeviceProxyController
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules that the slot screen (0) and each menu screen (1 to 30) apply from the config. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        Device.boot()
        main = Device.start().second
    }

    @Test
    fun eachScreenLogsItsItemFollowsItsProxyFlagAndProgressColourAndLoadsItsPageOnceSetUp() {
        val proxy = Screens.config.getJSONObject("proxy")
        for (index in 0..30) {
            // Waiting for the previous screen to settle stops its late work from landing in the
            // recorders cleared next.
            Screens.shown(main)
            // This sets a non-null override first. A screen without the proxy flag must then clear
            // it to null, and a screen with the flag must replace it.
            DeviceProxyController.proxyConfig = ProxyConfig.Builder().build()
            AnalyticsLog.events.clear()
            PageLoads.loads.clear()
            val screen = Screens.open(main, index)
            // single fails if the screen logged no event or more than one.
            val (event, params) = AnalyticsLog.events.single()
            assertEquals("screen $index", FirebaseAnalytics.Event.SELECT_ITEM, event)
            assertEquals("screen $index", Screens.item(index).getString("name"), params!!.getString(FirebaseAnalytics.Param.ITEM_NAME))
            // When the group has no sub_menu, the item's own name is the expected content type.
            assertEquals("screen $index", Screens.group(index).optString("sub_menu", Screens.item(index).getString("name")),
                params.getString(FirebaseAnalytics.Param.CONTENT_TYPE))
            val override = DeviceProxyController.proxyConfig
            if (Screens.item(index).getBoolean("proxy")) {
                // The override must route through the config's ip:port first and then fall back to
                // direct connections, in that order.
                assertEquals("screen $index", listOf("${proxy.getString("ip")}:${proxy.getInt("port")}", "direct://"),
                    override!!.proxyRules.map { it.url })
            } else {
                assertNull("screen $index", override)
            }
            // first is the screen's initial load. It must already see the client and the final
            // override, so both were set before the page was loaded.
            val load = PageLoads.loads.first()
            assertTrue("screen $index", load.clientSet)
            assertEquals("screen $index", override, load.proxy)
            // current picks the drawable layer in use. Its filter must be a BlendModeColorFilter
            // holding the config's progress_bar colour.
            val tint = screen.requireView().findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.current.colorFilter
            assertEquals("screen $index", Color.parseColor(Screens.config.getJSONObject("color").getString("progress_bar")),
                (tint as BlendModeColorFilter).color)
        }
    }

    @Test
    fun proxyCredentialsGoToTheProxyHostAndAppLinksLeaveTheWebView() {
        val proxy = Screens.config.getJSONObject("proxy")
        for (index in 0..30) {
            val webView = Screens.webView(Screens.open(main, index))
            val client = shadowOf(webView).webViewClient
            if (Screens.item(index).getBoolean("proxy")) {
                val proxyHost = AuthHandler()
                // Only an auth request from the proxy's ip is answered, with the config's username
                // and password.
                client.onReceivedHttpAuthRequest(webView, proxyHost, proxy.getString("ip"), "realm")
                assertEquals("screen $index", "${proxy.getString("username")}:${proxy.getString("password")}", proxyHost.answer)
            }
            val otherHost = AuthHandler()
            // An auth request from any other host, here example.com, must be cancelled, on screens
            // with and without the proxy.
            client.onReceivedHttpAuthRequest(webView, otherHost, "example.com", "realm")
            assertEquals("screen $index", "cancel", otherHost.answer)

            // Each of these app links must be taken out of the WebView and handed to the system as
            // ACTION_VIEW with the url unchanged.
            for (url in listOf("whatsapp://send?text=hi", "tel:123", "mailto:a@b.c", "tg://resolve", "https://m.facebook.com/x", "line://ti/p/x")) {
                assertTrue("screen $index: $url", client.shouldOverrideUrlLoading(webView, Screens.request(url)))
                val intent = shadowOf(main).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(url, intent.dataString)
            }
            // Ordinary web pages, including a config page url, stay in the WebView and start no
            // activity.
            assertFalse("screen $index", client.shouldOverrideUrlLoading(webView, Screens.request(Screens.item(1).getString("url"))))
            assertFalse("screen $index", client.shouldOverrideUrlLoading(webView, Screens.request("https://example.com/online")))
            assertNull(shadowOf(main).nextStartedActivity)

            // A link that no app on the device opens stays unopened.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
            try {
                // checkActivities(true) makes starting an activity fail when nothing resolves it.
                // The client must still report the link as handled rather than pass it to the
                // WebView. finally restores the default for the next index.
                assertTrue("screen $index", client.shouldOverrideUrlLoading(webView, Screens.request("tel:123")))
            } finally {
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
            }
        }
    }

    @Test
    fun fullScreenVideoHidesTheToolbarUntilItEnds() {
        val toolbar = main.findViewById<View>(R.id.toolbar)
        // Starts at 1 because only the menu screens are checked here.
        for (index in 1..30) {
            val screen = Screens.open(main, index)
            val customView = screen.requireView().findViewById<android.widget.FrameLayout>(R.id.customView)
            val video = View(main)
            // Showing a custom view must put it in customView, make customView visible and hide
            // the toolbar. onHideCustomView reverses both.
            shadowOf(Screens.webView(screen)).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback {})
            assertEquals("screen $index", View.VISIBLE, customView.visibility)
            assertEquals("screen $index", video, customView.getChildAt(0))
            assertEquals("screen $index", View.GONE, toolbar.visibility)
            shadowOf(Screens.webView(screen)).webChromeClient.onHideCustomView()
            assertEquals("screen $index", View.GONE, customView.visibility)
            assertEquals("screen $index", View.VISIBLE, toolbar.visibility)

            // A second video must replace the first rather than stack on it, so customView holds
            // exactly one child.
            val nextVideo = View(main)
            shadowOf(Screens.webView(screen)).webChromeClient.onShowCustomView(nextVideo, WebChromeClient.CustomViewCallback {})
            assertEquals("screen $index", listOf(nextVideo), (0 until customView.childCount).map(customView::getChildAt))
            shadowOf(Screens.webView(screen)).webChromeClient.onHideCustomView()
        }
    }

    @Test
    fun refreshLoadsANewSlotUrlOrReloadsTheMenuPageWithToastAndSpin() {
        val refreshButton = main.findViewById<View>(R.id.refreshButton)
        val refreshText = Screens.config.getJSONObject("toast").getString("refresh_button")
        for (index in 0..30) {
            val webView = Screens.webView(Screens.open(main, index))
            // Loading about:blank marks a point after which a slot refresh must load something
            // else.
            webView.loadUrl("about:blank")
            val toasts = ShadowToast.shownToastCount()
            refreshButton.performClick()
            assertEquals("screen $index", refreshText, Screens.nextToastText(toasts))
            // While refreshing, the button carries a RotateAnimation.
            assertTrue("screen $index", refreshButton.animation is RotateAnimation)
            if (index == 0) {
                val urls = Screens.item(0).getJSONArray("url")
                // The slot screen loads one of its urls again, so the test waits until it replaces
                // about:blank. A menu screen reloads its page instead, which reloadInvocations
                // counts.
                Device.idleUntil { shadowOf(webView).lastLoadedUrl != "about:blank" }
                assertTrue((0 until urls.length()).any { urls.getString(it) == shadowOf(webView).lastLoadedUrl })
            } else {
                assertEquals("screen $index", 1, shadowOf(webView).reloadInvocations)
            }
        }
    }

    @Test
    fun backGoesBackInThePageElseWarnsThenClosesOnASecondPressWhileOtherKeysReachThePage() {
        val backText = Screens.config.getJSONObject("toast").getString("back_button")
        for (index in 0..30) {
            val webView = Screens.webView(Screens.open(main, index))
            // Keys other than back pass through unconsumed to the page, whether pressed down or
            // released.
            assertFalse("screen $index", Screens.key(webView, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)))
            assertFalse("screen $index", Screens.key(webView, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)))

            // When the page has history, back must step back once in the page.
            shadowOf(webView).setCanGoBack(true)
            assertTrue("screen $index", Screens.pressBack(webView))
            assertEquals("screen $index", 1, shadowOf(webView).goBackInvocations)

            // Without history, the first press shows the config's back toast, and what the second
            // press does depends on the screen.
            shadowOf(webView).setCanGoBack(false)
            val toasts = ShadowToast.shownToastCount()
            assertTrue("screen $index", Screens.pressBack(webView))
            assertEquals("screen $index", backText, Screens.nextToastText(toasts))
            if (index == 0) {
                // The slot screen leaves the second press to the activity, which closes the app.
                assertFalse(Screens.pressBack(webView))
            } else {
                Screens.pressBack(webView)
                // A menu screen restarts MainActivity with LOGOUT and CLEAR_TOP and finishes, and
                // the new instance then finishes itself in onCreate. Masking with CLEAR_TOP checks
                // that bit while allowing other flags.
                val intent = shadowOf(main).nextStartedActivity
                assertEquals("screen $index", MainActivity::class.java.name, intent.component!!.className)
                assertTrue("screen $index", intent.getBooleanExtra("LOGOUT", false))
                assertEquals("screen $index", Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
                assertTrue("screen $index", main.isFinishing)
            }
        }
    }

    @Test
    fun aScreenLeftBeforeItsConfigArrivesStopsThere() {
        for (index in 0..30) {
            // executePendingTransactions attaches the chosen screen at once, so it can be left
            // before its config request returns.
            Screens.menu(main).performIdentifierAction(index, 0)
            main.supportFragmentManager.executePendingTransactions()
            val left = Screens.webView(main.supportFragmentManager.findFragmentById(R.id.container)!!)
            // Opens a different screen: 2 when leaving 1, otherwise 1.
            Screens.menu(main).performIdentifierAction(if (index == 1) 2 else 1, 0)
            main.supportFragmentManager.executePendingTransactions()
            Screens.shown(main)
            // The left screen's WebView must never load, so a config that arrives late does
            // nothing for a screen no longer shown.
            assertNull("screen $index", shadowOf(left).lastLoadedUrl)
        }
    }

    @Test
    fun aFailedConfigShowsItsErrorAndRefreshActsOnlyForTheShownScreen() {
        val refreshButton = main.findViewById<View>(R.id.refreshButton)
        Screens.shown(main)
        for (index in 0..30) {
            // Device.offline makes the config request fail, and each screen must then show a
            // non-blank error toast.
            Device.offline {
                val toasts = ShadowToast.shownToastCount()
                Screens.menu(main).performIdentifierAction(index, 0)
                Device.idleUntil { ShadowToast.shownToastCount() > toasts }
                assertTrue("screen $index", ShadowToast.getTextOfLatestToast().isNotBlank())
                // showScreen cleared the previous listener and the failed screen set none, so the
                // click must load nothing.
                refreshButton.performClick()
                assertNull("screen $index", shadowOf(Screens.webView(main.supportFragmentManager.findFragmentById(R.id.container)!!)).lastLoadedUrl)
            }
        }
    }

    @Test
    fun aWebViewWithoutProxyOverrideStillShowsEachScreen() {
        // With proxy override unsupported, each menu screen must skip it and still load its own
        // url. supported is shared static state, so it is restored in finally.
        DeviceProxyController.supported = false
        try {
            for (index in 0..30) {
                val url = shadowOf(Screens.webView(Screens.open(main, index))).lastLoadedUrl
                assertTrue("screen $index", index == 0 || url == Screens.item(index).getString("url"))
            }
        } finally {
            DeviceProxyController.supported = true
        }
    }

    /**
     * Overrides proceed and cancel to record "username:password" or "cancel". answer stays null if
     * the client calls neither.
     */
    class AuthHandler : HttpAuthHandler() {
        var answer: String? = null

        override fun proceed(username: String, password: String) {
            answer = "$username:$password"
        }

        override fun cancel() {
            answer = "cancel"
        }
    }
}
