package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Request body of the attendee-group `/update` call. Only groupId is required; a null field is
 * left unchanged.
 */
@Serializable
data class UpdateAttendeeGroupRequest(
    val groupId: String,
    val name: String? = null,
    val affiliation: String? = null,
    val color: String? = null,
    val description: String? = null,
)
