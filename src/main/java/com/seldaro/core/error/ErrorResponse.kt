package com.seldaro.core.error

import kotlinx.serialization.Serializable

/** Wire envelope returned by API endpoints on error. */
@Serializable
data class ErrorResponse(
    val status: String = "ERROR",
    val code: String,
    val message: String = "",
    val details: Map<String, String> = emptyMap(),
)
