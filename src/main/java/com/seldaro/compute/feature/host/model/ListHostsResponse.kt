/*
 * Serializable reply carrying a status, a message and a list of hosts; missing fields decode to
 * empty defaults.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class ListHostsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<MarketplaceHost> = emptyList(),
)
