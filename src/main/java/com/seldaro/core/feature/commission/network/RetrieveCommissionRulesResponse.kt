/*
 * Serializable reply with a status, a message and a list of commission rules; the defaults let a
 * body with missing keys still decode, as empty values.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.CommissionRule
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCommissionRulesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<CommissionRule> = emptyList(),
)
