/*
 * Holds one serializable leaderboard row; fields absent when decoding take their defaults of empty
 * strings or zero.
 */
package com.seldaro.core.feature.program.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(
    val userId: String = "",
    val displayName: String = "",
    val progress: Int = 0,
    val completedAt: String = "",
    val rank: Int = 0
)
