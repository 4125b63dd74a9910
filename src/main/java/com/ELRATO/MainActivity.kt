/*
 * Hosts one screen at a time in the container and builds the toolbar's options menu from a config
 * fetched from the API at start-up. On a fresh start onCreate shows the slot screen and then
 * requests the config. On success it stores the menu groups and invalidates the options menu, so
 * onCreateOptionsMenu, which returns false while menuGroups is null, rebuilds the menu with names
 * from the config. Each item id is an index into screens, and onOptionsItemSelected passes it to
 * showScreen, which replaces the container's fragment.
 */
package com.ELRATO

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ELRATO.ui.slot.slotFragment
import com.ELRATO.ui.sub_menu0.*
import com.ELRATO.ui.sub_menu1.*
import com.ELRATO.ui.sub_menu2.*
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    /* Screen 0 is the slot screen; item i of menu group g opens screen 10 * (g - 1) + i + 1 */
    private val screens = listOf<() -> Fragment>(
        ::slotFragment,
        ::menu01Fragment, ::menu02Fragment, ::menu03Fragment, ::menu04Fragment, ::menu05Fragment,
        ::menu06Fragment, ::menu07Fragment, ::menu08Fragment, ::menu09Fragment, ::menu10Fragment,
        ::menu11Fragment, ::menu12Fragment, ::menu13Fragment, ::menu14Fragment, ::menu15Fragment,
        ::menu16Fragment, ::menu17Fragment, ::menu18Fragment, ::menu19Fragment, ::menu20Fragment,
        ::menu21Fragment, ::menu22Fragment, ::menu23Fragment, ::menu24Fragment, ::menu25Fragment,
        ::menu26Fragment, ::menu27Fragment, ::menu28Fragment, ::menu29Fragment, ::menu30Fragment
    )
    /**
     * Stays null until the config request succeeds, so a failed request leaves the menu empty.
     */
    private var menuGroups: JSONArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /* A menu screen's second back press comes back here with LOGOUT to close the app */
        if (intent.getBooleanExtra("LOGOUT", false)) {
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // On recreation the fragment manager restores the shown screen itself, and replacing it
        // here would discard that restored fragment.
        if (savedInstanceState == null) {
            showScreen(0)
        }
        // The request runs on every onCreate, including recreation, because menuGroups is not
        // saved in the bundle. It sends the token as a bearer credential, with branch and currency
        // as headers.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> Toast.makeText(this, result.error.message, Toast.LENGTH_LONG).show()
                    is Result.Success -> {
                        menuGroups = result.get().obj().getJSONObject("data").getJSONArray("menu")
                        // The menu may already have been created empty. invalidateOptionsMenu
                        // makes the framework call onCreateOptionsMenu again with the new data.
                        invalidateOptionsMenu()
                    }
                }
            }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val groups = menuGroups ?: return false
        // Id 0 opens the slot screen and is titled with the first item of group 0. Groups 1 to 3
        // become submenus.
        menu.add(Menu.NONE, 0, Menu.NONE, groups.getJSONObject(0).getJSONArray("menu").getJSONObject(0).getString("name"))
        for (g in 1..3) {
            val subMenu = menu.addSubMenu(groups.getJSONObject(g).getString("sub_menu"))
            val items = groups.getJSONObject(g).getJSONArray("menu")
            for (i in 0 until items.length()) {
                // Group 2, item 3 gets id 10 * 1 + 3 + 1 = 14, which is the index of
                // menu14Fragment in screens.
                subMenu.add(Menu.NONE, 10 * (g - 1) + i + 1, Menu.NONE, items.getJSONObject(i).getString("name"))
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Tapping a submenu header only expands its submenu, so its id must not be treated as a
        // screen index.
        if (item.hasSubMenu()) {
            return super.onOptionsItemSelected(item)
        }
        showScreen(item.itemId)
        return true
    }

    private fun showScreen(index: Int) {
        /* The refresh button acts for the shown screen, which sets it once its config arrives */
        findViewById<View>(R.id.refreshButton).setOnClickListener(null)
        // replace drops the previous fragment, and commit is asynchronous, so the new screen is
        // attached on a later main-loop pass.
        supportFragmentManager.beginTransaction().replace(R.id.container, screens[index]()).commit()
    }
}
