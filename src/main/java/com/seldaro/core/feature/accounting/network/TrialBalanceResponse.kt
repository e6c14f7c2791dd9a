/*
 * Serializable response envelope with status, message and event strings; payload defaults to null,
 * so a reply without a report still decodes.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.TrialBalanceReport
import kotlinx.serialization.Serializable

@Serializable
data class TrialBalanceResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: TrialBalanceReport? = null,
)
