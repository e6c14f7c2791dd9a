package com.seldaro.compute.feature.apiKey.model

import kotlinx.serialization.Serializable

/**
 * Response model for creating an API key.
 *
 * @property status Response status
 * @property message Response message
 * @property apiKey API key value
 */
@Serializable
data class CreateApiKeyResponse(
    val status: String = "",
    val message: String = "",
    val apiKey: String = ""
)
