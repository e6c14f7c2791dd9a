/*
 * Holds every piece of user-facing text for the email sign-in and verification-code screens. Each
 * field has a default, so a no-argument instance gives the full English copy, and single fields
 * can be replaced with named arguments or copy.
 */
package com.seldaro.ai.ui.auth

/**
 * otpSubtitleTemplate expects one string (the email) and resendIn one integer (seconds), via their
 * %s and %d placeholders. termsPrefix and and carry their own spaces, so the terms pieces join
 * without added separators.
 */
data class AuthUiStrings(
    val title: String = "Sign in to Quillon Chat",
    val emailLabel: String = "Email address",
    val emailPlaceholder: String = "you@example.com",
    val sendCode: String = "Send sign-in code",
    val otpTitle: String = "Enter the code",
    val otpSubtitleTemplate: String = "Sent to %s",
    val resend: String = "Resend",
    val resendIn: String = "Resend in %ds",
    val verify: String = "Verify and continue",
    val wrongEmail: String = "Wrong email?",
    val edit: String = "Edit",
    val editEmailCd: String = "Go back and edit your email address",
    val back: String = "Back",
    val termsPrefix: String = "By continuing you agree to our ",
    val terms: String = "Terms",
    val and: String = " and ",
    val privacy: String = "Privacy Policy",
    val errorInvalidEmail: String = "Enter a valid email address.",
    val errorSendFailed: String = "Couldn't send the code right now. Please try again.",
    val errorInvalidOtp: String = "That code didn't work. Try again or send a new one.",
    val errorSessionNotSaved: String = "Your code was accepted, but this device couldn't save your sign-in. Close and reopen Quillon Chat, then sign in again.",
)
