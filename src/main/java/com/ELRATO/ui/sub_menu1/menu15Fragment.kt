/*
 * Shows a remote page in a WebView, taking its address, proxy settings, spinner colour and toast
 * texts from a JSON config fetched over HTTP with Fuel. onViewCreated first sets up the WebView
 * and then requests the config. Only when that request succeeds does it wire up the refresh
 * button, spinner tint, back-key handling, proxy override and web and chrome clients, and then
 * call getData. getData fetches the same config again and loads the selected item's url. Both
 * requests send the same bearer token and branchId/currencyId headers, and the back handler keeps
 * mBackPressed between presses to detect a double press.
 */
package com.ELRATO.ui.sub_menu1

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
import com.ELRATO.qwerty.databinding.FragmentMenu15Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu15Fragment : Fragment() {

    lateinit var bindingMpoplay: FragmentMenu15Binding
    /**
     * Time in milliseconds of the last back press that reached the exit check. It starts at zero,
     * so the first press can never count as the second of a pair.
     */
    private var mBackPressed = 0L
    /**
     * Window in milliseconds for the second back press: presses at 1000 and 1400 exit because 1000
     * + 500 > 1400, while a second press at 1600 only shows the toast again.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu15Binding.inflate(inflater, container, false)

        return bindingMpoplay.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // configure the web view
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // A transparent background lets the fragment's background show until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        // Together with loadWithOverviewMode, the page is laid out at its declared viewport width
        // and then scaled to fit the screen width.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // The callback runs asynchronously, so everything that depends on the config, including
        // loading the page, happens inside the Success branch.
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // If the fragment is already detached when the failure arrives, context is
                        // null and nothing is shown.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {

                        // The response must contain data with proxy, menu, color and toast
                        // objects, because the org.json getters throw when a key is missing.
                        val jsonObject = result.get().obj()
                        val data = jsonObject.getJSONObject("data")
                        val myProxy = data.getJSONObject("proxy")
                        val proxyip = myProxy.get("ip")
                        val proxyport = myProxy.get("port")
                        val proxyuser = myProxy.get("username")
                        val proxypass = myProxy.get("password")
                        val menu = data.getJSONArray("menu")
                        val colorData = data.getJSONObject("color")
                        val color = colorData.get("progress_bar")
                        val toast = data.getJSONObject("toast")
                        val refresh = toast.get("refresh_button")
                        val back = toast.get("back_button")

                        // Entry 2 of menu holds this section. Its sub_menu value labels the
                        // analytics event, and item 4 of its own menu array is what this screen
                        // shows. getData reads the same indices, so the two must stay in step.
                        val submenu = menu.getJSONObject(2).get("sub_menu").toString()
                        val submenuJson = menu.getJSONObject(2)
                        val jsonArray = submenuJson.getJSONArray("menu")
                        val itemName = jsonArray.getJSONObject(4).get("name").toString()

                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, submenu)
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName)

                        }

                        // If the context is not a MainActivity, the callback returns here and
                        // nothing below is set up, including the page load.
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()
                            var toast = Toast(requireActivity())
                            toast.showCustomToast(refresh.toString(), requireActivity())
                            // Stops any spin still running from an earlier tap so the new one
                            // starts from 0 degrees.
                            refreshButton.clearAnimation()
                            // The pivot at half the width and height spins the button around its
                            // centre. With repeatCount 2 it makes three one-second turns, and
                            // fillAfter keeps the final angle.
                            val rotateAnimation = RotateAnimation(0f, 360f, (refreshButton.width/2).toFloat(), (refreshButton.height/2).toFloat())
                            rotateAnimation.fillAfter = true
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            refreshButton.startAnimation(rotateAnimation)
                        }

                        // Parses the config's progress_bar string as a colour, such as "#FF0000",
                        // and tints the spinner with SRC_IN, which keeps the drawable's shape but
                        // replaces its colour. Color.parseColor throws on an unknown format.
                        bindingMpoplay.progressBar.getIndeterminateDrawable()
                            .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(color.toString()),
                                BlendModeCompat.SRC_IN))
                        // The WebView needs focus to receive the key events that the listener
                        // below handles.
                        webView.requestFocus()
                        webView.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@OnKeyListener true
                                } else {
                                    // A second press within TIME_INTERVAL restarts MainActivity
                                    // with CLEAR_TOP and a LOGOUT extra, then finishes the current
                                    // activity. A first press only shows the back toast.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(
                                            activity,
                                            MainActivity::class.java
                                        )
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else {
                                        var toast = Toast(requireActivity())
                                        toast.showCustomToast(back.toString(), requireActivity())
                                    }

                                    // Records this press so the next one can be measured against
                                    // it.
                                    mBackPressed = System.currentTimeMillis()
                                }
                            }
                            // Apart from the exit path, which returns false, every back key event,
                            // down or up, is reported as handled, while other keys pass through.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })

                        // The value is compared with Boolean true, so only a JSON true enables the
                        // proxy. A string "true" does not equal true and takes the clear branch.
                        val isProxy = jsonArray.getJSONObject(4).get("proxy")
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (isProxy == true) {
                            // Traffic goes through ip:port, and addDirect adds a direct connection
                            // after the proxy rule. The override applies to every WebView in the
                            // app, and the empty callbacks ignore when it takes effect.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyip:$proxyport")
                                .addDirect()
                                .build()
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            // Clears any override left by an earlier visit, since the override is
                            // app-wide and would otherwise remain in place.
                            ProxyController.getInstance().clearProxyOverride({ }, {})
                        }

                        webView.setWebViewClient(object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView?,
                                handler: HttpAuthHandler?,
                                host: String?,
                                realm: String?
                            ) {
                                // Credentials go only to the proxy's own host, matched against the
                                // ip string. Challenges from any other host fall to the default
                                // handling, which cancels them.
                                if (isProxy == true && host == proxyip.toString()) {
                                    handler?.proceed(proxyuser.toString(), proxypass.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest
                            ): Boolean {
                                val url = request.url.toString()
                                // URLs with these schemes, or any URL containing "facebook", are
                                // handed to another app through ACTION_VIEW instead of loading;
                                // for example "tel:123" goes to a dialer.
                                if (url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // If no app can handle the intent, the exception is dropped,
                                    // and returning true still keeps the WebView from loading the
                                    // URL.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                // Returning false lets the WebView load every other URL itself.
                                return false
                            }
                        })

                        // The toolbar is hidden while a full-screen custom view from the page is
                        // shown and restored when that view is hidden.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.setWebChromeClient(object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                // The page's view is placed in the layout's customView container.
                                // onHideCustomView removes it and hides the container again.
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
                        })
                        // The page loads only after all the handlers and the proxy choice above
                        // are in place.
                        getData()
                    }
                }
            }
    }

    /**
     * Requests the config again and loads the url of item 4 in menu entry 2. Clearing the history
     * first means back from the new page never returns to a page shown before it.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // As above, a failure shows nothing once the fragment is detached.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        val jsonObject = result.get().obj()
                        val data = jsonObject.getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val submenuJson = menu.getJSONObject(2)
                        val jsonArray = submenuJson.getJSONArray("menu")
                        val url = jsonArray.getJSONObject(4).get("url")
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                }
            }
    }

    /**
     * Assigned at the start of onViewCreated.
     */
    private lateinit var analytics: FirebaseAnalytics
}
