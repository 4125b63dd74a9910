/*
 * Shows a remote page in an ad-blocking WebView, configured from a JSON response fetched with a
 * bearer token and branch and currency headers. onViewCreated sets the WebView's settings, then
 * the first request's success callback reads proxy details, menu entries, a colour and toast
 * texts. It logs an analytics event and wires the activity's refresh button, back-key handling,
 * the proxy override, link routing and full-screen video. Only then does it call getData, which
 * repeats the request and loads the URL of the same menu entry. The binding from onCreateView and
 * the mBackPressed timestamp are the state these callbacks share.
 */
package com.ELRATO.ui.sub_menu0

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
import com.ELRATO.qwerty.databinding.FragmentMenu03Binding
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.adblockplus.libadblockplus.android.webview.AdblockWebView

class menu03Fragment : Fragment() {
    /**
     * Set in onCreateView; onViewCreated and both request callbacks read it, so none of them may
     * run before inflation.
     */
    private lateinit var bindingMpoplay: FragmentMenu03Binding
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
     * the first back press at the start of history never exits.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds for the second back press. Toast at t=10000 and a second press at
     * 10400 gives 10500 > 10400, which exits; a press at 10600 shows the toast again and resets
     * the time.
     */
    private val TIME_INTERVAL: Int = 500

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        bindingMpoplay = FragmentMenu03Binding.inflate(inflater, container, false)

        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        analytics = Firebase.analytics
        val webView: AdblockWebView = bindingMpoplay.webView
        // JavaScript and DOM storage are on for the page; wide viewport with overview mode fits
        // the page's layout width to the screen.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.loadsImagesAutomatically = true

        // All WebView behaviour is set up only in the success branch, so after a failure the page
        // is never loaded and only an error toast appears.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,  "currencyId" to API.currencyId))
            .responseJson { _, response, result ->
                when (result) {
                    is Result.Success -> {
                        // Each value is read from the parsed JSON, and org.json's get calls throw
                        // if a key or index is absent. The values stay untyped and become strings
                        // through toString where they are used.
                        val ip = result.get().obj().getJSONObject("data").getJSONObject("proxy").get("ip")
                        val port = result.get().obj().getJSONObject("data").getJSONObject("proxy").get("port")
                        val username = result.get().obj().getJSONObject("data").getJSONObject("proxy").get("username")
                        val password = result.get().obj().getJSONObject("data").getJSONObject("proxy").get("password")
                        val menu = result.get().obj().getJSONObject("data").getJSONArray("menu")
                        val progress_bar_color = result.get().obj().getJSONObject("data").getJSONObject("color").get("progress_bar")
                        val refresh_msg = result.get().obj().getJSONObject("data").getJSONObject("toast").get("refresh_button")
                        val back_msg = result.get().obj().getJSONObject("data").getJSONObject("toast").get("back_button")

                        // Element 1 of the top menu and element 2 of its inner menu are the entry
                        // this fragment shows; the proxy check and getData read the same
                        // positions.
                        val sub_menu = menu.getJSONObject(1).get("sub_menu")
                        val name = menu.getJSONObject(1).getJSONArray("menu").getJSONObject(2).get("name")

                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, sub_menu.toString())
                            param(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
                        }

                        // A fragment left before this response has no context and stops here.
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton)
                        // Setting this listener replaces any earlier click listener on the
                        // activity's shared refresh button.
                        refreshButton.setOnClickListener {
                            webView.reload()
                            // requireActivity throws if the fragment is no longer attached when
                            // the button is clicked.
                            Toast(requireActivity()).showCustomToast(refresh_msg.toString(), requireActivity())
                            refreshButton.clearAnimation()
                            // The pivot is the button's centre in its own coordinates. repeatCount
                            // 2 gives three turns of 1000 ms each, and fillAfter keeps the final
                            // state. clearAnimation first restarts a spin that is already running.
                            val rotate_anim = RotateAnimation(0f, 360f, (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat())
                            rotate_anim.fillAfter = true
                            rotate_anim.repeatCount = 2
                            rotate_anim.duration = 1000
                            refreshButton.startAnimation(rotate_anim)
                        }
                        // parseColor accepts text such as "#RRGGBB" and throws
                        // IllegalArgumentException for other text; SRC_IN tints the spinner's
                        // drawn pixels with that colour.
                        bindingMpoplay.progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progress_bar_color.toString()), BlendModeCompat.SRC_IN)

                        // The WebView needs focus for its key listener to receive the back key.
                        webView.requestFocus()
                        webView.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                // Back first walks the WebView's own history.
                                if (webView.canGoBack()) {
                                    webView.goBack()
                                    return@OnKeyListener true
                                } else {
                                    // At the start of history, a second press within TIME_INTERVAL
                                    // restarts MainActivity with CLEAR_TOP and a LOGOUT extra,
                                    // then finishes the current activity.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        val intent = Intent(activity, MainActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        intent.putExtra("LOGOUT", true)
                                        startActivity(intent)
                                        requireActivity().finish()
                                        return@OnKeyListener false
                                    } else {
                                        // A first press, or one after the window has passed, shows
                                        // the back message and starts a new window.
                                        Toast(requireActivity()).showCustomToast(back_msg.toString(), requireActivity())
                                        mBackPressed = System.currentTimeMillis()
                                        return@OnKeyListener true
                                    }
                                }
                            }
                            // The back ACTION_DOWN is reported as consumed; other keys go on to the
                            // page.
                            keyCode == KeyEvent.KEYCODE_BACK
                        })


                       //-------------- Proxy Here -----------------------------------------------
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if(menu.getJSONObject(1).getJSONArray("menu").getJSONObject(2).get("proxy") == true)
                        {
                            // The proxy rule comes first, and addDirect adds a direct connection
                            // as the fallback. The override applies to every WebView in the
                            // process, and the empty executor and listener arguments do no work on
                            // completion.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$ip:$port")
                                .addDirect()
                                .build()
                            ProxyController.getInstance()
                                .setProxyOverride(proxyConfig, {}, {})
                        }
                        else {
                            // Clears any override set earlier in the process, so an entry whose
                            // proxy flag is not true connects directly.
                            ProxyController.getInstance()
                                .clearProxyOverride({}, {})
                        }
                        //-------------------------------------------------------------------------


                        webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                // Credentials go only to a challenge from a host matching the
                                // proxy ip, ignoring case; other hosts get WebViewClient's default
                                // handling, which cancels the request.
                                if (host.equals(ip.toString(), ignoreCase = true)) {
                                    handler.proceed(username.toString(), password.toString())
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            // This overload of shouldOverrideUrlLoading, which takes a
                            // WebResourceRequest, is only called on API 24 and above.
                            @RequiresApi(api = Build.VERSION_CODES.N)
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                // The !! throws if the request is null.
                                val url = request!!.url.toString()
                                // The facebook check matches anywhere in the URL. Other URLs return
                                // false and stay in the WebView.
                                if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:")  || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:") ) {
                                    // The link is handed to an outside app. If no app can open it,
                                    // the exception is ignored and true is still returned, so the
                                    // WebView does not try to load a scheme such as tel: itself.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                }
                                return false
                            }
                        }


                        // The plain cast relies on the earlier check in this callback, which
                        // returns unless context is a MainActivity.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            // For full-screen video, the player view goes into the customView
                            // container and the toolbar is hidden; onHideCustomView removes the
                            // view and shows the toolbar again.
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
                        // The page is loaded only after the clients above are installed, so its
                        // first navigation already goes through them.
                        getData()
                    }
                    is Result.Failure -> {
                        // context is null once the fragment is detached, so the toast is skipped
                        // then.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
    private fun getData() {
        // This repeats the first request to the same endpoint with the same headers and uses only
        // the url of menu entry 1, inner entry 2.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,  "currencyId" to API.currencyId))
            .responseJson { _, response, result ->
                when (result) {
                    is Result.Success -> {
                        val menuUrl = result.get().obj().getJSONObject("data").getJSONArray("menu").getJSONObject(1).getJSONArray("menu").getJSONObject(2).get("url")
                        // Clearing history before the load leaves no earlier pages to go back to,
                        // so back at this page goes to the double-press exit path.
                        bindingMpoplay.webView.clearHistory()
                        bindingMpoplay.webView.loadUrl(menuUrl.toString())
                    }
                    is Result.Failure -> {
                        // As in the first request, a detached fragment shows no error toast.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
}
