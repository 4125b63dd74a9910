/*
 * Drives MainActivity under Robolectric after Device.boot. It checks the menu built from the
 * config, that each of the 31 ids shows its own screen and page, that a failed config leaves the
 * toolbar menu empty, and that a LOGOUT intent finishes the activity at once. Screens supplies the
 * config values and the waits.
 */
package com.ELRATO

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import com.ELRATO.stubs.Device
import com.ELRATO.ui.slot.slotFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun boot() = Device.boot()

    @Test
    fun showsTheSlotScreenAndAMenuOfTheConfigsNames() {
        val (_, main) = Device.start()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is slotFragment)
        val menu = Screens.menu(main)
        assertEquals(4, menu.size())
        assertEquals(Screens.item(0).getString("name"), menu.getItem(0).title)
        for (group in 1..3) {
            val subMenu = menu.getItem(group).subMenu!!
            // Group titles come from the groups that own ids 1, 11 and 21.
            assertEquals(Screens.group(10 * (group - 1) + 1).getString("sub_menu"), menu.getItem(group).title)
            assertEquals(10, subMenu.size())
            for (i in 0 until 10) {
                assertEquals(Screens.item(10 * (group - 1) + i + 1).getString("name"), subMenu.getItem(i).title)
            }
        }
    }

    @Test
    fun eachEntryShowsItsScreenLoadingTheUrlOfItsOwnItem() {
        val (_, main) = Device.start()
        for (index in 0..30) {
            val screen = Screens.open(main, index)
            val url = shadowOf(Screens.webView(screen)).lastLoadedUrl
            if (index == 0) {
                assertTrue(screen is slotFragment)
                val urls = Screens.item(0).getJSONArray("url")
                // The slot screen may load any of its item's urls, so the test checks membership
                // rather than equality.
                assertTrue(url, (0 until urls.length()).any { urls.getString(it) == url })
            } else {
                // %02d pads the index to two digits, so index 7 expects menu07Fragment.
                assertEquals("menu%02dFragment".format(index), screen.javaClass.simpleName)
                assertEquals(Screens.item(index).getString("url"), url)
            }
        }
    }

    @Test
    fun aFailedConfigShowsItsErrorWithoutAMenu() {
        Device.offline {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Device.idleUntil { ShadowToast.shownToastCount() >= 2 }
            assertEquals(0, main.findViewById<Toolbar>(R.id.toolbar).menu.size())
        }
    }

    @Test
    fun logoutIntentClosesIt() {
        // Only create is run, which is enough for onCreate to finish before it reaches
        // setContentView.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("LOGOUT", true)).create().get()
        assertTrue(main.isFinishing)
    }
}
