package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/** Request for a mobile-number login or registration. */
@Serializable
public data class AuthRequest(
    val mobile: String = "",
    val dialCode: String = "",
    val name: String = "",
)
