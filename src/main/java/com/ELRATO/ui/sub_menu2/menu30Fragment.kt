/*
 * Loads a remote page into a WebView, driven by one authenticated fetch of configuration JSON.
 * onViewCreated sets up the WebView first. The success callback then uses fields from that JSON to
 * wire the toolbar refresh button, the progress bar tint, back-key handling, an optional WebView
 * proxy override, outbound link handling and full-screen views. Only after all of that does
 * getData request the same endpoint again and load the page URL, so listeners and proxy settings
 * exist before the first load. mBackPressed is the only state carried from one key press to the
 * next.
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
import com.ELRATO.qwerty.databinding.FragmentMenu30Binding
import com.ELRATO.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu30Fragment : Fragment() {
    lateinit var bindingMpoplay: FragmentMenu30Binding
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Its start value of 0
     * means the first press can never exit.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for a double press. With a hint shown at 10000, a press at 10400
     * exits because 10500 > 10400. A press at 10600 shows the hint again.
     */
    private val TIME_INTERVAL = 500

    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        bindingMpoplay = FragmentMenu30Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics

        val webView=bindingMpoplay.webView
        // These settings must be in place before getData calls loadUrl, which happens only after
        // the response below arrives.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true


        API.url.httpGet()
            .authentication()
            .bearer(token = API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure only a toast shows. The WebView stays blank because getData
                        // is reached only from the success branch.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        // The org.json getters throw when a key or index is absent, so the
                        // response must carry every field read here.
                        val json = result.get().obj().getJSONObject("data")
                        // Proxy fields stay untyped and are turned into text with toString where
                        // used, so string or numeric values both work. For example, ip and port
                        // are joined into the "ip:port" rule.
                        val ip = json.getJSONObject("proxy").get("ip")
                        val port = json.getJSONObject("proxy").get("port")
                        val username = json.getJSONObject("proxy").get("username")
                        val password = json.getJSONObject("proxy").get("password")
                        val data = json.getJSONArray("menu")
                        val progressBarColor = json.getJSONObject("color").get("progress_bar")
                        val message_refresh = json.getJSONObject("toast").get("refresh_button")
                        val message_exit = json.getJSONObject("toast").get("back_button")


                        // Both analytics values come from the entry at index 9 of the nested menu
                        // array of menu item 3. This is the same entry whose proxy flag and url
                        // are read later.
                        val contentType = data.getJSONObject(3).get("sub_menu")
                        val itemName = data.getJSONObject(3).getJSONArray("menu").getJSONObject(9).get("name")
                        val params = Bundle()
                        params.putString(
                            FirebaseAnalytics.Param.CONTENT_TYPE,
                            contentType.toString()
                        )
                        params.putString(
                            FirebaseAnalytics.Param.ITEM_NAME,
                            itemName.toString()
                        )
                        // Logged once per successful response, which means once each time the view
                        // is created.
                        analytics.logEvent(
                            FirebaseAnalytics.Event.SELECT_ITEM,
                            params
                        )


                        // Precondition: the host activity is MainActivity. A fragment left before
                        // this response has no context and stops here.
                        val refreshButton: View = (context as? MainActivity ?: return@responseJson).findViewById(R.id.refreshButton)
                        // Setting this listener replaces any earlier one on the activity's button,
                        // so the most recently created fragment owns it.
                        refreshButton.setOnClickListener {
                            webView.reload()
                            val toast = Toast(requireActivity())
                            showCustomToast(toast, message_refresh.toString(), requireActivity() )
                            // Stops a spin still running from an earlier tap, so each tap starts
                            // again from 0 degrees.
                            refreshButton.clearAnimation()
                            // The pivot is given in pixels relative to the view, so a 48×48 button
                            // turns about (24, 24), its centre.
                            val rotateAnimation = RotateAnimation(
                                0f,
                                360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotateAnimation.fillAfter = true
                            // A repeatCount of 2 plays three turns, three seconds in all at 1000
                            // ms each. fillAfter keeps the final frame afterwards.
                            rotateAnimation.repeatCount = 2
                            rotateAnimation.duration = 1000
                            refreshButton.startAnimation(rotateAnimation)
                        }
                        // SRC_IN paints the parsed colour inside the spinner's own shape.
                        // Color.parseColor throws IllegalArgumentException on text it cannot
                        // parse, such as a missing '#'.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat
                            .createBlendModeColorFilterCompat(
                                Color.parseColor(progressBarColor.toString()),
                                BlendModeCompat.SRC_IN
                            )
                        // Focus lets the WebView receive the key events handled below.
                        webView.requestFocus()
                        // Back goes through the page history; a second press within TIME_INTERVAL returns to MainActivity
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@setOnKeyListener true
                                }
                                // Inside the window, MainActivity is started with CLEAR_TOP, which
                                // finishes activities above it, plus the LOGOUT extra. The current
                                // activity then finishes.
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    val intent = Intent(activity, MainActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    intent.putExtra("LOGOUT", true)
                                    this.startActivity(intent)
                                    requireActivity().finish()
                                    return@setOnKeyListener false
                                }
                                // Outside the window, the exit hint is shown and the window starts
                                // from now.
                                val toast = Toast(requireActivity())
                                showCustomToast(toast, message_exit.toString(), requireActivity())
                                mBackPressed = System.currentTimeMillis()
                                return@setOnKeyListener true
                            }
                            // Back events that are not ACTION_UP are consumed too. Any other key
                            // returns false and goes to the WebView.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (data.getJSONObject(3).getJSONArray("menu").getJSONObject(9).get("proxy") == true) {
                            // The WebView routes traffic through ip:port. addDirect adds a direct
                            // connection to try when the proxy fails.
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            // The override applies to every WebView in the app. Its executor and
                            // listener are empty, so nothing here learns when it takes effect.
                            ProxyController.getInstance().setProxyOverride(proxyConfig,
                                { }
                            ) { }
                        } else {
                            // Removes any override set earlier in the process, so this page
                            // connects directly.
                            ProxyController.getInstance().clearProxyOverride(
                                { }
                            ) { }
                        }

                        webView.setWebViewClient(object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials are handed only to a challenge from the
                                // proxy's own host, compared case-insensitively. Other hosts get
                                // WebViewClient's default handling, which cancels the request.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(
                                        username.toString(),
                                        password.toString()
                                    )
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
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
                                    // When no app handles the URL, the exception is dropped and
                                    // true is still returned, so the WebView does not try to load
                                    // it either.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                // Returning false lets the WebView load every other URL itself.
                                return false
                            }
                        })
                        // The toolbar is found once here and captured by the chrome client below.
                        val toolbar: View = (context as MainActivity).findViewById(R.id.toolbar)
                        webView.setWebChromeClient(object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                // Full-screen content from the page is placed in customView, and
                                // the toolbar is hidden. onHideCustomView empties the container
                                // and restores both.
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
                        // Runs last, so the page loads only after the proxy decision and the
                        // clients above are set.
                        getData()
                    }
                }
            }
    }


    /**
     * Repeats the configuration request with the same token and headers, and reads the page URL
     * from the same menu entry used for the proxy flag. On failure only a toast is shown.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(token = API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        val json = result.get().obj().getJSONObject("data")
                        val data = json.getJSONArray("menu")
                        val url = data.getJSONObject(3).getJSONArray("menu").getJSONObject(9).get("url")
                        // Clearing history before the load keeps the back key from returning to a
                        // page shown before this load.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                }
            }
    }
}
