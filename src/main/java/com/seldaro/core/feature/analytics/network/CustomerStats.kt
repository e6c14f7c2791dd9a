/*
 * Serializable customer counts and growth percentage, each defaulting to zero when its key is
 * missing.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerStats(
    val total: Long = 0,
    val newThisPeriod: Long = 0,
    val growthPct: Double = 0.0,
)
