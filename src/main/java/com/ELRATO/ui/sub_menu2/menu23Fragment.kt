/*
 * Hosts a WebView whose settings, proxy and start page all come from a remote JSON config, fetched
 * with a bearer token and branch and currency headers. Everything is wired inside the first
 * response callback: an analytics select-item event, the activity's refresh button, the progress
 * bar tint, back-key handling, a proxy override, and clients for proxy logins, external links and
 * full-screen video. getData is called last; it fetches the same config again and only then loads
 * the page. mBackPressed carries state between back presses.
 */
package com.ELRATO.ui.sub_menu2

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
import com.ELRATO.qwerty.databinding.FragmentMenu23Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu23Fragment : Fragment() {
    private lateinit var analytics: FirebaseAnalytics
    lateinit var bindingMpoplay: FragmentMenu23Binding
    /**
     * Time in milliseconds of the last back press that found no WebView history; zero means none
     * yet, so the first such press only shows the toast.
     */
    private var mBackPressed:Long=0
    /**
     * Two presses at 10,000 ms and 10,300 ms exit, because 10,000 + 500 > 10,300, while a second
     * press at 10,600 ms only shows the toast again.
     */
    private val TIME_INTERVAL = 500 // milliseconds, desired time passed between two back presses.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept in a lateinit field, so onViewCreated, its callbacks and getData
        // must run only after this inflate.
        bindingMpoplay= FragmentMenu23Binding.inflate(inflater,container,false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        bindingMpoplay.webView.settings.javaScriptEnabled = true
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled = true
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT)
        bindingMpoplay.webView.settings.allowFileAccess= true
        bindingMpoplay.webView.settings.allowContentAccess= true
        bindingMpoplay.webView.settings.useWideViewPort = true
        bindingMpoplay.webView.settings.loadWithOverviewMode = true
        bindingMpoplay.webView.settings.loadsImagesAutomatically = true

            // The response arrives asynchronously; on failure only a toast is shown and none of
            // the wiring below runs, so the WebView stays blank.
            API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf(
            "branchId" to API.branchId,
            "currencyId" to API.currencyId
            ))
            .responseJson { request, response, result ->
            when (result) {
            is Result.Failure -> {
            // context?.let skips the toast when the fragment is no longer attached.
            context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
            }
            is Result.Success -> {
            // getJSONObject and getJSONArray throw JSONException when a key is missing, so a
            // malformed config ends the callback here.
            val data = result.get().obj().getJSONObject("data")
            val proxyIp = data.getJSONObject("proxy")["ip"]
            val proxyPort = data.getJSONObject("proxy")["port"]
            val proxyUser = data.getJSONObject("proxy")["username"]
            val proxyPass = data.getJSONObject("proxy")["password"]
            val menu = data.getJSONArray("menu")
            val progressBarColor = data.getJSONObject("color")["progress_bar"]
            val refreshMessage = data.getJSONObject("toast")["refresh_button"]
            val backMessage = data.getJSONObject("toast")["back_button"]
            // Top-level menu index 3 and its sub-menu index 2 pick this page's entry; the proxy
            // flag and getData use the same indices, so they must change together.
            val sub_menu = menu.getJSONObject(3)["sub_menu"]
            val item_name = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(2)["name"]
            val params = ParametersBuilder()
            params.param(FirebaseAnalytics.Param.CONTENT_TYPE, "$sub_menu")
            params.param(FirebaseAnalytics.Param.ITEM_NAME, "$item_name")
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params.bundle)
            // If the context is not MainActivity, the callback returns here and nothing below is
            // set up.
            val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
            refreshButton.setOnClickListener {
                bindingMpoplay.webView.reload()
                showCustomToast(Toast(requireActivity()), refreshMessage.toString(), requireActivity())

                refreshButton.clearAnimation()
                // The pivot is the button's centre in pixels, and repeatCount 2 gives three turns
                // of 1000 ms, about three seconds in all; fillAfter keeps the last frame.
                val rotate = RotateAnimation(0.0f, 360.0f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                rotate.fillAfter = true
                rotate.repeatCount = 2
                rotate.duration = 1000
                refreshButton.startAnimation(rotate)
            }
            // Color.parseColor throws IllegalArgumentException unless the config gives a form it
            // accepts, such as "#FF0000".
            bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(Color.parseColor(progressBarColor.toString()), BlendModeCompat.SRC_IN)
            // The key listener below receives events only while the WebView holds focus.
            bindingMpoplay.webView.requestFocus()
            bindingMpoplay.webView.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (bindingMpoplay.webView.canGoBack() == true) {
                            bindingMpoplay.webView.goBack()
                        } else {
                            // A second press inside TIME_INTERVAL restarts MainActivity with
                            // CLEAR_TOP and a LOGOUT extra, then finishes the current activity.
                            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                val intent = Intent(getActivity(), MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("LOGOUT", true)
                                startActivity(intent)
                                requireActivity().finish()
                                return@OnKeyListener false
                            } else {
                                showCustomToast(Toast(requireActivity()), backMessage.toString(), requireActivity())
                            }
                            // Stamped after either branch, so each press starts a new window.
                            mBackPressed = System.currentTimeMillis()

                        }
                        return@OnKeyListener true
                    }

                }
                keyCode == KeyEvent.KEYCODE_BACK
            })
            // The flag is compared with Boolean true, so a JSON string "true" is not equal and
            // falls through to clearing the override.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // This WebView can't override the proxy, so the page loads without it.
            } else if(menu.getJSONObject(3).getJSONArray("menu").getJSONObject(2)["proxy"] == true){
            // Traffic goes to host:port first, and addDirect adds a direct connection as the
            // fallback rule.
            val proxyConfig = ProxyConfig.Builder()
            .addProxyRule("$proxyIp:$proxyPort")
            .addDirect()
            .build()

            // ProxyController applies to every WebView in the app, not just this one.
            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
            }
            else{
            ProxyController.getInstance().clearProxyOverride({ r -> }, {})
            }
            bindingMpoplay.webView.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            // Proxy credentials are sent only when the auth host equals the proxy IP, ignoring
            // case; other hosts get the default handling, which cancels the request.
            if (host.equals(proxyIp.toString(), ignoreCase = true)) {
            handler.proceed(proxyUser.toString(), proxyPass.toString())
            } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
            }
            override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
            ): Boolean {
            // A null request throws here because of the non-null assertion.
            val url: String = request!!.url.toString()
            // Matching URLs go to another app; "facebook" matches anywhere in the URL, including
            // https links. If no app can handle the intent, the exception is ignored and the link
            // does nothing.
            if(url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")){
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
            return true
            }else{
            // Returning false lets the WebView load the URL itself.
            return false
            }

            }
            }
            val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
            bindingMpoplay.webView.webChromeClient = object : WebChromeClient() {
            // Full-screen content such as video is placed in customView and the toolbar is hidden;
            // onHideCustomView reverses both.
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
            // The start page is loaded only after this second request succeeds.
            getData()
            }}
            }

        }
        /**
         * Repeats the same config request and reads only the URL at the same menu indices.
         */
        private fun getData(){
            API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf(
            "branchId" to API.branchId,
            "currencyId" to API.currencyId
            ))
            .responseJson { request, response, result ->

            when (result) {
            is Result.Failure -> {
            context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
            }
            is Result.Success -> {
            val url = result.get().obj().getJSONObject("data").getJSONArray("menu").getJSONObject(3)
                    .getJSONArray("menu").getJSONObject(2)["url"]
            // Clears history left by earlier loads, so the back key falls through to the
            // double-press exit instead of returning to them.
            bindingMpoplay.webView.clearHistory()
            bindingMpoplay.webView.loadUrl("$url")
        }
        }
        }
        }
        }
