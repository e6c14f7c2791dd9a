package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/** Request for an account check. */
@Serializable
public data class CheckAccountRequest(
    val mobile: String = "",
    val dialCode: String = "",
    val name: String = "",
)
