/*
 * Shows a web page in a WebView, using a remote JSON config for the page address, proxy,
 * progress-bar colour and toast texts. onCreateView inflates the binding, and onViewCreated sets
 * up the WebView and then requests the config. When that request succeeds, the callback wires up
 * the refresh button, back-key handling, proxy override, HTTP auth, external links and full-screen
 * video. It then calls getData, which requests the config again and loads the page URL. Either
 * request failing only shows a toast with the error message.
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
import com.ELRATO.qwerty.databinding.FragmentMenu22Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu22Fragment : Fragment() {
    /**
     * Set in onCreateView and read later from network callbacks and listeners, so those must not
     * run before the view exists.
     */
    lateinit var bindingMpoplay: FragmentMenu22Binding
    private lateinit var analytics : FirebaseAnalytics
    /**
     * Time of the last back press that did not navigate web history; starting at 0 means the first
     * press can never count as the second of a pair.
     */
    private var mBackPressed: Long = 0
    /**
     * Window for the press-twice-to-leave check. For example, a press at 1000 ms followed by one
     * at 1300 ms leaves, because 1000 + 500 > 1300.
     */
    private val TIME_INTERVAL = 500 // # milliseconds, desired time passed between two back presses.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the root view to the fragment manager.
        bindingMpoplay = FragmentMenu22Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView: WebView = bindingMpoplay.webView
        // JavaScript and DOM storage are on for the remote page. Wide viewport plus overview mode
        // makes the page fit the screen width.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // Fetches the config with a bearer token plus branchId and currencyId headers. Every view
        // setup below happens only inside the success branch.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,
                "currencyId" to API.currencyId))
            .responseJson{ request, _, result ->
                when (result) {
                    is Result.Success -> {
                        // getJSONObject and getJSONArray throw JSONException when a key is
                        // missing, and nothing in this callback catches it.
                        val jsonObject = result.get().obj().getJSONObject("data")
                        val ip = jsonObject.getJSONObject("proxy")["ip"]
                        val port = jsonObject.getJSONObject("proxy")["port"]
                        val username = jsonObject.getJSONObject("proxy")["username"]
                        val password = jsonObject.getJSONObject("proxy")["password"]
                        val jsonArray = jsonObject.getJSONArray("menu")
                        val barColor = jsonObject.getJSONObject("color")["progress_bar"]
                        val refreshToast = jsonObject.getJSONObject("toast")["refresh_button"]
                        val backToast = jsonObject.getJSONObject("toast")["back_button"]
                        // The analytics event, proxy flag and page URL are all read from entry 1
                        // of the nested menu inside entry 3 of the top-level menu array.
                        val sub_menu = jsonArray.getJSONObject(3)["sub_menu"]
                        val itemName = jsonArray.getJSONObject(3).getJSONArray("menu").getJSONObject(1)["name"]
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, sub_menu.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        // If the host is not a MainActivity, for example when context is null
                        // after detaching, the whole callback returns here and the WebView is
                        // never loaded.
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            showCustomToast(Toast(requireActivity()),refreshToast.toString(),requireActivity())
                            refreshButton.clearAnimation()
                            // Each tap reloads the page and spins the button about its centre in
                            // pixels. clearAnimation restarts a spin still running, and
                            // repeatCount 2 gives three turns of 1000 ms, so 3 s in all.
                            val rotate = RotateAnimation(0f, 360f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                            rotate.fillAfter = true
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refreshButton.startAnimation(rotate)
                        }
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // read. SRC_IN tints the spinner while keeping its shape.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(barColor.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        webView.requestFocus()
                        // Back handling acts only on ACTION_UP. It steps back through web history
                        // first and only then applies the press-twice check.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                when {
                                    // Returns before the timestamp update, so presses that
                                    // navigate history never count toward leaving.
                                    webView.canGoBack() -> {
                                        webView.goBack()
                                        return@setOnKeyListener true
                                    }
                                    // A second press within TIME_INTERVAL relaunches MainActivity
                                    // with a LOGOUT extra and finishes this activity.
                                    mBackPressed + TIME_INTERVAL > System.currentTimeMillis() -> {
                                        val intent =
                                            Intent(getActivity(), MainActivity::class.java)
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP //If Set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent.
                                        intent.putExtra(
                                            "LOGOUT",
                                            true
                                        )
                                        startActivity(intent)
                                        requireActivity().finish()
                                        // Reports the key as not consumed after the activity has
                                        // been asked to finish.
                                        return@setOnKeyListener false
                                    }
                                    else -> {
                                        // A first press, or one after the window has passed, shows
                                        // the back toast. It then falls through to record the
                                        // time, so a press at 1600 ms after one at 1000 ms only
                                        // shows the toast again.
                                        showCustomToast(Toast(requireActivity()),backToast.toString(),requireActivity())
                                    }
                                }
                                mBackPressed = System.currentTimeMillis()
                            }
                            // Every back-key event, the ACTION_DOWN included, is consumed here so
                            // it does not reach the host. Other keys pass through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                        when {
                            !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) -> {
                                // This WebView can't override the proxy, so the page loads without it.
                            }
                            // The proxy flag must be exactly Boolean true; a string "true" takes
                            // the else branch. ProxyController applies to all WebViews in the
                            // process, which is why the else branch clears any override left from
                            // earlier.
                            jsonArray.getJSONObject(3).getJSONArray("menu").getJSONObject(1)["proxy"] == true -> {
                                // Traffic goes through ip:port, with a direct rule added after it.
                                // The executor and listener are empty lambdas, so no completion is
                                // reported.
                                val proxyConfig = ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect().build()
                                ProxyController.getInstance().setProxyOverride(proxyConfig,{ },{ })
                            }
                            else -> {
                                ProxyController.getInstance().clearProxyOverride({},{})
                            }
                        }
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials are given only to auth challenges whose host
                                // matches the proxy IP, ignoring case. Other challenges get the
                                // default handling, which cancels the request.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed( username.toString(),password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            override fun shouldOverrideUrlLoading(
                                view: WebView?, request: WebResourceRequest?
                            ): Boolean {
                                val url = request!!.url.toString()
                                return if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")) {
                                    val i = Intent(Intent.ACTION_VIEW)
                                    i.data = Uri.parse(url)
                                    // With no app to handle the intent, the error is ignored. The
                                    // method still returns true, so the WebView does not try to
                                    // load the URL itself.
                                    try { startActivity(i) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                        // The earlier safe cast in this same callback has already returned unless
                        // the host is MainActivity.
                        val toolBar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            // Full-screen content such as video is placed in customView, and the
                            // toolbar is hidden while it shows.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolBar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }
                            // Undoes onShowCustomView: empties and hides the container, then shows
                            // the toolbar again.
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolBar.visibility = View.VISIBLE
                            }
                        }
                        // The WebView clients and listeners above are set before getData starts
                        // the page load.
                        getData()
                    }
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
    /**
     * Requests the same config a second time and loads the page URL from it.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,
                "currencyId" to API.currencyId))
            .responseJson{ _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jsonObject = result.get().obj()
                        val jsonResponse = jsonObject.getJSONObject("data")
                        val jsonArray = jsonResponse.getJSONArray("menu")
                        val data = jsonArray.getJSONObject(3).getJSONArray("menu")
                        val url = data.getJSONObject(1)["url"]
                        // Clearing history first means canGoBack in the back-key handling cannot
                        // return to pages shown before this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
}
