package com.seldaro.ai.ui.auth

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, ignoring the failure thrown when the requester isn't attached. */
internal fun FocusRequester.requestFocusSafely() {
    // Every failure is discarded, not only the unattached case, and callers never see it.
    runCatching { requestFocus() }
}
