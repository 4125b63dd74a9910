/*
 * Shadows WebView under Robolectric. On each loadUrl it records whether a WebViewClient is set and
 * which proxy override DeviceProxyController holds at that moment, then loads as usual. loads is
 * shared by all WebViews and tests, so callers clear it first and read the first entry to see the
 * screen's first load.
 */
package com.ELRATO

import android.webkit.WebView
import androidx.webkit.ProxyConfig
import com.ELRATO.stubs.DeviceProxyController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Records, for each page a WebView loads, whether its WebViewClient and which proxy override were in place. */
@Implements(WebView::class)
class PageLoads : ShadowWebView() {
    @Implementation
    public override fun loadUrl(url: String) {
        loads.add(Load(webViewClient != null, DeviceProxyController.proxyConfig))
        super.loadUrl(url)
    }

    data class Load(val clientSet: Boolean, val proxy: ProxyConfig?)

    companion object {
        val loads = mutableListOf<Load>()
    }
}
