/*
 * Describes one shipping option: its name, fee, delivery estimate in days and whether it is
 * enabled, in a form kotlinx.serialization can encode.
 */
package com.seldaro.core.feature.shipping.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any absent field with it; fee is encoded through
 * MoneySerializer.
 */
@Serializable
data class ShippingMethod(
    val name          : String = "",
    @Serializable(with = MoneySerializer::class)
    val fee           : Money  = Money.ZERO,
    val estimatedDays : Int    = 0,
    val isEnabled     : Boolean = true,
)
