/*
 * Serializable request body carrying the keyId of the API key to revoke.
 */
package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

@Serializable
data class RevokeApiKeyRequest(
    val keyId: String = ""
)
