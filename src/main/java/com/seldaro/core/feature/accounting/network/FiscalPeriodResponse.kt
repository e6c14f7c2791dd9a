/*
 * Serializable reply wrapper; the fiscal period payload becomes null when that field is missing.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.FiscalPeriod
import kotlinx.serialization.Serializable

@Serializable
data class FiscalPeriodResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: FiscalPeriod? = null
)
