package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * The privacy-safe location of a gathering: the place label, coarse city/state, an address line, a combined
 * display line, and whether directions and an online stream exist.
 */
@Serializable
data class PublicPlace(
    val kind: String = "UNSET",
    val label: String = "",
    val addressLine: String = "",          // used only when explicitly PUBLIC
    val city: String = "",
    val state: String = "",
    val displayLine: String = "",
    val directionsAvailable: Boolean = false,
    val online: Boolean = false,
)
