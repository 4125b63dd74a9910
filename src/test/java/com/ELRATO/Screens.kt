/*
 * Holds test helpers shared by the activity and screen tests. config reads the served JSON once,
 * with the server address taken from API.url. group and item map a screen index to its config
 * entries using the same arithmetic MainActivity uses for menu ids. menu, open and shown poll with
 * Device.idleUntil rather than assuming a fixed number of main-loop passes. key reads View's
 * listener fields by reflection so that tests call the key listener each screen installs.
 */
package com.ELRATO

import android.net.Uri
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ELRATO.stubs.Device
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL

/** The config that the API server stand-in serves, and the steps a user takes on the main screen. */
object Screens {
    val config: JSONObject by lazy {
        // {server} is replaced with the host and port of API.url, so page urls in the config point
        // at the same server the app queries.
        JSONObject(File("stubs/server/config.json").readText().replace("{server}", URL(API.url).authority))
            .getJSONObject("data")
    }

    /** The config group of screen [index]: 0 the slot screen, 10 * (group - 1) + item + 1 a menu screen. */
    fun group(index: Int): JSONObject = config.getJSONArray("menu").getJSONObject(if (index == 0) 0 else (index - 1) / 10 + 1)

    /**
     * For index 14, group gives (14 - 1) / 10 + 1 = 2 and item gives (14 - 1) % 10 = 3, the fourth
     * item of group 2. This matches the id MainActivity gives that item.
     */
    fun item(index: Int): JSONObject = group(index).getJSONArray("menu").getJSONObject(if (index == 0) 0 else (index - 1) % 10)

    fun menu(main: MainActivity): Menu {
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // The menu stays empty until the config request returns and invalidateOptionsMenu rebuilds
        // it.
        Device.idleUntil { menu.size() > 0 }
        return menu
    }

    /** Chooses menu entry [index] and waits until its screen has loaded its page and applied the config. */
    fun open(main: MainActivity, index: Int): Fragment {
        // Calling shown first waits for the current screen to settle, so before is a finished
        // fragment and not one still being built.
        val before = shown(main)
        menu(main).performIdentifierAction(index, 0)
        // showScreen always builds a new fragment, so even reopening the same index yields a
        // different object and this wait ends.
        Device.idleUntil { shown(main) != before }
        return shown(main)
    }

    /** The screen in the container, once it has loaded its page and applied the config. */
    fun shown(main: MainActivity): Fragment {
        lateinit var screen: Fragment
        Device.idleUntil {
            screen = main.supportFragmentManager.findFragmentById(R.id.container)!!
            // A screen counts as ready only when its view exists and its WebView has a loaded url
            // plus both a WebViewClient and a WebChromeClient.
            screen.view != null && shadowOf(webView(screen)).let {
                it.lastLoadedUrl != null && it.webViewClient != null && it.webChromeClient != null
            }
        }
        return screen
    }

    fun webView(screen: Fragment): WebView = screen.requireView().findViewById(R.id.webView)

    /**
     * Builds a main-frame GET request with no headers, which is enough for
     * shouldOverrideUrlLoading to read its url.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Releases the back key on the page, as the WebView hands it to its key listener. */
    fun pressBack(webView: WebView): Boolean = key(webView, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

    /** Hands [event] to the page's key listener as the WebView does; true when the listener consumes it. */
    fun key(webView: WebView, event: KeyEvent): Boolean {
        // mListenerInfo and mOnKeyListener are View's private fields. Calling the listener
        // directly skips key dispatch, so its return value is the result.
        val listeners = ReflectionHelpers.getField<Any>(webView, "mListenerInfo")
        return ReflectionHelpers.getField<View.OnKeyListener>(listeners, "mOnKeyListener").onKey(webView, event.keyCode, event)
    }

    /** Waits for the next custom toast and returns its text. */
    fun nextToastText(shownBefore: Int): String {
        Device.idleUntil { ShadowToast.shownToastCount() > shownBefore }
        // Custom toasts carry their own view, so the text is read from its toast_text view rather
        // than from a toast message.
        return ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString()
    }
}
