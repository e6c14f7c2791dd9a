/*
 * Models a reply carrying payout account views; every field has a default, so missing JSON keys
 * decode to empty values.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.feature.gathering.feature.gift.model.PayoutAccountView
import kotlinx.serialization.Serializable

@Serializable
data class GiftPayoutAccountListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<PayoutAccountView> = emptyList(),
)
