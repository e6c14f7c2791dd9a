/*
 * Keeps one WebViewState in a MutableStateFlow and exposes it read-only as state. Each emit helper
 * replaces the value with a copy that changes only its own fields. The platform view's callbacks
 * drive these helpers. emitUrl also calls the listeners added through onUrlChanged.
 */
package com.seldaro.ai.ui.components.webview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Shared state/event plumbing for platform controllers. */
internal abstract class BaseWebViewController : WebViewController {
    internal val mutableState = MutableStateFlow(WebViewState())
    override val state: StateFlow<WebViewState> = mutableState

    /**
     * Listeners are only ever added, so the same lambda registered twice runs twice per URL
     * change.
     */
    private val urlListeners = mutableListOf<(String) -> Unit>()

    override fun onUrlChanged(listener: (String) -> Unit) {
        urlListeners += listener
    }

    internal fun emitUrl(url: String) {
        // State is updated before listeners run, so a listener that reads state sees the new URL.
        mutableState.value = mutableState.value.copy(currentUrl = url)
        urlListeners.forEach { it(url) }
    }

    internal fun emitTitle(title: String?) {
        mutableState.value = mutableState.value.copy(title = title)
    }

    /**
     * errorMessage survives only into Failed; moving to Loading after a failure clears the old
     * message.
     */
    internal fun emitLoadState(loadState: WebViewLoadState, progress: Float = mutableState.value.progress) {
        mutableState.value = mutableState.value.copy(
            loadState = loadState,
            progress = progress,
            errorMessage = if (loadState == WebViewLoadState.Failed) mutableState.value.errorMessage else null,
        )
    }

    /**
     * Progress is left unchanged, so a failed load keeps its last reported fraction.
     */
    internal fun emitError(message: String) {
        mutableState.value = mutableState.value.copy(
            loadState = WebViewLoadState.Failed,
            errorMessage = message,
        )
    }

    internal fun emitNav(canBack: Boolean, canForward: Boolean) {
        mutableState.value = mutableState.value.copy(canGoBack = canBack, canGoForward = canForward)
    }
}
