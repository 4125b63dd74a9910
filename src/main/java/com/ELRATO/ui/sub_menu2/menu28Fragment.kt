/*
 * Shows a remote web page in an embedded WebView, configured from a JSON document fetched with a
 * bearer-token GET request. Once the view exists, the first request supplies a label, toast texts,
 * a progress-bar color and proxy settings. Its success handler wires the host activity's refresh
 * button, back-key handling, the proxy override and the WebView clients, and only then calls
 * getData. getData repeats the same request and loads the page address from the eighth item of the
 * fourth menu's nested list, so the first page already goes through these handlers.
 */
package com.ELRATO.ui.sub_menu2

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
import com.ELRATO.qwerty.databinding.FragmentMenu28Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu28Fragment : Fragment() {

    /**
     * Set in onCreateView and read later by the network callbacks and the WebView clients.
     */
    lateinit var bindingMpoplay: FragmentMenu28Binding
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Epoch milliseconds of the last back press that reached the exit check. Its starting zero
     * means the first such press always shows the toast, because 0 + 500 is below the current
     * time.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the double back press. A press at 10,000 followed by one at
     * 10,300 exits, because 10,500 > 10,300.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu28Binding.inflate(inflater, container, false)

        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before the request starts because the success handler logs an event with it.
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        // JavaScript and DOM storage let page scripts run. The wide viewport with overview mode
        // fits the page to the screen width, and the transparent background shows the layout
        // behind until the page paints.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        val url = API.url

        // The request carries the bearer token plus branchId and currencyId headers. Fuel delivers
        // the parsed result to the callback asynchronously.
        url
            .httpGet()
            .authentication().bearer(API.token)
            .header(
                "branchId" to API.branchId,
                "currencyId" to API.currencyId,
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // The toast is shown only while the fragment still has a context. No other
                        // setup runs on failure, so getData is never called and no page loads.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }

                    is Result.Success -> {
                        val json = result.get()

                        // Reads data.menu[3].menu[7].name. With org.json, a missing key or an
                        // index out of range throws JSONException, which stops the remaining
                        // setup.
                        val itemName = json.obj().getJSONObject("data").getJSONArray("menu").getJSONObject(3)
                            .getJSONArray("menu").getJSONObject(7)["name"]
                        val subMenu = json.obj().getJSONObject("data").getJSONArray("menu").getJSONObject(3)
                            .get("sub_menu")
                        val colorProgressBar = json.obj().getJSONObject("data").getJSONObject("color")
                            .get("progress_bar")
                        val refreshMessage = json.obj().getJSONObject("data").getJSONObject("toast")
                            .get("refresh_button")
                        val backMessage = json.obj().getJSONObject("data").getJSONObject("toast")
                            .get("back_button")
                        // Proxy host, port and credentials come from data.proxy. The menu item's
                        // proxy flag decides whether they are applied.
                        val proxyIp = json.obj().getJSONObject("data").getJSONObject("proxy")["ip"]
                        val proxyPort = json.obj().getJSONObject("data").getJSONObject("proxy")["port"]
                        val proxyUsername = json.obj().getJSONObject("data").getJSONObject("proxy")["username"]
                        val proxyPassword = json.obj().getJSONObject("data").getJSONObject("proxy")["password"]
                        val proxy = json.obj().getJSONObject("data").getJSONArray("menu").getJSONObject(3)
                            .getJSONArray("menu").getJSONObject(7)["proxy"]

                        // The item name and sub_menu value are converted to text through string
                        // templates before being logged as SELECT_ITEM parameters.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$subMenu")
                        }

                        // The refresh button belongs to the host activity's layout. If the context
                        // is not a MainActivity, the return skips everything below, including
                        // loading the page.
                        val button = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)

                        button.setOnClickListener {
                            webView.reload()

                            val toast = Toast(requireActivity())
                            toast.showCustomToast("$refreshMessage", requireActivity())

                            // Clearing any running rotation lets a quick second tap restart the
                            // spin from zero degrees.
                            button.clearAnimation()

                            // Animate the button to rotate
                            val rotateAnimation = RotateAnimation(
                                0f, 360f,
                                (button.width / 2).toFloat(),
                                (button.height / 2).toFloat()
                            )
                            // The pivot is the button's center. fillAfter keeps the final angle,
                            // and repeatCount 2 gives three turns of 1000 ms each, 3000 ms in
                            // total.
                            rotateAnimation.fillAfter = true
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            button.startAnimation(rotateAnimation)

                        }

                        val progressBar = bindingMpoplay.progressBar
                        // The color string is parsed with Color.parseColor, which throws
                        // IllegalArgumentException for text it cannot parse. SRC_IN keeps the
                        // spinner's shape and replaces its color.
                        progressBar.indeterminateDrawable.setColorFilter(
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor("$colorProgressBar"),
                                BlendModeCompat.SRC_IN
                            )
                        )

                        // The WebView needs focus for its key listener to receive back-key events.
                        webView.requestFocus()
                        webView.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
                            if (event.action == KeyEvent.ACTION_UP) {
                                when (keyCode) {
                                    KeyEvent.KEYCODE_BACK -> {
                                        // Page history is used first, so the exit logic runs only
                                        // on the first page of the history.
                                        if (webView.canGoBack()) {
                                            webView.goBack()
                                            return@OnKeyListener true
                                        }

                                        // A second press within TIME_INTERVAL of the previous one
                                        // restarts MainActivity with CLEAR_TOP and a LOGOUT extra,
                                        // then finishes the current activity. Otherwise the back
                                        // message is shown.
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            val intent = Intent(activity, MainActivity::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            return@OnKeyListener false
                                        } else {
                                            val toast = Toast(requireActivity())
                                            toast.showCustomToast("$backMessage", requireActivity())
                                        }

                                        // The time is recorded after the toast, so the next press
                                        // is measured from this one.
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                            }
                            // Every back-key event the code above does not return from is
                            // consumed, so the activity's own back handling never runs. Other keys
                            // pass through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })

                        // Proxy changes need the PROXY_OVERRIDE feature. ProxyController applies
                        // to every WebView in the app process. The branch is taken only for a JSON
                        // boolean true; a string "true" does not equal true.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (proxy == true) {
                            // Create the proxy configuration
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()

                            // Set the proxy configuration for the WebView
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {

                            }, {

                            })
                        } else {
                            // Clearing the override stops a proxy set earlier in the same process
                            // from applying to this page.
                            ProxyController.getInstance().clearProxyOverride({

                            }, {

                            })
                        }

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials go only to a host that equals the configured ip,
                                // compared case-insensitively. Other hosts get the default
                                // handling, which cancels the request.
                                if (proxy == true && host.equals("$proxyIp", ignoreCase = true)) {
                                    handler.proceed("$proxyUsername", "$proxyPassword")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?, request: WebResourceRequest?
                            ): Boolean {
                                var url = request!!.url.toString()

                                // These schemes, and any URL containing "facebook" anywhere, are
                                // handed to an external app through ACTION_VIEW. For example,
                                // "tel:123" opens the dialer. When no app can handle the link, the
                                // exception is ignored and the WebView still does not load it.
                                if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith(
                                        "line:"
                                    ) || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }

                                // Returning false lets the WebView load every other URL itself.
                                return false
                            }
                        }

                        // The toolbar is another view in the host activity, hidden while
                        // full-screen content is showing.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                        webView.webChromeClient = object : WebChromeClient() {
                            // Full-screen content, such as video, is placed in customView, and the
                            // toolbar is hidden so it fills the screen.
                            override fun onShowCustomView(
                                view: View?, callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE

                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // The custom view is removed before its container is hidden, and
                                // the toolbar comes back.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last so the clients, proxy and key handling are in place before
                        // any page loads.
                        getData()
                    }
                }
            }
    }

    /**
     * Fetches the configuration again just for the page address. On failure only a toast appears
     * and the WebView stays empty.
     */
    private fun getData() {
        val url = API.url

        url
            .httpGet()
            .authentication().bearer(API.token)
            .header(
                "branchId" to API.branchId,
                "currencyId" to API.currencyId,
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }

                    is Result.Success -> {
                        val json = result.get()

                        // The page address is data.menu[3].menu[7].url, converted to text by the
                        // template in loadUrl.
                        val url =
                            json.obj().getJSONObject("data").getJSONArray("menu").getJSONObject(3)
                                .getJSONArray("menu").getJSONObject(7)["url"]

                        // History is cleared before loading, so a back press on this page goes
                        // straight to the double-press exit check.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl("$url")
                    }
                }
            }
    }
}
