/*
 * Serializable request body with a required gathering id and optional user, persona and side
 * fields that default to null.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class SetPersonaRequest(
    val gatheringId: String,
    val userId: String? = null,
    val persona: String? = null,
    val side: String? = null,
)
