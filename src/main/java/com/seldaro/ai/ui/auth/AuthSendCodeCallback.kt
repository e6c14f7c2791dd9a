/*
 * Sends a login code to the trimmed email in a coroutine, with the working flag set around the
 * request. Success starts the resend cooldown and moves to code entry. Failure shows and reports
 * the error, or the timeout text when the error has no message.
 */
package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun authScreenSendCode(
    scope: CoroutineScope,
    isWorking: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    config: AuthUiConfig,
    strings: AuthUiStrings,
    resendIn: MutableState<Int>,
    step: MutableState<AuthStep>,
    onError: (String) -> Unit,
    email: String,
) {
    scope.launch {
        // Clears the previous error before each new attempt.
        errorMessage.value = null
        isWorking.value = true
        OtpNetwork.shared().sendEmailOtpAsync(
            SendOtpEmailRequest(
                email = email.trim(),
                purpose = "LOGIN",
                appId = config.appId,
                deviceId = AuthHandler.shared().deviceId,
                platform = "web",
            ),
        ).onSuccess {
            // The resend cooldown starts once the code has been sent.
            resendIn.value = config.resendCooldownSeconds
            step.value = AuthStep.EnterOtp
        }.onFailure { error ->
            authScreenFail(onError, errorMessage, error.message ?: strings.errTimeout)
        }
        // Runs after either outcome, so the working flag is reset whether the send succeeded or
        // failed.
        isWorking.value = false
    }
}
