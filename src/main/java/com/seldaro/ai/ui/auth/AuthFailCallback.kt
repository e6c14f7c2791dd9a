package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState

/** Shows [message] on the screen and reports it to [onError]. */
internal fun authScreenFail(onError: (String) -> Unit, errorMessage: MutableState<String?>, message: String) {
    // Set before onError runs, so the message stays shown even if onError throws.
    errorMessage.value = message
    onError(message)
}
