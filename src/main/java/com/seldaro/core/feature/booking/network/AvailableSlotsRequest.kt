package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

// ── Available Slots ───────────────────────────────────────────────────────────

@Serializable
data class AvailableSlotsRequest(
    val businessId: String,
    val storeId: String? = null,
    val serviceId: String,
    val date: String,
    val providerId: String? = null
)
