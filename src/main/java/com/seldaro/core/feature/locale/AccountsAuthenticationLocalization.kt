/*
 * Holds the display text for the account sign-in screens (mobile number, OTP, MPIN) as one
 * serializable value, and every property has an English default, so decoding fills any absent key
 * with its default.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * All properties are read-only, so changing a text means building a new instance, for example with
 * copy().
 */
@Serializable
data class AccountsAuthenticationLocalization(
    val accountsTitle: String = "Accounts",
    val loginRegister: String = "Login/Register",
    val signIn: String = "Sign In",
    val mobile: String = "Mobile Number",
    val continueButton: String = "Continue",
    val otpTitle: String = "OTP",
    val otpPlaceholder: String = "OTP",
    val verifyButton: String = "Verify",
    val verifyPin : String = "Verify Mpin",
    val sixDigitPin : String = "Six Digit Mpin",
    val welcomeTo : String = "Welcome To ",
    val signInScreenText : String = "Please provide your mobile number to continue",
    val dontRememberPin: String = "Don't Remember MPin ?",
    val loginWithOtp: String = "Login with OTP"
)
