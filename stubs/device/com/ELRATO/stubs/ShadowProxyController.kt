/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: there
 * androidx.webkit.ProxyController.getInstance() throws "Proxy override not supported". This
 * Robolectric shadow (named in robolectric.properties) hands out one ProxyController that keeps the
 * last override, or its clearing, and runs the listener on the given executor.
 */
package com.ELRATO.stubs

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(ProxyController::class)
class ShadowProxyController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ProxyController = DeviceProxyController
    }
}

object DeviceProxyController : ProxyController() {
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
