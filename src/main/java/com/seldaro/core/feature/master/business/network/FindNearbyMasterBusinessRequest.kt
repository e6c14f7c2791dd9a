/*
 * Serializable request sending a user id plus coordinates; latitude and longitude are written
 * under the capitalized keys "Latitude" and "Longitude", while userId keeps its own name.
 */
package com.seldaro.core.feature.master.business.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FindNearbyMasterBusinessRequest(
    val userId: String,
    @SerialName("Latitude")
    val latitude: Double,
    @SerialName("Longitude")
    val longitude: Double
)
