package com.ELRATO

import android.graphics.Color
import android.widget.ImageView
import com.ELRATO.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertNotNull(next)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
