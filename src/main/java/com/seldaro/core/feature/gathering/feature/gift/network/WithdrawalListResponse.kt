/*
 * Serializable reply carrying status, message, event and a list of gift withdrawals; defaults let
 * absent fields decode as empty values.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.feature.gathering.feature.gift.model.GiftWithdrawal
import kotlinx.serialization.Serializable

@Serializable
data class WithdrawalListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<GiftWithdrawal> = emptyList()
)
