package com.seldaro.core.feature.address.network

import kotlinx.serialization.Serializable

/** Pin code lookup response; a missing payload becomes an empty list. */
@Serializable
data class FindZipCodeResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: List<PinCode> = emptyList()
)
