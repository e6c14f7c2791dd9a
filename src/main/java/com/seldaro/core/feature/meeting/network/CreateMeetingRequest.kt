/*
 * Serializable request body of five strings, each required because none declares a default value.
 */
package com.seldaro.core.feature.meeting.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateMeetingRequest(
    val title: String,
    val description: String,
    val from: String,
    val to: String,
    val createdBy: String,
)
