/*
 * Creates the Android WebView for a controller and routes its client callbacks into the
 * controller's emit helpers. It then attaches the view and replays any buffered load. The
 * controller is cast to AndroidWebViewController, so it must come from rememberWebViewController.
 * On release the view is destroyed and detached, so later loads are buffered again.
 */
package com.seldaro.ai.ui.components.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun rememberWebViewController(): WebViewController =
    remember { AndroidWebViewController() }

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SeldaroWebView(
    controller: WebViewController,
    modifier: Modifier,
    onPageFinished: ((String?) -> Unit)?,
) {
    // Any other WebViewController implementation makes this cast throw ClassCastException.
    val androidController = controller as AndroidWebViewController

    // Keyed on onPageFinished so the callbacks capture the current callback.
    val factory = remember(androidController, onPageFinished) {
        { context: Context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // Set by a main-frame error and reset on each page start, so a failed page is
                    // not reported as Finished.
                    private var mainFrameFailed = false

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        mainFrameFailed = false
                        androidController.emitLoadState(WebViewLoadState.Loading, progress = 0f)
                        url?.let { androidController.emitUrl(it) }
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        // An error followed by onPageFinished leaves state Failed with its
                        // message, though the title and navigation flags still update.
                        if (!mainFrameFailed) {
                            androidController.emitLoadState(WebViewLoadState.Finished, progress = 1f)
                        }
                        androidController.emitTitle(view?.title)
                        androidController.syncNav()
                        onPageFinished?.invoke(url)
                    }

                    @Suppress("Deprecation")
                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?,
                    ) {
                        // Errors for subresources such as images or scripts are ignored and do not
                        // fail the page.
                        if (request?.isForMainFrame == true) {
                            mainFrameFailed = true
                            androidController.emitError(
                                error?.description?.toString() ?: "load error",
                            )
                        }
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        // Values below 100 map to fractions, for example 45 to 0.45. Completion at
                        // 100 is left to onPageFinished, which sets Finished and 1.
                        if (newProgress < 100) {
                            androidController.emitLoadState(
                                WebViewLoadState.Loading,
                                progress = newProgress / 100f,
                            )
                        }
                    }
                }

                // Attached first, so controller calls made from here on reach the view directly
                // instead of being buffered.
                androidController.webView = this
                // When both are buffered, the URL load starts before the HTML load.
                androidController.pendingUrl?.let {
                    loadUrl(it)
                    androidController.pendingUrl = null
                }
                androidController.pendingHtml?.let { (html, baseUrl) ->
                    loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
                    androidController.pendingHtml = null
                }
            }
        }
    }

    // Nulling the reference after destroy makes later controller calls buffer instead of reaching
    // a destroyed view.
    val onRelease = remember(androidController) {
        { webView: WebView ->
            webView.destroy()
            androidController.webView = null
        }
    }
    // Nothing is reapplied on recomposition; all settings and clients are set once in the factory.
    val update = remember {
        { _: WebView -> Unit }
    }

    AndroidView(
        factory = factory,
        modifier = modifier,
        onRelease = onRelease,
        update = update,
    )
}
