/*
 * Serializable request body holding only a businessId string, required because it has no default.
 */
package com.seldaro.core.feature.meeting.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveMeetingRequest(
    val businessId: String
)
