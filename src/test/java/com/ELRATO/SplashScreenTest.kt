package com.ELRATO

import android.graphics.Color
import android.widget.ImageView
import com.ELRATO.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @Before
    fun boot() = Device.boot()

    @Test
    fun showsTheConfigsColoursAndImageThenStartsMainActivityAfterTwoAndAHalfSeconds() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        Device.idleUntil { splash.window.statusBarColor == Color.parseColor("#0D47A1") }
        assertEquals(Color.parseColor("#1B5E20"), splash.window.navigationBarColor)
        Device.idleUntil { splash.findViewById<ImageView>(R.id.SplashScreenImage).drawable != null }

        // The waits above moved no clock time, so 2400 ms must start nothing and the next 100 ms,
        // reaching 2500, must start MainActivity; this brackets the delay from both sides.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertNotNull(next)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aFailedConfigShowsItsErrorAndStays() {
        Device.offline {
            val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
            Device.idleUntil { ShadowToast.shownToastCount() > 0 }
            assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
            // Three seconds is past the 2.5 s delay, so a start scheduled despite the error would
            // show up here.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertNull(shadowOf(splash).nextStartedActivity)
            assertFalse(splash.isFinishing)
        }
    }

    @Test
    fun leftBeforeTheConfigArrivesOrDuringTheWaitItStartsNothing() {
        val leftEarly = Robolectric.buildActivity(SplashScreen::class.java).create().destroy().get()
        // This sleep is real time, not looper time. It lets a config request that was already sent
        // finish on the server's thread, so any reply can be queued before the clock is run.
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(leftEarly).nextStartedActivity)

        val leftWaiting = Robolectric.buildActivity(SplashScreen::class.java).setup()
        Device.idleUntil { leftWaiting.get().window.statusBarColor == Color.parseColor("#0D47A1") }
        leftWaiting.pause().stop().destroy()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(leftWaiting.get()).nextStartedActivity)
    }
}
