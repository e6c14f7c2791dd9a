package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** The `sendCode` callback handed to the sign-in steps; it takes the email to send the code to. */
internal fun authScreenSendCodeCallback(
    scope: CoroutineScope,
    isWorking: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    config: AuthUiConfig,
    strings: AuthUiStrings,
    resendIn: MutableState<Int>,
    step: MutableState<AuthStep>,
    onError: (String) -> Unit,
): (String) -> Unit = { email ->
    authScreenSendCode(scope, isWorking, errorMessage, config, strings, resendIn, step, onError, email)
}
