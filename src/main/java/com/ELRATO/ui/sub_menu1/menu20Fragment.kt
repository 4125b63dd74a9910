/*
 * Loads and shows a remote web page inside the fragment, driven by a JSON configuration fetched
 * with a bearer token and branch and currency headers. When the view is created, the first
 * response sets up several things: an analytics event, the progress bar colour, the activity's
 * refresh button, back-key handling, the proxy choice, and the WebView and Chrome clients. Only
 * after that does getData repeat the same request and load the entry's URL, so every client is
 * installed before the first page starts. The back-press timestamp persists between key events,
 * which is how a quick second press is detected.
 */
package com.ELRATO.ui.sub_menu1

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
import com.ELRATO.qwerty.databinding.FragmentMenu20Binding
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase


/**
 * Both onViewCreated and getData read the binding, so neither may run before onCreateView has
 * inflated it.
 */
class menu20Fragment : Fragment() {
    lateinit var bindingMpoplay : FragmentMenu20Binding
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        bindingMpoplay = FragmentMenu20Binding.inflate(inflater, container, false)
        return bindingMpoplay.root
    }

    /**
     * Assigned at the start of onViewCreated, before the request is sent, so the response callback
     * can always log through it.
     */
    private lateinit var analytics: FirebaseAnalytics

    // 上次按下返回鍵的時間
    private var mBackPressed: Long = 0
    // 兩次返回鍵之間的間隔（毫秒）
    private val TIME_INTERVAL = 500

    /**
     * Configures the WebView at once, but all remaining setup waits for the asynchronous response;
     * if the request fails, only a toast is shown and no page is loaded.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Initialize Firebase Analytics
        analytics = Firebase.analytics

        val webView = bindingMpoplay.webView
        webView.apply {
            settings.javaScriptEnabled = true    // 啟用 JavaScript
            settings.setSupportZoom(false)    // 停用縮放
            settings.domStorageEnabled = true    // 啟用 DOM 存儲
            setBackgroundColor(Color.TRANSPARENT)    // 將背景設為透明
            settings.allowFileAccess = true  // 允許 WebView 訪問本地檔案
            settings.allowContentAccess = true // 允許 WebView 存取內容
            settings.useWideViewPort = true   // 使用寬視窗模式
            settings.loadWithOverviewMode = true  // 使用概覽模式加載網頁
            settings.loadsImagesAutomatically = true  // 自動加載圖片
        }

        // 使用帶認證信息的 GET 請求獲取內容
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,"currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // 解析 API 返回的 JSON 數據
                        val obj = result.get().obj().getJSONObject("data")
                        // These proxy values are captured by the closures below; the auth handler
                        // compares the challenging host against proxyIp and answers with proxyUser
                        // and proxyPwd.
                        val proxyIp = obj.getJSONObject("proxy").get("ip").toString()
                        val proxyPort = obj.getJSONObject("proxy").get("port").toString()
                        val proxyUser = obj.getJSONObject("proxy").get("username").toString()
                        val proxyPwd = obj.getJSONObject("proxy").get("password").toString()
                        val menuObj = obj.getJSONArray("menu")
                        // Color.parseColor later parses this string, so it must be a colour string
                        // that the method accepts, such as a #RRGGBB value.
                        val progressBarColor = obj.getJSONObject("color").get("progress_bar").toString()
                        val refreshButtonMessage = obj.getJSONObject("toast").get("refresh_button").toString()
                        val backButtonMessage = obj.getJSONObject("toast").get("back_button").toString()

                        // Index 2 is the third top-level group and index 9 is the tenth item of
                        // its nested menu; getData reads "url" and the proxy check reads "proxy"
                        // from this same item, and arrays that are too short make getJSONObject
                        // throw.
                        val contentType = menuObj.getJSONObject(2).get("sub_menu").toString()
                        val itemName = menuObj.getJSONObject(2).getJSONArray("menu").getJSONObject(9).get("name").toString()

                        // Log data
                        val bundle = ParametersBuilder().apply {
                            param(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)  // 第一層 name
                            param(FirebaseAnalytics.Param.ITEM_NAME, itemName)
                        }.bundle
                        // Sent once per successful configuration response, with the group's
                        // sub_menu as content type and the item's name.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle)

                        // 透過refreshButton ID 尋找按鈕
                        val refreshButton = ((context as? MainActivity ?: return@responseJson).findViewById<View>(R.id.refreshButton))
                        // 為重新加載按鈕添加點擊事件監聽器
                        refreshButton.setOnClickListener {
                            // 重新加載 WebView
                            webView.reload()
                            (Toast(requireActivity())).showCustomToast(refreshButtonMessage, requireActivity())
                            // 執行重新載入後的操作
                            refreshButton.clearAnimation() // 清除現有的动画对象
                            // The pivot is relative to the button itself, so a 96-pixel-wide,
                            // 96-pixel-high button spins about (48, 48).
                            val rotateAnimation = RotateAnimation(
                                0f, 360f,
                                (refreshButton.width / 2).toFloat(),
                                (refreshButton.height / 2).toFloat()
                            )
                            rotateAnimation.fillAfter = true
                            // A repeat count of 2 gives three runs in total, so with the 1000 ms
                            // duration the button spins for about three seconds.
                            rotateAnimation.repeatCount = 2 // 设置重复次数为 2
                            rotateAnimation.duration = 1000 // 设置动画持续时间为 1000 毫秒（1秒）
                            refreshButton.startAnimation(rotateAnimation)
                        }

                        // 获取ProgressBar
                        val progressBar = bindingMpoplay.progressBar
                        // 设置ProgressBar颜色
                        progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            Color.parseColor(progressBarColor),
                            BlendModeCompat.SRC_IN
                        )

                        // 設置 WebView 的按鍵事件偵聽器以攔截返回鍵
                        webView.requestFocus()
                        // The WebView gets focus first so that this listener receives hardware
                        // keys.
                        webView.setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                                if(webView.canGoBack()){
                                    webView.goBack() // WebView 有歷史
                                    true  // 返回 true 表示事件處理完成
                                } else {
                                    // mBackPressed starts at 0, so the first press always shows
                                    // the toast; with a press recorded at 10000 ms, a press at
                                    // 10400 exits (10500 > 10400), while one at 10600 shows the
                                    // toast again and resets the timestamp.
                                    if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                                        // 创建 Intent 对象并指定目标 Activity 为 MainActivity
                                        val intent = Intent(activity, MainActivity::class.java)
                                        //flags:FLAG_ACTIVITY_CLEAR_TOP-清空原本此activity的上面的activity
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        // CLEAR_TOP plus the LOGOUT extra hands the exit to
                                        // MainActivity, and finishing the current activity removes
                                        // it from the task.
                                        intent.putExtra("LOGOUT", true)
                                        // 启动新的 Activity
                                        startActivity(intent)
                                        requireActivity().finish()
                                        // Returning false leaves the key event unconsumed after
                                        // the activity change has been started.
                                        return@setOnKeyListener false
                                    } else {
                                        (Toast(requireActivity())).showCustomToast(backButtonMessage, requireActivity())

                                        // Recording the time here opens the 500 ms window for a
                                        // second press.
                                        mBackPressed = System.currentTimeMillis()
                                        true  // 返回 true 表示事件處理完成
                                    }
                                }
                            } else {
                                // The ACTION_DOWN half of back is consumed here; the WebView
                                // receives every other key.
                                keyCode == KeyEvent.KEYCODE_BACK
                            }
                        }

                        // 判斷是否使用虛擬ip代理
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                            // This WebView can't override the proxy, so the page loads without it.
                        } else if(menuObj.getJSONObject(2).getJSONArray("menu").getJSONObject(9).get("proxy") == true){
                            val proxyConfig: ProxyConfig = ProxyConfig.Builder()
                                .addProxyRule("$proxyIp:$proxyPort")
                                .addDirect()
                                .build()
                            // ProxyController settings apply to every WebView in the app process,
                            // not just this one.
                            ProxyController.getInstance().setProxyOverride(proxyConfig, { }, { })
                        }
                        else{
                            // Clearing here keeps an override set earlier in the process from
                            // applying to an item whose "proxy" flag is not true.
                            ProxyController.getInstance().clearProxyOverride({ }, { })
                        }

                        webView.webViewClient = object : WebViewClient() {
                            // Credentials are supplied only to challenges from the proxy host;
                            // every other host goes to the default handling.
                            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                                if (host.equals(proxyIp, ignoreCase = true)) {
                                    handler.proceed(proxyUser, proxyPwd) // 在身份验证请求中提供用户名和密码
                                } else {
                                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                                }
                            }
                            // Runs for navigations that the page itself triggers, not for the
                            // loadUrl call made in getData.
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request!!.url.toString()
                                // 在這裡檢查URL，根據需要進行判斷，如果想允許其他URL，直接return false
                                if (url.startsWith("whatsapp:") || url.contains("facebook") || url.startsWith("line:") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("tg:")) {
                                    // 使用其他應用程序打開外部網站
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // startActivity throws ActivityNotFoundException when no
                                    // installed app handles the URI; the link then stays unopened.
                                    try { startActivity(intent) } catch (e: ActivityNotFoundException) {}
                                    // The URL has been handed to another app or dropped, so the
                                    // WebView must not load it as well.
                                    return true // 返回true，表示URL被處理，不讓WebView繼續加載
                                }
                                return false // 返回false，表示允許WebView繼續加載URL
                            }
                        }

                        // The toolbar is looked up once and captured, so entering and leaving
                        // fullscreen toggle that same view.
                        val toolbar = (context as MainActivity).findViewById<View>(R.id.toolbar)
                        webView.webChromeClient = object : WebChromeClient() {
                            // The fullscreen view supplied by the WebView is put into the
                            // binding's customView container, and the toolbar is hidden while it
                            // shows.
                            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                                // 處理影片全螢幕模式進入事件
                                super.onShowCustomView(view, callback)
                                bindingMpoplay.customView.visibility = View.VISIBLE
                                // 隱藏 Toolbar
                                toolbar.visibility = View.GONE
                                bindingMpoplay.customView.addView(view)
                            }

                            // Undoes onShowCustomView: the container is emptied so the next
                            // fullscreen view starts from a clean container.
                            override fun onHideCustomView() {
                                // 處理影片全螢幕模式退出事件
                                super.onHideCustomView()
                                bindingMpoplay.customView.removeAllViews()
                                bindingMpoplay.customView.visibility = View.GONE
                                // 重新顯示 Toolbar
                                toolbar.visibility = View.VISIBLE
                            }
                        }
                        // Called last, so the key listener, clients and proxy choice are all in
                        // place before the page load begins.
                        getData()
                    }
                    is Result.Failure -> {
                        // The context?.let check skips the toast when the fragment has already
                        // detached by the time the response arrives.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }

    /**
     * Sends a second request for the same configuration and loads the URL of the entry used in
     * onViewCreated.
     */
    private fun getData(){
        // 使用带认证信息的 GET 请求获取数据
        API.url.httpGet()
            .authentication()
            .bearer(API.token)
            .header(mapOf("branchId" to API.branchId,"currencyId" to API.currencyId))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        // 解析 API 返回的 JSON 数据
                        val obj= result.get().obj().getJSONObject("data")
                        val menuObj = obj.getJSONArray("menu")
                        // Uses the same indices 2 and 9 as onViewCreated, so the loaded page
                        // belongs to the item whose name was logged and whose proxy flag was
                        // checked.
                        val gameUrl = menuObj.getJSONObject(2).getJSONArray("menu").getJSONObject(9).get("url").toString()

                        //clear history
                        bindingMpoplay.webView.clearHistory()

                        //開始加載連結
                        bindingMpoplay.webView.loadUrl(gameUrl)
                    }
                    is Result.Failure -> {
                        // A failure leaves the WebView empty, and the error message is shown only
                        // if the fragment still has a context.
                        context?.let { Toast.makeText(it, result.error.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
    }
}
