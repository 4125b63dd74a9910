/*
 * Shows a web page in a WebView. The page address, proxy settings, colours and toast texts all
 * come from the JSON returned by API.url. onViewCreated sets up the WebView and then requests that
 * JSON. On success it logs an analytics event, wires the host activity's refresh button, tints the
 * progress bar, adds back-key handling, sets or clears a proxy override and attaches the view and
 * chrome clients. Only after all that does it call getData, which requests the same endpoint again
 * and loads the url at menu index 3, sub-item 8. So every client and the proxy choice are already
 * in place when the first page is fetched.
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
import com.ELRATO.qwerty.databinding.FragmentMenu29Binding
import com.ELRATO.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu29Fragment : Fragment() {
    /**
     * Set in onCreateView. All later code, including both network callbacks, reaches the WebView,
     * the progress bar and the customView container through it.
     */
    lateinit var bindingMpoplay: FragmentMenu29Binding

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Time in milliseconds of the last back press made when the WebView had no history. It is 0
     * until the first such press.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the double back press. Presses at 10,000 and 10,300 fall inside
     * it, since 10,000 + 500 > 10,300. Presses at 10,000 and 10,600 do not.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu29Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled", "MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics

        val _webView = bindingMpoplay.webView
        // JavaScript and DOM storage are turned on here, before any page loads, because getData
        // only loads the page at the end of the success branch below.
        _webView.settings.javaScriptEnabled = true
        _webView.settings.setSupportZoom(false)
        _webView.settings.domStorageEnabled = true
        _webView.setBackgroundColor(Color.TRANSPARENT)
        _webView.settings.allowFileAccess = true
        _webView.settings.allowContentAccess = true
        // Wide viewport with overview mode lays the page out at its own viewport width and starts
        // it zoomed out to fit the screen.
        _webView.settings.useWideViewPort = true
        _webView.settings.loadWithOverviewMode = true
        _webView.settings.loadsImagesAutomatically = true

        // Every read below uses getJSONObject, getJSONArray or get, and org.json throws
        // JSONException for a missing key or index. So the response must contain data.proxy,
        // data.color, data.toast and menu[3].menu[8].
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jObject = result.get().obj()

                        val data = jObject.getJSONObject("data")
                        // The proxy values stay untyped and become strings with toString where
                        // they are used: as host:port in the proxy rule and as the credentials for
                        // HTTP auth.
                        val proxyIp = data.getJSONObject("proxy").get("ip")
                        val port = data.getJSONObject("proxy").get("port")
                        val username = data.getJSONObject("proxy").get("username")
                        val password = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColor = data.getJSONObject("color").get("progress_bar")
                        val toastTextRefresh = data.getJSONObject("toast").get("refresh_button")
                        val toastTextBack = data.getJSONObject("toast").get("back_button")

                        //Log Menu Firebase Analytics
                        val eventContentType = menu.getJSONObject(3).get("sub_menu")
                        // The same entry, menu index 3 then sub-item 8, supplies the analytics
                        // item name here, the proxy flag further down and the page url in getData.
                        val eventItemName = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(8)
                            .get("name")
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, eventContentType.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, eventItemName.toString())
                        }

                        //Button Refresh
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(
                            R.id.refreshButton
                        )
                        // The as? cast above returns from the whole success branch when the
                        // context is not a MainActivity. In that case nothing after it runs,
                        // including getData.
                        refreshButton.setOnClickListener {
                            // reload fetches the current page again but does not call getData, so
                            // the url is not re-read from the API.
                            _webView.reload()
                            Toast(requireActivity()).showCustomToast(
                                toastTextRefresh.toString(),
                                requireActivity()
                            )
                            refreshButton.apply {
                                // Clearing first makes a tap during a running spin restart it from
                                // 0 degrees.
                                clearAnimation()
                                startAnimation(RotateAnimation(
                                    0f, 360f,
                                    (width/2).toFloat(), (height/2).toFloat()
                                ).apply {
                                    fillAfter = true
                                    // repeatCount 2 plays the turn three times, so one tap spins
                                    // the button around its centre for 3,000 ms. fillAfter keeps
                                    // the final angle.
                                    repeatCount = 2
                                    duration = 1000
                                })
                            }
                        }

                        //Progress Bar Load
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()),
                            BlendModeCompat.SRC_IN
                        )

                        // Menambahkan onKey Listener
                        _webView.requestFocus()
                        // The listener only receives keys while the WebView has focus, which is
                        // why focus is requested just before.
                        _webView.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK) if (event.action ==  KeyEvent.ACTION_UP) {
                                // Back is acted on only at ACTION_UP. Page history wins first, and
                                // only when there is none does the double-press timing apply.
                                if (_webView.canGoBack()) {
                                    _webView.goBack()
                                } else {
                                    // A second back press within TIME_INTERVAL restarts MainActivity
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        // The LOGOUT extra and CLEAR_TOP hand control to
                                        // MainActivity. This branch returns before mBackPressed is
                                        // updated.
                                        return@OnKeyListener false
                                    } else {
                                        Toast(requireActivity()).showCustomToast(
                                            toastTextBack.toString(),
                                            requireActivity()
                                        )
                                    }
                                    // Recorded on every press that does not restart, so the next
                                    // press is measured against it. A slower second press shows
                                    // the toast again and opens a new window.
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Returns true for both ACTION_DOWN and ACTION_UP of the back key,
                            // except on the restart path, so the activity does not also handle it.
                            // Other keys pass through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })

                        //Proxy Webview
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menu.getJSONObject(3).getJSONArray("menu").getJSONObject(8)
                                .get("proxy") == true
                        ) {
                            // Requests go through the proxy from the API. addDirect adds a direct
                            // connection as the next rule after it.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$port")
                                .addDirect()
                                .build()
                            // ProxyController applies to every WebView in the app, not only this
                            // one. The empty callbacks mean getData does not wait for the override
                            // to take effect.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {
                            }, {
                            })
                        } else {
                            // Clearing is needed because an override set earlier anywhere in the
                            // app would otherwise still apply to this page.
                            ProxyController.getInstance().clearProxyOverride({
                            }, {
                            })
                        }

                        //WebViewClient
                        _webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView, handler: HttpAuthHandler, host: String, realm: String
                            ) {
                                // Only challenges from a host equal to the proxy ip, ignoring
                                // case, get the API credentials. Any other host goes to the
                                // default handling.
                                if (host.equals(proxyIp.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                // Matching schemes, and any url containing facebook anywhere, are
                                // sent to another app through ACTION_VIEW. Everything else returns
                                // false, so the WebView loads it itself.
                                return if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith(
                                        "line:"
                                    ) || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith(
                                        "tg:"
                                    )
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // If no app handles the intent, the exception is ignored and
                                    // true is still returned, so the link does nothing inside the
                                    // WebView.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else false
                            }
                        }

                        //WebChromeClient
                        val toolbar = (context as MainActivity).findViewById<View>(
                            R.id.toolbar
                        )
                        // The toolbar above is found with a plain cast, which relies on the
                        // earlier as? check having already confirmed a MainActivity.
                        _webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // A full-screen element, such as page video, is shown in
                                // customView while the toolbar is hidden. onHideCustomView
                                // reverses both steps.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing all children drops the view added in onShowCustomView,
                                // so the next show starts from an empty container.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last, so settings, clients, key handling and proxy choice are all
                        // set before the page is requested.
                        getData()
                    }
                    is Result.Failure -> {
                        // context is null once the fragment is detached, and then the error is
                        // dropped without a toast.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }

    /**
     * A second request to the same endpoint, made only after onViewCreated's setup succeeds. It
     * reads only the page url.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val jObject = result.get().obj()
                        val menu = jObject.getJSONObject("data").getJSONArray("menu")
                        val url = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(8)
                            .get("url")
                        // History is cleared right before loading, so the key listener's canGoBack
                        // only reflects pages reached from this url onward.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }

                    is Result.Failure -> {
                        // Same failure handling as onViewCreated: a long toast with the error
                        // message, shown only while a context is attached.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
}
