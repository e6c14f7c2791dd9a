/*
 * Carries the body of an action on one return; every field has a default, so callers can set only
 * what an action needs.
 */
package com.seldaro.core.feature.returns.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ReturnActionRequest(
    val id: String = "",
    val businessId: String = "",
    val adminNotes: String = "",
    @kotlinx.serialization.Serializable(with = com.seldaro.core.feature.money.MoneySerializer::class)
    val refundAmount: com.seldaro.core.feature.money.Money = com.seldaro.core.feature.money.Money.ZERO,
    val trackingNumber: String = ""
)
