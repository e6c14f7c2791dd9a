/*
 * Serializable response whose three fields all have defaults, so decoding tolerates missing keys.
 */
package com.seldaro.core.feature.integration.network

import kotlinx.serialization.Serializable

@Serializable
data class GetOAuthUrlResponse(
    val status: String = "",
    val message: String = "",
    val authUrl: String = ""
)
