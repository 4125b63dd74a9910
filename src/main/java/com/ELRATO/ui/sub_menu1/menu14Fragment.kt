/*
 * Shows a remote web page inside a WebView, set up from a JSON settings response fetched with a
 * bearer token plus branch and currency headers. onViewCreated configures the WebView. The first
 * request then supplies the proxy details, toast texts, spinner color and the menu entry that
 * drives analytics, the proxy choice and the page URL. Only after the refresh, back-key, proxy,
 * link and fullscreen handling are wired does getData fetch the settings again and load the page.
 * The back key first walks the WebView history, then needs a quick double press to return to
 * MainActivity with a logout flag.
 */
package com.ELRATO.ui.sub_menu1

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
import com.ELRATO.showCustomToast
import com.ELRATO.qwerty.databinding.FragmentMenu14Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

/**
 * Holds the binding and the double-press back state shared by onCreateView, onViewCreated and the
 * key listener.
 */
class menu14Fragment : Fragment() {


    /**
     * Assigned in onCreateView. onViewCreated, every callback and getData all read it, so none of
     * them may run before the view is inflated.
     */
    lateinit var bindingMpoplay: FragmentMenu14Binding

    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press never exits.
     */
    private var mBackPressed: Long = 0
    /**
     * Width of the double-press window in milliseconds.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        bindingMpoplay = FragmentMenu14Binding.inflate(inflater, container, false)
        return  bindingMpoplay.root
    }
    @SuppressLint("SetJavaScriptEnabled", "UseCompatLoadingForDrawables", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView
        // File and content URI access let the page reach local resources, and wide viewport with
        // overview mode fits the page width to the screen.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true



        // Fetches the settings. The callback performs all remaining setup, so if the request fails
        // nothing below happens and no page is loaded.
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId,"currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.get().obj()
                        val data = json.getJSONObject("data")
                        // The proxy fields stay raw JSON values and are turned into strings only
                        // where used. The org.json getters throw if any of these keys is missing.
                        val proxyIp = data.getJSONObject("proxy").get("ip")
                        val proxyPort = data.getJSONObject("proxy").get("port")
                        val proxyUsername = data.getJSONObject("proxy").get("username")
                        val proxyPassword = data.getJSONObject("proxy").get("password")
                        val JSONArrayMenu = data.getJSONArray("menu")
                        val mColor = data.getJSONObject("color").get("progress_bar")
                        val mRefresh = data.getJSONObject("toast").get("refresh_button")
                        val mBack = data.getJSONObject("toast").get("back_button")


                        // Index 2 of the top menu and index 3 of its sub-menu select this screen's
                        // entry. The proxy check and getData read the same position.
                        val name =JSONArrayMenu.getJSONObject(2).get("sub_menu")
                        val itemName =  JSONArrayMenu.getJSONObject(2).getJSONArray("menu").getJSONObject(3).get("name")
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$name")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                        }

                        // If the fragment is detached or its host is not MainActivity, the
                        // callback returns here and skips all later setup, including loading the
                        // page.
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            val toast = Toast(requireActivity())
                            showCustomToast(toast, mRefresh.toString(), requireActivity())
                            refreshButton.clearAnimation()
                            // The pivot is the button center, so a 48-pixel-wide button turns
                            // about x = 24. A repeatCount of 2 gives three turns of 1000 ms each,
                            // and fillAfter keeps the final frame.
                            val rotationAnimation = RotateAnimation(
                                0.0f,
                                360.0f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotationAnimation.fillAfter = true
                            rotationAnimation.repeatCount = 2
                            rotationAnimation.duration = 1000
                            refreshButton.startAnimation(rotationAnimation)
                        }

                        // progress_bar must be a string Color.parseColor accepts, such as #RRGGBB.
                        // SRC_IN tints the spinner's shape with that color.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(mColor.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        // Focus lets the WebView receive key events, which the listener below
                        // depends on.
                        webView.requestFocus()

                        // Only the ACTION_UP of the back key acts, so each press is handled once.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                } else {

                                    // Example: a press at 1000 ms shows the toast and stores 1000.
                                    // A second press at 1300 ms falls inside 1000 + 500 and exits,
                                    // while one at 1600 ms shows the toast again.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(
                                            activity,
                                            MainActivity::class.java
                                        )
                                        // CLEAR_TOP removes activities above an existing
                                        // MainActivity, and the LOGOUT extra is passed to it. The
                                        // current activity is then finished.
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        val toast = Toast(requireActivity())
                                        showCustomToast(toast, mBack.toString(), requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                    }

                                }
                            }
                            // Consumes every back-key event, both down and up, so the activity's
                            // own back handling never runs. Other keys pass through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }


                        // A proxy override applies to all WebViews in the app process. The entry's
                        // proxy value must be the JSON boolean true to enable it; any other value,
                        // including the string "true", clears any existing override.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (JSONArrayMenu.getJSONObject(2).getJSONArray("menu").getJSONObject(3).get("proxy") == true) {
                            val proxyRules = "$proxyIp:$proxyPort"
                            // With port 8080 the rule becomes the ip followed by :8080. addDirect
                            // appends a direct connection as the fallback after the proxy.
                            val proxyConfig = ProxyConfig.Builder().addProxyRule(proxyRules).addDirect().build()
                            // Both callbacks are empty, so the outcome of the change is not
                            // observed.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                // Proxy credentials are sent only to a challenge whose host equals
                                // the proxy ip, ignoring case. Other hosts get the default
                                // handling.
                                if (host.equals(proxyIp.toString(), ignoreCase = true)) {
                                    handler.proceed(proxyUsername.toString(), proxyPassword.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                val url = request.url.toString()
                                // These schemes, and any URL containing that substring, are handed
                                // to another app through ACTION_VIEW. Returning true stops the
                                // WebView from loading them, even when no app handles the intent
                                // and the exception is swallowed.
                                return if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else {
                                    // Every other URL loads inside the WebView.
                                    false
                                }

                            }
                        }

                        // This hard cast is reached only after the safe cast above has yielded
                        // MainActivity.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        // Fullscreen content such as video is hosted in customView with the
                        // toolbar hidden, and onHideCustomView reverses both steps.
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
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
                        // Called last so the page loads only after the clients, the proxy and the
                        // handlers are set.
                        getData()
                    }
                    is Result.Failure -> {
                        // context?.let means a failure that arrives after detach shows nothing.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }


    /**
     * Fetches the same settings again and loads the URL of this screen's menu entry, using the
     * same index path as onViewCreated.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId,"currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.get().obj()
                        val data = json.getJSONObject("data")
                        val JSONArrayMenu = data.getJSONArray("menu")
                        val webUrl =JSONArrayMenu.getJSONObject(2).getJSONArray("menu").getJSONObject(3).get("url")
                        // Clearing history before loading keeps back-key navigation from returning
                        // to earlier entries, so back soon reaches the double-press exit.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(webUrl.toString())
                    }
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
}
