/*
 * Serializable trial balance request where only businessId is required; every other filter
 * defaults to an empty string or false when omitted.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class TrialBalanceRequest(
    val businessId: String,
    val asOfDate: String = "",
    val fiscalPeriodId: String = "",
    val includeZeroBalance: Boolean = false,
    val comparativePeriodId: String = "",
)
