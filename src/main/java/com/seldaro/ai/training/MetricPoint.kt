/*
 * Holds one serializable training metric sample at a step; each measurement is optional and
 * defaults to null.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MetricPoint(
    val step: Long,
    val kind: String,
    val loss: Double? = null,
    val lr: Double? = null,
    @SerialName("grad_norm") val gradNorm: Double? = null,
    @SerialName("tok_per_s") val tokPerSec: Double? = null,
)
