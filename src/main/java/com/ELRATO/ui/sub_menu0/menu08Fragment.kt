/*
 * Fetches a configuration object from the API with bearer authentication and branch and currency
 * headers, then uses it to set up a web view screen: an analytics event, the activity's refresh
 * button, the progress bar tint, back key handling, a proxy override with its credentials, link
 * routing and full-screen video. Once setup finishes, getData asks the same endpoint again and
 * loads the page URL from the selected menu entry. onCreateView must run first, because every
 * later step reads bindingMpoplay. The back key logic keeps the time of the last back press in
 * mBackPressed.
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
import com.ELRATO.qwerty.databinding.FragmentMenu08Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu08Fragment : Fragment() {
    /**
     * Time in milliseconds of the last back press that showed the exit toast; zero until the first
     * press.
     */
    private var mBackPressed: Long = 0
    /**
     * Milliseconds a second back press has after the first one to trigger the exit.
     */
    private val TIME_INTERVAL = 500
    /**
     * Assigned in onCreateView, so reading it before that call throws.
     */
    lateinit var bindingMpoplay: FragmentMenu08Binding
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        bindingMpoplay = FragmentMenu08Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }
    @SuppressLint("WebViewApiAvailability", "SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // A transparent background lets the fragment's own background show until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // The callback runs after the response arrives. On failure it shows a toast only while the
        // fragment still has a context, and no other setup happens, so the web view stays empty.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    is Result.Success -> {
                        // getJSONObject and getJSONArray throw if a key is missing, which stops
                        // the rest of this callback.
                        val json = result.get().obj()
                        val data = json.getJSONObject("data")
                        val jsProxyIP = data.getJSONObject("proxy").get("ip")
                        val jsProxyPort = data.getJSONObject("proxy").get("port")
                        val jsProxyUsername = data.getJSONObject("proxy").get("username")
                        val jsProxyPassword = data.getJSONObject("proxy").get("password")
                        val jsMenu = data.getJSONArray("menu")
                        val jsColor = data.getJSONObject("color").get("progress_bar")
                        val jsRefreshMessage =
                            data.getJSONObject("toast").get("refresh_button")
                        val jsBackMessage =
                            data.getJSONObject("toast").get("back_button")
                        // Index 1 of the outer menu and index 7 of its inner menu pick the entry
                        // this screen shows. The proxy flag and, in getData, the URL use the same
                        // path.
                        val subMenuName = jsMenu.getJSONObject(1).get("sub_menu")
                        val itemName = jsMenu.getJSONObject(1).getJSONArray("menu").getJSONObject(7)
                            .get("name")
                        val builder = ParametersBuilder()
                        builder.param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuName.toString())
                        builder.param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, builder.bundle)
                        // The safe cast returns from the callback when the context is not a
                        // MainActivity, which skips all later setup, including getData.
                        val refresh: View =
                            (context as? MainActivity ?: return@responseJson).findViewById(R.id.refreshButton)
                        // The refresh button belongs to the activity, so each new view of this
                        // fragment replaces its click listener.
                        refresh.setOnClickListener {
                            webView.reload()
                            showCustomToast(
                                Toast(requireActivity()),
                                jsRefreshMessage.toString(),
                                requireActivity()
                            )
                            // Clearing first cancels a spin still running, so a fast second tap
                            // restarts the animation from zero degrees.
                            refresh.clearAnimation()
                            // The pivot is the view's centre in its own coordinates. A repeatCount
                            // of 2 with a 1000 ms duration gives three turns over 3 seconds, and
                            // fillAfter keeps the final angle.
                            val rotate = RotateAnimation(
                                0F,
                                360F,
                                (refresh.width / 2).toFloat(),
                                (refresh.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refresh.startAnimation(rotate)
                        }
                        // Color.parseColor throws on a string it cannot read. SRC_IN tints only
                        // the pixels the spinner draws.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(jsColor.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        // The web view needs focus to receive the back key in the listener below.
                        webView.requestFocus()
                        webView.setOnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                }
                                // Example: with no page history, a back release at t=1000 shows
                                // the toast and stores 1000. A second release at t=1300 passes
                                // 1000+500>1300, so MainActivity restarts with the LOGOUT extra. A
                                // release at t=1600 instead shows the toast again.
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    val i = Intent(activity, MainActivity::class.java)
                                    // CLEAR_TOP removes activities above an existing MainActivity,
                                    // so the task returns to it.
                                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    i.putExtra("LOGOUT", true)
                                    startActivity(i)
                                    requireActivity().finish()
                                    return@setOnKeyListener false
                                }
                                showCustomToast(
                                    Toast(requireActivity()),
                                    jsBackMessage.toString(), requireActivity()
                                )
                                mBackPressed = System.currentTimeMillis()
                            }
                            // This also consumes the back key's ACTION_DOWN, so only the release
                            // runs the logic above.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                        // ProxyController applies to every WebView in the app, not only this one.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (jsMenu.getJSONObject(1).getJSONArray("menu").getJSONObject(7)
                                .get("proxy") == true
                        ) {
                            // The rule has the form ip:port, and a direct connection follows it as
                            // a second rule.
                            val proxyConfig =
                                ProxyConfig.Builder().addProxyRule("$jsProxyIP:$jsProxyPort")
                                    .addDirect()
                                    .build()
                            ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, { /* do nothing */ }, {})
                        } else {
                            // Clearing the override stops a proxy set for another screen from
                            // applying to this page.
                            ProxyController.getInstance()
                                .clearProxyOverride({ /* do nothing */ }, {})
                        }
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials go only to the host whose name equals the
                                // configured proxy IP. Other challenges get WebViewClient's
                                // default handling, which cancels the request.
                                if (host == jsProxyIP.toString()) {
                                    handler.proceed(jsProxyUsername.toString(), jsProxyPassword.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                val url = request.url.toString()
                                // A URL that matches leaves the web view and goes to an
                                // ACTION_VIEW intent. The facebook test matches the substring
                                // anywhere in the URL, so ordinary http links can match too.
                                return if (url.startsWith("whatsapp:") || url.contains("facebook")|| url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith(
                                        "tel:"
                                    ) || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.setData(Uri.parse(url))
                                    // If no app can handle the link, the exception is swallowed
                                    // and the tap does nothing, because true still tells the web
                                    // view to skip loading.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else {
                                    // Returning false lets the web view load the URL itself.
                                    false
                                }
                            }
                        }
                        // This cast has no null check, unlike the safe cast above.
                        val toolbar: View =
                            (context as MainActivity).findViewById(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                paramView: View,
                                paramCustomViewCallback: CustomViewCallback
                            ) {
                                super.onShowCustomView(paramView, paramCustomViewCallback)
                                // Full-screen content takes the customView container and hides the
                                // toolbar. onHideCustomView undoes both steps in reverse.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(paramView)
                            }
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // getData is called last, so the clients, key listener and proxy are in
                        // place before the first page loads.
                        getData()
                    }
                }
            }
    }
    /**
     * Sends a second request with the same headers and loads only the URL of the selected menu
     * entry. A failure shows a toast, as in onViewCreated.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
            when (result) {
                is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                is Result.Success -> {
                    val json = result.get().obj()
                    val data = json.getJSONObject("data")
                    val jsMenu = data.getJSONArray("menu")
                    val url =
                        jsMenu.getJSONObject(1).getJSONArray("menu").getJSONObject(7).get("url")
                    // Clearing the history first means the back key cannot return to an earlier
                    // page.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl(url.toString())
                }
            }
        }
    }
}
