/*
 * Stand-in for the device's launcher, run by the README's start command: under Robolectric it
 * starts the app from its LAUNCHER activity against the API server stand-in and prints what shows.
 */
package com.ELRATO.stubs

import android.app.Activity
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.ELRATO.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        Device.boot()
        val (splash, main) = Device.start()
        val screen = main.supportFragmentManager.findFragmentById(R.id.container)!!
        val webView = screen.requireView().findViewById<WebView>(R.id.webView)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // Unlike a device's launcher, which just leaves the app running, this waits until the page
        // URL and the toolbar menu are in, then prints them and ends.
        Device.idleUntil { shadowOf(webView).lastLoadedUrl != null && menu.size() > 0 }
        println(bars(splash))
        println(bars(main))
        println("  screen: ${screen.javaClass.simpleName}, ${shadowOf(webView).lastLoadedUrl}")
        println("  menu:")
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val entries = item.subMenu?.let { subMenu -> (0 until subMenu.size()).joinToString { subMenu.getItem(it).title!! } }
            println("    ${item.title}" + (entries?.let { ": $it" } ?: ""))
        }
    }

    private fun bars(activity: Activity) = "${activity.javaClass.simpleName}" +
        (if (activity.isFinishing) " (finished)" else "") +
        ": status bar #%06X, navigation bar #%06X".format(
            activity.window.statusBarColor and 0xFFFFFF,
            activity.window.navigationBarColor and 0xFFFFFF
        )
}
