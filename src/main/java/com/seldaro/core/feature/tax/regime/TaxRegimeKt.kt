@file:JvmName("TaxRegimeKt")

package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.money.Money

/** Clamps a negative amount to zero. */
internal fun Money.coerceAtLeastZero(): Money = if (isNegative) Money.ZERO else this
