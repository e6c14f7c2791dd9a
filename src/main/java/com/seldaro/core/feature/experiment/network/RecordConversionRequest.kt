/*
 * Serializable body for recording a conversion: experimentId, variantId and businessId must be
 * supplied, while userId and value fall back to defaults.
 */
package com.seldaro.core.feature.experiment.network

import kotlinx.serialization.Serializable

@Serializable
data class RecordConversionRequest(
    val experimentId: String,
    val variantId: String,
    val userId: String = "",
    val businessId: String,
    val value: Double = 0.0
)
