/*
 * Shows a web login page inside a Compose screen and passes a custom-scheme OAuth redirect back to
 * the caller. The composable builds a single WebView and wipes its cache, history, web storage,
 * saved credentials and cookies. It loads the URL only after cookie removal finishes and only
 * while the screen is still alive, and it wipes the same data again when the screen leaves
 * composition. A WebViewClient keeps the header URL current and decides which navigations the page
 * may follow. Back presses walk the WebView history before closing the screen.
 */
package com.zallaro.remote.remote

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun RemoteAuthBrowserScreen(
  url: String,
  onClose: () -> Unit,
  onOAuthCallback: (Uri) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Set by the AndroidView factory so back handling and disposal can reach the view; null before
  // creation and after disposal.
  var webView by remember { mutableStateOf<WebView?>(null) }
  // Keyed on url, so passing a new url resets the header text.
  var currentUrl by remember(url) { mutableStateOf(url) }
  val webViewBackground = DimTheme.colors.background.toArgb()
  // Shared with the asynchronous cookie-clear callback so that a page load requested after
  // disposal is skipped.
  val disposed = remember { AtomicBoolean(false) }

  // Navigate back inside the WebView history first, otherwise close the screen.
  fun handleBack() {
    if (webView?.canGoBack() == true) webView?.goBack() else onClose()
  }

  BackHandler {
    handleBack()
  }

  DisposableEffect(Unit) {
    onDispose {
      // Set before teardown so a cookie callback still pending sees the flag and does not call
      // loadUrl on the destroyed view.
      disposed.set(true)
      webView?.let { view ->
        view.stopLoading()
        // Clears the login session again on exit, so the next visit starts without cookies or
        // cached pages.
        clearAuthWebViewStorage(context = view.context, webView = view)
        view.destroy()
      }
      webView = null
    }
  }

  DimScaffold(
    modifier = modifier,
    topBar = {
      DimTopBar(
        title = "Remote Login",
        navigationIcon = {
          DimIconButton(
            icon = DimIcons.arrowLeft,
            onClick = ::handleBack,
          )
        },
        actions = {
          DimIconButton(
            icon = DimIcons.x,
            onClick = onClose,
          )
        },
      )
    },
  ) {
    Column(
      modifier = androidx.compose.ui.Modifier
        .fillMaxSize()
        .imePadding(),
    ) {
      DimText(
        text = currentUrl,
        style = DimTheme.type.caption,
        color = DimTheme.colors.mutedForeground,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = androidx.compose.ui.Modifier
          .fillMaxWidth()
          .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.xs),
      )
      // The factory runs once when the view is created; update only reapplies the background, for
      // example after a theme change.
      AndroidView(
        factory = { context ->
          WebView(context).apply {
            webView = this
            setBackgroundColor(webViewBackground)
            layoutParams = android.view.ViewGroup.LayoutParams(
              android.view.ViewGroup.LayoutParams.MATCH_PARENT,
              android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // Start from a clean session; load the page only once cookies are gone.
            clearAuthWebViewStorage(context = context, webView = this) {
              // The removeAllCookies callback can arrive after the screen is gone, so the flag is
              // checked first.
              if (!disposed.get()) {
                loadUrl(url)
              }
            }
            setupAuthWebView(this)
            webViewClient = object : WebViewClient() {
              override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
              ): Boolean {
                return handleNavigation(request.url)
              }

              // Older API levels call this overload, so both overloads route through
              // handleNavigation.
              @Deprecated("Deprecated in Android SDK")
              override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleNavigation(Uri.parse(url))

              override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A null URL keeps the previous header text.
                currentUrl = url ?: currentUrl
              }

              override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                currentUrl = url ?: currentUrl
              }

              // Hands the OAuth redirect to the caller and blocks any non-web scheme.
              private fun handleNavigation(uri: Uri): Boolean {
                return when {
                  uri.scheme == "dimremote" &&
                    uri.host == "oauth" &&
                    uri.path == "/callback" -> {
                    onOAuthCallback(uri)
                    true
                  }
                  uri.scheme?.lowercase() in setOf("http", "https", "about") -> false
                  else -> true
                }
              }
            }
            webChromeClient = WebChromeClient()
          }
        },
        update = { view ->
          view.setBackgroundColor(webViewBackground)
        },
        modifier = androidx.compose.ui.Modifier
          .fillMaxWidth()
          .weight(1f),
      )
    }
  }
}

/**
 * Accepts first- and third-party cookies, enables JavaScript and DOM storage, disables caching and
 * form saving, and allows mixed content in compatibility mode.
 */
private fun setupAuthWebView(webView: WebView) {
  CookieManager.getInstance().apply {
    setAcceptCookie(true)
    setAcceptThirdPartyCookies(webView, true)
  }
  webView.settings.apply {
    javaScriptEnabled = true
    domStorageEnabled = true
    databaseEnabled = true
    loadWithOverviewMode = true
    useWideViewPort = true
    cacheMode = WebSettings.LOAD_NO_CACHE
    saveFormData = false
    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    // Appends an app marker to whatever user agent the view currently has, so calling this twice
    // on one view would append it twice.
    userAgentString = userAgentString + " DimRemote/0.1.15"
  }
}

/**
 * WebStorage, WebViewDatabase and CookieManager are process-wide singletons, so this clears their
 * data for every WebView in the app. The per-view steps run only when a view is given.
 */
private fun clearAuthWebViewStorage(
  context: Context,
  webView: WebView? = null,
  onCookiesCleared: (() -> Unit)? = null,
) {
  webView?.clearCache(true)
  webView?.clearHistory()
  webView?.clearFormData()
  WebStorage.getInstance().deleteAllData()
  WebViewDatabase.getInstance(context).clearFormData()
  WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword()
  val cookieManager = CookieManager.getInstance()
  cookieManager.removeSessionCookies(null)
  // flush writes the emptied cookie store to disk, and the callback runs only after removal has
  // completed.
  cookieManager.removeAllCookies {
    cookieManager.flush()
    onCookiesCleared?.invoke()
  }
}
