/*
 * Shows a remotely configured web page in a WebView, and fetches its settings from an
 * authenticated JSON endpoint before anything is loaded. onCreateView inflates the binding that
 * every later callback shares. onViewCreated sets up the WebView and sends a request whose success
 * handler reads proxy, color, toast and menu values, logs an analytics event, and wires the
 * refresh button, back key, optional proxy with HTTP auth, link routing and a full-screen view
 * container. Only after that wiring does it call getData, which sends the same request again to
 * read the page URL and load it. Back-key handling keeps mBackPressed between presses, so leaving
 * needs a quick double press.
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
import com.ELRATO.qwerty.databinding.FragmentMenu12Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu12Fragment : Fragment() {

    /**
     * Time of the last back press that showed the exit toast. It starts at zero, so the first
     * press on a page with no history never exits.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // time in milliseconds between two back presses
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Assigned in onCreateView and read by every later callback, so none of them may run before
     * the view is created.
     */
    lateinit var bindingMpoplay: FragmentMenu12Binding
    @SuppressLint("SetJavaScriptEnabled", "SetTextI18n", "ObsoleteSdkInt")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        bindingMpoplay =
            FragmentMenu12Binding.inflate(inflater, container, false)

        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled", "ShowToast", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only one analytics event is logged here, and it is logged inside the success callback
        // below.
        analytics = Firebase.analytics
        // Initialize WebView
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // A transparent background lets the views behind the WebView show through wherever the
        // page paints nothing.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true



        // The request carries a bearer token plus branchId and currencyId headers. The callback
        // runs later, so all WebView wiring waits for this config, and on failure the WebView
        // stays empty and only a toast appears.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _ , _ , result ->
                when (result) {
                    is Result.Success -> {
                        // Each get or getJSONObject call throws a JSONException if its key is
                        // missing, which ends this callback before the page is ever loaded.
                        val data = result.get().obj().getJSONObject("data")
                        // The ip and port stay untyped and become strings only where they are
                        // used: in the "ip:port" proxy rule and in the host comparison for proxy
                        // auth.
                        val ip = data.getJSONObject("proxy").get("ip")
                        val port = data.getJSONObject("proxy").get("port")

                        // get authentication
                        val username = data.getJSONObject("proxy").get("username")
                        val password = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColor= data.getJSONObject("color").get("progress_bar") // get progress bar color
                        val refreshMessage= data.getJSONObject("toast").get("refresh_button") // get
                        // toast message from refresh button
                        val backMessage= data.getJSONObject("toast").get("back_button") // get
                        // toast message from back button
                        val subMenuName = menu.getJSONObject(2).get("sub_menu")
                        // Index 2 of the top-level menu and index 1 of its nested menu pick this
                        // screen's entry. The same path is read again for the proxy flag and in
                        // getData for the URL.
                        val itemName = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(1).get("name")
                        // The sub-menu name goes out as the content type and the entry name as the
                        // item name of a SELECT_ITEM event.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuName.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }

                        // binding view
                       val refreshButton= (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        // Each tap reloads the current page, shows the configured refresh toast
                        // and spins the button.
                        refreshButton.setOnClickListener {
                            webView.reload()
                            val toast1 = Toast(requireActivity())
                            showCustomToast(toast1,refreshMessage.toString(),requireActivity())
                            // The pivot is the button's center in pixels, measured at tap time.
                            // For example, a 48x48 view turns about (24, 24).
                            val rotate = RotateAnimation(
                                0F, 360F,
                                (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat(),

                                )
                            // Cancelling a spin that is still running lets rapid taps restart it
                            // from zero.
                            refreshButton.clearAnimation()
                            rotate.fillAfter = true
                            // A repeatCount of 2 plays the turn three times, so with a 1000 ms
                            // duration the spin lasts 3 seconds. fillAfter holds the final
                            // 360-degree angle, which looks the same as the start.
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refreshButton.startAnimation(rotate)
                        }

                        // Color.parseColor takes forms like "#RRGGBB" and throws
                        // IllegalArgumentException on anything it cannot parse. SRC_IN recolors
                        // only the spinner's drawn pixels and keeps its shape.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(progressBarColor.toString()), BlendModeCompat.SRC_IN)

                        // Attach KeyListener to WebView
                        webView.requestFocus()

                        // Key events reach this listener only while the WebView has focus, which
                        // is why focus is requested just above.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Back first steps through the WebView's history. The double-press
                                // exit applies only once no history is left.
                                if (!webView.canGoBack()) {
      
                                    // For example, a first press at t=10000 stores 10000 and shows
                                    // the toast. A second press at t=10400 passes 10000+500>10400
                                    // and leaves, while one at t=10600 only shows the toast again
                                    // and starts a new window.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // Leaving relaunches MainActivity with CLEAR_TOP and a
                                        // LOGOUT extra, then finishes the current activity.
                                        val intent =
                                            Intent(activity, MainActivity::class.java).apply {
                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                putExtra("LOGOUT", true)
                                            }
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        val toast1= Toast(requireActivity())
                                        showCustomToast(toast1,backMessage.toString(),requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true
                                    }
                                }else{
                                    webView.goBack()
                                    return@setOnKeyListener true
                                }

                            }
                            // Reached for back-key down events and for every other key. It
                            // consumes back downs, so only the up event drives navigation, and it
                            // lets other keys through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }





                        // ProxyController may only be used when PROXY_OVERRIDE is supported;
                        // otherwise getInstance throws UnsupportedOperationException.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menu.getJSONObject(2).getJSONArray("menu").getJSONObject(1).get("proxy") == true) {
                            // Apply proxy server
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            // The override applies to every WebView in the app process and lasts
                            // until cleared, which is why the else branch clears it. The direct
                            // rule comes after the proxy rule, so it serves as the fallback.
                            ProxyController.getInstance().setProxyOverride(
                                proxyConfig,
                                {},
                                {})
                        } else {
                            // Remove proxy server
                            ProxyController.getInstance().clearProxyOverride(
                                {},
                                {}) }

                        // Apply authentication
                        webView.webViewClient = object : WebViewClient() {
                            // A host that matches the proxy ip, ignoring case, gets the configured
                            // username and password. Any other host gets the default handling,
                            // which cancels the request.
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // credentials for the proxy
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            // Intercept specific URLs
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url = request!!.url.toString()
                                // Chat, mail and phone schemes, plus any URL containing "facebook"
                                // anywhere, are passed to an external app through ACTION_VIEW.
                                // Returning true keeps the WebView from loading them itself.
                                if (url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    val i = Intent(Intent.ACTION_VIEW)
                                    i.data = Uri.parse(url)
                                    // If no installed app can handle the URI, the exception is
                                    // swallowed and the tap does nothing.
                                    try { startActivity(i) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                // Every other URL loads inside the WebView as usual.
                                return false
                            }

                        }

                        val toolbar= (context as MainActivity).findViewById<View>(R.id.toolbar)
                        // Full-screen content such as video is placed in customView while the
                        // toolbar is hidden. onHideCustomView undoes both and removes the view, so
                        // the next full-screen request starts with an empty container.
                        webView.webChromeClient = object : WebChromeClient() {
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
                        // Called last, so the first page load already uses the proxy choice, the
                        // auth handler and the link routing installed above.
                        getData()
                    }
                    is Result.Failure -> {
                        // When the fragment is detached, context is null and the error is dropped
                        // without a toast.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }

    }

    @SuppressLint("NotifyDataSetChanged",
        "ObsoleteSdkInt", "SetJavaScriptEnabled"
    )
    /**
     * Sends the same request as onViewCreated again but reads only the url at the same menu path,
     * then loads it into the WebView.
     */
    private fun getData() {

        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _ , _ , result ->
                when (result) {
                    is Result.Success -> {
                        // get the value from Array in Array "url"
                        val url =  result.get().obj().getJSONObject("data").getJSONArray("menu").getJSONObject(2).getJSONArray("menu").getJSONObject(1).get("url")
                        // Clearing history right before the load means that once this page is
                        // showing, canGoBack is false. So a back press there goes straight to the
                        // double-press exit check.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() } // on failed
                    }
                }
            }
    }

}
