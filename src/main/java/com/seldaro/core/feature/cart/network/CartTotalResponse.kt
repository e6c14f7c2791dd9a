/*
 * Holds a cart's total and item count decoded from JSON, reading the total through
 * MoneySerializer.
 */
package com.seldaro.core.feature.cart.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults, so an empty object decodes to a zero total and count.
 */
@Serializable
data class CartTotalResponse(
  @Serializable(with = MoneySerializer::class)
  val total: Money = Money.ZERO,
  val itemCount: Long = 0L,
)
