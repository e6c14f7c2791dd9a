package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Request body of the attendee-group `/add-members` and `/remove-members` calls.
 */
@Serializable
data class ModifyGroupMembersRequest(
    val groupId: String,
    val attendeeIds: List<String> = emptyList(),
)
