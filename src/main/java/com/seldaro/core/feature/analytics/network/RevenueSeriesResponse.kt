/*
 * Holds a decoded revenue series reply: status text, optional message and revenue points.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when the reply leaves a field out.
 */
@Serializable
data class RevenueSeriesResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<RevenuePoint> = emptyList()
)
