/*
 * Serializable counters for attendees, photos, events and today's check-ins; every field defaults
 * to zero, so absent fields decode as 0.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
data class GatheringStats(
    val totalAttendees: Int = 0,
    val confirmedAttendees: Int = 0,
    val declinedAttendees: Int = 0,
    val pendingAttendees: Int = 0,
    val totalPhotos: Int = 0,
    val totalEvents: Int = 0,
    val checkedInToday: Int = 0,
)
