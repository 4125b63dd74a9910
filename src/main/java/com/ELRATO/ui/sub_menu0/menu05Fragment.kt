/*
 * Shows a remote web page in a WebView, set up from a JSON configuration fetched with a bearer
 * token and branch and currency headers. onViewCreated applies the WebView settings and requests
 * that configuration. On success it logs an analytics event, wires the activity's refresh button
 * and the back key, sets or clears the proxy, and installs the web and chrome clients. Only then
 * does it call getData, which fetches the same endpoint again and loads the page. Both responses
 * read item 4 of `menu[1].menu`. The callbacks share the view binding and the last back-press
 * time.
 */
package com.ELRATO.ui.sub_menu0

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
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
import android.net.Uri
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
import com.ELRATO.qwerty.databinding.FragmentMenu05Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView
import org.json.JSONObject

@Suppress("DEPRECATION")
class menu05Fragment : Fragment() {
    /**
     * Set in onCreateView; every later callback, including the network callbacks, reaches the
     * WebView and progress bar through this binding.
     */
    lateinit var bindingMpoplay: FragmentMenu05Binding
    /**
     * Time in milliseconds of the last back press that found no WebView history; 0 until the first
     * one, so the first press only shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Double-press window in milliseconds. Example: a press at t=1000 stores 1000; a second press
     * at 1300 exits since 1000+500 > 1300, while one at 1600 shows the toast again and stores
     * 1600.
     */
    private val TIME_INTERVAL = 500
    private lateinit var analytics: FirebaseAnalytics
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu05Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Obtain the FirebaseAnalytics instance.
        analytics = Firebase.analytics
        // Settings are applied before any URL is loaded, since the page is only loaded later from
        // getData.
        bindingMpoplay.webView.settings.javaScriptEnabled = true
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled = true
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT)
        bindingMpoplay.webView.settings.allowFileAccess = true
        bindingMpoplay.webView.settings.allowContentAccess = true
        bindingMpoplay.webView.settings.useWideViewPort = true
        bindingMpoplay.webView.settings.loadWithOverviewMode = true
        bindingMpoplay.webView.settings.loadsImagesAutomatically = true

        // Configuration request. The callback below assumes a JSON object with "data" holding
        // "proxy", "menu", "color" and "toast"; any missing key makes org.json throw JSONException
        // inside the callback.
        API.url
            .httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // Uses context?.let so a failure arriving after the fragment detached
                        // shows nothing.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }

                    is Result.Success -> {
                        //get content menu
                        val data: JSONObject = result.get().obj().getJSONObject("data")

                        // These proxy values are kept as untyped JSON values and turned into
                        // strings only where used: in the proxy rule and in the HTTP auth handler.
                        val proxyIP = data.getJSONObject("proxy").get("ip")
                        val proxyPort = data.getJSONObject("proxy").get("port")
                        val proxyUsername = data.getJSONObject("proxy").get("username")
                        val proxyPassword = data.getJSONObject("proxy").get("password")
                        val menu = (data.getJSONArray("menu"))
                        val progressBarColor = (data.getJSONObject("color").get("progress_bar"))
                        val toastRefresh = (data.getJSONObject("toast").get("refresh_button"))
                        val toastBack = (data.getJSONObject("toast").get("back_button"))

                        // select item
                        val subMenuName = (menu).getJSONObject(1).get("sub_menu")
                        val items = (menu).getJSONObject(1).getJSONArray("menu")
                        val itemName = (items).getJSONObject(4).get("name")

                        // Logged on every successful configuration response, so each time this
                        // view is created.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuName.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }

                        // A fragment left before this response has no context and stops here.
                        val mainActivity = (context as? MainActivity ?: return@responseJson)
                        // The refresh button belongs to the activity layout, so each response
                        // replaces its click listener and the most recent fragment's listener is
                        // the one that runs.
                        val refreshButton: View = mainActivity.findViewById(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            bindingMpoplay.webView.reload()

                            showCustomToast(
                                Toast(requireActivity()), toastRefresh.toString(), requireActivity()
                            )
                            // Stops a spin still running from an earlier click before starting a
                            // new one.
                            refreshButton.clearAnimation()
                            // Pivot is the button's centre in its own pixels. A 48x48 button turns
                            // around (24, 24).
                            val anim: RotateAnimation = RotateAnimation(
                                0f,
                                360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            // With repeatCount 2 the animation plays three times, three seconds in
                            // all, and fillAfter keeps the final frame.
                            anim.fillAfter = true
                            anim.repeatCount = 2
                            anim.duration = 1000

                            refreshButton.startAnimation(anim)
                        }

                        // progress bar color
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(
                                    progressBarColor.toString()
                                ), BlendModeCompat.SRC_IN
                            )

                        // go back button
                        bindingMpoplay.webView.requestFocus()
                        // The WebView gets focus just before this, so back presses reach this
                        // listener. ACTION_DOWN of the back key falls through to the final line
                        // and returns true, which consumes it so the activity's own back handling
                        // does not run. The real work happens on ACTION_UP.
                        bindingMpoplay.webView.setOnKeyListener { _, keyCode, event ->
                            if (event.action == KeyEvent.ACTION_UP) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {

                                    // Page history comes first; only with no history left does the
                                    // double-press exit apply.
                                    if (bindingMpoplay.webView.canGoBack()) {
                                        bindingMpoplay.webView.goBack()

                                    } else {
                                        //pressed twice
                                        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            // Restarts MainActivity with CLEAR_TOP and a LOGOUT
                                            // extra, then finishes the current activity.
                                            val intent = Intent(
                                                activity, MainActivity::class.java
                                            )
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            return@setOnKeyListener false
                                        } else {
                                            showCustomToast(
                                                Toast(requireActivity()),
                                                "" + toastBack.toString(),
                                                requireActivity()
                                            )
                                        }
                                        // Reached only for a press outside the window, so the next
                                        // press within 500 ms exits.
                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true
                                    }
                                }
                                // Reached only by keys other than back, so this returns false and
                                // leaves them to default handling.
                                return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
                            }
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        //proxy
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (items.getJSONObject(4).get("proxy") == true) {
                            // Forms a "host:port" rule. addDirect adds a direct connection as a
                            // fallback after the proxy rule.
                            val proxyUrl = "$proxyIP:$proxyPort"
                            //turn proxy on
                            val proxyConfig =
                                ProxyConfig.Builder().addProxyRule(proxyUrl).addDirect().build()
                            // ProxyController applies to every WebView in the process, not just
                            // this one.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            //proxy off
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }

                        //set webViewClient
                        bindingMpoplay.webView.webViewClient = object : WebViewClient() {
                            //proxy username,password
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String,
                            ) {
                                // Only a challenge from a host equal to the proxy IP string,
                                // ignoring case, gets the configured credentials; other hosts get
                                // the default handling.
                                if (host.equals(proxyIP.toString(), ignoreCase = true)) {
                                    handler.proceed(
                                        proxyUsername.toString(), proxyPassword.toString()
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            // Returning true stops the WebView from loading the URL itself;
                            // returning false lets it load in place.
                            override fun shouldOverrideUrlLoading(
                                view: WebView?, request: WebResourceRequest?
                            ): Boolean {
                                val stringURL = request!!.url.toString()
                                // whatsapp:, line:, mailto:, tel: and tg: must be prefixes, but
                                // "facebook" matches anywhere in the URL; matches are handed to
                                // another app via ACTION_VIEW.
                                if (stringURL.startsWith("whatsapp:") || stringURL.contains("facebook") || stringURL.startsWith(
                                        "line:"
                                    ) || stringURL.startsWith("mailto:") || stringURL.startsWith("tel:") || stringURL.startsWith(
                                        "tg:"
                                    )
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(stringURL)
                                    // If no app can handle the URL, the exception is swallowed and
                                    // the link is still kept out of the WebView.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                return false
                            }
                        }

                        // Toolbar is looked up once here and captured by the chrome client to hide
                        // it during full-screen content.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                        //set webChromeClient
                        bindingMpoplay.webView.webChromeClient = object : WebChromeClient() {
                            // Full-screen content such as video is placed in the customView
                            // container over the page, and the toolbar is hidden.
                            override fun onShowCustomView(
                                view: View?, callback: CustomViewCallback?,
                            ) {
                                super.onShowCustomView(view, callback)

                                    bindingMpoplay.customView.visibility = View.VISIBLE
                                    toolbar.visibility = View.GONE
                                    bindingMpoplay.customView.addView(view)
                            }

                            // Reverses onShowCustomView: empties the container, hides it and
                            // brings the toolbar back.
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                    toolbar.visibility = View.VISIBLE

                            }
                        }
                        // Called last so the proxy, clients and key handling are in place before
                        // the first page request.
                        getData()
                    }
                }
            }
    }

    /**
     * Fetches the configuration again and loads the `url` field of the same item that
     * onViewCreated read, `menu[1].menu[4]`.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // As in the first request, nothing is shown when the fragment is no longer
                        // attached.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }

                    is Result.Success -> {
                        val mpopUrl =
                            (result.get().obj().getJSONObject("data").getJSONArray("menu"))
                                .getJSONObject(1)
                                .getJSONArray("menu").getJSONObject(4).get("url")
                        // Clearing history here means that, once this page has loaded, canGoBack
                        // is false on it, so the back key reaches the double-press exit.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(mpopUrl.toString())
                    }
                }
            }
    }
}
