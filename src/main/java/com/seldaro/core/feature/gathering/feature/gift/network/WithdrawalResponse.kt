/*
 * Models a serializable server reply with status, message, event and an optional gift withdrawal
 * payload.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.feature.gathering.feature.gift.model.GiftWithdrawal
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing from the reply.
 */
@Serializable
data class WithdrawalResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: GiftWithdrawal? = null
)
