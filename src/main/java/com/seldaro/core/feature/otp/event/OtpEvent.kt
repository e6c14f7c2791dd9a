/*
 * Groups OTP string constants: an API path prefix, uppercase send and verify names, and hyphenated
 * email variants.
 */
package com.seldaro.core.feature.otp.event

object OtpEvent {
    const val api = "/api/otp/"

    const val SEND_OTP = "SEND_OTP"
    const val VERIFY_OTP = "VERIFY_OTP"

    const val SEND_OTP_EMAIL = "send-otp-email"
    const val VERIFY_OTP_EMAIL = "verify-otp-email"
}
