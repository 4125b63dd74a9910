/*
 * Shows a web page inside an ad-blocking WebView whose address, proxy, colours and toast texts all
 * come from one JSON endpoint read through API. onViewCreated sets up the WebView, then fetches
 * that JSON to wire the refresh button, the back key, the proxy override, link routing and
 * full-screen video. Only after that succeeds does getData fetch the same endpoint again and load
 * the page URL, so the page never loads before its clients and proxy are in place. mBackPressed
 * carries the time of the last unhandled back press from one key event to the next.
 */
package com.ELRATO.ui.sub_menu0

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.ELRATO.API
import com.ELRATO.MainActivity
import com.ELRATO.R
import com.ELRATO.showCustomToast
import com.ELRATO.qwerty.databinding.FragmentMenu06Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView
import org.json.JSONObject

class menu06Fragment : Fragment() {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
     * the first press can never fall inside the window.
     */
    private var mBackPressed: Long = 0

    /**
     * Width in milliseconds of the double-press window used by the back-key listener.
     */
    private val TIME_INTERVAL = 500

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Assigned in onCreateView, so it must not be read before the view exists; the response
     * callbacks also read it later.
     */
    lateinit var bindingMpoplay: FragmentMenu06Binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        bindingMpoplay = FragmentMenu06Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        // The settings below are applied before any request, so they already hold when getData
        // later calls loadUrl.
        val webView: AdblockWebView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // Asynchronous request; everything that depends on the server values happens inside this
        // callback, not after it returns.
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val data: JSONObject = result.get().obj().getJSONObject("data")
                        // org.json get throws JSONException if a key is missing, so an incomplete
                        // response ends the callback before any setup. The values stay untyped and
                        // are turned into strings where used.
                        val menu_proxy_ip = data.getJSONObject("proxy").get("ip")
                        val menu_proxy_port = data.getJSONObject("proxy").get("port")
                        val menu_proxy_username = data.getJSONObject("proxy").get("username")
                        val menu_proxy_password = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColor = data.getJSONObject("color").get("progress_bar")
                        val refreshMessage = data.getJSONObject("toast").get("refresh_button")
                        val backMessage =  data.getJSONObject("toast").get("back_button")

                        // Index 1 of the menu array and index 5 of its inner menu pick the entry
                        // this screen reads; getData reads the same positions for the URL.
                        val sub_menu = menu.getJSONObject(1).get("sub_menu")
                        val name = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(5).get("name")

                        val bundle = bundleOf(
                            FirebaseAnalytics.Param.CONTENT_TYPE to sub_menu.toString(),
                            FirebaseAnalytics.Param.ITEM_NAME to name.toString()
                        )

                        // Logs SELECT_ITEM once per successful fetch, using the group's sub_menu
                        // as content type and the entry's name as item name.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM,bundle)

                        // If the context is not a MainActivity, for example because the fragment
                        // has detached, the whole callback returns here and the page is never
                        // loaded.
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            val toast =   Toast(requireActivity())
                            showCustomToast(toast,refreshMessage.toString(),requireActivity())
                            // Clearing first lets repeated taps restart the spin. The pivot is the
                            // button's centre, e.g. a 48-pixel-wide button turns about x = 24.
                            refreshButton.clearAnimation(); val anim = RotateAnimation(0.0f, 360.0f, (refreshButton.width/2).toFloat(), (refreshButton.height/2).toFloat())
                            anim.fillAfter = true
                            // A repeat count of 2 means three turns of 1000 ms each, about 3
                            // seconds in all; fillAfter keeps the final angle.
                            anim.repeatCount = 2
                            anim.duration = 1000
                            refreshButton.startAnimation(anim)
                        }

                        // SRC_IN tints the spinner with the server's colour and keeps its shape.
                        // Color.parseColor throws on text it cannot read, such as a missing
                        // leading '#'.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()), BlendModeCompat.SRC_IN)

                        // Focus is needed so the WebView receives key events for the listener
                        // below.
                        webView.requestFocus()

                        // Back goes back in the page history; a second press within TIME_INTERVAL returns to MainActivity
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Acting only on ACTION_UP makes one physical press count once.
                                if (event.action == KeyEvent.ACTION_UP) {
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                        return@setOnKeyListener true
                                    } else if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP with the LOGOUT extra sends the user back to
                                        // an existing MainActivity; the current activity is then
                                        // finished.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT",true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        val toast =   Toast(requireActivity())
                                        showCustomToast(toast,backMessage.toString(),requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                            }
                            // Returns true for every other back event, including ACTION_DOWN, so
                            // the activity's own back handling never runs for this WebView.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menu.getJSONObject(1).getJSONArray("menu").getJSONObject(5).get("proxy") == true) {
                            // Traffic goes to ip:port, and addDirect lets hosts the rule does not
                            // cover connect directly. ProxyController settings apply to every
                            // WebView in the app process.
                            val config = ProxyConfig.Builder().addProxyRule("$menu_proxy_ip:$menu_proxy_port").addDirect()
                                .build()
                            ProxyController.getInstance().setProxyOverride(config, { runnable -> }) {}
                        } else {
                            ProxyController.getInstance().clearProxyOverride({ runnable -> }) {}
                        }

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials are given only when the asking host matches
                                // the configured proxy IP, case ignored; other hosts get the
                                // default handling.
                                if (host.equals(menu_proxy_ip.toString(), ignoreCase = true)) {
                                    handler.proceed(menu_proxy_username.toString(), menu_proxy_password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url = request!!.url.toString()
                                // These schemes, and any URL containing that word, are passed to
                                // whatever app handles them instead of loading in the page.
                                if (url.startsWith("whatsapp:") ||url.contains("facebook") ||url.startsWith("line:") ||url.startsWith("mailto:")  ||url.startsWith("tel:")  ||url.startsWith("tg:")  ){
                                    val i = Intent(Intent.ACTION_VIEW)
                                    i.data = Uri.parse(url)
                                    // If no app handles the link, the exception is dropped and
                                    // true is still returned, so the WebView does not try to open
                                    // it either.
                                    try { startActivity(i) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                // False lets the WebView load every other URL itself.
                                return false
                            }
                        }

                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                        // Full-screen content such as video is moved into customView while the
                        // toolbar is hidden; onHideCustomView reverses both steps.
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = VISIBLE
                                toolbar.visibility = GONE
                                bindingMpoplay.customView.addView(view)

                            }
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing the views before hiding the container keeps the next
                                // onShowCustomView from stacking on an old view.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = GONE
                                toolbar.visibility = VISIBLE
                            }
                        }
                        // Called last so the page loads only after both clients and the proxy
                        // choice are set.
                        getData()
                    }
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
    }

    /**
     * Fetches the same endpoint again with the same headers and loads the URL from the same menu
     * entry that onViewCreated read.
     */
    private fun getData() {
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val url = result.get().obj().getJSONObject("data").getJSONArray("menu").getJSONObject(1).getJSONArray("menu").getJSONObject(5).get("url")
                        // Clearing the history before loading keeps pages from an earlier load out
                        // of reach of the back key's goBack.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
    }
}
