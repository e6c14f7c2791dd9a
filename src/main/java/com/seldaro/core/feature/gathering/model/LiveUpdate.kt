/*
 * Describes one live update for a gathering's event: its kind, priority, text, optional image,
 * target groups and expiry time.
 */
package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields and the no-argument
 * constructor builds an empty announcement.
 */
@Serializable
data class LiveUpdate(
    val gatheringId: String = "",
    val eventId: String = "",
    val type: LiveUpdateType = LiveUpdateType.ANNOUNCEMENT,
    val title: String = "",
    val message: String = "",
    val imageUrl: String = "",
    val priority: UpdatePriority = UpdatePriority.NORMAL,
    val targetGroupIds: List<String> = emptyList(),
    val expiresAt: Long = 0L,
) : BaseDataClass()
