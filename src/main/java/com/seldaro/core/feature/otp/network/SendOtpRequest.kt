package com.seldaro.core.feature.otp.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization omits fields still equal to their defaults unless encodeDefaults is set,
 * so "SMS" and "LOGIN" may not be sent. Decoding fails without appId.
 */
@Serializable
/**
 * Request payload for sending an OTP to a mobile number (with [dialCode])
 * or an email address.
 *
 * @property mobile Mobile number. Empty by default.
 * @property dialCode Country dial code for [mobile]. Empty by default.
 * @property email  Target email address. Empty by default.
 * @property channel Delivery channel, `"SMS"` by default.
 * @property purpose Purpose of the OTP, `"LOGIN"` by default.
 * @property appId  The app identifier; the only required field.
 */
data class SendOtpRequest(
    @SerialName("mobile") val mobile: String = "",
    @SerialName("dialCode") val dialCode: String = "",
    @SerialName("email") val email: String = "",
    @SerialName("channel") val channel: String = "SMS",
    @SerialName("purpose") val purpose: String = "LOGIN",
    @SerialName("appId") val appId: String,
)
