package com.seldaro.core.feature.analytics.model

import kotlinx.serialization.Serializable

/** A single point in a time-series trend. */
@Serializable
data class TrendPoint(
    val date: String = "",
    val value: Double = 0.0,
)
