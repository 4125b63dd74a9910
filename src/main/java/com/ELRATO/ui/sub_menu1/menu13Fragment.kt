/*
 * Shows a remote page in a WebView whose setup comes from an authenticated JSON request to
 * API.url. On a successful response, onViewCreated logs an analytics event, wires the activity's
 * refresh button, tints the progress bar and installs a back-key handler. It then applies or
 * clears a WebView proxy override and sets clients for proxy login, external links and full-screen
 * video. Only after that does getData fetch the same endpoint again and load the page, so clients
 * and proxy are in place before the first load. A failed request shows its error message in a
 * toast.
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
import com.ELRATO.qwerty.databinding.FragmentMenu13Binding
import com.ELRATO.showCustomToast
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu13Fragment : Fragment() {

    /**
     * Assigned at the start of onViewCreated, before the request is sent, so the response callback
     * can log with it.
     */
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Set in onCreateView; the WebView callbacks read it later, and any access before inflation
     * throws.
     */
    lateinit var bindingMpoplay : FragmentMenu13Binding
    /**
     * Time in ms of the last back press that reached the leave-or-warn branch; starting at 0 makes
     * the first such press always show the toast.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in ms. A press at 10000 followed by one at 10400 leaves, since 10000 + 500 > 10400; a
     * press at 10600 only warns again and restarts the window.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Not attached here, because the fragment manager adds the returned root itself.
        bindingMpoplay = FragmentMenu13Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    @SuppressLint("SuspiciousIndentation", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        val webView = bindingMpoplay.webView
        // JavaScript and DOM storage are turned on for the loaded page; wide viewport with
        // overview mode scales the page to the screen width.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        // Transparent, so the layout behind shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // Sends the same bearer token and branch and currency headers as getData.
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val dataObject = result.get().obj()
                        val data = dataObject.getJSONObject("data")
                        // The proxy fields are read even when no proxy gets applied, because the
                        // auth handler below still compares against ip.
                        val ip = data.getJSONObject("proxy")["ip"]
                        val port = data.getJSONObject("proxy")["port"]
                        val username = data.getJSONObject("proxy")["username"]
                        val password = data.getJSONObject("proxy")["password"]
                        val menus = data.getJSONArray("menu")
                        val progressBarColor = data.getJSONObject("color")["progress_bar"]
                        val refreshButtonText = data.getJSONObject("toast")["refresh_button"]
                        val backPressedText = data.getJSONObject("toast")["back_button"]
                        // Every value in this fragment comes from fixed positions: top-level menu
                        // entry 2 and entry 2 of that entry's own menu list.
                        val name = menus.getJSONObject(2)["sub_menu"]
                        val itemName = menus.getJSONObject(2).getJSONArray("menu").getJSONObject(2)["name"]

                        // The values are string-interpolated, so a JSON null reaches analytics as
                        // the text "null".
                        val bundle = ParametersBuilder().apply {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, "$name")
                            param(FirebaseAnalytics.Param.ITEM_NAME, "$itemName")
                        }
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle.bundle)

                        (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton).apply {
                            // Kept so the click listener can spin the button itself rather than
                            // the fragment's view.
                            val view = this

                            this@menu13Fragment.let {
                                setOnClickListener {
                                    // Every tap reloads the current page and shows the configured
                                    // toast text.
                                    webView.reload()
                                    showCustomToast(Toast(requireActivity()), "$refreshButtonText", requireActivity())

                                    // Cancels a spin that is still running, so rapid taps restart
                                    // the rotation from 0.
                                    view.clearAnimation()

                                    // The pivot is the button's centre. With a repeat count of 2
                                    // the button turns three times, taking 3 s in all.
                                    val anim = RotateAnimation(
                                        0f,
                                        360f,
                                        (view.width / 2).toFloat(),
                                        (view.height / 2).toFloat()
                                    )
                                    anim.fillAfter = true
                                    anim.repeatCount = 2
                                    anim.duration = 1000
                                    view.startAnimation(anim)
                                }
                            }
                        }

                        // SRC_IN keeps the drawable's shape and replaces its colour;
                        // Color.parseColor throws on text it can't parse.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor("$progressBarColor"), BlendModeCompat.SRC_IN)

                        // Focus lets the key listener below receive hardware key events.
                        webView.requestFocus()
                        // The listener only acts on ACTION_UP; the matching back ACTION_DOWN still
                        // returns true, so it is consumed too.
                        webView.setOnKeyListener(View.OnKeyListener { v:View, keyCode:Int, event: KeyEvent ->

                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                                // Steps back through page history first; only when there is none
                                // does the exit logic run.
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                } else {
                                    // A second back press within TIME_INTERVAL returns to MainActivity
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // Clears the activities above MainActivity, passes the
                                        // LOGOUT extra and finishes the host activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else {
                                        showCustomToast(Toast(requireActivity()), "$backPressedText", requireActivity())
                                    }
                                            // Reached only after the warning toast, so the next
                                            // press is measured against this one.
                                            mBackPressed = System.currentTimeMillis()

                                }
                            }
                            // Only back is consumed; every other key goes on to the page.
                            return@OnKeyListener keyCode == KeyEvent.KEYCODE_BACK
                        })

                        // The proxy is used only when the item's "proxy" value equals Boolean
                        // true; a string "true" takes the clear branch.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menus.getJSONObject(2).getJSONArray("menu").getJSONObject(2)["proxy"] == true) {
                            // Routes traffic through ip:port, and addDirect places a direct
                            // connection after the proxy in the list.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()

                            // The override is set through ProxyController rather than on this
                            // WebView instance; both callbacks are empty, so nothing waits for it
                            // to take effect.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            // Clear the proxy
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }

                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Sends the configured credentials only when the challenging host
                                // matches the proxy ip, ignoring case; any other host gets the
                                // default handling.
                                if (host.equals("$ip", ignoreCase = true)) {
                                    handler.proceed("$username", "$password")
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }

                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                // "facebook" matches anywhere in the URL, not only in the scheme.
                                // Matching URLs open in an external app and return true so the
                                // WebView does not load them; everything else returns false and
                                // loads in place.
                                return if (url.startsWith("whatsapp:") || (url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:"))) {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // If no app can open the link, the exception is dropped and
                                    // true is still returned, so the WebView doesn't load it
                                    // either.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else {
                                    false
                                }
                            }
                        }

                        // Looked up once here; the chrome client below hides and shows this same
                        // view.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // Show the full-screen view and hide the toolbar
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                // The view is added once its container is visible;
                                // onHideCustomView removes every child, so only one full-screen
                                // view is held at a time.
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                // Leave full screen and bring the toolbar back
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last, so the page starts loading only after the proxy, the
                        // clients and the key handler are set.
                        getData()
                    }
                    is Result.Failure -> {
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }

    /**
     * Repeats the request and reads only the page URL from the same menu position used above.
     */
    private fun getData(){
        API.url.httpGet().authentication().bearer(API.token)
            .header(mapOf("branchId" to API.branchId, "currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val dataObject = result.get().obj()
                        val data = dataObject.getJSONObject("data")
                        val menus = data.getJSONArray("menu")
                        val url = menus.getJSONObject(2).getJSONArray("menu").getJSONObject(2)["url"]

                        // Clearing history first means the back key on the first page goes
                        // straight to the double-press exit.
                        bindingMpoplay.webView.clearHistory()
                        // The value is interpolated, so a JSON null would load the text "null" as
                        // the URL.
                        bindingMpoplay.webView.loadUrl("$url")
                    }
                    is Result.Failure -> {
                        // context?.let skips the toast when the fragment has already been
                        // detached.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
}
