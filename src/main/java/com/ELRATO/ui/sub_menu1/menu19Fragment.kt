/*
 * Shows a web page chosen by the server in an ad-blocking WebView, with every setting taken from
 * one JSON response fetched with a bearer token and branch and currency headers. When the view is
 * created, the first request supplies proxy settings, toast texts, a progress-bar color and the
 * menu entry at menu[2].menu[8]. Its success handler logs a Firebase select-item event and sets up
 * the refresh button, the back key, the proxy override and the WebView and Chrome clients, then
 * calls getData. getData repeats the request and loads that entry's url, so all handlers are in
 * place before the first page loads. The only state kept between key events is the time of the
 * last back press.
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
import com.ELRATO.qwerty.databinding.FragmentMenu19Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu19Fragment : Fragment() {
    /**
     * Set in onCreateView and read later by the network callbacks and the WebView clients, so it
     * must not be touched before onCreateView runs.
     */
    lateinit var bindingMpoplay: FragmentMenu19Binding
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
     * press with no page history always shows the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in ms within which a second back press exits.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu19Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before the request starts, so the success callback can log with it.
        analytics = Firebase.analytics
        val myWebView: AdblockWebView = bindingMpoplay.webView
        // Wide viewport plus overview mode fits the page width to the screen; file access is off
        // while content access stays on.
        myWebView.apply {
            settings.javaScriptEnabled = true
            settings.setSupportZoom(false)
            settings.domStorageEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            settings.allowFileAccess = false
            settings.allowContentAccess = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.loadsImagesAutomatically = true
        }
        // Nothing loads into the WebView until this request succeeds and getData runs; a failure
        // only shows the error text.
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jsonDataObj = result.get().obj().getJSONObject("data")
                        //For proxy
                        val proxyIp = jsonDataObj.getJSONObject("proxy").get("ip")
                        // Proxy fields are kept as untyped JSON values and turned into strings
                        // where they are used.
                        val proxyPort = jsonDataObj.getJSONObject("proxy").get("port")
                        val proxyUser = jsonDataObj.getJSONObject("proxy").get("username")
                        val proxyPass = jsonDataObj.getJSONObject("proxy").get("password")
                        val menu = jsonDataObj.getJSONArray("menu")
                        //For progress bar color
                        val progressBarColor =
                            jsonDataObj.getJSONObject("color").get("progress_bar")
                        //For toast
                        val refreshToast = jsonDataObj.getJSONObject("toast").get("refresh_button")
                        val backToast = jsonDataObj.getJSONObject("toast").get("back_button")
                        //-----------------------------------------------For Firebase(Start)------------------------------------------------------
                        val subMenuName = menu.getJSONObject(2).get("sub_menu")
                        // menu[2].menu[8] is a fixed position; the same entry gives the proxy flag
                        // below and the url in getData.
                        val itemName =
                            menu.getJSONObject(2).getJSONArray("menu").getJSONObject(8)
                                .get("name")
                        // The event records the sub-menu name as the content type and the entry
                        // name as the item name.
                        val bundleFirebase = ParametersBuilder().apply {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuName.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundleFirebase.bundle)
                        //-----------------------------------------------For Firebase(End)-------------------------------------------------------

                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(
                            R.id.refreshButton
                        )
                        // If the context is not a MainActivity, the elvis return above ends the
                        // callback, so this setup, the clients and getData are all skipped. Each
                        // tap reloads the current page, shows the refresh toast and spins the
                        // button.
                        refreshButton.setOnClickListener {
                            myWebView.reload()
                            Toast(requireActivity()).showCustomToast(
                                refreshToast.toString(),
                                requireActivity()
                            )
                            // Clearing first makes a tap during a spin restart it from 0 degrees.
                            refreshButton.clearAnimation()
                            // The pivot is the button's centre: a 48×48 px button turns around
                            // (24, 24).
                            val rotate: RotateAnimation = RotateAnimation(
                                0f,
                                360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotate.fillAfter = true
                            // A repeat count of 2 gives three runs, so three full turns over 3
                            // seconds; fillAfter keeps the end angle, which is 360 and looks the
                            // same as the start.
                            rotate.repeatCount = 2
                            rotate.duration = 1000L
                            refreshButton.startAnimation(rotate)
                        }

                        val progressBar = bindingMpoplay.progressBar

                        // SRC_IN tints the spinner's drawable with the server color;
                        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name and
                        // throws IllegalArgumentException otherwise.
                        val porterDuffColorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(progressBarColor.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        progressBar.indeterminateDrawable.colorFilter = porterDuffColorFilter

                        // Focus lets the WebView receive the key events handled by the listener
                        // below.
                        myWebView.requestFocus()
                        // A second back press within TIME_INTERVAL restarts MainActivity with LOGOUT
                        myWebView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Back is acted on only at ACTION_UP; page history is used up
                                // before any exit logic runs.
                                if (myWebView.canGoBack()) {
                                    myWebView.goBack()
                                    return@setOnKeyListener true
                                } else {
                                    // Example: a press at 10,000 ms stores 10,000; a second press
                                    // at 10,400 passes (10,500 > 10,400) and exits; a second press
                                    // at 10,600 fails, shows the toast again and stores 10,600.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP plus the LOGOUT extra brings MainActivity to
                                        // the top with that flag, and the current activity is then
                                        // finished.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@setOnKeyListener false
                                    } else {
                                        //this custom toast to show when press back button
                                        Toast(requireActivity()).showCustomToast(
                                            backToast.toString(),
                                            requireActivity()
                                        )
                                        mBackPressed = System.currentTimeMillis()
                                        return@setOnKeyListener true
                                    }
                                }
                            }
                            // Back ACTION_DOWN events are consumed so the default back handling
                            // does not also run; all other keys pass through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // ProxyController may only be used when the PROXY_OVERRIDE feature is
                        // reported as supported.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menu.getJSONObject(2).getJSONArray("menu").getJSONObject(8)
                                .get("proxy") == true
                        ) {
                            // Requests go through ip:port first, and the direct rule comes after
                            // it in the list. Because the Executor lambda drops its Runnable, the
                            // empty listener is never called.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            // The proxy override applies to every WebView in the process, so an
                            // override set earlier is cleared when this entry does not ask for a
                            // proxy.
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }
                        myWebView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials are sent only when the challenge comes from
                                // the proxy's host. Any other host gets the default handling.
                                if (host == proxyIp.toString()) {
                                    handler.proceed(proxyUser.toString(), proxyPass.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                webView: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // Listed schemes and any URL containing "facebook" are handed to
                                // an external app with ACTION_VIEW. Returning true keeps the
                                // WebView from loading them. If no app can open the link, the
                                // exception is swallowed and nothing happens.
                                val url = request!!.url.toString()
                                if (url.startsWith("whatsapp:") ||
                                    url.contains("facebook") ||
                                    url.startsWith("line:") ||
                                    url.startsWith("mailto:") ||
                                    url.startsWith("tel:") ||
                                    url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                // Every other URL loads inside the WebView.
                                return false
                            }
                        }

                        val toolBar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                        // Full-screen content such as video is placed in customView with the
                        // toolbar hidden, and onHideCustomView reverses both steps.
                        myWebView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: WebChromeClient.CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolBar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolBar.visibility = View.VISIBLE
                            }

                        }
                        // Called last so the clients and listeners above are already installed
                        // when the page loads.
                        getData()
                    }
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }

    @SuppressLint("SetTextI18n")
    private fun getData() {
        // Same request as in onViewCreated; only the entry's url is used here.
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val menu = result.get().obj().getJSONObject("data").getJSONArray("menu")
                        val url = menu.getJSONObject(2).getJSONArray("menu").getJSONObject(8)
                            .get("url")
                        // History is cleared before the new load, so back navigation does not
                        // return to pages from before this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                    is Result.Failure -> {
                        // The error is shown only while the fragment still has a context.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
}
