/*
 * Holds a status string plus an optional message and optional CustomerStats payload, all defaulted
 * for kotlinx serialization.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerStatsResponse(
    val status: String = "",
    val message: String? = null,
    val payload: CustomerStats? = null,
)
