/*
 * Serializable request body pairing a mobile number and dial code with a password; device ID,
 * platform and email default to empty strings.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPasswordRequest(
    val mobile: String,
    val dialCode: String,
    val password: String,
    val deviceId: String = "",
    val platform: String = "",
    val email: String = "",
)
