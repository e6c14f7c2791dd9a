/*
 * Serializable wrapper for a list of payout schedules, whose payload is null when the field is
 * missing.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.model.PayoutSchedule
import kotlinx.serialization.Serializable

@Serializable
internal data class PayoutScheduleListResponse(val payload: List<PayoutSchedule>? = null)
