/*
 * Holds coordinates, label and URL taken from a map link.
 */
package com.seldaro.core.feature.gathering.model

/**
 * What a map URL yielded.
 */
data class ParsedMapLink(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val label: String = "",
    val url: String = "",
    val needsRedirect: Boolean = false,
) {
    /**
     * Null if either coordinate is missing or LatLng.orNull returns null.
     */
    val coordinates: LatLng? get() = latitude?.let { lat -> longitude?.let { LatLng.orNull(lat, it) } }
}
