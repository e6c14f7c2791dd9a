/*
 * Serializable listings reply with a status, a message and a payload of marketplace listings; each
 * field defaults to empty when absent.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class ListListingsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<MarketplaceListing> = emptyList(),
)
