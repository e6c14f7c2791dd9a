/*
 * Serializable reply carrying status, message and event strings; an absent payload decodes to an
 * empty FxRate list.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.FxRate
import kotlinx.serialization.Serializable

@Serializable
data class FxRatesResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<FxRate> = emptyList(),
)
