package com.seldaro.ai.ui.components.webview

/** Lifecycle of the currently loading page. */
enum class WebViewLoadState { Idle, Loading, Finished, Failed }
