/*
 * Serializable envelope carrying status, message and event strings plus an optional
 * BalanceSheetReport payload that defaults to null.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BalanceSheetReport
import kotlinx.serialization.Serializable

@Serializable
data class BalanceSheetResponse(
    val status : String, val message: String, val event: String,
    val payload: BalanceSheetReport? = null
)
