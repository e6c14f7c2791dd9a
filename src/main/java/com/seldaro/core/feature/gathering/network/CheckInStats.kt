/*
 * Carries one event's check-in counts, by invitation and by head, plus recent check-ins.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.CheckIn
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults: zero, or an empty list.
 */
@Serializable
data class CheckInStats(
    val eventId: String = "",
    val totalInvited: Int = 0,
    val checkedIn: Int = 0,
    val pending: Int = 0,
    val invitedHeads: Int = 0,
    val checkedInHeads: Int = 0,
    val pendingHeads: Int = 0,
    val recentCheckIns: List<CheckIn> = emptyList(),
)
