/*
 * Describes an impression report; only userId has a default, so the other three ids are required.
 */
package com.seldaro.core.feature.experiment.network

import kotlinx.serialization.Serializable

@Serializable
data class RecordImpressionRequest(
    val experimentId: String,
    val variantId: String,
    val userId: String = "",
    val businessId: String
)
