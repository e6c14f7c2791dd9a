package com.seldaro.ai.ai.catalog

import kotlinx.serialization.Serializable

/**
 * Click-through acceptance of a dynamic download's license, kept for the
 * audit trail.
 */
@Serializable
data class LicenseAcceptance(
    val modelId: String,
    val license: String,
    val acceptedAtEpochMs: Long,
    val sourceId: String,
    val sourceUrl: String? = null,
)
