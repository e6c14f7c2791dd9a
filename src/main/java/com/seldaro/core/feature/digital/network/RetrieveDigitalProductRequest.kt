/*
 * Serializable request holding the one digital product ID to retrieve.
 */
package com.seldaro.core.feature.digital.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDigitalProductRequest(
    val digitalProductId: String
)
