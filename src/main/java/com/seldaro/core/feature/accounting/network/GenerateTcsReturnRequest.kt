/*
 * Serializable TCS return request; all five string fields, including TAN, quarter and financial
 * year, have no defaults and must be given.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateTcsReturnRequest(val businessId: String, val fiscalPeriodId: String, val tan: String, val quarter: String, val financialYear: String)
