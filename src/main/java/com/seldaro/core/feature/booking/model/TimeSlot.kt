/*
 * Holds one slot's provider, store, service, time and capacity data as a serializable value, with
 * a default for every field.
 */
package com.seldaro.core.feature.booking.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx decoding accept input that leaves out any field.
 */
@Serializable
data class TimeSlot(
    val slotId: String = "",
    val providerId: String = "",
    val date: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val isAvailable: Boolean = true,
    val bookingId: String = "",
    val maxBookings: Int = 1,
    val currentBookings: Int = 0,
    val businessId: String = "",
    val storeId: String = "",
    val serviceId: String = "",
    val durationMinutes: Int = 0,
) : BaseDataClass()
