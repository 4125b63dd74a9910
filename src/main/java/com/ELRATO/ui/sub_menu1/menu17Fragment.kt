/*
 * Shows a web page whose address, proxy, colors and toast texts all come from one JSON response
 * fetched from API.url with a bearer token and branch and currency headers. onViewCreated sets up
 * the WebView and sends the first request. On success it reads the settings for entry 6 of the
 * third menu group, logs an analytics event, and wires the refresh button, back key, proxy and
 * clients. Only after that does it call getData, which fetches the same response again and loads
 * the entry's url, so every handler is in place before the page starts. A failure of either
 * request only shows its error message in a long toast.
 */
package com.ELRATO.ui.sub_menu1

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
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

import androidx.annotation.RequiresApi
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
import com.ELRATO.qwerty.databinding.FragmentMenu17Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

/**
 * Holds the view binding and the last back-press time, which the key listener reads and updates
 * between presses.
 */
class menu17Fragment : Fragment() {

    private lateinit var analytics: FirebaseAnalytics
    /**
     * Inflated in onCreateView and used by both response callbacks, so those callbacks depend on
     * the view created before them.
     */
    lateinit var bindingMpoplay: FragmentMenu17Binding
    /**
     * Starts at 0, so the first back press with no page history left always shows the toast
     * instead of exiting.
     */
    private var mBackPressed: Long = 0
    /**
     * Example: a press at 10,000 ms is stored; a second press at 10,400 passes because 10,500 >
     * 10,400 and exits; a press at 10,600 shows the toast again and starts a new window.
     */
    private val TIME_INTERVAL = 500  // milliseconds, desired time passed between two back presses.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu17Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webSettings = bindingMpoplay.webView.settings
        val webView = bindingMpoplay.webView
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        webSettings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.loadsImagesAutomatically = true
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    // context is null once the fragment is detached, and then the toast is
                    // skipped.
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
                is Result.Success -> {
                    val data = result.get().obj()
                    // JSONObject.get throws JSONException when a key is missing, and the values
                    // are later used only through string templates.
                    val ip = data.getJSONObject("data").getJSONObject("proxy").get("ip")
                    val port = data.getJSONObject("data").getJSONObject("proxy").get("port")
                    val username = data.getJSONObject("data").getJSONObject("proxy").get("username")
                    val password = data.getJSONObject("data").getJSONObject("proxy").get("password")
                    val menu_1 = data.getJSONObject("data").getJSONArray("menu")
                    val progressBarColor = data.getJSONObject("data").getJSONObject("color").get("progress_bar")
                    val refresh_Button_Text = data.getJSONObject("data").getJSONObject("toast").get("refresh_button")
                    val back_Button_Text = data.getJSONObject("data").getJSONObject("toast").get("back_button")

                    // Index 2 of the outer menu and index 6 of its inner menu pick this fragment's
                    // entry; the proxy check and getData use the same indices, so all three must
                    // change together.
                    val contentType = menu_1.getJSONObject(2).get("sub_menu")
                    val itemName = menu_1.getJSONObject(2).getJSONArray("menu").getJSONObject(6).get("name")
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, "$contentType")
                        param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                    }
                    // If context is not a MainActivity, the whole callback returns here, so no
                    // handlers are wired and getData is never called.
                    val toolbar = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.toolbar)
                    // The hard cast cannot fail because the safe cast above already returned in
                    // that case.
                    val button = (context as MainActivity).findViewById<View>(R.id.refreshButton)
                    // Setting the listener replaces any earlier one on the activity's shared
                    // button, so refresh reloads this fragment's WebView.
                    button.setOnClickListener {
                        webView.reload()
                        Toast(requireActivity()).showCustomToast("$refresh_Button_Text", requireActivity())
                        button.clearAnimation()
                        // Pivots at the button's center in its own coordinates; repeatCount 2
                        // gives three turns at 1000 ms each, and clearAnimation first stops any
                        // spin still running.
                        val anim = RotateAnimation(0f, 360f, (button.width / 2).toFloat(), (button.height / 2).toFloat())
                        anim.fillAfter = true
                        anim.repeatCount = 2
                        anim.duration = 1000L
                        button.startAnimation(anim)
                    }
                    // SRC_IN tints the indeterminate drawable in the server color;
                    // Color.parseColor throws IllegalArgumentException for text it cannot parse.
                    bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("$progressBarColor") , BlendModeCompat.SRC_IN)
                    // Focus lets the key listener receive back-key events.
                    webView.requestFocus()
                    // Only the ACTION_UP of back acts; its ACTION_DOWN is still consumed by the
                    // final expression, and other keys return false.
                    webView.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            if (webView.canGoBack()) {
                                webView.goBack()
                            } else {
                                // A second press within TIME_INTERVAL of the stored one restarts
                                // MainActivity with the LOGOUT extra and finishes this activity.
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    val intent = Intent(activity, MainActivity::class.java)
                                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                                    // MainActivity in the task instead of stacking a new copy on
                                    // top.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("LOGOUT", true)
                                    startActivity(intent)
                                    requireActivity().finish()
                                    return@setOnKeyListener false
                                }else{
                                    Toast(requireActivity()).showCustomToast("$back_Button_Text", requireActivity())
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Consumed after going back in history or after showing the toast.
                            return@setOnKeyListener true
                        }
                        keyCode == KeyEvent.KEYCODE_BACK
                    }
                    // ProxyController throws UnsupportedOperationException when PROXY_OVERRIDE is
                    // unsupported, so this check must come first.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                        // This WebView can't override the proxy, so the page loads without it.
                    } else if (menu_1.getJSONObject(2).getJSONArray("menu").getJSONObject(6).get("proxy") == true) {
                        // Reached only when the entry's proxy value is the Boolean true; a string
                        // such as "true" falls to the clear branch.
                        val proxyUrl = "$ip:$port"
                        // addDirect lets requests go out directly when they do not use the proxy
                        // rule; the override applies to every WebView in the app process.
                        val myProxyConfig = ProxyConfig.Builder().addProxyRule(proxyUrl).addDirect().build()
                        ProxyController.getInstance().setProxyOverride(myProxyConfig, { }, { })
                    } else {
                        // Clears an override set earlier, since proxy overrides outlive a single
                        // WebView.
                        ProxyController.getInstance().clearProxyOverride({ }, { })
                    }
                    webView.webViewClient = object : WebViewClient() {
                        // Challenges from the proxy host, compared without case, get the
                        // server-supplied credentials; other hosts get the default handling, which
                        // cancels the request.
                        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                            if (host.equals("$ip", ignoreCase = true)) {
                                handler.proceed("$username", "$password")
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }
                        // The WebResourceRequest overload of shouldOverrideUrlLoading exists only
                        // from API 24.
                        @RequiresApi(Build.VERSION_CODES.N)
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request!!.url.toString()
                            // Messenger, mail and phone schemes and any URL containing "facebook"
                            // are handed to another app; returning true keeps the WebView on its
                            // page even when no app can handle the link.
                            if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:")
                                || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")) {
                                val i = Intent(Intent.ACTION_VIEW)
                                i.data = Uri.parse(url)
                                try { startActivity(i) } catch (e: ActivityNotFoundException) {}
                                return true
                            }
                            // false lets the WebView load the URL itself.
                            return false
                        }
                    }
                    webView.webChromeClient = object : WebChromeClient() {
                        // Fullscreen content goes into the customView container and the activity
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
                    // Called last so the clients and proxy are set before any page loads.
                    getData()
                }
            }
        }
    }

    /**
     * Repeats the same authenticated request and loads only the selected entry's url.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
                is Result.Success -> {
                    val data = result.get().obj()
                    val menu_1 = data.getJSONObject("data").getJSONArray("menu")
                    val url = menu_1.getJSONObject(2).getJSONArray("menu").getJSONObject(6).get("url")
                    // Clearing history first leaves nothing for canGoBack to find, so back presses
                    // on the first loaded page go to the double-press exit.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl("$url")
                }
            }
        }
    }
}
