/*
 * Serializable reply carrying a status, a message and a list of compute API keys; each field has a
 * default used when its JSON key is absent.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

@Serializable
data class ListApiKeysResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeApiKey> = emptyList()
)
