/*
 * Serializable order-series reply, in which a missing status, message or payload falls back to its
 * empty default.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderSeriesResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<OrderPoint> = emptyList()
)
