/*
 * Shows a web page inside an ad-blocking WebView, taking its address, proxy, colors and toast
 * texts from an authenticated JSON endpoint. onViewCreated sets up the WebView and fetches the
 * endpoint once. From that response it wires up analytics, the activity's refresh button, the
 * progress bar tint, back-key handling, the proxy and the web and chrome clients. Only then does
 * it call getData, which fetches the same endpoint again and loads the page URL. Both requests
 * send the bearer token and the branch and currency headers from API.
 */
package com.ELRATO.ui.sub_menu0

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
import com.ELRATO.qwerty.databinding.FragmentMenu10Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu10Fragment : Fragment() {
    /**
     * Set in onCreateView; every later step reads the WebView, progress bar and custom-view
     * container through it, so it must be assigned before onViewCreated runs.
     */
    lateinit var bindingMpoplay: FragmentMenu10Binding
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Time of the last back press that did not leave the screen. It starts at 0, so the first
     * press only shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press counts as a double press.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to the container here; the fragment manager adds the returned root.
        bindingMpoplay = FragmentMenu10Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView: AdblockWebView =  bindingMpoplay.webView
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        webSettings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webSettings.setAllowFileAccess(true)
        webSettings.allowContentAccess = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.loadsImagesAutomatically = true
        // Configuration request. Everything below depends on its response, so on failure the
        // WebView stays configured but no page is loaded.
        API.url.httpGet().authentication().bearer(API.token).
        header(mapOf("branchId" to API.branchId,"currencyId" to API.currencyId)).responseJson { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    // The toast needs a context, so it is skipped when the fragment has already
                    // detached.
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
                is Result.Success -> {
                    // Each getJSONObject, getJSONArray and get call throws if its key or index is
                    // absent, so the response must carry all of these fields.
                    val data = result.get().obj().getJSONObject("data")
                    val proxyIP = data.getJSONObject("proxy").get("ip")
                    val proxyPort = data.getJSONObject("proxy").get("port")
                    val proxyUsername = data.getJSONObject("proxy").get("username")
                    val proxyPassword = data.getJSONObject("proxy").get("password")
                    val menu = data.getJSONArray("menu")
                    val progressBarColor = data.getJSONObject("color").get("progress_bar")
                    val refreshButtonText = data.getJSONObject("toast").get("refresh_button")
                    val backButtonText = data.getJSONObject("toast").get("back_button")
                    // Index 1 of the top-level menu is the group this screen belongs to, and index
                    // 9 of its inner menu is this screen's own entry. The same entry supplies the
                    // proxy flag below and the URL in getData.
                    val contentType = menu.getJSONObject(1).get("sub_menu")
                    val itemName = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(9).get("name")
                    val params = ParametersBuilder().apply { param(FirebaseAnalytics.Param.CONTENT_TYPE, contentType.toString())
                        param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString()) }.bundle
                    // Records that this menu item was selected, using the group's sub_menu value
                    // as content type and the entry's name as item name.
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params)
                    // A fragment left before this response has no context and stops here.
                    val refreshButton: View =  (context as? MainActivity ?: return@responseJson).findViewById(R.id.refreshButton)
                    // The refresh button lives in the activity's layout, so this listener replaces
                    // whatever listener an earlier screen set on it.
                    refreshButton.setOnClickListener {
                        webView.reload()
                        showCustomToast(
                            Toast(requireActivity()),
                            refreshButtonText.toString(), requireActivity()
                        )
                        // Stops a spin still running from an earlier press, so each press starts
                        // from 0 degrees.
                        refreshButton.clearAnimation()
                        val anime = RotateAnimation(
                            0f, 360f, (refreshButton.width / 2).toFloat(),
                            (refreshButton.height / 2).toFloat()
                        )
                        anime.fillAfter = true
                        // Two repeats make three turns of 1000 ms each, about 3 seconds, rotating
                        // about the button's centre. fillAfter keeps the final angle.
                        anime.repeatCount = 2
                        anime.duration = 1000
                        refreshButton.startAnimation(anime)
                    }
                    // Change color progress bar
                    bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                        .createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()), BlendModeCompat.SRC_IN)
                    // Focus is needed for the WebView to receive the key events handled below.
                    webView.requestFocus()
                    webView.setOnKeyListener { v, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Acts only on key release; the DOWN event is still swallowed by the
                            // return value at the end.
                            if (event.action == KeyEvent.ACTION_UP) {
                                // Page history is used up first, so the exit logic runs only when
                                // there is nothing left to go back to.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                }

                                // A second back press within TIME_INTERVAL returns to MainActivity
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    // Example: a press at t=10000 ms stores 10000, and a second
                                    // press at 10300 passes because 10000+500 > 10300. A press at
                                    // 10600 instead shows the toast again and stores 10600.
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    // Asks MainActivity to handle this as a logout. CLEAR_TOP
                                    // removes activities above an existing MainActivity instance.
                                    intent.putExtra("LOGOUT", true)
                                    startActivity(intent)
                                    requireActivity().finish()

                                    return@setOnKeyListener false
                                } else {
                                    showCustomToast(
                                        Toast(requireActivity()),
                                        backButtonText.toString(), requireActivity()
                                    )
                                }
                                // Reached only when the screen was not left, so each toast
                                // restarts the 500 ms window.
                                mBackPressed = System.currentTimeMillis()
                            }
                        }
                        // Every back event, down or up, is consumed unless the exit branch above
                        // returned first.
                        keyCode == KeyEvent.KEYCODE_BACK
                    }

                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                        // This WebView can't override the proxy, so the page loads without it.
                    } else if (menu.getJSONObject(1).getJSONArray("menu").getJSONObject(9)
                            .get("proxy") == true
                    ) {
                        // The proxy is used only when the entry's proxy field is the JSON boolean
                        // true; a string such as "true" falls through to the else branch.
                        // addDirect lets requests that do not match the proxy rule connect
                        // directly.
                        val proxyConfig = ProxyConfig.Builder()
                            .addProxyRule("$proxyIP:$proxyPort")
                            .addDirect()
                            .build()
                        // The override and clear calls change proxy settings for all WebViews in
                        // the app process, not only this one. The empty executor and listener mean
                        // completion is not tracked.
                        ProxyController.getInstance()
                            .setProxyOverride(proxyConfig, {}) {}
                    } else {
                        // Removes any override set earlier, so pages load without a proxy.
                        ProxyController.getInstance().clearProxyOverride({}) {}
                    }
                    webView.webViewClient = object : WebViewClient() {
                        override fun onReceivedHttpAuthRequest(
                            view: WebView,
                            handler: HttpAuthHandler,
                            host: String,
                            realm: String
                        ) {
                            // Proxy credentials are given only to a challenge whose host matches
                            // the configured proxy IP, ignoring case. Other hosts get the default
                            // WebViewClient behaviour.
                            if (host.equals(proxyIP.toString(), ignoreCase = true)) {
                                handler.proceed(proxyUsername.toString(), proxyPassword.toString())
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            // request is assumed to be non-null here.
                            val url = request!!.url.toString()
                            // "facebook" matches anywhere in the URL, including path and query, so
                            // any such link opens through an outside app.
                            if (url.startsWith("whatsapp:") || url.contains("facebook")
                                || url.startsWith("line:") || url.startsWith("mailto:")
                                || url.startsWith("tel:") || url.startsWith("tg:")) {
                                // The URL is handed to whichever app handles it. If none is
                                // installed, the exception is swallowed and the link is still not
                                // loaded in the WebView.
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                return true
                            }
                            // All other URLs stay inside the WebView.
                            return false
                        }
                    }
                    // Assumes the fragment is hosted by MainActivity, whose toolbar is hidden
                    // while a full-screen view is shown.
                    val toolbar: View =  (context as MainActivity).findViewById(R.id.toolbar)
                    webView.webChromeClient = object : WebChromeClient() {

                        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                            super.onShowCustomView(view, callback)
                            // The page's full-screen view, such as a video, is placed into the
                            // overlay container and the toolbar is hidden. onHideCustomView
                            // reverses both steps.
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
                    // Runs only after the clients, proxy and key handling are in place, so the
                    // first page load already uses them.
                    getData()
                }
            }
        }
    }
    /**
     * Issues the same request as onViewCreated and loads the URL of the same menu entry,
     * menu[1].menu[9].url. On failure only a toast is shown.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token).
        header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
                is Result.Success -> {
                    val data = result.get().obj().getJSONObject("data")
                    val menu = data.getJSONArray("menu")
                    val url = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(9)
                        .get("url")
                    // Clears the back list first, so after this load the back key acts on pages
                    // visited from here on and, with nothing to go back to, reaches the
                    // double-press exit.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl(url.toString())
                }
            }
        }
    }

}
