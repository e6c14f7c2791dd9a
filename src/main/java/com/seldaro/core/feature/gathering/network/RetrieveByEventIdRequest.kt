/*
 * Serializable wrapper holding a single event identifier, encoded under the key eventId.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveByEventIdRequest(
    val eventId: String
)
