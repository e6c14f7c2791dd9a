package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.LeaderboardEntry
import kotlinx.serialization.Serializable

/**
 * Envelope: `{"status":..., "message":..., "event":..., "payload":[LeaderboardEntry...]}`.
 * Missing fields fall back to empty values.
 */
@Serializable
data class ProgramLeaderboardResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<LeaderboardEntry> = emptyList(),
)
