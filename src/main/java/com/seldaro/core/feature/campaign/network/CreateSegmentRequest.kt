/*
 * Serializable payload describing a new segment by a single criterion's type, operator and value.
 */
package com.seldaro.core.feature.campaign.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each timestamp default calls getCurrentDateTimeInISO separately when an instance is built, so
 * createdAt and updatedAt can differ slightly.
 */
@Serializable
data class CreateSegmentRequest(
    val businessId: String,
    val name: String,
    val description: String = "",
    val criteriaType: String,
    val criteriaOperator: String,
    val criteriaValue: String,
    val createdBy: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
)
