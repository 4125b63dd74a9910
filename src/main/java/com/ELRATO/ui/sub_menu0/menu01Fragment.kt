/*
 * Shows a web page whose URL, proxy, colors and toast texts all come from a JSON configuration
 * fetched from API.url with a bearer token and branch and currency headers. onViewCreated sets up
 * the WebView, then on a successful fetch it reads the second menu entry's first item. It logs an
 * analytics event, wires the activity's refresh button and back-key handling, applies or clears a
 * proxy override, and installs clients for proxy login, external-app links and full-screen views.
 * Only then does getData fetch the configuration again and load the item's URL, so the first page
 * request goes through that setup.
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
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.ELRATO.API
import com.ELRATO.MainActivity
import com.ELRATO.R
import com.ELRATO.showCustomToast
import com.ELRATO.qwerty.databinding.FragmentMenu01Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu01Fragment : Fragment() {
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds within which a second back press counts as a double press.
     */
    private val TIME_INTERVAL = 500

    /**
     * Assigned in onCreateView; every later use, including the network callbacks, relies on it
     * being inflated first.
     */
    lateinit var bindingMpoplay: FragmentMenu01Binding
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu01Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        // JavaScript and DOM storage let script-driven pages run, and wide viewport with overview
        // mode scales pages to fit the screen width.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.setDomStorageEnabled(true)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        (API.url).httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // A missing key anywhere under "data" throws a JSONException inside this
                        // callback, and the rest of the setup does not run.
                        val jsonObject = result.get().obj().getJSONObject("data")
                        val ip = jsonObject.getJSONObject("proxy").get("ip")
                        val port = jsonObject.getJSONObject("proxy").get("port")
                        val username = jsonObject.getJSONObject("proxy").get("username")
                        val password = jsonObject.getJSONObject("proxy").get("password")
                        val jsonArray = jsonObject.getJSONArray("menu")
                        val progressBarColor = jsonObject.getJSONObject("color").get("progress_bar")
                        val refreshMessage = jsonObject.getJSONObject("toast").get("refresh_button")
                        val backMessage = jsonObject.getJSONObject("toast").get("back_button")
                        // Index 1 is the second menu entry, and its first sub-item (index 0) is
                        // the one this fragment shows, the same path getData reads the URL from.
                        val name = jsonArray.getJSONObject(1).get("sub_menu")
                        val itemName = jsonArray.getJSONObject(1)
                            .getJSONArray("menu")
                            .getJSONObject(0).get("name")
                        // String templates turn values of any JSON type into text for the
                        // analytics parameters.
                        val params = bundleOf(
                            FirebaseAnalytics.Param.CONTENT_TYPE to "${name}",
                            FirebaseAnalytics.Param.ITEM_NAME to "${itemName}",
                        )
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params)
                        // If the fragment is no longer in a MainActivity, the callback returns
                        // here, so getData is never called and no page loads.
                        val refreshButton =
                            (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            Toast(requireActivity()).showCustomToast("$refreshMessage", requireActivity())
                            refreshButton.clearAnimation()
                            // Pivots are relative to the button, so a 48-pixel button spins about
                            // its center at 24, 24.
                            val rotate = RotateAnimation(
                                0F,
                                360F,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            // A repeat count of 2 plays the turn three times, about three seconds
                            // at 1000 ms each, and fillAfter keeps the final angle.
                            rotate.repeatCount = 2
                            rotate.duration = 1000
                            refreshButton.startAnimation(rotate)
                        }
                        // Color.parseColor accepts strings such as "#RRGGBB" and throws on
                        // malformed text; SRC_IN tints the spinner in that color.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat
                                .createBlendModeColorFilterCompat(
                                    Color.parseColor("$progressBarColor"),
                                    BlendModeCompat.SRC_IN
                                )
                        // The key listener only gets events while the WebView has focus.
                        webView.requestFocus()
                        // On release of back, page history is used first; with no history, a
                        // second press within 500 ms restarts MainActivity with LOGOUT and
                        // finishes this activity. For example, a press at 1000 ms shows the hint,
                        // and a press at 1300 ms passes 1000 + 500 > 1300 and exits, while one at
                        // 1600 ms only shows the hint again.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                } else if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags =
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("LOGOUT", true)
                                    startActivity(intent)
                                    requireActivity().finish()
                                    return@setOnKeyListener false
                                } else {
                                    Toast(requireActivity()).showCustomToast("$backMessage", requireActivity())
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Every back event, down and up, is reported handled so the activity
                            // does not process it; other keys pass through.
                            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_BACK
                        }
                        // Only a JSON boolean true enables the proxy; any other value, including
                        // the string "true", takes the clear branch.
                        val isProxy = jsonArray.getJSONObject(1)
                            .getJSONArray("menu")
                            .getJSONObject(0).get("proxy")
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (isProxy == true) {
                            // The proxy rule comes first and a direct connection is listed after
                            // it.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            // The override applies to all WebViews in the app process, and the
                            // empty callbacks mean completion is not awaited.
                            ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, {}, Runnable {})
                        } else {
                            ProxyController.getInstance().clearProxyOverride({}, Runnable {})
                        }
                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                // Credentials are given only when the challenging host matches the
                                // proxy IP text, ignoring case; other challenges get the default
                                // handling.
                                if (host.equals("$ip", ignoreCase = true)) {
                                    handler.proceed("$username", "$password")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // Links with the listed chat, mail or phone schemes, or containing
                                // "facebook" anywhere, are handed to another app via ACTION_VIEW
                                // and kept out of the WebView; returning false lets the WebView
                                // load everything else itself.
                                val url = request!!.url.toString()
                                return if (url.startsWith("whatsapp:") ||
                                    url.contains("facebook") || url.startsWith("line:") ||
                                    url.startsWith("mailto:") ||
                                    url.startsWith("tel:") ||
                                    url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // When no app can open the link, the exception is dropped but
                                    // the link still counts as handled, so nothing happens.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                        // The toolbar is hidden while a full-screen view is shown and restored
                        // when it is hidden again.
                        val frameToolbar =
                            (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // The full-screen view is placed in the customView container,
                                // which overlays the page while visible.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                frameToolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing the view before hiding the container lets the next
                                // onShowCustomView start from an empty container.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                frameToolbar.visibility = View.VISIBLE
                            }
                        }
                        // The page request is made only after the proxy and clients above are set
                        // up.
                        getData()
                    }
                    is Result.Failure -> context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }
            }
    }
    /**
     * Fetches the same configuration again and loads the URL from the menu item that onViewCreated
     * reads; a failure shows the error in a long toast.
     */
    private fun getData() {
        (API.url).httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result1 ->
                when (result1) {
                    is Result.Success -> {
                        val menuItemUrl = result1.get().obj()
                            .getJSONObject("data")
                            .getJSONArray("menu")
                            .getJSONObject(1)
                            .getJSONArray("menu")
                            .getJSONObject(0).get("url")
                        // Clearing history first means back navigation cannot return to pages
                        // visited before this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl("$menuItemUrl")
                    }

                    is Result.Failure -> context?.let { Toast.makeText(it, result1.error.message, Toast.LENGTH_LONG).show() }
                }
            }
    }
}
