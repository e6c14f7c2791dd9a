/*
 * Serializable delivery zone: a name, a radius in kilometres, a Money fee and estimated minutes.
 */
package com.seldaro.core.feature.shipping.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class DeliveryZone(
    val name: String = "",
    val radiusKm: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val fee: Money = Money.ZERO,
    val estimatedMinutes: Int = 0
)
