/*
 * Response envelope of status, message and event strings around a list of HedgeRelationship
 * entries.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.HedgeRelationship
import kotlinx.serialization.Serializable

/**
 * Payload defaults to an empty list, so a missing payload decodes without needing a null check.
 */
@Serializable
data class HedgeListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<HedgeRelationship> = emptyList()
)
