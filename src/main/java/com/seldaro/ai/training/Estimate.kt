package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A memory and disk estimate for a training run. */
@Serializable
data class Estimate(
    @SerialName("peak_bytes") val peakBytes: Long,
    @SerialName("disk_bytes") val diskBytes: Long,
    @SerialName("param_count") val paramCount: Long? = null,
    val confidence: EstimateConfidence,
    val basis: String,
)

/** How far an [Estimate] can be trusted. */
@Serializable
enum class EstimateConfidence {
    @SerialName("low") LOW,
    @SerialName("medium") MEDIUM,
    @SerialName("high") HIGH,
}
