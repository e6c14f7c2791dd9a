package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

/**
 * Request to list available hosts.
 */
@Serializable
data class ListHostsRequest(
    val region: String = "",
    val verifiedOnly: Boolean = false,
    val limit: Int = 50,
)
