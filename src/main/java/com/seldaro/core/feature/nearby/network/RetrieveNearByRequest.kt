/*
 * Serializable request body for a nearby search: a centre point plus a radius, defaulting to 10 km
 * around latitude and longitude zero.
 */
package com.seldaro.core.feature.nearby.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveNearByRequest(
    val latitude: Double = .0,
    val longitude: Double = .0,
    val radiusKm: Double = 10.0,
)
