/*
 * Payout record for the network layer, with the amount held in whole paise.
 */
package com.seldaro.core.feature.revenueoverview.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a field is absent.
 */
@Serializable
data class RecentPayout(
    val businessId: String = "",
    val merchantName: String = "",
    val amountPaise: Long = 0L,
    val status: String = "",
    val createdAt: String = ""
)
