/*
 * Serializable request carrying one live update for a gathering: its type, content, priority,
 * target groups and expiry.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.LiveUpdateType
import com.seldaro.core.feature.gathering.model.UpdatePriority
import kotlinx.serialization.Serializable

/**
 * Only gatheringId and title have no default, so decoded input may leave out every other field and
 * get its listed default.
 */
@Serializable
data class BroadcastUpdateRequest(
    val gatheringId: String,
    val eventId: String = "",
    val type: LiveUpdateType = LiveUpdateType.ANNOUNCEMENT,
    val title: String,
    val message: String = "",
    val imageUrl: String = "",
    val priority: UpdatePriority = UpdatePriority.NORMAL,
    val targetGroupIds: List<String> = emptyList(),
    val expiresAt: Long = 0L,
)
