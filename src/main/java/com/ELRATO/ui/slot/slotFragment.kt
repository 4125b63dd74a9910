/*
 * Hosts a WebView whose page address, proxy, progress colour and toast texts all come from one
 * authenticated JSON endpoint. onViewCreated fetches that endpoint once to set up the refresh
 * button, back-key handling, the proxy override and both WebView clients, and then calls getData.
 * getData fetches the endpoint again and loads a URL picked at random from the first menu item.
 * getData also runs on a refresh tap and on a connection timeout. A file input on the page is held
 * in mFilePathCallback, served by an image picker, and answered in onActivityResult.
 */
package com.ELRATO.ui.slot

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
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
import com.ELRATO.qwerty.databinding.FragmentSlotBinding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.util.Random

@Suppress("DEPRECATION")
class slotFragment : Fragment() {
    /**
     * Nothing is ever put into this Bundle. Only whether it is null is checked, so it works as an
     * "already inflated" flag.
     */
    private var webviewstate: Bundle? = null
    /**
     * Window in milliseconds: a second back press within it, with no WebView history left, is
     * passed on to the activity.
     */
    private val TIME_INTERVAL = 500
    /**
     * Time of the last handled back press in epoch milliseconds. Starting at 0 means the first
     * press always shows the toast.
     */
    private var mBackPressed: Long = 0
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var bindingMpoplay: FragmentSlotBinding
    /**
     * Pending answer for the page's file input. It is set in onShowFileChooser and answered once
     * and cleared in onActivityResult.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mCameraPhotoPath: String? = null
    /**
     * Lets onActivityResult tell the image chooser's result from any other result.
     */
    private val INPUT_FILE_REQUEST_CODE = 1

    override fun onPause() {
        super.onPause()
        // Once set, later onCreateView calls keep the existing binding, so the same WebView and
        // its loaded page come back with the view.
        webviewstate = Bundle()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // webviewstate stays null until the first onPause, so the layout is inflated only once.
        // Later calls reuse the existing binding.
        if (webviewstate == null) {
            bindingMpoplay = FragmentSlotBinding.inflate(inflater, container, false)
        }
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        // Puts a fixed token in front of the platform's default user agent, so every WebView
        // request carries both.
        bindingMpoplay.webView.settings.userAgentString =
            ("ANDROID_MOBILE_USER_AGENT " + bindingMpoplay.webView.settings.userAgentString)
        bindingMpoplay.webView.settings.javaScriptEnabled = true
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled = true
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT)
        // Every load goes to the network, so each refresh fetches the page anew.
        bindingMpoplay.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        bindingMpoplay.webView.settings.allowFileAccess = true
        bindingMpoplay.webView.settings.allowContentAccess = true
        bindingMpoplay.webView.settings.useWideViewPort = true
        bindingMpoplay.webView.settings.loadWithOverviewMode = true
        bindingMpoplay.webView.settings.loadsImagesAutomatically = true
        // This response configures the WebView and then starts getData(), which fetches the same
        // endpoint to pick and load the URL, so the page loads with the proxy and clients in place.
        API.url.httpGet()
            .authentication().bearer(API.token).header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure nothing is configured and getData is not called, so the
                        // WebView stays empty. context?.let skips the toast once the fragment is
                        // detached.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        // The expected shape is data.proxy {ip, port, username, password},
                        // data.menu, data.color.progress_bar and data.toast {back_button,
                        // refresh_button}. Any missing key throws a JSONException inside this
                        // callback.
                        val data = result.get().obj().getJSONObject("data")
                        val ip = data.getJSONObject("proxy").get("ip")
                        val port = data.getJSONObject("proxy").get("port")
                        val username = data.getJSONObject("proxy").get("username")
                        val password = data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val color = data.getJSONObject("color").get("progress_bar")
                        val back = data.getJSONObject("toast").get("back_button")
                        val refresh = data.getJSONObject("toast").get("refresh_button")
                        // This is the first inner item of the first menu group. It is the same
                        // item whose proxy flag is read below and whose url list getData picks
                        // from.
                        val name = menu.getJSONObject(0).getJSONArray("menu").getJSONObject(0)
                            .get("name")
                        val parameters = ParametersBuilder()
                        parameters.param(FirebaseAnalytics.Param.CONTENT_TYPE, name.toString())
                        parameters.param(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, parameters.bundle)


                        // The refresh button belongs to the activity's layout, not to this
                        // fragment's binding. A fragment left before this response has no context.
                        val mainActivity = context as? MainActivity ?: return@responseJson
                        val refreshButton = mainActivity.findViewById<View>(R.id.refreshButton)
                        // A tap loads a freshly picked random URL, shows the refresh toast and
                        // spins the button.
                        refreshButton.setOnClickListener {
                            getData()
                            Toast(requireActivity()).showCustomToast(
                                refresh.toString(),
                                requireActivity()
                            )
                            refreshButton.clearAnimation()
                            // The pivot is the button's centre in pixels; a 48x48 button turns
                            // around (24, 24).
                            val anim = RotateAnimation(
                                0f,
                                360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            anim.fillAfter = true
                            // repeatCount 2 gives three turns in all, 3 seconds at 1000 ms each.
                            // clearAnimation above restarts the spin if it is tapped mid-turn.
                            anim.repeatCount = 2
                            anim.duration = 1000
                            refreshButton.startAnimation(anim)
                        }
                        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
                        // on anything else. SRC_IN tints the spinner with that colour and keeps
                        // its shape.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(
                                    color.toString()
                                ), BlendModeCompat.SRC_IN
                            )
                        bindingMpoplay.webView.requestFocus()
                        // The WebView is given focus just above so that it receives key events and
                        // this listener sees the back key.
                        bindingMpoplay.webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                when {
                                    bindingMpoplay.webView.canGoBack() -> {
                                        bindingMpoplay.webView.goBack()
                                        return@setOnKeyListener true
                                    }
                                    // Trace with no history: a press at 10000 shows the toast and
                                    // stores 10000. A press at 10300 meets 10000 + 500 > 10300 and
                                    // returns false to the activity. A press at 10600 shows the
                                    // toast again.
                                    mBackPressed + TIME_INTERVAL > System.currentTimeMillis() -> {
                                        // Returning here skips the timestamp update below, so the
                                        // stored time stays that of the toast press.
                                        return@setOnKeyListener false
                                    }
                                    else -> {
                                        Toast(requireActivity()).showCustomToast(
                                            back.toString(),
                                            requireActivity()
                                        )
                                    }
                                }
                                mBackPressed = System.currentTimeMillis()
                                return@setOnKeyListener true
                            }
                            false
                        }
                        // ProxyController applies to every WebView in the app, not just this one.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (menu.getJSONObject(0).getJSONArray("menu").getJSONObject(0)
                                .get("proxy") == true
                        ) {
                            // Traffic goes through ip:port first, with a direct connection as the
                            // next rule.
                            val proxyConfig =
                                ProxyConfig.Builder().addProxyRule("$ip:$port").addDirect()
                                    .build()
                            // The executor lambda drops the Runnable it is handed, so no
                            // completion callback runs, and getData below is not ordered after the
                            // override takes effect.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, {}, {})
                        } else {
                            // Only a JSON boolean true takes the branch above. A string "true" or
                            // a 1 lands here and removes any override set earlier.
                            ProxyController.getInstance().clearProxyOverride({}, {})
                        }
                        bindingMpoplay.webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                // Proxy credentials are given only to a host equal to the proxy
                                // ip, ignoring case. Any other host gets the default handling,
                                // which cancels the request.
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
                                request: WebResourceRequest
                            ): Boolean {
                                // Returning false lets the WebView load the URL itself.
                                val url = request.url.toString()
                                // The facebook check matches the substring anywhere in the URL,
                                // including path and query. The other checks match only the scheme
                                // prefix.
                                return if (url.startsWith("whatsapp:")
                                    || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    val browserIntent =
                                        Intent(Intent.ACTION_VIEW)
                                    // ACTION_VIEW with the raw URL lets the system pick the app
                                    // registered for that scheme or link.
                                    browserIntent.data = Uri.parse(url)
                                    // Returning true stops the WebView from loading the URL itself
                                    // after handing it to another app, or when no app handles it.
                                    try { startActivity(browserIntent) } catch (e: ActivityNotFoundException) {}
                                    true
                                } else {
                                    false
                                }
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError
                            ) {
                                when {
                                    // This is an exact string match on the description. It fires
                                    // for any timed-out resource, including subresources, and
                                    // reloads with a new random pick that may differ from the
                                    // current page.
                                    error.description.equals("net::ERR_CONNECTION_TIMED_OUT") -> {
                                        getData()
                                    }
                                }
                                // Every error is logged, the timed-out one included.
                                Log.d("testing_error", error.description.toString())
                                super.onReceivedError(view, request, error)
                            }
                        }
                        bindingMpoplay.webView.webChromeClient =
                            object : WebChromeClient() {
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>?,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean {
                                    // Holds the callback until the picker returns.
                                    mFilePathCallback = filePathCallback
                                    openImageChooserActivity()
                                    // Returning true tells the WebView this fragment will answer
                                    // the callback later.
                                    return true
                                }
                            }
                        // The first page load, made only after the proxy and both clients are in
                        // place.
                        getData()
                    }
                }
            }
    }

    /**
     * Sends the same request as onViewCreated but only reads the first menu item's url array. It
     * picks one entry uniformly at random and loads it.
     */
    fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token).header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure the current page stays as it is.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                    is Result.Success -> {
                        val data = result.get().obj().getJSONObject("data")
                        val menu = data.getJSONArray("menu")
                        val item = menu.getJSONObject(0).getJSONArray("menu").getJSONObject(0)
                        val urls = item.getJSONArray("url")
                        // With three URLs, nextInt(3) gives 0, 1 or 2. An empty array makes
                        // nextInt(0) throw IllegalArgumentException.
                        val randomUrl = urls.getString(Random().nextInt(urls.length()))
                        Log.d("testing_url_slot", randomUrl)
                        // Drops the back list from earlier picks, so the back key does not walk
                        // through pages from previous loads.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(randomUrl)
                    }
                }
            }
    }

    //================================= ImageChooser =================================
    fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        // The result comes back to onActivityResult under INPUT_FILE_REQUEST_CODE.
        startActivityForResult(
            Intent.createChooser(i, "Image Chooser"),
            INPUT_FILE_REQUEST_CODE
        )
    }
    //================================= ImageChooser =================================

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        // Other request codes, or a result with no pending callback, fall through to the
        // superclass.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                // With no intent data, the result falls back to mCameraPhotoPath when it is set;
                // otherwise results stays null.
                if (intentData == null) {
                    if (mCameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                    }
                } else {
                    val dataString = intentData.dataString
                    if (dataString != null) {
                        // Only the single data URI is read, so the page receives at most one file.
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }
            // A null array tells the WebView the selection was cancelled. Either way the request
            // is completed, and clearing the field lets the next file input start clean.
            mFilePathCallback!!.onReceiveValue(results)
            mFilePathCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, intentData)
    }
}
