package com.seldaro.commerce.feature.payout.network

import kotlinx.serialization.Serializable

/** Body of RETRIEVE_PAYOUT_SCHEDULE: the schedule by id, or the business's schedule. */
@Serializable
data class RetrievePayoutScheduleRequest(
    val id: String = "",
    val businessId: String = "",
)
