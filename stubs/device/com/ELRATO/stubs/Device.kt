/*
 * Stand-in for the device's side of starting the app under Robolectric: it starts the API server
 * stand-in on the port of the app's API address, creates FirebaseInitProvider as the device does
 * for the manifest's providers, and starts the LAUNCHER activity as the device's launcher does.
 * offline { } runs a step without network.
 */
package com.ELRATO.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.ELRATO.API
import com.ELRATO.MainActivity
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

object Device {
    private var server: HttpServer? = null

    fun boot() {
        if (server == null) {
            server = ApiServer.start(URL(API.url).port)
        }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ELRATO.firebaseinitprovider")
    }

    /** Runs [block] with the API server stand-in off the line, as when the device has no network, then boots it again. */
    fun offline(block: () -> Unit) {
        server?.stop(0)
        server = null
        try {
            block()
        } finally {
            boot()
        }
    }

    /** Runs the main looper, the clock advancing by [step], until [done]; the app's requests are answered meanwhile. */
    fun idleUntil(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(5)
        }
    }

    /** Starts the launcher's activity, and the activity it starts once it is done. */
    @Suppress("UNCHECKED_CAST")
    fun start(): Pair<Activity, MainActivity> {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        var next: Intent? = null
        idleUntil(Duration.ofMillis(100)) { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        // Robolectric only records the intent an activity starts, unlike a device, which would
        // launch it, so MainActivity is built here by hand from the recorded intent.
        return splash to Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }
}
