/*
 * Carries optional filter and paging values for a request listing bookings, serialized with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a decoded payload may omit any of them.
 */
@Serializable
data class RetrieveAllBookingsRequest(
    val businessId: String? = null,
    val storeId: String? = null,
    val customerId: String? = null,
    val providerId: String? = null,
    val status: String? = null,
    val bookingDate: String? = null,
    val fromDate: String? = null,
    val toDate: String? = null,
    val page: Int? = null,
    val limit: Int? = null
)
