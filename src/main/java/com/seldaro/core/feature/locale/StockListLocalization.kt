/*
 * Serializable holder for one title string, which defaults to "Stocks" when decoded input omits
 * it.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

@Serializable
data class StockListLocalization(
    val stockListTitle: String = "Stocks"
)
