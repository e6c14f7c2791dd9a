package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * Feature toggles for a gathering.
 */
@Serializable
public data class GatheringFeatures(
    val chatEnabled: Boolean = true,
    val photosEnabled: Boolean = true,
    val liveUpdatesEnabled: Boolean = true,
    val attendeeListVisible: Boolean = true,
    val rsvpEnabled: Boolean = true,
    val checkInEnabled: Boolean = false,
    val customFeatures: Map<String, Boolean> = emptyMap(),
)
