package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState

/** The `fail` callback handed to the sign-in steps. */
internal fun authScreenFailCallback(
    onError: (String) -> Unit,
    errorMessage: MutableState<String?>,
): (String) -> Unit = { message ->
    authScreenFail(onError, errorMessage, message)
}
