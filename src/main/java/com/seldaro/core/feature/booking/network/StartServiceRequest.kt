/*
 * Serializable request carrying a single required, non-null booking identifier.
 */
package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

@Serializable
data class StartServiceRequest(
    val bookingId: String,
)
