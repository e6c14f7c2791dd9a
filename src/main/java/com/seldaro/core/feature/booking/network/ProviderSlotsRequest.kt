/*
 * Asks for one provider's time slots on a given date; businessId defaults to null, so callers may
 * omit it.
 */
package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

@Serializable
data class ProviderSlotsRequest(
    val providerId: String,
    val date: String,
    val businessId: String? = null
)
