/*
 * Serializable result of a payout schedule action, where an absent status or message becomes an
 * empty string and an absent payload becomes null.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.payout.model.PayoutSchedule
import kotlinx.serialization.Serializable

@Serializable
internal data class PayoutScheduleActionResponse(val status: String = "", val message: String = "", val payload: PayoutSchedule? = null)
