/*
 * Decodes a time-slot list reply; missing fields fall back to empty strings and a null payload.
 */
package com.seldaro.core.feature.booking.network

import com.seldaro.core.feature.booking.model.TimeSlot
import kotlinx.serialization.Serializable

@Serializable
data class TimeSlotListResponse(
  val status: String = "",
  val message: String = "",
  val payload: List<TimeSlot>? = null
)
