/*
 * Pairs an amount in minor units, a currency code and a grouping rule with the expected numeric
 * text and a reason.
 */
package com.seldaro.core.feature.money

@Suppress("LongParameterList")
data class MoneyGoldenCase(
    val minorUnits: Long,
    val currencyCode: String,
    val grouping: MoneyGrouping,
    val expectedNumeric: String,
    val why: String,
)
