/*
 * Decodes check-in stats replies; missing keys fall back to empty strings and a null payload.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckInStatsResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: CheckInStats? = null,
)
