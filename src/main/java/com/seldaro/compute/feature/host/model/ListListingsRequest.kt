/*
 * Serializable listing filter holding a region, a minimum memory, a maximum hourly price and a
 * limit that defaults to 50.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

@Serializable
data class ListListingsRequest(
    val region: String = "",
    val minMemoryGb: Int = 0,
    val maxPricePerHour: Long = 0L,
    val limit: Int = 50,
)
