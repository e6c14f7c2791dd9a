/*
 * Each channel constant's string value matches its own name.
 */
package com.seldaro.core.feature.otp.network

/** OTP delivery channels. */
object OtpChannel {
    const val EMAIL    = "EMAIL"
    const val SMS      = "SMS"
    const val WHATSAPP = "WHATSAPP"
}
