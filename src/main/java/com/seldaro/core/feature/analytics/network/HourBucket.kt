package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

/** The order count in one hour bucket. */
@Serializable
data class HourBucket(
    val hour: Int = 0,
    val orders: Int = 0,
)
