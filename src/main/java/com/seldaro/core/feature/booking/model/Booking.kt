/*
 * Holds one booking as an immutable, serializable record. Every property has a default, so a
 * booking can be built or decoded with only some fields present. The two Money amounts are encoded
 * through MoneySerializer rather than the default encoding.
 */
package com.seldaro.core.feature.booking.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Status, booking type, location type, payment status and cancellation policy are plain strings,
 * so any text is accepted. An unset booking starts as PENDING, SCHEDULED, AT_STORE, payment
 * PENDING and policy FREE, while IDs, dates and times default to empty strings and numbers to
 * zero.
 */
@Serializable
data class Booking(
    val businessId: String = "",
    val storeId: String = "",
    val customerId: String = "",
    val serviceId: String = "",
    val providerId: String = "",
    val bookingDate: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val durationMinutes: Int = 0,
    val status: String = "PENDING",
    val bookingType: String = "SCHEDULED",
    val locationType: String = "AT_STORE",
    val customerAddress: String = "",
    val customerLatitude: Double = 0.0,
    val customerLongitude: Double = 0.0,
    val notes: String = "",
    @Serializable(with = MoneySerializer::class)
    val totalAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val advancePaid: Money = Money.ZERO,
    val paymentStatus: String = "PENDING",
    val rating: Double = 0.0,
    val review: String = "",
    val cancellationReason: String = "",
    val rescheduledFrom: String = "",
    val serviceName: String = "",
    val timeSlotId: String = "",
    val cancellationPolicy: String = "FREE",
    val refundAmount: Double = 0.0,
    val currency: String = "INR",
    val ratedAt: String = "",
) :  BaseDataClass()
