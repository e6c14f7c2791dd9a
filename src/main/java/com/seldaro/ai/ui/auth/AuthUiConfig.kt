package com.seldaro.ai.ui.auth

/**
 * Configuration of the email/OTP sign-in screen.
 */
data class AuthUiConfig(
    /** Identifier of the host app. */
    val appId: String,
    /** URL of the host app's Terms page; must not be blank. */
    val termsUrl: String,
    /** URL of the host app's Privacy page; must not be blank. */
    val privacyUrl: String,
    /** Optional one-line tagline, or null for none. */
    val tagline: String? = null,
    /** Number of digits in the OTP code. */
    val otpLength: Int = 6,
    /** Seconds before a code can be resent. */
    val resendCooldownSeconds: Int = 60,
    /** Text shown on the screen. */
    val strings: AuthUiStrings = AuthUiStrings(),
) {
    /**
     * Whitespace-only URLs are rejected too, with IllegalArgumentException, so a bad config fails
     * at construction, not when the links are shown.
     */
    init {
        require(termsUrl.isNotBlank()) { "AuthUiConfig.termsUrl must not be blank" }
        require(privacyUrl.isNotBlank()) { "AuthUiConfig.privacyUrl must not be blank" }
    }
}
