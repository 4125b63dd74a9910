package com.ELRATO

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.ELRATO.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ToastTest {
    @Before
    fun boot() = Device.boot()

    @Test
    fun showsTheMessageInTheConfigsColoursAtTheBottomForSixHundredFiftyMilliseconds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toast = Toast(activity)
        showCustomToast(toast, "Hello", activity)
        assertEquals("Hello", Screens.nextToastText(0))
        // The expected colours come from the config the app holds, its color object's toast_text
        // and toast_background entries, so the test follows whatever the server serves.
        val colors = Screens.config.getJSONObject("color")
        val view = toast.view!!
        assertEquals(Color.parseColor(colors.getString("toast_text")), view.findViewById<TextView>(R.id.toast_text).currentTextColor)
        assertEquals(Color.parseColor(colors.getString("toast_background")),
            (view.findViewById<android.view.View>(R.id.button_click_parent).background as ColorDrawable).color)
        assertEquals(Gravity.BOTTOM, toast.gravity)
        assertEquals(100, toast.yOffset)

        // 649 ms leaves the toast up and one more cancels it, so the cancel falls at exactly 650
        // ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(649))
        assertFalse(shadowOf(toast).isCancelled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(shadowOf(toast).isCancelled)
    }

    @Test
    fun withoutNetworkTheMessageShowsAsAPlainToast() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.shown(activity)
        Device.offline {
            // Counted first so that the wait below needs a new toast, not one shown earlier.
            val toasts = ShadowToast.shownToastCount()
            showCustomToast(Toast(activity), "Hello", activity)
            Device.idleUntil { ShadowToast.shownToastCount() > toasts }
            assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        }
    }
}
