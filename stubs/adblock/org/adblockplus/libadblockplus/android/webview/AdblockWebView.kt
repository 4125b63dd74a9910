/*
 * Stand-in for libadblockplus-android's AdblockWebView, which no registry here serves: a plain
 * WebView that blocks nothing, with the constructors that layout inflation needs.
 */
package org.adblockplus.libadblockplus.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class AdblockWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr)
