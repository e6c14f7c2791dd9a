/*
 * Serializable API error body whose fields all default, so absent keys still decode.
 */
package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorEnvelope(
    val status: String = "",
    val code: String = "",
    val message: String = "",
)
