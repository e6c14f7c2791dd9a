/*
 * Sealed result of a code check, so exhaustive when-branches must handle both SignedIn and Failed.
 */
package com.seldaro.ai.ui.auth

sealed interface OtpVerifyOutcome {
    data class SignedIn(val session: AuthSession) : OtpVerifyOutcome
    data class Failed(val message: String) : OtpVerifyOutcome
}
