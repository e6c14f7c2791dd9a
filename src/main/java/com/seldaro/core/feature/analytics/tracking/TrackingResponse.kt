/*
 * Models a decoded tracking reply's success flag, accepted count and message, each defaulting when
 * absent.
 */
package com.seldaro.core.feature.analytics.tracking

import kotlinx.serialization.Serializable

@Serializable
data class TrackingResponse(
    val success: Boolean = false,
    val accepted: Int = 0,
    val message: String = "",
)
