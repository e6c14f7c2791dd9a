package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/** Self check-in of [userId] at a business/store, with an optional location text. */
@Serializable
data class CheckInRequest(
    val userId: String,
    val businessId: String,
    val storeId: String,
    val location: String = "",
)
