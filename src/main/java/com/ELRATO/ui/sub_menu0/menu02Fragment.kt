/*
 * Shows a web page inside a fragment and sets it up from a remote JSON configuration. On creation
 * it configures the WebView, then makes an authenticated GET request. On success it logs an
 * analytics event, wires the toolbar refresh button, tints the progress bar, installs back-key
 * handling, sets or clears a proxy override and attaches web and chrome clients. It then calls
 * getData, which repeats the request and loads the page URL. Every value comes from the same
 * nested path, entry 1 of the top menu array and entry 1 of its inner menu, so both requests
 * depend on that structure.
 */
package com.ELRATO.ui.sub_menu0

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
import com.ELRATO.qwerty.databinding.FragmentMenu02Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class menu02Fragment : Fragment() {
    /**
     * Time of the last back press that found no WebView history; starting at 0 means the first
     * such press can never exit.
     */
    private var mBackPressed: Long = 0
    private val TIME_INTERVAL = 500 // # milliseconds, desired time passed between two back presses.
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Assigned in onCreateView and read later inside network and view callbacks, so those
     * callbacks need the view to have been created.
     */
    lateinit var bindingMpoplay: FragmentMenu02Binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? {
        // Inflated with attachToParent false because the fragment framework attaches the returned
        // root itself.
        bindingMpoplay = FragmentMenu02Binding.inflate(inflater, container, false)

        return bindingMpoplay.root
    }
    /**
     * Only settings are applied here; listeners, the proxy and the page load all wait for the
     * config request to succeed, so a failed request leaves a blank WebView with no refresh or
     * back handling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {


        analytics = Firebase.analytics

        val myWebView = bindingMpoplay.webView
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.setSupportZoom(false)
        myWebView.settings.domStorageEnabled = true
        myWebView.setBackgroundColor(Color.TRANSPARENT)
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowContentAccess  = true
        myWebView.settings.useWideViewPort = true
        myWebView.settings.loadWithOverviewMode  = true
        myWebView.settings.loadsImagesAutomatically = true

        // Bearer token plus branchId and currencyId headers; getData sends the identical request
        // to get the page URL.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { _, response, result ->
            if(result is Result.Success) {

                // org.json getters throw JSONException when a key or index is missing, so every
                // field below must be present in the response.
                val data = result.get().obj().getJSONObject("data")
                val ip = data.getJSONObject("proxy").get("ip")
                val port = data.getJSONObject("proxy").get("port")
                val username = data.getJSONObject("proxy").get("username")
                val password = data.getJSONObject("proxy").get("password")
                val jsonArray  =  data.getJSONArray("menu")
                val progressBarColor = data.getJSONObject("color").get("progress_bar")
                val refreshMessage = data.getJSONObject("toast").get("refresh_button")
                val backMessage = data.getJSONObject("toast").get("back_button")
                val subMenu = jsonArray.getJSONObject(1).get("sub_menu")
                val name = jsonArray.getJSONObject(1).getJSONArray("menu").getJSONObject(1).get("name")

                analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                    param(FirebaseAnalytics.Param.CONTENT_TYPE, subMenu.toString())
                    param(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
                }

                // Stops before any view wiring when the fragment is detached or hosted by another
                // activity.
                val mainActivity = context as? MainActivity ?: return@responseJson
                val refresh = mainActivity.findViewById<View>(R.id.refreshButton)
                refresh.setOnClickListener(View.OnClickListener {

                    myWebView.reload()
                    val toasts = Toast(requireActivity())
                    toasts.showCustomToast(refreshMessage.toString(), requireActivity())

                    refresh.clearAnimation()
                    // Pivots on the button centre; with repeatCount 2 it turns three times, 1000
                    // ms each, 3 seconds in all, and fillAfter keeps the final angle.
                    val rotateAnim = RotateAnimation(
                            0f, 360f,
                            (refresh.width / 2).toFloat(),
                            (refresh.height / 2).toFloat())

                    rotateAnim.fillAfter = true
                    rotateAnim.repeatCount = 2
                    rotateAnim.duration = 1000
                    refresh.startAnimation(rotateAnim)
                })

                // Color.parseColor throws IllegalArgumentException for a string it cannot parse;
                // SRC_IN recolours the spinner's opaque pixels only.
                bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor.toString()),
                                BlendModeCompat.SRC_IN
                        )
                // The key listener only receives events while the WebView holds focus.
                myWebView.requestFocus()
                myWebView.setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                        // Acts on key release only; the down event still falls through to the
                        // return below and is consumed.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {

                            // Page history takes priority, so the exit check runs only once
                            // nothing is left to go back to.
                            if (myWebView.canGoBack()) {
                                myWebView.goBack()
                                return true
                            } else {
                                // Double-press exit: a press at 1000 ms shows the toast and stores
                                // 1000; a second at 1300 passes because 1000 + 500 > 1300, but one
                                // at 1600 shows the toast again and resets the time.
                                if (mBackPressed  + TIME_INTERVAL > System.currentTimeMillis()) {

                                    // CLEAR_TOP returns to an existing MainActivity instance with
                                    // the LOGOUT extra set, and this activity is then finished.
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("LOGOUT", true)
                                    startActivity(intent)
                                    requireActivity().finish()
                                    return false
                                } else  {
                                    val toast = Toast(requireActivity())
                                    toast.showCustomToast(backMessage.toString(), requireActivity())
                                }
                                mBackPressed  = System.currentTimeMillis()
                            }
                        }
                        // Every back key event is reported as handled, so the activity never
                        // receives it.
                        return keyCode == KeyEvent.KEYCODE_BACK
                    }
                })

                val items = jsonArray.getJSONObject(1).getJSONArray("menu")
                // get returns a raw Object, so only a JSON boolean true turns the proxy on; a
                // string "true" does not.
                val isProxy = items.getJSONObject(1).get("proxy")
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                    // This WebView can't override the proxy, so the page loads without it.
                } else if(isProxy == true){
                    // The ip:port rule is listed first and a direct rule follows it.
                    val proxyConfig = ProxyConfig.Builder()
                            .addProxyRule("$ip:$port")
                            .addDirect()
                            .build()

                    // ProxyController applies to every WebView in the app process, not just this
                    // one.
                    ProxyController.getInstance().setProxyOverride(
                            proxyConfig,
                            { },
                            { }
                    )

                } else {
                    // Clears any override set earlier, so a previous proxy does not stay in effect
                    // when the config turns it off.
                    ProxyController.getInstance().clearProxyOverride(
                            { },
                            { }
                    )
                }

                 myWebView.webViewClient = object : WebViewClient() {

                    override fun onReceivedHttpAuthRequest(
                            view: WebView,
                            handler: HttpAuthHandler,
                            host: String,
                            realm: String
                    ) {
                        // Proxy credentials are supplied only when the challenging host equals the
                        // configured proxy IP, ignoring case; other hosts get the default
                        // handling.
                        if (host.equals(ip.toString(), ignoreCase = true)) {
                            handler.proceed(username.toString(), password.toString())
                        } else {
                            super.onReceivedHttpAuthRequest(view, handler, host, realm)
                        }
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                        // open messenger, social, mail and phone links in external apps
                        val url = request!!.url.toString()

                        // Matches by scheme prefix, except "facebook", which matches anywhere in
                        // the URL.
                        if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") ||
                            url.startsWith("tg:") || url.startsWith("mailto:")
                            || url.startsWith("tel:")) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            // If no app can handle the intent the error is swallowed, and
                            // returning true still keeps the WebView from loading the link.
                            try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                            return true
                        }
                        // Returning false lets the WebView load every other URL itself.
                        return false
                    }
                }

                val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)

                myWebView.webChromeClient = object : WebChromeClient() {
                    // Fullscreen content such as video goes into customView and the toolbar is
                    // hidden; onHideCustomView undoes both steps in reverse.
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
                // Called last, so the page loads only after all clients and the proxy above are in
                // place.
                getData()
            }
            else if (result is Result.Failure) {
                // The error toast is shown only while the fragment still has a context.
                context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
            }
        }

    }

    /**
     * Fetches the configuration again and loads the page URL stored at the same menu path used in
     * onViewCreated.
     */
    private fun getData() {

        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId)).responseJson { _, response, result ->
                if(result is Result.Success) {

                    val data = result.get().obj().getJSONObject("data")
                    val jsonArray  =  data.getJSONArray("menu")
                    val url = jsonArray.getJSONObject(1).getJSONArray("menu").getJSONObject(1).get("url")

                    // Clears the back stack before loading, so back presses cannot return to pages
                    // from an earlier load.
                    bindingMpoplay.webView.clearHistory()
                    bindingMpoplay.webView.loadUrl(url.toString())

                }
                else if (result is Result.Failure) {
                    context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                }



            }
    }

}
