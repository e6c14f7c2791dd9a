/*
 * Serializable segment row of a label, three integer scores, a count and a percentage; every field
 * has a default, so decoding can omit any.
 */
package com.seldaro.core.feature.analytics.model

import kotlinx.serialization.Serializable

@Serializable
data class RfmSegment(
    val label: String = "",
    val recencyScore: Int = 0,
    val frequencyScore: Int = 0,
    val monetaryScore: Int = 0,
    val count: Int = 0,
    val percentage: Double = 0.0,
)
