package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

/**
 * Request model for listing API keys.
 *
 * @property businessId Business ID
 * @property userId User ID
 */
@Serializable
data class ListApiKeysRequest(
    val businessId: String = "",
    val userId: String = ""
)
