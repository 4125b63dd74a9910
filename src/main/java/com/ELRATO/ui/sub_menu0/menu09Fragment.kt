/*
 * Shows a remotely configured web page in a WebView and drives its setup from one authenticated
 * JSON config request. onCreateView inflates the binding. onViewCreated sets the WebView options,
 * then requests API.url with a bearer token and branchId/currencyId headers. On success it logs a
 * Firebase SELECT_ITEM event, tints the progress bar, wires the toolbar refresh button and the
 * back key, sets or clears a WebView proxy override and installs both WebView clients. Only after
 * that does it call getData, which fetches the same config again and loads the page URL from it.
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
import com.ELRATO.qwerty.databinding.FragmentMenu09Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class menu09Fragment : Fragment() {
    /**
     * Assigned at the start of onViewCreated, before the request whose success callback logs
     * through it.
     */
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Set in onCreateView. The network callbacks and listeners read it later, so they assume the
     * view still exists when they run.
     */
    lateinit var bindingMpoplay: FragmentMenu09Binding
    /**
     * Time in milliseconds of the last back press that ended in the warning toast. It starts at 0,
     * so the first press can never exit (0 + 500 is below the current time).
     */
    private var mBackPressed: Long = 0
    /**
     * Milliseconds within which a second back press exits the screen.
     */
    private val TIME_INTERVAL = 500

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container.
        bindingMpoplay = FragmentMenu09Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics = Firebase.analytics
        // webview start
        bindingMpoplay.webView.settings.javaScriptEnabled = true //啟用JavaScript
        bindingMpoplay.webView.settings.setSupportZoom(false)
        bindingMpoplay.webView.settings.domStorageEnabled = true //啟動dom存取模式
        bindingMpoplay.webView.setBackgroundColor(Color.TRANSPARENT) //背景透明設置
        bindingMpoplay.webView.settings.allowFileAccess = true //啟用檔案存取權限
        bindingMpoplay.webView.settings.allowContentAccess = true //啟動內容存取權限
        bindingMpoplay.webView.settings.useWideViewPort = true //啟動廣泛視圖模式
        bindingMpoplay.webView.settings.loadWithOverviewMode =
            true // 應用程式可視化內容和正常布局，WebView會把內容作縮小和縮小放大的行為，依據螢幕大小來作動作
        bindingMpoplay.webView.settings.loadsImagesAutomatically =
            true//自動載入圖片
        // The response arrives later in a callback, so everything that depends on the config,
        // including loading the page, happens inside it.
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // 获取 data 对象
                        val data = result.get().obj().getJSONObject("data")
                        // 访问 proxy 对象中的属性
                        val ip = data.getJSONObject("proxy").get("ip")
                        // Each getJSONObject/get here throws JSONException when a key is missing,
                        // which ends the success handling before anything is wired.
                        val port = data.getJSONObject("proxy").get("port")
                        val username =
                            data.getJSONObject("proxy").get("username")
                        val password =
                            data.getJSONObject("proxy").get("password")
                        val menu = data.getJSONArray("menu")
                        val progressBarColor =
                            data.getJSONObject("color").get("progress_bar") //獲取loading色號
                        val refreshMessage =
                            data.getJSONObject("toast").get("refresh_button") //獲取重整標題
                        val backMessage =
                            data.getJSONObject("toast").get("back_button") //獲取返回標題
                        // Index 1 of the top-level menu and index 8 of its nested menu are the
                        // same entry used for the proxy flag below and for the URL in getData.
                        val subMenuName = menu.getJSONObject(1).get("sub_menu") //獲取子選單名稱
                        val itemName =
                            menu.getJSONObject(1).getJSONArray("menu").getJSONObject(8)
                                .get("name") //獲取項目名稱

                        // get returns Any, so each value is turned into a String for the analytics
                        // bundle.
                        val bundle = Bundle().apply {
                            putString(FirebaseAnalytics.Param.CONTENT_TYPE, subMenuName.toString())
                            putString(FirebaseAnalytics.Param.ITEM_NAME, itemName.toString())
                        }
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)
                        // 刷新按鈕
                        val refreshButton = (context as? MainActivity ?: return@responseJson).findViewById<View>(
                            R.id.refreshButton)
                        refreshButton.setOnClickListener {
                            bindingMpoplay.webView.reload()
                            val toast = Toast(requireActivity())
                            showCustomToast(
                                toast,
                                refreshMessage.toString(),
                                requireActivity()
                            )
                            // Clears any rotation still running, so each tap starts from 0
                            // degrees.
                            refreshButton.clearAnimation()
                            // This constructor takes pivot points in pixels relative to the view,
                            // so half the width and height rotate the button around its centre.
                            val anim: Animation = RotateAnimation(
                                0.0f, 360.0f,
                                (refreshButton.width / 2).toFloat(), (refreshButton.height / 2).toFloat()
                            )
                            anim.fillAfter = true // 設置為true，動畫轉化結束後被應用
                            // Two repeats play the rotation three times, about three seconds at
                            // the duration below.
                            anim.repeatCount = 2
                            anim.duration = 1000 // 持續一秒鐘
                            refreshButton.startAnimation(anim)
                        }
                        val progressBarDrawable = bindingMpoplay.progressBar.indeterminateDrawable
                        // SRC_IN keeps the drawable's own shape and alpha but replaces its colour
                        // with the configured one. Color.parseColor throws
                        // IllegalArgumentException on a value it can't parse, such as an empty
                        // string.
                        val mode: BlendModeCompat = BlendModeCompat.SRC_IN
                        val filter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                Color.parseColor(progressBarColor.toString()),
                                mode
                            )
                        progressBarDrawable.colorFilter = filter
                        // The WebView needs focus so that its key listener receives the back key.
                        bindingMpoplay.webView.requestFocus()
                        //必須按兩次返回才能退出 可返回上一頁時先返回上一頁
                        bindingMpoplay.webView.setOnKeyListener { _, keyCode, keyEvent ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                                if (bindingMpoplay.webView.canGoBack()) {
                                    bindingMpoplay.webView.goBack()
                                    return@setOnKeyListener true
                                }
                                // Example: a press at 10,000 ms with mBackPressed 0 fails the
                                // check (500 is not above 10,000), so the toast shows and 10,000
                                // is stored. A press at 10,300 passes (10,500 > 10,300) and exits.
                                // A press at 10,600 would only show the toast again.
                                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                    // Starts MainActivity with CLEAR_TOP and a LOGOUT extra, then
                                    // finishes the current activity.
                                    val intent = Intent(activity, MainActivity::class.java)
                                        .apply {
                                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            putExtra("LOGOUT", true)
                                        }
                                    startActivity(intent)
                                    requireActivity().finish()
                                    // Unlike the other back-key paths, this one reports the event
                                    // as not handled.
                                    return@setOnKeyListener false
                                } else {
                                    val toast = Toast(requireActivity())
                                    showCustomToast(
                                        toast,
                                        backMessage.toString(),
                                        requireActivity()
                                    )
                                }
                                // Reached only after the toast, since the exit branch returns
                                // first.
                                mBackPressed = System.currentTimeMillis()
                            }
                            // The back key is reported as handled; the WebView gets every other
                            // key itself.
                            keyCode == KeyEvent.KEYCODE_BACK
                        }

                        // The comparison with true below enables the proxy only for a JSON boolean
                        // true. A string "true" or any other value takes the clear-override
                        // branch.
                        val isUseProxy =
                            menu.getJSONObject(1).getJSONArray("menu").getJSONObject(8).get("proxy")

                        // In this branch no override is set or cleared, so any earlier proxy state
                        // stays as it was.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if (isUseProxy == true) {
                            // Sends traffic to ip:port first and adds a direct connection as the
                            // last rule.
                            val proxyConfig = ProxyConfig.Builder()
                                .addProxyRule(ip.toString() + ":" + port)
                                .addDirect()
                                .build()
                            // apply proxy settings
                            ProxyController.getInstance().setProxyOverride(
                                proxyConfig,
                                { _: Runnable -> },
                                { }
                            )
                        } else {
                            // disable proxy settings
                            ProxyController.getInstance().clearProxyOverride(
                                { _: Runnable -> },
                                { }
                            )
                        }

                        // Both clients capture the proxy values from this response, so they
                        // reflect the config as it was at setup time.
                        bindingMpoplay.webView.webViewClient = object : WebViewClient() {
                            override fun onReceivedHttpAuthRequest(
                                view: WebView,
                                handler: HttpAuthHandler,
                                host: String,
                                realm: String
                            ) {
                                //设置 webview 关于 http 自动授权登录
                                if (isUseProxy == true &&
                                    (host == ip.toString() || host == ip.toString() + ":" + port)
                                ) {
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
                                // The !! throws NullPointerException if the WebView passes a null
                                // request.
                                val url = request!!.url.toString()
                                // These links open in an external app through ACTION_VIEW. The
                                // facebook check matches anywhere in the URL, not just the scheme.
                                if (url.startsWith("whatsapp:") || url.contains("facebook")
                                    || url.startsWith("line:")
                                    || url.startsWith("mailto:")
                                    || url.startsWith("tel:")
                                    || url.startsWith("tg:")
                                ) {
                                    // If no app can handle the link, the exception is swallowed
                                    // but true is still returned, so the WebView does not load it
                                    // either.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    return true
                                } else {
                                    // false lets the WebView load every other URL itself.
                                    return false
                                }
                            }
                        }
                        // 配置 WebChromeClient
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        // A fullscreen element, such as an HTML video, is placed in customView
                        // while the toolbar is hidden. onHideCustomView reverses both steps.
                        bindingMpoplay.webView.webChromeClient = object : WebChromeClient() {
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                super.onShowCustomView(view, callback)
                                // 将视频播放器添加到容器中
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            override fun onHideCustomView() {
                                super.onHideCustomView()
                                // The player view is removed before the container is hidden, so
                                // the next onShowCustomView starts from an empty container.
                                bindingMpoplay.customView.removeAllViews()
                                // 隐藏视频容器并重新显示工具栏
                                bindingMpoplay.customView.visibility = View.GONE
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last so that the proxy and both clients are in place before the
                        // page starts loading.
                        getData()
                    }

                    is Result.Failure -> {
                        // The toast is skipped when the fragment has no context.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }

    /**
     * Repeats the same authenticated request as onViewCreated and reads only the page URL from it.
     */
    private fun getData() {
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(
                mapOf(
                    "branchId" to API.branchId,
                    "currencyId" to API.currencyId
                )
            )
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // onViewCreated's response starts this request once the proxy and
                        // clients are set.
                        val url =
                            result.get().obj().getJSONObject("data").getJSONArray("menu")
                                .getJSONObject(1)
                                .getJSONArray("menu").getJSONObject(8).get("url")
                        // Clearing the history first means canGoBack is false on the first page,
                        // so a back press there goes to the double-press exit path.
                        bindingMpoplay.webView.clearHistory()
                        // get returns Any, so the URL is turned into a String before loading.
                        bindingMpoplay.webView.loadUrl(url.toString())
                    }

                    is Result.Failure -> {
                        // The error message is shown only while the fragment has a context, and no
                        // page is loaded.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }

    }
}
