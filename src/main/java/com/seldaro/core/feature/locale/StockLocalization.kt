/*
 * Holds the label texts for stock screens, each defaulting to an English string.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields keep their defaults instead of failing.
 */
@Serializable
data class StockLocalization(
    val stocksTitle: String = "Stocks",
    val stockCreate: String = "Create Stock",
    val stockUpdate: String = "Update Stock",
)
