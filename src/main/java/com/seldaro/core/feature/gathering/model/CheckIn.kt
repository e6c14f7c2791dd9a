/*
 * Serializable check-in record for an attendee at a gathering event; every field has a default, so
 * decoding fills any field the input omits.
 */
package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class CheckIn(
    val gatheringId: String = "",
    val eventId: String = "",
    val attendeeId: String = "",
    val attendeeName: String = "",
    val checkedInAt: Long = 0,
    val checkedInBy: String = "",
    val method: CheckInMethod = CheckInMethod.QR_SCAN,
    val headCount: Int = 0,
) : BaseDataClass()
