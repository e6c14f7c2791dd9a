/*
 * Serializable point location where every field has a default, so JSON missing any key still
 * decodes.
 */
package com.seldaro.core.feature.address.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationCoordinate(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val type: String = "Point",
    val coordinates: String = ""
)
