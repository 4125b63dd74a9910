/*
 * Shows a web page inside a WebView, with its address, proxy, colours and toast texts taken from a
 * JSON config fetched with Fuel using a bearer token and branchId and currencyId headers.
 * onViewCreated first sets the WebView options. Once the first fetch succeeds, it wires the
 * refresh button, progress bar tint, back key, proxy override, link routing and full-screen views,
 * and only then calls getData. getData fetches the same endpoint again and loads the configured
 * URL. Either fetch shows its error message in a long Toast on failure, and all callbacks share
 * the view binding and the mBackPressed timestamp.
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
import com.ELRATO.qwerty.databinding.FragmentMenu11Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu11Fragment : Fragment() {

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Set in onCreateView; the network callbacks below read it, so they rely on the view having
     * been created first.
     */
    lateinit var bindingMpoplay: FragmentMenu11Binding
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means there has
     * been none yet.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the second back press to count as an exit. For example, a first
     * press at 10000 ms sets mBackPressed, so a second press at 10400 exits while one at 10600
     * shows the toast again.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        bindingMpoplay = FragmentMenu11Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    /**
     * JavaScript is turned on here, and the annotation silences the lint warning about it. Only
     * the settings are applied at once; all other wiring waits for the config response.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)

        webSettings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)

        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true

        // Together these make the page lay out at its own viewport width and then zoom out to fit
        // the screen.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.loadsImagesAutomatically = true

        API.url.httpGet().authentication().bearer(API.token).header(
            mapOf(
                "branchId" to API.branchId,
                "currencyId" to API.currencyId,
            )
        ).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    // getJSONObject and getJSONArray throw JSONException when a key is missing.
                    // Values read with [] are untyped and are turned into strings where they are
                    // used.
                    val jsonObject = result.get().obj().getJSONObject("data")
                    val ip = jsonObject.getJSONObject("proxy")["ip"]
                    val port = jsonObject.getJSONObject("proxy")["port"]
                    val username = jsonObject.getJSONObject("proxy")["username"]
                    val password = jsonObject.getJSONObject("proxy")["password"]

                    val menu = jsonObject.getJSONArray("menu")

                    // Color.parseColor below accepts forms such as "#RRGGBB" and throws
                    // IllegalArgumentException for text it cannot read.
                    val progressBarColor = jsonObject.getJSONObject("color")["progress_bar"]

                    val refreshMessage = jsonObject.getJSONObject("toast")["refresh_button"]
                    val backMessage = jsonObject.getJSONObject("toast")["back_button"]

                    // The third menu entry (index 2) and its first item (index 0) are the same
                    // path that the proxy check and getData read.
                    val sub_menu    = menu.getJSONObject(2)["sub_menu"]
                    val itemName    = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(0)["name"]

                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, sub_menu.toString())
                        param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                    }

                    // If the context is not a MainActivity, the callback returns here before any
                    // wiring or getData, so no page is loaded.
                    val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                    refreshButton.setOnClickListener { view2 ->
                        webView.reload()
                        showCustomToast(Toast(requireActivity()), refreshMessage.toString(), requireActivity())
                        // Clearing first restarts a spin that is still running. With repeatCount
                        // 2, each tap spins three times for 1 second each, about the centre of the
                        // button.
                        refreshButton.clearAnimation()
                        val rotate: RotateAnimation = RotateAnimation(
                            0f, 360f,
                            (refreshButton.width / 2).toFloat(),
                            (refreshButton.height / 2).toFloat()
                        )
                        rotate.setFillAfter(true)
                        rotate.setRepeatCount(2)
                        rotate.setDuration((1 * 1000).toLong())
                        refreshButton.startAnimation(rotate)
                    }

                    // SRC_IN keeps the spinner's shape but paints it in the configured colour.
                    bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()),
                            BlendModeCompat.SRC_IN
                        )

                    // The WebView needs focus for key events to reach the listener below.
                    webView.requestFocus()
                    // Back is handled on ACTION_UP. Page history comes first, then a press within
                    // TIME_INTERVAL of the last toast leaves the screen, and otherwise the toast
                    // is shown and the time recorded.
                    webView.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            if (webView.canGoBack()) {
                                webView.goBack()
                                return@setOnKeyListener true
                            }

                            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                // This restarts MainActivity with CLEAR_TOP and a LOGOUT extra,
                                // then finishes the current activity.
                                val intent = Intent(getActivity(), MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("LOGOUT", true)
                                startActivity(intent)
                                requireActivity().finish()
                                return@setOnKeyListener false
                            }

                            showCustomToast(Toast(requireActivity()), backMessage.toString(), requireActivity())
                            mBackPressed = System.currentTimeMillis()
                        }
                        // Every back event, including ACTION_DOWN, is consumed. Other keys return
                        // false and are handled normally.
                        keyCode == KeyEvent.KEYCODE_BACK
                    }

                    // The proxy is applied only when the item's "proxy" value is the Boolean true,
                    // so a string "true" does not match. The override covers every WebView in the
                    // app, and clearing it otherwise stops an earlier override from carrying over.
                    // The rule sends traffic through ip:port and lets addDirect connect directly
                    // when the proxy cannot be used.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                        // This WebView can't override the proxy, so the page loads without it.
                    } else if (menu.getJSONObject(2).getJSONArray("menu").getJSONObject(0)["proxy"] == true) {
                        val proxyConfig = ProxyConfig.Builder()
                            .addProxyRule("$ip:$port").addDirect().build()
                        ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                    } else {
                        ProxyController.getInstance().clearProxyOverride({}, {})
                    }

                    webView.webViewClient = object : WebViewClient() {
                        override fun onReceivedHttpAuthRequest(
                            view: WebView,
                            handler: HttpAuthHandler,
                            host: String,
                            realm: String
                        ) {
                            // Credentials are given only when the challenging host matches the
                            // proxy IP, ignoring case; any other host gets the default handling.
                            if (host.equals(ip.toString(), ignoreCase = true)) {
                                handler.proceed(username.toString(), password.toString())
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            val url = request!!.url.toString()

                            // These schemes, and any URL containing "facebook", go to an external
                            // app through ACTION_VIEW when one can handle the URI. Returning true
                            // stops the WebView from loading them.
                            if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")
                            ) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                // If no app can open the link, the error is ignored but true is
                                // still returned, so the WebView does not load it either.
                                try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                return true
                            }

                            return false // Let webView handle the URL
                        }
                    }

                    // The toolbar is looked up once here and then hidden and shown by the
                    // full-screen callbacks.
                    val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                    webView.webChromeClient = object : WebChromeClient() {
                        // When the page asks for full screen, for example for video, its view goes
                        // into customView and the toolbar is hidden; onHideCustomView removes it
                        // and restores both.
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
                    // This is called last so the clients, key handling and proxy request are in
                    // place before a page starts loading.
                    getData()
                }
                is Result.Failure -> {
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    /**
     * Makes a second request to the same endpoint with the same headers and reads the URL from the
     * same menu item as the proxy flag.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token).header(
            mapOf(
                "branchId" to API.branchId,
                "currencyId" to API.currencyId,
            )
        ).responseJson { _, _, result ->
            if (result is Result.Success) {
                val item = result.get().obj().getJSONObject("data").getJSONArray("menu")
                    .getJSONObject(2).getJSONArray("menu").getJSONObject(0)
                val url = item["url"]

                // With history cleared, canGoBack is false on the first page, so back goes
                // straight to the double-press exit.
                bindingMpoplay.webView.clearHistory()
                bindingMpoplay.webView.loadUrl(url.toString())
            } else if (result is Result.Failure) {
                // If the fragment is no longer attached, context is null and no toast is shown.
                context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
            }
        }
    }


}
