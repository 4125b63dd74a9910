/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: there
 * androidx.webkit.ProxyController.getInstance() throws "Proxy override not supported". These
 * Robolectric shadows (named in robolectric.properties) report the proxy override feature as the
 * device's WebView does and hand out one ProxyController that keeps the last override, or its
 * clearing, and runs the listener on the given executor. Setting supported to false stands for a
 * WebView without the feature.
 */
package com.ELRATO.stubs

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(ProxyController::class)
class ShadowProxyController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ProxyController =
            if (DeviceProxyController.supported) DeviceProxyController else throw UnsupportedOperationException("Proxy override not supported")
    }
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        /**
         * Every feature but PROXY_OVERRIDE reads as unsupported here, whereas the real
         * WebViewFeature asks the installed WebView.
         */
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.PROXY_OVERRIDE && DeviceProxyController.supported
    }
}

object DeviceProxyController : ProxyController() {
    /** Whether the device's WebView can override the proxy. */
    var supported = true

    /** The override in force: null when cleared. */
    var proxyConfig: ProxyConfig? = null

    override fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        this.proxyConfig = proxyConfig
        executor.execute(listener)
    }

    override fun clearProxyOverride(executor: Executor, listener: Runnable) {
        proxyConfig = null
        executor.execute(listener)
    }
}
