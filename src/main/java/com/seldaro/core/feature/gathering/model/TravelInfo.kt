/*
 * Holds one guest's arrival, lodging and pickup details as a serializable value; every field
 * defaults to empty or false, so data with missing fields still decodes.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

/**
 * Dates stay plain strings with no format checked here, and pickupLocation and roomNumber are
 * stored whatever their flags say.
 */
@Serializable
data class TravelInfo(
    val arrivalDate: String = "",
    val departureDate: String = "",
    val arrivalMode: String = "",
    val arrivalDetails: String = "",        // رقم رحلة أو لوحة سيارة
    val hotelName: String = "",
    val hotelAddress: String = "",
    val needsPickup: Boolean = false,
    val pickupLocation: String = "",
    val notes: String = "",
    val needsAccommodation: Boolean = false,
    val roomNumber: String = "",
)
