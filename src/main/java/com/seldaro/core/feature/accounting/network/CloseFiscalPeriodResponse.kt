/*
 * Serializable reply to closing a fiscal period; an absent payload decodes as null and an absent
 * openingBalancesCreated decodes as zero.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.FiscalPeriod
import kotlinx.serialization.Serializable

@Serializable
data class CloseFiscalPeriodResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: FiscalPeriod? = null,
    val openingBalancesCreated: Int = 0
)
