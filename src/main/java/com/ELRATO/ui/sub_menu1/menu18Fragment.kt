/*
 * Shows one remote-configured web page inside an ad-blocking WebView and wires the host activity's
 * toolbar and refresh button to it. onViewCreated configures the WebView, then fetches a JSON
 * config from API.url with a bearer token and branch and currency headers. From the reply it takes
 * the proxy settings, colors, toast texts and the eighth item of the third menu group, and it
 * installs the key, navigation, auth and fullscreen handlers. getData then fetches the same
 * endpoint again and loads that item's url. Everything after the first request depends on that
 * reply succeeding.
 */
package com.ELRATO.ui.sub_menu1

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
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
import com.ELRATO.qwerty.databinding.FragmentMenu18Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu18Fragment : Fragment() {

    /**
     * Set in onCreateView and read by every later callback, so those callbacks must not run before
     * the view is created.
     */
    private lateinit var bindingMpoplay: FragmentMenu18Binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        bindingMpoplay = FragmentMenu18Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Time in milliseconds of the last BACK press that found no WebView history; zero until the
     * first such press.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second BACK press leaves the screen.
     */
    private val TIME_INTERVAL: Int = 500

    /**
     * All WebView setup happens here, but the page is only loaded once both config requests
     * succeed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(itemView: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics

        val webView: AdblockWebView = bindingMpoplay.webView

        // JavaScript and DOM storage are turned on because the loaded page may need scripts and
        // web storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        // File and content access let the page read file: and content: URIs.
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // The reply arrives on a callback, so every handler below is installed only if this
        // request succeeds.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // If the fragment is already detached, context is null and the error is
                        // dropped without a message.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        val data = result.get().obj()
                        // getJSONObject and getJSONArray throw JSONException when a key is
                        // missing, so the reply must contain data.proxy, data.menu, data.color and
                        // data.toast.
                        val proxy = data.getJSONObject("data").getJSONObject("proxy")
                        val host = proxy.get("ip")
                        val port = proxy.get("port")
                        val username = proxy.get("username")
                        val password = proxy.get("password")

                        val getJsonMenuList = data.getJSONObject("data").getJSONArray("menu")

                        val progressBarColor = data.getJSONObject("data").getJSONObject("color").get("progress_bar")
                        val refreshMessage = data.getJSONObject("data").getJSONObject("toast").get("refresh_button")
                        val backMessage = data.getJSONObject("data").getJSONObject("toast").get("back_button")

                        // Index 2 is the third menu group, and index 7 below is the eighth item
                        // inside it; either array being shorter throws.
                        val getJsonMenu3 = getJsonMenuList.getJSONObject(2).getJSONArray("menu")

                        val sub_menu_name = getJsonMenuList.getJSONObject(2).get("sub_menu")

                        val itemName = getJsonMenu3.getJSONObject(7).get("name")

                        // Logs the selection with the group's sub_menu value as content type and
                        // the item's name as item name.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, sub_menu_name.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }

                        // If the fragment is no longer attached to a MainActivity, the whole
                        // callback returns here, and the page is never configured or loaded.
                        val toolbar = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.toolbar)

                        // This cast cannot fail, because the line above already returned unless
                        // context is a MainActivity.
                        val refreshBtn = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                        refreshBtn.setOnClickListener {
                            webView.reload()
                            val toast = Toast(requireActivity())
                            showCustomToast(toast, refreshMessage.toString(), requireActivity())

                            // Pivots at the button's centre, so a 48×48 button turns about (24,
                            // 24).
                            val rotateAnimation = RotateAnimation(
                                0f,
                                360f,
                                (refreshBtn.width / 2).toFloat(),
                                (refreshBtn.height / 2).toFloat()
                            )

                            rotateAnimation.fillAfter = true
                            // Two repeats mean three full turns of 1000 ms each, about three
                            // seconds, and fillAfter keeps the final angle.
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            // Clearing first restarts the spin from zero when the button is tapped
                            // again mid-spin.
                            refreshBtn.clearAnimation()

                            refreshBtn.startAnimation(rotateAnimation)
                        }
                        // Color.parseColor throws IllegalArgumentException if progress_bar is not
                        // a color string such as "#RRGGBB".
                        val rotateDrawable: Drawable = bindingMpoplay.progressBar.indeterminateDrawable
                        rotateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()),
                            BlendModeCompat.SRC_IN
                        )
                        // The WebView needs focus so that the key listener below receives BACK
                        // presses.
                        webView.requestFocus()
                        webView.setOnKeyListener(object : View.OnKeyListener {
                            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                                // Only key-up is acted on, so one press triggers one action.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                        return true
                                    } else {
                                        // With mBackPressed = 10000 and a press at 10300, 10500 >
                                        // 10300 and the screen exits; a press at 10600 shows the
                                        // toast again and resets the time.
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            // CLEAR_TOP with the LOGOUT extra returns to
                                            // MainActivity, and the current activity is finished.
                                            val intent = Intent(activity, MainActivity::class.java)
                                            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            return false
                                        }
                                        val toast = Toast(requireActivity())
                                        showCustomToast(toast, backMessage.toString(), requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                    return true
                                }
                                // The BACK key-down is reported as handled; every other key goes on
                                // to the page.
                                return keyCode == KeyEvent.KEYCODE_BACK
                            }
                        })
                        // Only a JSON boolean true counts; a string "true" compares unequal and
                        // takes the clear branch.
                        val isProxy = getJsonMenu3.getJSONObject(7).get("proxy")
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (isProxy == true) {
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$host:$port")
                                .addDirect()
                                .build()
                            // The override applies to every WebView in the app, not just this one,
                            // and the empty callbacks ignore when it takes effect.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            // Clears any override left by another screen so this page connects
                            // directly.
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }
                        // Captured as a String because the auth handler's own host parameter
                        // shadows the outer host.
                        val proxyHost = host.toString()

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are sent only for the configured proxy host,
                                // compared without case; any other challenge goes to the default
                                // handling.
                                if (isProxy == true && host.equals(proxyHost, ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                val uri = request.url.toString()
                                // "facebook" is matched anywhere in the URL, including the path or
                                // query. Any such URL is opened by an external app instead of the
                                // WebView.
                                if (uri.startsWith("whatsapp:") || uri.contains("facebook") || uri.startsWith("line:")
                                    || uri.startsWith("mailto:") || uri.startsWith("tel:") || uri.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(uri)
                                    // When no app can handle the URI, nothing happens, but it is
                                    // still reported as handled, so the WebView never loads it.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                // Every other URL stays inside the WebView.
                                return false
                            }
                        }

                        webView.webChromeClient = object : WebChromeClient() {
                            // Moves fullscreen content, such as video, into customView and hides
                            // the toolbar.
                            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            // Reverses onShowCustomView by emptying customView and showing the
                            // toolbar again.
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called after all clients are installed, so the first navigation already
                        // goes through them.
                        getData()
                    }
                }
            }
    }

    /**
     * Sends the same authenticated request as onViewCreated and loads the eighth item of the third
     * menu group's url.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        val data = result.get().obj()
                        val getJsonMenuList =
                            data.getJSONObject("data")
                                .getJSONArray("menu")
                        val getJsonMenu3 = getJsonMenuList.getJSONObject(2).getJSONArray("menu")
                        val url = getJsonMenu3.getJSONObject(7).get("url")
                        bindingMpoplay.webView.apply {
                            // Clearing history first means BACK cannot step into pages from an
                            // earlier load.
                            clearHistory()
                            loadUrl(url.toString())
                        }
                    }
                }
            }
    }
}
