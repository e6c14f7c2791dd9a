package com.seldaro.core.feature.otp.network

import com.seldaro.core.feature.otp.model.OtpModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any key still decodes: empty strings and a null
 * payload. Unknown keys still fail unless ignoreUnknownKeys is set.
 */
@Serializable
/**
 * Response envelope returned after requesting an OTP.
 *
 * @property status         Outcome status of the request.
 * @property message        Description of the outcome.
 * @property event          Event code of the outcome.
 * @property payload        Metadata for the created OTP, or `null` when absent.
 * @property deliveryStatus Delivery status of the OTP.
 */
data class SendOtpResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("event") val event: String = "",
    @SerialName("payload") val payload: OtpModel? = null,
    @SerialName("deliveryStatus") val deliveryStatus: String = "",
)
