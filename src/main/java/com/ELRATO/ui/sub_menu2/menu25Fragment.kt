/*
 * Shows a server-chosen page in a WebView that is configured from one authenticated JSON request.
 * onCreateView inflates the binding, and onViewCreated sets the WebView options and then fetches
 * the config endpoint with the bearer token and the branch and currency headers. On success it
 * logs an analytics event, wires the toolbar refresh button, tints the progress bar, installs
 * back-key handling, sets or clears a proxy, and attaches clients for proxy login, external links
 * and full-screen views. Only after all of that does getData repeat the request to read the page
 * URL and load it, so the first load already goes through the configured clients and proxy.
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
import android.view.View.OnKeyListener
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
import com.ELRATO.qwerty.databinding.FragmentMenu25Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import java.util.concurrent.Executor

class menu25Fragment : Fragment() {
    /**
     * Set in onCreateView, which runs before onViewCreated and getData, so both can use it without
     * a null check.
     */
    private lateinit var bindingMpoplay: FragmentMenu25Binding
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Time in milliseconds of the last back press that reached the fallback branches; zero until
     * the first such press.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press leaves the screen instead of showing
     * the warning toast.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        bindingMpoplay = FragmentMenu25Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SourceLockedOrientationActivity", "SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must be assigned before the request callback below, which logs through it.
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        API.url.httpGet()
                .authentication().bearer(API.token)
                .header(
                        mapOf(
                                "branchId" to API.branchId,
                                "currencyId" to API.currencyId,
                        ),
                )
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // org.json getters throw on a missing key, so the response must
                            // contain data.proxy, data.menu, data.color and data.toast with every
                            // field read below.
                            val jsonResponse = result.get().obj()

                            val ip = jsonResponse.getJSONObject("data").getJSONObject("proxy").get("ip")
                            val port = jsonResponse.getJSONObject("data").getJSONObject("proxy").get("port")
                            val username = jsonResponse.getJSONObject("data").getJSONObject("proxy").get("username")
                            val password = jsonResponse.getJSONObject("data").getJSONObject("proxy").get("password")
                            val menu = jsonResponse.getJSONObject("data").getJSONArray("menu")
                            val progressBarColor = jsonResponse.getJSONObject("data").getJSONObject("color").get("progress_bar")
                            val refreshMessage = jsonResponse.getJSONObject("data").getJSONObject("toast").get("refresh_button")
                            val backMessage = jsonResponse.getJSONObject("data").getJSONObject("toast").get("back_button")

                            //Firebase Analytic///
                            val subMenuName = menu.getJSONObject(3).get("sub_menu")
                            // The fourth entry of data.menu and its fifth sub-entry describe this
                            // screen; the same indices are read again for the proxy flag and in
                            // getData.
                            val itemName = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(4).get("name")

                            // The "$" interpolation turns each value into a string; a JSON null
                            // becomes the text "null".
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                                param(FirebaseAnalytics.Param.CONTENT_TYPE, "$subMenuName")

                                param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                            }

                            // If the host is not MainActivity the callback stops here, so no
                            // listeners are attached and getData is never called.
                            val refreshButton =  (getContext() as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                            refreshButton.setOnClickListener{
                                webView.reload()
                                Toast(requireActivity()).showCustomToast("$refreshMessage", this@menu25Fragment.requireActivity())

                                // Stops a spin that is still running, so a quick second tap
                                // restarts from zero instead of stacking.
                                refreshButton.clearAnimation()
                                // Pivot is the button's centre in its own pixels; for a 48 by 48
                                // button that is 24, 24.
                                val rotate = RotateAnimation(
                                    0f,
                                    360f,
                                    (refreshButton.width / 2).toFloat(),
                                    (refreshButton.height / 2).toFloat()
                                )
                                rotate.fillAfter = true
                                // One run plus two repeats makes three full turns, three seconds
                                // at 1000 ms each; fillAfter keeps the final angle.
                                rotate.repeatCount = 2
                                rotate.duration = 1000
                                //Animation setup
                                refreshButton.startAnimation(rotate)
                            }

                            // progress_bar must be a string Color.parseColor accepts, such as
                            // "#RRGGBB"; SRC_IN paints the drawable's shape in that single colour.
                            bindingMpoplay.progressBar.indeterminateDrawable
                                    .setColorFilter(
                                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("$progressBarColor"),
                                                    BlendModeCompat.SRC_IN))

                            // Focus is needed so the key listener below receives the hardware back
                            // key.
                            webView.requestFocus()
                            webView.setOnKeyListener(OnKeyListener { _, keyCode, event ->
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                        return@OnKeyListener true
                                    } else if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // CLEAR_TOP with the LOGOUT extra hands control back to
                                        // MainActivity, and the current activity is then finished.
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else {
                                        Toast(requireActivity()).showCustomToast("$backMessage", this@menu25Fragment.requireActivity())
                                    }
                                    mBackPressed = System.currentTimeMillis()
                                }
                                // Consumes every back key event, both down and up, so the
                                // activity's own back handling never sees it from the WebView.
                                keyCode == KeyEvent.KEYCODE_BACK
                            })

                            if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                                // This WebView can't override the proxy, so the page loads without it.
                            } else if(menu.getJSONObject(3).getJSONArray("menu").getJSONObject(4).get("proxy") == true){
                                // Traffic goes to ip:port first, and addDirect adds a direct
                                // connection as the fallback rule.
                                val proxyConfig = ProxyConfig.Builder()
                                        .addProxyRule("$ip:$port")
                                        .addDirect()
                                        .build()
                                var mExecutor: Executor = Executor { }
                                // ProxyController applies the override to all WebViews in the app
                                // process, not just this one.
                                ProxyController.getInstance().setProxyOverride(proxyConfig, mExecutor
                                ) { }
                            } else {
                                var mExecutor: Executor = Executor { }
                                // Clears any override left by an earlier screen so this page loads
                                // without a proxy.
                                ProxyController.getInstance().clearProxyOverride(mExecutor
                                ) { }
                            }

                            webView.webViewClient = object : WebViewClient() {
                                override fun onReceivedHttpAuthRequest(
                                        view: WebView,
                                        handler: HttpAuthHandler,
                                        host: String,
                                        realm: String
                                ) {
                                    // Only the proxy host, compared without case, gets the
                                    // credentials from the config; other hosts get WebViewClient's
                                    // default handling.
                                    if (host.equals("$ip", ignoreCase = true)) {
                                        handler.proceed("$username", "$password")
                                    } else {
                                        super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                    }
                                }

                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    val url = request!!.url.toString()
                                    // Matches the listed schemes by prefix, and "facebook"
                                    // anywhere in the URL; returning true stops the WebView from
                                    // loading these itself.
                                    return if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")) {
                                        val i = Intent(Intent.ACTION_VIEW)
                                        i.data = Uri.parse(url)
                                        // If no installed app handles the URI the exception is
                                        // swallowed and the tap does nothing, while the WebView
                                        // still stays on its page.
                                        try { startActivity(i) } catch (e: ActivityNotFoundException) {}
                                        true
                                    } else {
                                        false
                                    }
                                }
                            }
                            /**Custom view**/
                            val toolbar = (getContext() as MainActivity).findViewById<View>(R.id.toolbar)

                            // Full-screen content requested by the page is moved into the
                            // customView container with the toolbar hidden, and both are restored
                            // when it ends.
                            webView.webChromeClient = object : WebChromeClient() {
                                override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                    super.onShowCustomView(view, callback)
                                    bindingMpoplay.customView.visibility = View.VISIBLE
                                    toolbar.visibility = View.GONE
                                    bindingMpoplay.customView.addView(view)
                                }

                                override fun onHideCustomView() {
                                    super.onHideCustomView()
                                    // Removing the view before hiding the container leaves it
                                    // empty for the next onShowCustomView.
                                    bindingMpoplay.customView.removeAllViews()
                                    bindingMpoplay.customView.visibility = View.GONE
                                    toolbar.visibility = View.VISIBLE
                                }
                            }
                            // Called last so the page loads only after the clients, proxy and
                            // listeners above are in place.
                            getData()
                        }
                        is Result.Failure -> {
                            context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                        }
                    }
                }
    }

    /**
     * Sends the same authenticated request again and reads only the URL of the fifth sub-entry of
     * the fourth menu entry.
     */
    private fun getData() {
        API.url.httpGet()
                .authentication().bearer(API.token)
                .header(
                        mapOf(
                                "branchId" to API.branchId,
                                "currencyId" to API.currencyId
                        )
                )
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val jsonResponse = result.get().obj()

                            val url = jsonResponse.getJSONObject("data").getJSONArray("menu").getJSONObject(3).getJSONArray("menu").getJSONObject(4).get("url")

                            // Clearing history first means canGoBack is false on this page, so the
                            // back key goes straight to the toast-and-exit logic.
                            bindingMpoplay.webView.clearHistory()
                            bindingMpoplay.webView.loadUrl("$url")
                        }
                        is Result.Failure -> {
                            // context is null once the fragment is detached, in which case the
                            // error is dropped without a toast.
                            context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                        }
                    }
                }
    }
}
