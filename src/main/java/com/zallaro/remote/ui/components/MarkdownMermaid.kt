/*
 * Renders a Mermaid diagram source inside a WebView for a Markdown block, and falls back to
 * caller-supplied content when rendering fails. The composable builds a key from the source and
 * four theme colours, seeds its state from an in-memory SVG cache, and hosts a WebView made by
 * createMermaidWebView. Without a cached SVG, the page runs the bundled Mermaid runtime and
 * reports back through a JavaScript interface named DimMermaid. The result is then cached and the
 * state moves to Ready, after which update swaps in a script-free page that shows only the SVG. A
 * failure or timeout moves the state to Failed, which removes the WebView.
 */
package com.zallaro.remote.ui.components

import android.content.Context
import android.graphics.Color
import android.util.LruCache
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.ui.theme.DimTheme
import org.json.JSONObject

private const val MERMAID_RUNTIME_URL = "file:///android_asset/mermaid.min.js"

/**
 * The budget is measured in the units returned by sizeOf below, 4,194,304 in total.
 */
private const val MERMAID_CACHE_BYTES = 4 * 1024 * 1024

private val mermaidSvgCache =
    object : LruCache<MermaidKey, String>(MERMAID_CACHE_BYTES) {
        // Counts two bytes per UTF-16 char, so a 100,000-char SVG uses 200,000 of the budget.
        // About twenty such diagrams fit before the least recently used one is evicted.
        override fun sizeOf(key: MermaidKey, value: String): Int = value.length * 2
    }

@Composable
fun MarkdownMermaidBlock(
    source: String,
    fallback: @Composable () -> Unit,
) {
    val colors = DimTheme.colors

    // Any theme colour change yields a new key, so a diagram rendered under another theme is
    // neither reused from the cache nor kept on screen.
    val key =
        remember(source, colors.background, colors.foreground, colors.primary, colors.border) {
            MermaidKey(
                source = source,
                background = colors.background.toArgb(),
                foreground = colors.foreground.toArgb(),
                primary = colors.primary.toArgb(),
                border = colors.border.toArgb(),
            )
        }

    val state =
        remember(key) {
            // A cache hit starts as Ready, so the WebView is built with JavaScript off and shows
            // the stored SVG. A miss starts as Loading and renders from source.
            mutableStateOf<MermaidState>(
                mermaidSvgCache.get(key)?.let { MermaidState.Ready(it) } ?: MermaidState.Loading,
            )
        }

    // Height grows with the number of source lines, within fixed bounds.
    val height = (72 + source.lineSequence().count() * 24 + 72).coerceIn(216, 520).dp

    // Example: 5 source lines give 72+120+72 = 264dp; 1 line gives 168, raised to 216; 20 lines
    // give 624, capped at 520.
    Box(modifier = Modifier.fillMaxWidth().height(height)) {
        when (val current = state.value) {
            // Leaving the Loading/Ready branch disposes of the AndroidView, so onRelease destroys
            // the WebView and only the fallback remains.
            MermaidState.Failed -> {
                fallback()
            }
            MermaidState.Loading,
            is MermaidState.Ready,
            -> {
                // Null while Loading, which makes the factory and update use the JavaScript render
                // page.
                val cachedSvg = (current as? MermaidState.Ready)?.svg
                // A new key discards the old WebView and runs the factory again, since the
                // WebView's JavaScript setting and bridge depend on whether an SVG was cached.
                key(key) {
                    AndroidView(
                        factory = { context ->
                            createMermaidWebView(
                                context = context,
                                key = key,
                                cachedSvg = cachedSvg,
                                onRendered = { svg ->
                                    mermaidSvgCache.put(key, svg)
                                    AppLogger.debug(
                                        category = "markdown",
                                        message = "mermaid render completed",
                                        metadata = mapOf("svgBytes" to svg.toByteArray().size.toString()),
                                    )
                                    state.value = MermaidState.Ready(svg)
                                },
                                onFailed = { reason ->
                                    AppLogger.warn(
                                        category = "markdown",
                                        message = "mermaid render failed",
                                        metadata = mapOf("reason" to reason),
                                    )
                                    state.value = MermaidState.Failed
                                },
                            )
                        },
                        modifier = Modifier.fillMaxWidth().height(height),
                        onRelease = { webView ->
                            webView.removeJavascriptInterface("DimMermaid")
                            webView.stopLoading()
                            webView.destroy()
                        },
                        update = { webView ->
                            // The tag holds the content currently loaded, so reloads happen only on change.
                            val data = cachedSvg ?: key.source
                            if (webView.tag != data) {
                                // After onRendered sets Ready, cachedSvg becomes the SVG and
                                // differs from the source held in the tag, so the same WebView is
                                // reloaded with the static SVG page.
                                webView.tag = data
                                val html =
                                    cachedSvg?.let { svgDocument(it, key.background) }
                                        ?: renderDocument(key)

                                webView.loadDataWithBaseURL(
                                    "file:///android_asset/",
                                    html,
                                    "text/html",
                                    "UTF-8",
                                    null,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

private fun createMermaidWebView(
    context: Context,
    key: MermaidKey,
    cachedSvg: String?,
    onRendered: (String) -> Unit,
    onFailed: (String) -> Unit,
): WebView {
    val webView = WebView(context)
    // Transparent so that only the page's own background shows while it loads.
    webView.setBackgroundColor(Color.TRANSPARENT)

    webView.isVerticalScrollBarEnabled = false
    webView.isHorizontalScrollBarEnabled = false

    webView.settings.apply {
        // Script runs only for the render page; the cached-SVG page needs none.
        javaScriptEnabled = cachedSvg == null
        domStorageEnabled = false
        allowFileAccess = true
        allowContentAccess = false
        blockNetworkImage = true
    }

    webView.webViewClient =
        object : WebViewClient() {
            // Returning true cancels every navigation the page attempts, which keeps the WebView
            // on the loaded document.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = true
        }

    if (cachedSvg == null) {
        // JavaScript interface methods run on a WebView background thread, so each callback is
        // posted to the main thread before it changes Compose state.
        webView.addJavascriptInterface(
            MermaidJavascriptBridge(
                onRendered = { svg ->
                    webView.post {
                        onRendered(svg)
                    }
                },
                onFailed = { reason ->
                    webView.post {
                        onFailed(reason)
                    }
                },
            ),
            "DimMermaid",
        )
    }

    // Matches the value that update compares against, so the update pass after creation does not
    // load the same page a second time.
    webView.tag = cachedSvg ?: key.source

    val html =
        cachedSvg?.let { svgDocument(it, key.background) }
            ?: renderDocument(key)

    webView.loadDataWithBaseURL(
        "file:///android_asset/",
        html,
        "text/html",
        "UTF-8",
        null,
    )

    return webView
}

private fun renderDocument(key: MermaidKey): String {
    // quote yields a JSON string literal that is valid JavaScript. Escaping </ keeps a source
    // containing </script> from ending the inline script, and <\/ still reads as </ inside the
    // string.
    val quotedSource = JSONObject.quote(key.source).replace("</", "<\\/")

    // The settled flag lets only the first of success, render error, runtime load error or the
    // 12-second timeout reach DimMermaid, so onRendered and onFailed are not both delivered. The
    // inline script defines renderDiagram and fail before the runtime tag whose onload and onerror
    // call them.
    return """
        <!doctype html><html><head>
        <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'unsafe-inline' file:; style-src 'unsafe-inline'; img-src data:">
        <style>${documentStyle(key.background.cssColor())}</style>
        </head><body><div id="diagram" class="loading"></div>
        <script>
        const source = $quotedSource;
        let settled = false;
        function fail(reason) { if (!settled) { settled = true; DimMermaid.failed(reason); } }
        async function renderDiagram() {
          try {
            mermaid.initialize({
              startOnLoad: false,
              securityLevel: 'strict',
              suppressErrorRendering: true,
              theme: 'base',
              themeVariables: {
                background: '${key.background.cssColor()}',
                primaryColor: '${key.primary.cssColor()}',
                primaryTextColor: '${key.foreground.cssColor()}',
                primaryBorderColor: '${key.border.cssColor()}',
                lineColor: '${key.foreground.cssColor()}',
                secondaryColor: '${key.background.cssColor()}',
                tertiaryColor: '${key.background.cssColor()}',
                fontFamily: '-apple-system, BlinkMacSystemFont, sans-serif'
              }
            });
            const result = await mermaid.render('dim-mermaid', source);
            settled = true;
            DimMermaid.rendered(result.svg);
            const diagram = document.getElementById('diagram');
            diagram.classList.remove('loading');
            diagram.innerHTML = result.svg;
          } catch (_) { fail('render_failed'); }
        }
        setTimeout(() => fail('timeout'), 12000);
        </script>
        <script src="$MERMAID_RUNTIME_URL" onload="renderDiagram()" onerror="fail('runtime_load_failed')"></script>
        </body></html>
    """.trimIndent()
}

private fun svgDocument(
    svg: String,
    background: Int,
): String {
    // Its policy has no script-src, so default-src 'none' keeps any script inside the SVG from
    // running; only inline styles and data: images are allowed.
    return """
    <!doctype html><html><head>
    <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
    <meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'; img-src data:">
    <style>${documentStyle(background.cssColor())}</style>
    </head><body><div id="diagram">$svg</div></body></html>
    """.trimIndent()
}

private fun documentStyle(background: String): String {
    // The diagram fills the viewport and is centred. The loading class shows placeholder text
    // until the render script removes it, and the SVG is scaled down to fit and ignores touches.
    return """
    html,body{width:100%;height:100vh;min-height:100vh;margin:0;padding:0;background:$background;overflow:hidden}
    #diagram{position:fixed;inset:0;display:flex;align-items:center;justify-content:center;background:$background;overflow:hidden}
    #diagram.loading::after{content:'Rendering diagram…';font:14px sans-serif;opacity:.55}
    svg{display:block;max-width:100%!important;max-height:100%!important;width:auto!important;height:auto!important;pointer-events:none}
""".trimIndent()
}

/**
 * Masking drops the alpha byte: 0xFF1A2B3C becomes #1A2B3C, and a half-transparent 0x80FFFFFF
 * becomes #FFFFFF.
 */
private fun Int.cssColor(): String = "#%06X".format(0xFFFFFF and this)
