/*
 * Holds a decoded reply that lists fiscal periods.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.FiscalPeriod
import kotlinx.serialization.Serializable

/**
 * A reply with no payload decodes to an empty list rather than failing.
 */
@Serializable
data class FiscalPeriodListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<FiscalPeriod> = emptyList()
)
