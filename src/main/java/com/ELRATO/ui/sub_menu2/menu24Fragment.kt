/*
 * Shows a web page in a WebView that is set up from a JSON response fetched with Fuel, using a
 * bearer token and branch and currency headers. onViewCreated makes the first request and reads
 * from it the proxy details, a color, toast texts and the fourth submenu entry of the fourth menu
 * entry. It then logs a selection event and wires the refresh button, the back key, the proxy,
 * HTTP auth and fullscreen video. Only after all of that is in place does it call getData, which
 * repeats the request, takes the page URL from the same entry and loads it. Both requests show the
 * error message in a toast when they fail.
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
import com.ELRATO.qwerty.databinding.FragmentMenu24Binding
import com.ELRATO.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu24Fragment : Fragment() {

    /**
     * Time in milliseconds of the last back press that found no page history. It starts at 0, so
     * the first such press always shows the toast instead of leaving.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press counts as a double press.
     */
    private val TIME_INTERVAL: Int = 500

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Must be inflated in onCreateView before onViewCreated or any network callback touches the
     * WebView, progress bar or custom view container.
     */
    lateinit var bindingMpoplay: FragmentMenu24Binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu24Binding.inflate(inflater, container, false)

        return bindingMpoplay.root


    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        // JavaScript, DOM storage and wide viewport with overview mode let the page run its
        // scripts and fit the screen width. The transparent background lets the layout show
        // through before the page paints.
        bindingMpoplay.webView.settings.javaScriptEnabled = true
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled = true
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT)
        bindingMpoplay.webView.settings.allowFileAccess = true
        bindingMpoplay.webView.settings.allowContentAccess = true
        bindingMpoplay.webView.settings.useWideViewPort = true
        bindingMpoplay.webView.settings.loadWithOverviewMode = true
        bindingMpoplay.webView.settings.loadsImagesAutomatically =  true

        // The response arrives asynchronously, so every listener and client below is installed
        // only once it succeeds. Until then the WebView stays empty.
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { request, response, result ->
            when(result) {
                is Result.Success -> {
                    val data = result.get().obj().getJSONObject("data")
                    val ip = data.getJSONObject("proxy").get("ip")
                    val port = data.getJSONObject("proxy").get("port")
                    val username = data.getJSONObject("proxy").get("username")
                    val password = data.getJSONObject("proxy").get("password")
                    val menuArray = data.getJSONArray("menu")
                    val progressBarColor = data.getJSONObject("color").get("progress_bar")
                    val refreshMessage = data.getJSONObject("toast").get("refresh_button")
                    val backMessage = data.getJSONObject("toast").get("back_button")
                    // Index 3 of the top-level menu and index 3 of its nested menu pick the entry
                    // this screen shows. The same indices are used again for the proxy flag and in
                    // getData.
                    val content_type = menuArray.getJSONObject(3).get("sub_menu")
                    val item_name = menuArray.getJSONObject(3).getJSONArray("menu").getJSONObject(3).get("name")

                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param (FirebaseAnalytics.Param.CONTENT_TYPE, content_type.toString())
                        param (FirebaseAnalytics.Param.ITEM_NAME, item_name.toString())
                    }

                    // If the fragment is no longer attached to a MainActivity, the whole callback
                    // ends here. The page is then never loaded, because getData is only called at
                    // the end of this block.
                    val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                    refreshButton.setOnClickListener {
                        bindingMpoplay.webView.reload()

                        Toast(requireActivity()).showCustomToast(refreshMessage.toString(), requireActivity())
                        // Clearing first restarts the spin when the button is tapped again
                        // mid-animation. With a repeatCount of 2, the button turns three full
                        // times around its centre, 1000 ms each, for 3 seconds in all, and
                        // fillAfter keeps the end angle.
                        refreshButton.clearAnimation()
                        val rotate = RotateAnimation(0f, 360f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                        rotate.fillAfter = true
                        rotate.repeatCount = 2
                        rotate.duration = 1000
                        refreshButton.startAnimation(rotate)
                    }

                    // Parses a string such as "#RRGGBB" and tints the spinner with SRC_IN, so only
                    // the drawable's opaque pixels take the color.
                    bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor(progressBarColor.toString()), BlendModeCompat.SRC_IN)
                    // The key listener fires only while the WebView has focus, so focus is
                    // requested before it is installed.
                    bindingMpoplay.webView.requestFocus()
                    // Back navigates the page history; a second press within TIME_INTERVAL returns to MainActivity
                    bindingMpoplay.webView.setOnKeyListener { v, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            if (bindingMpoplay.webView.canGoBack()) {
                                bindingMpoplay.webView.goBack()
                                return@setOnKeyListener true
                            } else {

                                // Example: a press at 10000 ms shows the toast and sets
                                // mBackPressed to 10000. A press at 10300 passes, since 10000 +
                                // 500 > 10300, and clears back to MainActivity with the LOGOUT
                                // extra. A press at 10600 fails instead and shows the toast again.
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    val goHome = Intent(activity, MainActivity::class.java)
                                    goHome.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    goHome.putExtra("LOGOUT", true)
                                    startActivity(goHome)
                                    requireActivity().finish()
                                    return@setOnKeyListener false
                                } else {
                                    Toast(requireActivity()).showCustomToast(backMessage.toString(), requireActivity())
                                }
                                mBackPressed = System.currentTimeMillis()
                            }
                        }
                        // Every back event is reported as handled, both down and up, so the
                        // activity never runs its own back handling here. All other keys pass
                        // through to the WebView.
                        return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
                    }

                    // ProxyController applies to every WebView in the app, not just this one. An
                    // entry whose proxy flag is not true therefore clears any override left by
                    // another screen.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                        // This WebView can't override the proxy, so the page loads without it.
                    } else if(menuArray.getJSONObject(3).getJSONArray("menu").getJSONObject(3).get("proxy") == true) {
                        // Traffic goes through ip:port, and addDirect lets connections fall back
                        // to going direct.
                        val proxyConfig: ProxyConfig = ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect().build()

                        ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                    }else{
                        ProxyController.getInstance().clearProxyOverride({}, {})
                    }
                    bindingMpoplay.webView.webViewClient = object : WebViewClient() {
                        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                            // The stored credentials are given only to a challenge from the
                            // proxy's own host, compared ignoring case. Any other host gets the
                            // default WebViewClient handling.
                            if (host.equals(ip.toString(), ignoreCase = true)) {
                                handler.proceed(username.toString(), password.toString())
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request!!.url.toString()
                            // URLs with these app, mail and phone schemes, or any URL containing
                            // the listed word, are handed to another app. Returning true keeps the
                            // WebView from loading them itself. If no app can open one, the
                            // exception is caught and nothing happens.
                            if (url.startsWith("whatsapp:")
                                || url.contains("facebook")
                                || url.startsWith("line:")
                                || url.startsWith("mailto:")
                                || url.startsWith("tel:")
                                || url.startsWith("tg:")
                            ) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                return true
                            } else {
                                // Returning false lets the WebView load all other URLs in place.
                                return false
                            }
                        }



                    }
                    val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                    // For fullscreen video the page's view is placed in customView and the toolbar
                    // is hidden. onHideCustomView undoes both steps in reverse.
                    bindingMpoplay.webView.webChromeClient = object : WebChromeClient() {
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
                    // Called last so that the first page loads with the proxy, auth and link
                    // handling already set.
                    getData()
                }
                is Result.Failure ->{
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    /**
     * Makes the same request a second time to read the page URL, then loads it.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token).header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.get().obj().getJSONObject("data")
                    val menuArray = data.getJSONArray("menu")
                    val myURLSubmenu = menuArray.getJSONObject(3).getJSONArray("menu").getJSONObject(3).get("url")

                    // Dropping the history before the load means the back key can't return to
                    // pages from an earlier load of this WebView.
                    bindingMpoplay.webView.clearHistory()

                    bindingMpoplay.webView.loadUrl(myURLSubmenu.toString())

                }
                is Result.Failure -> {
                    // context is null once the fragment is detached, and then the error is dropped
                    // without a toast.
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }
}
