/*
 * Serializable nearby-search request: a text query around a latitude/longitude point, with a
 * kilometre radius that defaults to 10.
 */
package com.seldaro.core.feature.nearby.network

import kotlinx.serialization.Serializable

@Serializable
data class SearchNearByRequest(
    val query: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusKm: Double = 10.0
)
