/*
 * Serializable status-and-message reply, where either field decodes as empty when it is missing.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

@Serializable
data class BaseApiKeyResponse(
    val status: String = "",
    val message: String = "",
)
