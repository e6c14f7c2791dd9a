/*
 * Serializable request carrying three optional identifiers, each null unless set.
 */
package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBookingRequest(
    val bookingId: String? = null,
    val businessId: String? = null,
    val customerId: String? = null,
)
