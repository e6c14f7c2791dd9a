/*
 * Forwards each controller command to the attached WebView, and while none is attached it keeps
 * the last loadUrl and loadHtml request in pendingUrl and pendingHtml for the view factory to
 * replay. Reload, navigation and stop calls do nothing without a view. syncNav copies the view's
 * back and forward availability into the shared state.
 */
package com.seldaro.ai.ui.components.webview

import android.webkit.WebView

internal class AndroidWebViewController : BaseWebViewController() {
    var webView: WebView? = null

    // Buffered while the WebView is not yet attached (first composition).
    var pendingUrl: String? = null
    var pendingHtml: Pair<String, String?>? = null

    override fun loadUrl(url: String) {
        // WebView.loadUrl returns Unit, which is non-null, so the elvis branch runs only when no
        // view is attached.
        webView?.loadUrl(url) ?: run { pendingUrl = url }
    }

    override fun loadHtml(html: String, baseUrl: String?) {
        webView?.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            ?: run { pendingHtml = html to baseUrl }
    }

    override fun reload() {
        webView?.reload()
    }

    override fun goBack() {
        webView?.goBack()
    }

    override fun goForward() {
        webView?.goForward()
    }

    override fun stopLoading() {
        webView?.stopLoading()
    }

    override fun evaluateJavascript(script: String, onResult: ((String?) -> Unit)?) {
        // onResult is called exactly once, with the page's result or with null when no view is
        // attached.
        webView?.evaluateJavascript(script) { value -> onResult?.invoke(value) } ?: onResult?.invoke(null)
    }

    fun syncNav() {
        webView?.let { emitNav(it.canGoBack(), it.canGoForward()) }
    }
}
