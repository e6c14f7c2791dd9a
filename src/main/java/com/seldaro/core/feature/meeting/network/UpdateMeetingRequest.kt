/*
 * Request body for updating a meeting; none of its five string fields has a default, so decoding
 * requires each one.
 */
package com.seldaro.core.feature.meeting.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMeetingRequest(
    val id: String,
    val name: String,
    val description: String,
    val status: String,
    val reason: String
)
