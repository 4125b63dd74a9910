/*
 * Shows one web page inside a WebView, with its look, texts, proxy and address all taken from a
 * JSON response fetched with Fuel. onCreateView inflates the binding. onViewCreated applies the
 * WebView settings and sends an authenticated GET. On success it reads the proxy, colour and toast
 * texts plus menu entry 3, sub-item 6, then logs an analytics event and wires the refresh button,
 * back key, proxy override, page clients and full-screen video. Only after all that does getData
 * fetch the same endpoint again and load the entry's url, so every client is in place before the
 * first page loads.
 */
package com.ELRATO.ui.sub_menu2

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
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
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.ELRATO.API
import com.ELRATO.MainActivity
import com.ELRATO.R
import com.ELRATO.qwerty.databinding.FragmentMenu27Binding
import com.ELRATO.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu27Fragment : Fragment(){

    /**
     * Set in onCreateView and read later by every callback, including the Fuel callbacks and
     * WebView listeners.
     */
    lateinit var bindingMpoplay : FragmentMenu27Binding
    /**
     * Time of the last back press that found no WebView history; starting at 0 means the first
     * such press always shows the toast instead of leaving.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press leaves the screen.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        bindingMpoplay = FragmentMenu27Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false) // disable pinch to zoom
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // Sends the branchId and currencyId headers with a bearer token; the rest of the screen
        // setup happens only inside this callback.
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        // org.json getters throw JSONException when a key or index is missing, so
                        // the response must contain every field read below.
                        val data = result.get().obj().getJSONObject("data")

                        val proxyIp = data.getJSONObject("proxy").get("ip")
                        val proxyPort = data.getJSONObject("proxy").get("port")
                        val proxyUsername = data.getJSONObject("proxy").get("username")
                        val proxyPassword = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColor = data.getJSONObject("color").get("progress_bar")
                        val refreshButtonText = data.getJSONObject("toast").get("refresh_button")
                        val backMessage = data.getJSONObject("toast").get("back_button")
                        // Fixed positions: the fourth entry of "menu" and the seventh item of its
                        // own "menu" array; getData reads the url from the same item.
                        val subMenuName = menu.getJSONObject(3).get("sub_menu")
                        val itemName = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(6).get("name")

                        // Logs a SELECT_ITEM event using the entry's sub_menu as content type and
                        // the item's name as item name.
                        val bundle = ParametersBuilder().apply {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuName.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }.bundle
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)


                        //Refresh Button
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            val toast = Toast(requireActivity())
                            val text = refreshButtonText.toString()
                            showCustomToast(toast, text, requireActivity())
                            // Pivots at the button's centre, e.g. a 48-pixel-wide button turns
                            // about x = 24; repeatCount 2 gives three turns of 1000 ms each, and
                            // fillAfter keeps the final angle.
                            val clockwiseRotateAnimation =
                                RotateAnimation(0f, 360f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                            clockwiseRotateAnimation.fillAfter = true
                            clockwiseRotateAnimation.repeatCount = 2
                            clockwiseRotateAnimation.duration = 1000
                            // Clearing first lets a fast second click restart the spin from zero.
                            refreshButton.clearAnimation()
                            refreshButton.startAnimation(clockwiseRotateAnimation)

                        }


                        //Progressbar
                        val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()),
                            BlendModeCompat.SRC_IN
                        )
                        // SRC_IN tints the spinner with the server colour; Color.parseColor throws
                        // IllegalArgumentException for a string it cannot read.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = colorFilter
                        // Key events go to the focused view, so focus is needed for the back-key
                        // listener below to run.
                        webView.requestFocus()

                        //BottomButton
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Back navigates inside the page history first; only when none is
                                // left does the double-press check apply.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                } else {
                                    // Example: a press at 10,000 ms stores 10,000; a second press
                                    // at 10,400 passes (10,500 > 10,400) and leaves, while one at
                                    // 10,600 shows the toast again and resets the time.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // Restarts MainActivity with CLEAR_TOP and a LOGOUT extra,
                                        // then finishes the current activity.
                                        val i = Intent(activity, MainActivity::class.java)
                                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        i.putExtra("LOGOUT", true)
                                        startActivity(i)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        val toast = Toast(requireActivity())
                                        val text = backMessage.toString()
                                        showCustomToast(toast, text, requireActivity())
                                    }
                                    // Runs after each toast, so every press outside the window
                                    // starts a new 500 ms window.
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Consumes both down and up events of the back key; every other key
                            // passes through to the WebView.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        //ProxyMenu
                        val proxyValueMenu = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(6).get("proxy")

                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (proxyValueMenu == true) {
                            // Routes traffic through ip:port, with addDirect adding a direct
                            // connection as the last rule.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()
                            // ProxyController applies to every WebView in the app, which is why
                            // the other branch clears any override left behind.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, { }, { })
                        } else {
                            ProxyController.getInstance().clearProxyOverride({ }, { })
                        }

                        //Login
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView, handler: HttpAuthHandler, host: String, realm: String
                            ) {
                                // Proxy credentials are given only to a host matching the proxy
                                // ip, ignoring case; other hosts get the default handling.
                                if (proxyValueMenu == true && host.equals(proxyIp.toString(), ignoreCase = true)) {
                                    handler.proceed(proxyUsername.toString(), proxyPassword.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }

                            }
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                                // These schemes, and any URL containing "facebook" anywhere, are
                                // handed to an outside app; returning true keeps the WebView from
                                // loading them even when no app handles the intent.
                                val url = request!!.url.toString()
                                return if (url.startsWith ("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith ("mailto:") || url.startsWith ("tel:") || url.startsWith ("tg:")) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else false
                            }
                        }

                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            // Full-screen content, such as video, is placed in customView and the
                            // toolbar is hidden; onHideCustomView undoes both.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)

                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()

                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Runs last so the clients and proxy set above apply to the first load.
                        getData()
                    }
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
    }

    /**
     * Fetches the same endpoint again but reads only the url of menu entry 3, item 6; clearing
     * history first drops any earlier entries, so the back key starts from this load.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val menu = data.getJSONArray("menu").getJSONObject(3).getJSONArray("menu")
                        val url = menu.getJSONObject(6).get("url")
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
    }
}
