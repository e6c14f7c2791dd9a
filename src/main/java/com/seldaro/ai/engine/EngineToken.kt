/*
 * Holds one token's text with its numeric id and request id; kotlinx serialization maps tokenId
 * and requestId to the keys token_id and request_id.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngineToken(
    val text: String,
    @SerialName("token_id") val tokenId: Int,
    @SerialName("request_id") val requestId: String
)
