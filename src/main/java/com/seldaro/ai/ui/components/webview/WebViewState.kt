package com.seldaro.ai.ui.components.webview

/**
 * Read-only snapshot of the in-WebView navigation state.
 */
data class WebViewState(
    val currentUrl: String? = null,
    val title: String? = null,
    val loadState: WebViewLoadState = WebViewLoadState.Idle,
    val progress: Float = 0f,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val errorMessage: String? = null,
)
