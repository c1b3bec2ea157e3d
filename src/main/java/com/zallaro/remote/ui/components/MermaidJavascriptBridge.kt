/*
 * Exposes rendered and failed to WebView JavaScript and forwards each result to one of the two
 * constructor callbacks.
 */
package com.zallaro.remote.ui.components

import android.webkit.JavascriptInterface

internal class MermaidJavascriptBridge(
    private val onRendered: (String) -> Unit,
    private val onFailed: (String) -> Unit
) {
    @JavascriptInterface
    fun rendered(svg: String) {
        // A blank SVG is treated as a failure with reason empty_svg.
        if (svg.isBlank()) onFailed("empty_svg") else onRendered(svg)
    }

    @JavascriptInterface
    fun failed(reason: String) {
        onFailed(reason)
    }
}
