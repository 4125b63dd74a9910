/*
 * Shows a web page in a WebView whose address, proxy settings, progress colour and toast texts all
 * come from an authenticated JSON endpoint. onCreateView inflates the binding, and onViewCreated
 * sets up the WebView before fetching that configuration. On success it wires the toolbar refresh
 * button, back-key handling, the proxy override, HTTP auth and full-screen video, then calls
 * getData. getData fetches the same endpoint again and loads the page URL, so loading starts only
 * after the clients and proxy are in place. Both requests show a failure as a long toast if the
 * fragment still has a context.
 */
package com.ELRATO.ui.sub_menu2

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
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

import androidx.annotation.RequiresApi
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
import com.ELRATO.qwerty.databinding.FragmentMenu26Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import java.util.concurrent.Executor

class menu26Fragment : Fragment() {
    /**
     * Set in onCreateView and read by every later callback, so nothing may touch it before the
     * view is inflated.
     */
    lateinit var bindingMpoplay: FragmentMenu26Binding

    private lateinit var analytics: FirebaseAnalytics

    /**
     * Time of the last back press when the WebView had no history; 0 means none yet, so the first
     * such press only shows the toast.
     */
    private var mBackPressed: Long = 0

    /**
     * With a press at t=1000 stored, a second press at 1400 gives 1500 > 1400 and leaves the
     * screen; a press at 1600 only shows the toast again.
     */
    private val TIME_INTERVAL = 500 // # milliseconds, desired time passed between two back presses.

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu26Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.P)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        webView.settings.javaScriptEnabled = true // enable javascript
        webView.settings.setSupportZoom(false) // disable zooming
        webView.settings.domStorageEnabled = true
        // Transparent so the fragment's own background shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        // tweaks to improve the webview behaviour
        webView.settings.useWideViewPort = true;
        // Together with the wide viewport this zooms out so the page's full width fits the screen
        // on first load.
        webView.settings.loadWithOverviewMode = true;
        webView.settings.loadsImagesAutomatically = true

        //Fetching data from API
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Success -> {

                        // A missing key in the body makes getJSONObject or getJSONArray throw
                        // JSONException inside this callback.
                        val jsonResult = result.get().obj()

                        //get data from data
                        val data =  jsonResult.getJSONObject("data")

                        //get data from proxy
                        val proxy = data.getJSONObject("proxy")

                        //get ip
                        val ip = proxy.get("ip")
                        //get port
                        val port = proxy.get("port")
                        //get username
                        val username = proxy.get("username")
                        //get password
                        val password = proxy.get("password")

                        //get menu array
                        val menu =  data.getJSONArray("menu")

                        // Passed to Color.parseColor below, so it must be a colour string such as
                        // "#FF0000"; anything unparsable throws IllegalArgumentException.
                        val color =  data.getJSONObject("color").get("progress_bar")
                        val refresh =  data.getJSONObject("toast").get("refresh_button")
                        val back =  data.getJSONObject("toast").get("back_button")

                        // Index 3 and then 5 pick the fourth menu entry and its sixth child, the
                        // same path the proxy check and getData read.
                        val content_type = menu.getJSONObject(3).get("sub_menu")
                        val item_name = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(5).get("name")

                        // Logged once for each successful response.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, content_type.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, item_name.toString())
                        }

                        // The refresh button and toolbar live in MainActivity's layout, so the
                        // context must be a MainActivity; a fragment left before this response
                        // has none and stops here.
                        val refreshbar = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton);

                        // Each successful response replaces the listener, so only one is active on
                        // the button.
                        refreshbar.setOnClickListener { argView: View? ->

                            webView.reload();

                            //toast
                            val toast = Toast(requireActivity())
                            // Text comes from the toast.refresh_button field of the response.
                            toast.showCustomToast(refresh.toString(), requireActivity())

                            //Animation
                            refreshbar.clearAnimation()

                            // Pivot values are absolute pixels at half the view size, so a
                            // 48-pixel-wide button spins around x = 24.
                            val rotateAnimation =
                                RotateAnimation(
                                    0f,
                                    360f,
                                    (refreshbar.width / 2).toFloat(),
                                    (refreshbar.height / 2).toFloat()
                                )
                            // Clearing the animation first stops a spin in progress, so a new tap
                            // restarts it; fillAfter keeps the final frame.
                            rotateAnimation.fillAfter = true
                            // repeatCount 2 means three turns in all, three seconds at 1000 ms
                            // each.
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000L

                            refreshbar.startAnimation(rotateAnimation);

                        }

                        // SRC_IN paints the spinner in the server colour while keeping the
                        // drawable's shape.
                        bindingMpoplay.progressBar.indeterminateDrawable
                            .colorFilter= BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(color.toString()),
                                BlendModeCompat.SRC_IN
                            )

                        // The key listener only receives the back key while the WebView has focus.
                        webView.requestFocus()

                        // Only ACTION_UP acts, so a single press is counted once, not twice for
                        // its down and up events.
                        webView.setOnKeyListener { v, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Page history is used up first; the exit logic runs only when
                                // there is nothing to go back to.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                } else {

                                    // A second press within TIME_INTERVAL of the stored time
                                    // leaves the screen.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // CLEAR_TOP brings MainActivity to the top with the LOGOUT
                                        // extra, and the current activity is then finished.
                                        val intent = Intent(activity, MainActivity::class.java);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("LOGOUT", true);
                                        startActivity(intent);
                                        requireActivity().finish();
                                        return@setOnKeyListener false
                                    } else {
                                        //toast
                                        val toast = Toast(requireActivity())
                                        toast.showCustomToast(back.toString(), requireActivity())

                                    }
                                    // Stored after each back press that has no history to go back
                                    // to, so the next press is measured from this one.
                                    mBackPressed = System.currentTimeMillis();
                                }
                            }
                            // Back-key events are reported as handled, so the activity's own back
                            // handling does not run here; other keys return false and go to the
                            // WebView.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // The proxy is used only when the flag is the Boolean true; any other
                        // value, such as the string "true", clears the override instead.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if(menu.getJSONObject(3).getJSONArray("menu").getJSONObject(5).get("proxy") == true){

                            // setup the proxy config
                            val myProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()

                            // The rule sends traffic through ip:port, and addDirect adds a direct
                            // connection as a fallback. ProxyController applies to every WebView
                            // in the app process.
                            val myExecutor = Executor { _: Runnable -> }
                            ProxyController.getInstance().setProxyOverride(myProxyConfig, myExecutor, fun() {

                            })
                        }else{
                            // Clears any override set earlier in the process, so a switched-off
                            // flag takes effect.
                            val myExecutor = Executor { _: Runnable -> }
                            ProxyController.getInstance().clearProxyOverride(myExecutor, fun() {

                            })
                        }


                        // answer proxy auth and hand external links to other apps
                        webView.webViewClient = object : WebViewClient() {
                            // Credentials from the response answer only challenges from the proxy
                            // host; other hosts get the default handling.
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler, host: String, realm: String
                            ) {
                                // The challenge host is compared with the IP string without regard
                                // to case.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            // These schemes, and any URL containing "facebook" anywhere, are
                            // handed to another app instead of loading in the WebView.
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                val url: String = request!!.url.toString()

                                if (url.startsWith("whatsapp:") || url.contains("facebook") ||
                                    url.startsWith("line:") || url.startsWith("mailto:") ||
                                    url.startsWith("tel:") || url.startsWith("tg:")){
                                    val intent =Intent(Intent.ACTION_VIEW)
                                    intent.data= Uri.parse(url)
                                    // If no app can open the link, the error is ignored and the
                                    // WebView still does not navigate.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                // Returning false lets the WebView load every other URL itself.
                                return false
                            }

                        }

                        // The toolbar belongs to MainActivity's layout and is hidden during
                        // full-screen video.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar);

                        webView.webChromeClient = object : WebChromeClient() {
                            // Full-screen video is placed in the customView container and the
                            // toolbar is hidden to free the screen.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            // Reverses onShowCustomView: removes the video view, hides the
                            // container and brings the toolbar back.
                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last so the clients and proxy settings are in place before any
                        // page loads.
                        getData()
                    }
                    // error returned
                    is Result.Failure -> {
                        // context?.let skips the toast when the fragment is no longer attached.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
        }

    }

    /**
     * Requests the same endpoint as onViewCreated, once it has set up the WebView, using only the
     * entry URL.
     */
    private fun getData() {

        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { request, response, result ->
                when (result) {
                    is Result.Success -> {

                        val jsonResult = result.get().obj()

                        //get data from data
                        val data = jsonResult.getJSONObject("data")

                        //get menu array
                        val menu =  data.getJSONArray("menu")

                        // Same index path as in onViewCreated: sixth child of the fourth menu
                        // entry.
                        val url = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(5).get("url")

                        // Clearing history first means that once this page loads, the back key
                        // falls through to the double-press exit instead of earlier pages.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())

                    }
                    // error returned
                    is Result.Failure -> {
                        // As in onViewCreated, the error is shown only while a context exists.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
        }
    }
}
