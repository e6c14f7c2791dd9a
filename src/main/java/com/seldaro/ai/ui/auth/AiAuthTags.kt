package com.seldaro.ai.ui.auth

/**
 * Stable [androidx.compose.ui.Modifier.testTag] identities for the in-screen
 * email/OTP sign-in UI.
 */
object AiAuthTags {
    /**
     * Tests find nodes by these exact strings, so renaming one breaks those lookups.
     */
    const val EMAIL_FIELD = "ai.auth.email.field"
    const val EMAIL_SUBMIT = "ai.auth.email.submit"
    const val OTP_FIELD = "ai.auth.otp.field"
    const val OTP_SUBMIT = "ai.auth.otp.submit"
}
