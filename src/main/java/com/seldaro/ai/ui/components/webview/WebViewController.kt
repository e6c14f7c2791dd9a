package com.seldaro.ai.ui.components.webview

import kotlinx.coroutines.flow.StateFlow

/**
 * Imperative handle to a [SeldaroWebView].
 *
 * Obtain via [rememberWebViewController]; hand the same instance to the
 * [SeldaroWebView] you want it to drive.
 */
interface WebViewController {
    /** All navigation and load state, observable as a StateFlow. */
    val state: StateFlow<WebViewState>

    /**
     * On Android, a call made before the view is attached is buffered and replayed once it is
     * created.
     */
    fun loadUrl(url: String)

    /**
     * A null baseUrl loads the HTML with no base for resolving relative links.
     */
    fun loadHtml(html: String, baseUrl: String? = null)

    /**
     * These navigation calls do nothing on Android while no view is attached.
     */
    fun reload()

    fun goBack()

    fun goForward()

    fun stopLoading()

    /**
     * Run JavaScript in the loaded page. The result string is delivered to
     * [onResult] on Android (async); [onResult] gets null when no page view is attached.
     */
    fun evaluateJavascript(script: String, onResult: ((String?) -> Unit)? = null)

    /**
     * Registers a listener fired every time the current URL changes.
     */
    fun onUrlChanged(listener: (String) -> Unit)
}
