/*
 * Shows a remote page in a WebView whose behaviour comes from a JSON configuration fetched from
 * API.url. onViewCreated first sets up the WebView, then sends an authenticated GET. Only when
 * that request succeeds does it log an analytics event, wire the activity's refresh button, tint
 * the progress bar, install back-key handling, set or clear a proxy override, and attach the web
 * and chrome clients. Its last step calls getData, which fetches the same configuration again and
 * loads the page URL, so the proxy and clients are in place before the first page request. The
 * entry at index 3 of the menu array, and its first sub-item, select what this screen shows.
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
import android.view.animation.Animation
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
import com.ELRATO.qwerty.databinding.FragmentMenu21Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Holds the binding and the back-press timestamp that the WebView listeners from onViewCreated
 * read and update across events.
 */
class menu21Fragment : Fragment() {

    /**
     * Set in onCreateView; being lateinit, any access before that throws, and the network
     * callbacks read it only after the view exists.
     */
    lateinit var bindingMpoplay: FragmentMenu21Binding


    /**
     * Time in milliseconds of the last back press that showed the back toast; 0 means none yet, so
     * the first press never falls inside the window.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the double press: a press at 10000 followed by one at 10400
     * returns to MainActivity, since 10000 + 500 > 10400.
     */
    private val TIME_INTERVAL = 500

    /**
     * Assigned in onViewCreated before the request whose callback logs to it is sent.
     */
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu21Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val myWebView: WebView = bindingMpoplay.webView

        // JavaScript and DOM storage are enabled so script-driven pages and their local storage
        // work; the transparent background lets the fragment layout show through while the page
        // loads.
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.setSupportZoom(false);
        myWebView.settings.domStorageEnabled = true
        myWebView.setBackgroundColor(Color.TRANSPARENT)
        // File and content URI access are allowed for the page; the wide viewport together with
        // overview mode fits wide pages to the screen width.
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowContentAccess = true
        myWebView.settings.useWideViewPort = true
        myWebView.settings.loadWithOverviewMode = true
        myWebView.settings.loadsImagesAutomatically = true


        // Sends a bearer token plus branch and currency headers; the rest of this method runs only
        // inside this response callback.
        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure only the message is shown and getData is never called, so no
                        // page loads; context is checked because the fragment may be detached when
                        // the response arrives.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        // Any missing key or index below throws JSONException inside this
                        // callback; the values read here are captured by the listeners installed
                        // further down.
                        val data = result.get().obj()
                        val data2 = data.getJSONObject("data")
                        val ip = data2.getJSONObject("proxy").get("ip")
                        val port = data2.getJSONObject("proxy").get("port")
                        val username = data2.getJSONObject("proxy").get("username")
                        val password = data2.getJSONObject("proxy").get("password")
                        val menu = data2.getJSONArray("menu")
                        // progress_bar must be a string that Color.parseColor accepts, such as
                        // #RRGGBB, or parseColor throws.
                        val color = data2.getJSONObject("color").get("progress_bar")
                        val toastRefresh = data2.getJSONObject("toast").get("refresh_button")
                        val toastBack = data2.getJSONObject("toast").get("back_button")
                        // Index 3 of the menu array and its first sub-item describe this screen;
                        // the proxy flag and the URL in getData use the same path.
                        val type = menu.getJSONObject(3).get("sub_menu")
                        val itemName = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(0)
                            .get("name")
                        val bundle = ParametersBuilder().apply {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, type.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        // Logs select_item with sub_menu as the content type and the sub-item name
                        // as the item name; if the host is not MainActivity, the callback returns
                        // right after this and nothing else is set up.
                        this@menu21Fragment.analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle.bundle)
                        (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                            .setOnClickListener {
                                // Reloads the current page rather than the configured URL, so
                                // after in-page navigation a refresh stays where the user is.
                                myWebView.reload()
                                showCustomToast(
                                    Toast(requireActivity()),
                                    toastRefresh.toString(),
                                    requireActivity()
                                )
                                // Clearing first restarts the spin if the button is pressed
                                // mid-animation; the rotation pivots on the view's centre,
                                // repeatCount 2 gives three one-second turns, and fillAfter keeps
                                // the end angle.
                                it.clearAnimation()
                                val anim: Animation = RotateAnimation(
                                    0.0f, 360.0f,
                                    (it.width / 2).toFloat(),
                                    (it.height / 2).toFloat()
                                )
                                anim.fillAfter = true
                                anim.repeatCount = 2
                                anim.duration = 1000
                                it.startAnimation(anim)

                            }
                        // SRC_IN keeps the drawable's shape and replaces its colour with the
                        // configured one.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat
                                .createBlendModeColorFilterCompat(
                                    Color.parseColor(color.toString()),
                                    BlendModeCompat.SRC_IN
                                )




                        // Focus is requested so the WebView receives key events, which the
                        // listener below relies on.
                        myWebView.requestFocus()
                        myWebView.setOnKeyListener(object : View.OnKeyListener {
                            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                                // Only ACTION_UP runs this branch, so one press acts once; the
                                // matching ACTION_DOWN falls through to the final return.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                    // Web history comes first: back walks the page history until
                                    // nothing is left to go back to.
                                    if (myWebView.canGoBack()) {
                                        myWebView.goBack()
                                        return true
                                    } else {
                                        // A second back press within TIME_INTERVAL returns to MainActivity
                                        return if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                            // CLEAR_TOP with the LOGOUT extra returns to an
                                            // existing MainActivity instance, and the hosting
                                            // activity is finished.
                                            val intent = Intent(activity, MainActivity::class.java)
                                            intent.flags =
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            intent.putExtra("LOGOUT", true)
                                            startActivity(intent)
                                            requireActivity().finish()
                                            false
                                        } else {
                                            // A first press outside the window shows the back
                                            // toast and opens a new window.
                                            showCustomToast(
                                                Toast(requireActivity()),
                                                toastBack.toString(),
                                                requireActivity()
                                            )
                                            mBackPressed = System.currentTimeMillis()
                                            true
                                        }
                                    }
                                }
                                // Any other back event, such as ACTION_DOWN, is consumed; every
                                // other key passes on to the WebView.
                                return keyCode == KeyEvent.KEYCODE_BACK
                            }
                        },
                        )

                        // ProxyController can be used only when the WebView package supports
                        // PROXY_OVERRIDE; the flag must be the JSON boolean true, because a string
                        // "true" does not match.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menu.getJSONObject(3).getJSONArray("menu").getJSONObject(0)
                                .get("proxy") == true
                        ) {
                            // Routes WebView traffic through ip:port; addDirect adds a direct
                            // connection as the rule after the proxy.
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            // The override applies to every WebView in the app process, not only
                            // this one.
                            ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, {}, Runnable { })
                        } else {
                            // Clearing matters because an override set earlier stays in force
                            // across the process.
                            ProxyController.getInstance().clearProxyOverride({}, Runnable { })
                        }
                        myWebView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Credentials are sent only when the challenging host equals the
                                // proxy ip text, ignoring case; other hosts get the default
                                // handling, which cancels the request.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                req: WebResourceRequest?
                            ): Boolean {
                                // Only these schemes, or any URL containing facebook anywhere,
                                // leave the WebView; everything else returns false, so the WebView
                                // loads it itself.
                                val url = req!!.url.toString()
                                // Hand messenger, mail and phone links to external apps
                                if (
                                    url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    // If no app can handle the link, the exception is swallowed
                                    // and nothing opens, but true is still returned, so the
                                    // WebView does not load it either.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                return false
                            }
                        }
                        // The toolbar is looked up once here and hidden while the page shows a
                        // custom view, such as fullscreen video.
                        val toolbar = (context as MainActivity).findViewById<View>(
                            R.id.toolbar
                        )


                        myWebView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(
                                view: View?,
                                callback: CustomViewCallback?
                            ) {
                                super.onShowCustomView(view, callback)
                                // The page's custom view is placed in customView over the layout;
                                // onHideCustomView below removes it and shows the toolbar again.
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
                        // Called last so the first page load happens with the proxy and both
                        // clients already installed.
                        getData()
                    }
                }

            }

    }

    /**
     * Repeats the configuration request rather than reusing the first response, then loads the URL
     * of the same menu entry.
     */
    private fun getData() {

        API.url.httpGet()
            .authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        val data = result.get().obj()
                        val data2 = data.getJSONObject("data")
                        val menu = data2.getJSONArray("menu")
                        val url = menu.getJSONObject(3).getJSONArray("menu").getJSONObject(0)
                            .get("url")
                        // History is cleared so back navigation starts from the configured page.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }
                }
            }
    }
}
