/*
 * Serializable check-in payload linking an attendee to a gathering and event; method defaults to
 * QR_SCAN and headCount to 0.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class ScanCheckInRequest(
    val gatheringId: String,
    val eventId: String,
    val attendeeId: String,
    val method: String = "QR_SCAN",
    val headCount: Int = 0
)
