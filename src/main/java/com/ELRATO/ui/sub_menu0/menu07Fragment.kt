/*
 * Shows one server-configured page inside an ad-blocking WebView. After the view exists,
 * onViewCreated fetches a JSON configuration with Fuel, logs an analytics event, and uses that
 * configuration to wire the activity's refresh button, the back key, the proxy, link handling and
 * fullscreen views. Only after all of that does it call getData, which fetches the same endpoint
 * again and loads the page URL. The page is always the seventh sub-item of the second top-level
 * menu entry. Every callback reads bindingMpoplay, so onCreateView must have set it first.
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
import com.ELRATO.qwerty.databinding.FragmentMenu07Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu07Fragment : Fragment() {

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var bindingMpoplay: FragmentMenu07Binding

    private lateinit var analytics: FirebaseAnalytics


    /**
     * Milliseconds allowed between two back presses for the second one to leave the screen.
     */
    private val TIME_INTERVAL: Int = 500
    /**
     * Time of the last back press that showed the hint toast. It starts at 0, so the first press
     * on an empty history always shows the toast, because 0 + 500 is far below the current time.
     */
    private var mBackPressed: Long = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        bindingMpoplay = FragmentMenu07Binding.inflate(inflater, container, false)

        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        // The settings below turn on JavaScript, DOM storage, and file and content access, and fit
        // wide pages to the screen.
        val mWebView: AdblockWebView = bindingMpoplay.webView
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.setSupportZoom(false)
        mWebView.settings.domStorageEnabled = true
        mWebView.setBackgroundColor(Color.TRANSPARENT)
        mWebView.settings.allowFileAccess = true
        mWebView.settings.allowContentAccess = true
        mWebView.settings.useWideViewPort = true
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.loadsImagesAutomatically = true

        // The request carries a bearer token and two identifying headers. On failure it only shows
        // the error message, and only while the fragment still has a context.
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    is Result.Success -> {
                        // org.json getters throw JSONException when a key or index is missing. The
                        // code reads proxy, menu, color and toast from the same data object.
                        val data = result.get().obj().getJSONObject("data")

                        //proxy
                        val ip = data.getJSONObject("proxy").get("ip")
                        val port = data.getJSONObject("proxy").get("port")
                        val mUsername = data.getJSONObject("proxy")["username"]
                        val mPassword = data.getJSONObject("proxy")["password"]

                        val arr = data.getJSONArray("menu")
                        //progress bar
                        val progressBarColor = data.getJSONObject("color").get("progress_bar")

                        val refreshToast = data.getJSONObject("toast").get("refresh_button")
                        val backButtonToast = data.getJSONObject("toast").get("back_button")

                        // Index 1 is the second top-level menu entry. Its menu array at index 6 is
                        // the seventh sub-item, and the same path is read again for proxy and url.
                        val subMenu = arr.getJSONObject(1).get("sub_menu")
                        val name = arr.getJSONObject(1).getJSONArray("menu").getJSONObject(6).get("name")

                        // Logs SELECT_ITEM with the entry's sub_menu as content type and the
                        // sub-item's name as item name.
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

                        // If the context is not a MainActivity, for example when it is null after
                        // detaching, the whole callback stops here. No listeners or proxy are set,
                        // and getData is never called.
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            mWebView.reload()
                            Toast(requireActivity()).showCustomToast(refreshToast.toString(), requireActivity())
                            refreshButton.clearAnimation()
                            // The rotation pivots on the button's centre. A repeatCount of 2 plays
                            // it three times at 1000 ms each, about 3 s in total. fillAfter keeps
                            // the end state, and the clearAnimation call above restarts the spin
                            // if it is still running.
                            val anim = RotateAnimation(
                                0F, 360F,
                                (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat()).apply{
                                fillAfter = true
                                repeatCount = 2
                                duration = 1000
                            }
                            refreshButton.startAnimation(anim)
                        }

                        // SRC_IN tints only the drawable's opaque pixels with the server colour,
                        // which is a string accepted by Color.parseColor such as "#RRGGBB".
                        bindingMpoplay.progressBar.indeterminateDrawable
                        .colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(progressBarColor.toString()),
                                BlendModeCompat.SRC_IN)

                        //open and back btn
                        mWebView.requestFocus()
                        // The listener returns true for both the down and the up event of the back
                        // key, so the activity never sees them. Only the up event triggers any
                        // action.
                        mWebView.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.action == KeyEvent.ACTION_UP) {
                                    // Going back through page history takes priority over leaving
                                    // the screen.
                                    if (mWebView.canGoBack()) {
                                        mWebView.goBack()
                                        return@setOnKeyListener true
                                    }
                                    // With no history left, a second press within 500 ms exits.
                                    // Example: a first press at t=10000 records mBackPressed. A
                                    // second press at 10300 passes because 10500 > 10300, while
                                    // one at 10600 shows the toast again and resets the time.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP plus the LOGOUT extra brings back an existing
                                        // MainActivity above which everything is cleared. The
                                        // current activity is then finished.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        Toast(requireActivity()).showCustomToast(backButtonToast.toString(), requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                            }
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        //proxy
                        val item = arr.getJSONObject(1).getJSONArray("menu").getJSONObject(6)
                        // Only a JSON boolean true enables the proxy; any other value, including
                        // the string "true", clears it.
                        val checkProxy = item.get("proxy")

                        // proxy
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (checkProxy == true){
                            // Traffic goes through ip:port. addDirect lets requests that the proxy
                            // rule does not cover connect directly.
                            val proxyConfig = ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect().build()
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})

                        }else {
                            // Clears any override set on an earlier visit, because ProxyController
                            // applies to every WebView in the app.
                            ProxyController.getInstance().clearProxyOverride({}, {})

                        }
                        mWebView.webViewClient = object : WebViewClient() {

                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {

                                // Credentials are sent only to the configured proxy host, compared
                                // case-insensitively. Every other challenge goes to the default
                                // handling, which cancels the request.
                                if (checkProxy == true && host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(mUsername.toString(), mPassword.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val uri = request!!.url.toString()
                                // Messaging, mail and phone schemes, and any URL containing the
                                // listed word, are handed to another app. Returning true stops the
                                // WebView from loading them itself.
                                return if (uri.startsWith("whatsapp:") || uri.contains("facebook") || uri.startsWith("line:") || uri.startsWith(
                                        "mailto:"
                                    ) || uri.startsWith("tel:") || uri.startsWith("tg:")
                                ) {
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                                    // If no app can open the URI, the exception is swallowed, so
                                    // the tap does nothing.
                                    try { startActivity(browserIntent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else {
                                    // Open external links in the same WebView
                                    false
                                }
                            }

                        }
                        // The toolbar is hidden while fullscreen content such as video is shown
                        // and restored when it ends.
                        val topAppBar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        mWebView.webChromeClient = object : WebChromeClient() {
                            // The WebView hands over its fullscreen view, which is placed in
                            // customView on top of the page.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                topAppBar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)

                            }

                            // Emptying the container releases the fullscreen view before the
                            // toolbar comes back.
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                topAppBar.visibility = View.VISIBLE
                            }

                        }
                        // Loading is started last, so the proxy, auth handler and link rules are
                        // already in place for the first request.
                        getData()
                    }
                }
            }
    }

    /**
     * Requests the same endpoint again, reads only the url of the seventh sub-item of the second
     * menu entry and loads it. Errors are shown the same way as in onViewCreated.
     */
    private fun getData(){
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val arr = data.getJSONArray("menu")
                        val url = arr.getJSONObject(1).getJSONArray("menu").getJSONObject(6).get("url")

                        // Clearing history first means the back key cannot return to an earlier
                        // page from before this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                }
            }
    }
}
