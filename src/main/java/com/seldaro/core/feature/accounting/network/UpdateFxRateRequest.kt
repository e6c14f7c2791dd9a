/*
 * Carries an updated exchange rate between two currencies, identified by id, as a serializable
 * request body.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * When decoding, absent source or rateType fields take the values MANUAL and SPOT.
 */
@Serializable
data class UpdateFxRateRequest(
    val id: String,
    val baseCurrency: String,
    val counterCurrency: String,
    val rate: Double,
    val rateDate: String,
    val source: String = "MANUAL",
    val rateType: String = "SPOT",
)
