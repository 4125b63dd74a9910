/*
 * Shows a full-screen WebView whose settings, proxy, colours, toast texts and page address all
 * come from a JSON document fetched from API.url with a bearer token and branch and currency
 * headers. onViewCreated configures the WebView, then the first response sets up the refresh
 * button, progress-bar tint, back-key handling, proxy override and WebView clients. Only after
 * that succeeds does getData fetch the same endpoint again and load the page URL. The JSON values
 * are captured in closures, so the listeners and clients keep using the values from that first
 * response.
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
import com.ELRATO.qwerty.databinding.FragmentMenu16Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu16Fragment : Fragment() {
    /**
     * Time of the last back press that showed the exit toast. It is zero until then, so the first
     * press can never count as the second of a pair.
     */
    private var mBackPressed: Long = 0
    /**
     * Milliseconds within which a second back press must follow the first to leave the screen.
     */
    private val TIME_INTERVAL=500

    private lateinit var analytics: FirebaseAnalytics
    /**
     * Assigned in onCreateView and read by onViewCreated and the network callbacks, which is only
     * valid after inflation.
     */
    internal lateinit var bindingMpoplay: FragmentMenu16Binding
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root view itself.
        bindingMpoplay = FragmentMenu16Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        // Obtain the FirebaseAnalytics instance.
        val webView = bindingMpoplay.webView
        // JavaScript and DOM storage are on so the page's scripts and local storage work. The
        // transparent background lets the layout behind show until the page paints.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        // A wide viewport with overview mode lays the page out at its declared viewport width and
        // zooms out to fit the screen.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true
        // The rest of the WebView setup waits for this response. On failure only a toast shows and
        // no page is loaded.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        // A missing key or wrong type below throws JSONException inside this
                        // callback instead of reaching the Failure branch.
                        val json = result.get().obj()
                        val data= json.getJSONObject("data")
                        // Values are read with get, so they stay untyped and become strings only
                        // through the templates and toString calls that use them.
                        val proxyIP = data.getJSONObject("proxy").get("ip")
                        val proxyPort = data.getJSONObject("proxy").get("port")
                        val username = data.getJSONObject("proxy").get("username")
                        val password = data.getJSONObject("proxy").get("password")
                        val menu=data.getJSONArray("menu")
                        val progressBarColor = data.getJSONObject("color").get("progress_bar")
                        val toastRefresh = data.getJSONObject("toast").get("refresh_button")
                        val toastBack = data.getJSONObject("toast").get("back_button")
                        // Index 2 of the top-level menu and index 5 of its nested menu select this
                        // screen's entry. The same path is read again for the proxy flag and in
                        // getData.
                        val subMenuName =   menu.getJSONObject(2).get("sub_menu")
                        val itemName =   menu.getJSONObject(2).getJSONArray("menu").getJSONObject(5).get("name")
                        //เพิ่มข้อมูล Google Analytics เพิ่มที่ตรงนี้//
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            // Both values pass through string templates, so a JSON null would be
                            // logged as the text null.
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$subMenuName")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")

                        }
                        // If the fragment is no longer attached to a MainActivity, the safe cast
                        // fails and the callback returns here, skipping all remaining setup
                        // including the page load.
                        val refreshButton: View = (context as? MainActivity ?: return@responseJson).findViewById(R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            webView.reload()

                            // Call the function to show the custom toast with the specified message
                            Toast(requireActivity()).showCustomToast("$toastRefresh", requireActivity())

                            // Clearing first restarts the spin from zero when the button is tapped
                            // mid-animation.
                            refreshButton.clearAnimation()

                            // The pivot is the button's centre in its own pixels. With repeatCount
                            // 2 the spin runs three times, about three seconds in total, and
                            // fillAfter keeps the final angle.
                            val animation = RotateAnimation(0f, 360f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                            animation.fillAfter = true
                            animation.repeatCount = 2
                            animation.duration = 1000
                            refreshButton.startAnimation(animation)
                        }



                        // progress_bar must be a colour string that Color.parseColor accepts, such
                        // as #RRGGBB; otherwise parseColor throws IllegalArgumentException. SRC_IN
                        // paints the drawable's shape in that colour.
                        bindingMpoplay.progressBar.getIndeterminateDrawable().colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor("$progressBarColor"),
                            BlendModeCompat.SRC_IN
                        )



                        webView.requestFocus()
                        // The WebView needs focus to receive key events. Only a back key-up
                        // triggers navigation; other back events are reported as handled and other
                        // keys go on to the page.
                        webView.setOnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Back first walks the WebView's own history. Only when there is
                                // none does the double-press exit logic run.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                } else {
                                    // Example: a first press at 10000 ms stores 10000 and shows
                                    // the toast. A press at 10400 passes because 10500 > 10400 and
                                    // leaves, while one at 10600 shows the toast again and resets
                                    // the timer.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        // CLEAR_TOP closes activities above an existing
                                        // MainActivity instance, which receives the LOGOUT extra.
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        // Unlike the other back-key branches, this one returns
                                        // false after finishing the activity, so the event is not
                                        // consumed.
                                        return@setOnKeyListener false
                                    } else {
                                        Toast(requireActivity()).showCustomToast("$toastBack", requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                    }
                                }
                            }
                            keyCode == KeyEvent.KEYCODE_BACK
                        }
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menu.getJSONObject(2).getJSONArray("menu").getJSONObject(5).get("proxy") == true) {
                            // Traffic is routed to ip:port first, and addDirect adds a direct
                            // connection as the fallback rule.
                            val proxyConfig = ProxyConfig.Builder().addProxyRule("$proxyIP:$proxyPort").addDirect().build()
                            // The proxy override is process-wide, so it stays in force for every
                            // WebView in the app until it is cleared.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, { })
                        } else {
                            // Clearing is needed because the override is global; otherwise an
                            // override set earlier would still apply here.
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }
                        webView.webViewClient = object : WebViewClient() {
                            // Credentials are sent only to a host equal to the proxy IP string,
                            // ignoring case. Any other challenge takes the default path, which
                            // cancels the request.
                            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                if (host.equals(proxyIP.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(),password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                // Scheme prefixes are exact, but "facebook" matches anywhere in the
                                // URL.
                                if (url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("tg:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("mailto:")
                                ) {
                                    // Matched links open in whatever app handles the URI, and a
                                    // missing handler is silently ignored. True is returned either
                                    // way, so the WebView never loads these links itself.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                } else {
                                    // Returning false lets the WebView load every other URL
                                    // itself.
                                    return false
                                }
                            }
                        }

                        // The toolbar is looked up once so the full-screen handlers can hide and
                        // restore it.
                        val actionBar: View = (context as MainActivity).findViewById(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // Full-screen content such as video is placed in customView while
                                // the toolbar is hidden.
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                actionBar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // Removing the view and hiding the container returns the layout to
                                // the normal WebView state.
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                actionBar.visibility = View.VISIBLE
                            }
                        }
                        // The page is loaded only after all listeners and clients above are set,
                        // so the first navigation already uses them.
                        getData()
                    }
                    is Result.Failure -> {
                        // context is null if the fragment has been detached by then, in which case
                        // nothing is shown.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }



    /**
     * Fetches the same endpoint again and reads only the url field, at the same menu path used for
     * analytics and the proxy flag, then loads it into the WebView.
     */
    private fun getData() {
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.get().obj()
                        val data= json.getJSONObject("data")
                        val url = data.getJSONArray("menu").getJSONObject(2).getJSONArray("menu").getJSONObject(5).get("url")

                        // History is cleared before loading, so the back key cannot return to
                        // pages visited before this call.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl("$url")
                    }
                    is Result.Failure -> {
                        // On failure the WebView keeps whatever it showed before, and only a toast
                        // appears.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }

}
