/*
 * Shadows FirebaseAnalytics under Robolectric and intercepts logEvent. It appends the event name
 * and parameters to events, then calls the real method through a @Direct reflector so Firebase's
 * own handling still runs. events is held in the companion object, so it is shared by every test
 * and must be cleared before a check, as ScreensTest does.
 */
package com.ELRATO

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Records each event that the app hands to Firebase Analytics, then logs it as Firebase does. */
@Implements(FirebaseAnalytics::class)
class AnalyticsLog {
    @RealObject
    private lateinit var analytics: FirebaseAnalytics

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        reflector(Logger::class.java, analytics).logEvent(name, params)
    }

    @ForType(FirebaseAnalytics::class)
    interface Logger {
        @Direct
        fun logEvent(name: String, params: Bundle?)
    }

    companion object {
        val events = mutableListOf<Pair<String, Bundle?>>()
    }
}
