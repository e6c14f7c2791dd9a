/*
 * Serializable OTP record where every field defaults to an empty string, so fields absent from
 * decoded JSON don't cause errors.
 */
package com.seldaro.core.feature.otp.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class OtpModel(
    val otpId: String = "",
    val mobile: String = "",
    val otp: String = "",
    val dialCode: String = "",
) : BaseDataClass()
