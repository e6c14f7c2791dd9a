/*
 * Serializable leaderboard query for one programId; page defaults to 1 and limit to 20.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardRequest(val programId: String = "", val page: Int = 1, val limit: Int = 20)
