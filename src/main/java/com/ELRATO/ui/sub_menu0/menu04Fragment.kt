/*
 * Fetches a remote configuration with a bearer-authenticated GET and uses it to set up a WebView
 * page: an analytics event, a refresh button, a progress-bar tint, Back-key handling, an optional
 * proxy with HTTP auth, hand-off of some links to other apps, and full-screen video. There are two
 * requests, in order. The first response, handled in onViewCreated, wires every listener and
 * client and then calls getData. The second response reads the page URL and loads it. Both read
 * data.menu[1].menu[3], so that one entry sets the page, its proxy flag and the logged item name.
 */
package com.ELRATO.ui.sub_menu0

import android.annotation.SuppressLint
import android.graphics.Color
import android.content.ActivityNotFoundException
import android.content.Intent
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
import com.ELRATO.qwerty.databinding.FragmentMenu04Binding
import com.ELRATO.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.ktx.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent

class menu04Fragment : Fragment() {

    private lateinit var analytics: FirebaseAnalytics
    /**
     * Set in onCreateView and read later from the network callbacks, so it must be inflated before
     * either response arrives; the fragment lifecycle runs onCreateView before onViewCreated.
     */
    lateinit var bindingMpoplay : FragmentMenu04Binding

    /**
     * Time of the last Back press made when the WebView had no history. It starts at 0, so the
     * first such press only shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds: two Back presses closer together than this leave the screen.
     */
    private val TIME_INTERVAL = 500

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        bindingMpoplay = FragmentMenu04Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView

        // JavaScript and DOM storage are enabled before any URL loads, so the page's scripts and
        // web storage work from the first load.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // A transparent background lets the layout behind show through until the page draws.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // First request. It sends branchId and currencyId headers, and its response drives all of
        // the setup below.
        API.url.httpGet()
                .authentication().bearer(API.token)
                .header(mapOf("branchId" to API.branchId , "currencyId" to API.currencyId))
                .responseJson { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            // The toast is shown only while the fragment still has a context. On
                            // failure nothing else is wired and getData is never called, so no
                            // page loads.
                            context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                        }
                        is Result.Success -> {
                            // org.json getJSONObject and getJSONArray throw JSONException when a
                            // key or index is missing, so every path read here must exist in the
                            // response.
                            val jsonObject = result.get().obj().getJSONObject("data")

                            // Values are read as Any and turned into text later by string
                            // templates; a JSON null becomes the text "null".
                            val ip = jsonObject.getJSONObject("proxy").get("ip")
                            val port = jsonObject.getJSONObject("proxy").get("port")
                            val username = jsonObject.getJSONObject("proxy").get("username")
                            val password = jsonObject.getJSONObject("proxy").get("password")

                            val jsonMenuSubMenu1 = jsonObject.getJSONArray("menu")
                            val progressBarColor = jsonObject.getJSONObject("color").get("progress_bar")
                            val refreshMessage = jsonObject.getJSONObject("toast").get("refresh_button")
                            val backMessage = jsonObject.getJSONObject("toast").get("back_button")

                            // Index 1 is the second menu group. Its sub_menu value is logged as
                            // the content type, and entry 3 of its menu supplies the item name,
                            // the proxy flag and, in getData, the URL.
                            val contentType = jsonMenuSubMenu1.getJSONObject(1).get("sub_menu")
                            val jsonContentSubMenu1 = jsonMenuSubMenu1.getJSONObject(1).getJSONArray("menu").getJSONObject(3)
                            val itemName = jsonContentSubMenu1.get("name")

                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                                param(
                                        FirebaseAnalytics.Param.CONTENT_TYPE, "${contentType}"
                                )
                                param(
                                        FirebaseAnalytics.Param.ITEM_NAME, "${itemName}"
                                )
                            }

                            // If the fragment is detached or hosted by another activity, setup
                            // stops here and getData is never reached.
                            val act = context as? MainActivity ?: return@responseJson

                            // The refresh button belongs to the activity layout, not to this
                            // fragment's binding.
                            val refresh = act.findViewById<View>(R.id.refreshButton)
                            refresh.setOnClickListener {

                                webView.reload()

                                Toast(requireActivity()).showCustomToast("${refreshMessage}", requireActivity())

                                // Pivot is the button's centre in its own pixels; for a 48x48 view
                                // that is (24, 24).
                                val rotate = RotateAnimation(
                                        0f, 360f,
                                        (refresh.width / 2).toFloat(),
                                        (refresh.height / 2).toFloat()
                                )
                                // Clearing first lets a quick second tap restart the spin from 0
                                // degrees.
                                refresh.clearAnimation()
                                rotate.fillAfter = true
                                // repeatCount 2 means three turns in total, so 3 seconds at 1000
                                // ms each; fillAfter keeps the last frame.
                                rotate.repeatCount = 2
                                rotate.duration = 1000
                                refresh.startAnimation(rotate)
                            }

                            // Color.parseColor accepts forms such as "#RRGGBB" and throws
                            // IllegalArgumentException for an unknown colour string.
                            bindingMpoplay.progressBar.getIndeterminateDrawable().setColorFilter(
                                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                            Color.parseColor("${progressBarColor}"),
                                            BlendModeCompat.SRC_IN))

                            // The key listener only receives events while the WebView has focus,
                            // which is why requestFocus follows.
                            webView.setOnKeyListener { _, keyCode, event ->

                                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.action == KeyEvent.ACTION_UP)) {
                                    // Back first walks the WebView's own history before counting
                                    // toward leaving.
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                    } else {
                                        // Example: a press at t=10000 shows the toast and stores
                                        // 10000. A press at 10300 passes the check because
                                        // 10000+500 > 10300, so MainActivity is relaunched with
                                        // LOGOUT set and this activity finishes. A press at 10600
                                        // instead shows the toast again.
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            val intent = Intent (activity, MainActivity::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            // After finishing, the event is reported as not
                                            // consumed.
                                            return@setOnKeyListener false

                                        } else {
                                            Toast(requireActivity()).showCustomToast("${backMessage}", requireActivity())
                                        }

                                        mBackPressed = System.currentTimeMillis()
                                    }
                                    return@setOnKeyListener true
                                }
                                // Back's ACTION_DOWN is also consumed, so only the ACTION_UP
                                // branch above reacts to Back; every other key passes through.
                                keyCode == KeyEvent.KEYCODE_BACK
                            }

                            webView.requestFocus()

                            // Proxy override needs WebView support for PROXY_OVERRIDE; without it
                            // the proxy settings are ignored.
                            if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                                // This WebView can't override the proxy, so the page loads without it.
                            } else if (jsonContentSubMenu1.get("proxy") == true){

                                // The flag must be the JSON boolean true; a string "true" falls to
                                // the else branch. A direct connection is added as the rule after
                                // the proxy.
                                val proxyConfig = ProxyConfig.Builder()
                                        .addProxyRule("$ip:$port")
                                        .addDirect()
                                        .build()

                                // ProxyController applies to all WebViews in the app process, not
                                // just this one.
                                ProxyController.getInstance().setProxyOverride(proxyConfig,{

                                },{

                                })

                            }else{

                                // Clears any override left by an earlier proxied load, so this
                                // page goes direct.
                                ProxyController.getInstance().clearProxyOverride({

                                }, {

                                })
                            }

                            // The client is installed before getData runs, so the first load
                            // already uses it.
                            webView.webViewClient = object : WebViewClient() {
                                override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler,
                                                                       host: String, realm: String) {

                                    // Credentials are given only to challenges from the proxy's
                                    // host. Other hosts get the default handling.
                                    if (host.equals("$ip", ignoreCase = true)) {
                                        handler.proceed("$username", "$password") // setting the creds
                                    } else {
                                        super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                    }


                                }

                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                                    val url = request!!.url.toString()

                                    // Any URL containing "facebook", including http links, matches
                                    // here. It is opened with ACTION_VIEW, and the WebView keeps
                                    // its current page even when no app can open it.
                                    if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")) {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse(url)
                                        try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                        return  true
                                    }

                                    // Returning false lets the WebView load the URL itself.
                                    return false
                                }
                            }

                            // The toolbar is hidden while a full-screen view is shown and restored
                            // when it closes.
                            val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                            val mWebChromeClient = object: WebChromeClient() {
                                // The full-screen view, such as video, is placed in the customView
                                // container over the page.
                                override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                    super.onShowCustomView(view, callback)
                                    bindingMpoplay.customView.setVisibility(View.VISIBLE)
                                    toolbar.setVisibility(View.GONE)
                                    bindingMpoplay.customView.addView(view)
                                }

                                override fun onHideCustomView() {
                                    super.onHideCustomView()
                                    // Views are removed before the container is hidden, so the
                                    // next onShowCustomView starts with an empty container.
                                    bindingMpoplay.customView.removeAllViews()
                                    bindingMpoplay.customView.setVisibility(View.GONE)
                                    toolbar.setVisibility(View.VISIBLE)
                                }
                            }

                            webView.setWebChromeClient(mWebChromeClient)
                            // Called last, so the page loads only after every client and listener
                            // above is set.
                            getData()



                        }
                    }
                }
    }

    /**
     * Second request with the same headers. It reads the URL from the same menu entry and loads it
     * into the WebView.
     */
    private fun getData(){

        API.url.httpGet()
                .authentication().bearer(API.token)
                .header(mapOf("branchId" to API.branchId , "currencyId" to API.currencyId))
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                        }
                        is Result.Success -> {

                            val jsonObject = result.get().obj().getJSONObject("data")
                            val jsonMenuSubMenuMenu = jsonObject.getJSONArray("menu")

                            val jsonContentSubMenuMenu = jsonMenuSubMenuMenu.getJSONObject(1).getJSONArray("menu").getJSONObject(3)
                            val url = jsonContentSubMenuMenu.get("url")

                            // Clearing history before the load means the Back handling in
                            // onViewCreated does not walk back into pages from an earlier load.
                            bindingMpoplay.webView.clearHistory()
                            // The template turns whatever JSON value is stored under url into text
                            // before loading it.
                            bindingMpoplay.webView.loadUrl("${url}")

                        }
                    }
                }
    }

}
