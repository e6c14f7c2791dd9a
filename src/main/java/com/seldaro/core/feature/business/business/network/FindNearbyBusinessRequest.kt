/*
 * Serializable request of user id and coordinates; the capitalized property names are used as JSON
 * keys unchanged.
 */
package com.seldaro.core.feature.business.business.network

import kotlinx.serialization.Serializable

@Serializable
data class FindNearbyBusinessRequest(
    val userId: String,
    val Latitude: Double,
    val Longitude: Double
)
