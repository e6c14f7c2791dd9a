/*
 * Reply to creating a commission rule: status, message and the created rule, null when absent.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.CommissionRule
import kotlinx.serialization.Serializable

@Serializable
data class CreateCommissionRuleResponse(
    val status: String = "",
    val message: String = "",
    val payload: CommissionRule? = null
)
