package com.seldaro.core.feature.returnpolicy.network

import com.seldaro.core.feature.returnpolicy.model.ReturnCondition
import kotlinx.serialization.Serializable

/**
 * Update Request
 */
@Serializable
data class UpdateReturnPolicyRequest(
    val id: String = "",
    val returnsAccepted: Boolean? = null,
    val returnWindowDays: Int? = null,
    val refundMethod: String? = null,
    val restockingFeePercent: Double? = null,
    val requiresReceipt: Boolean? = null,
    val requiresOriginalPackaging: Boolean? = null,
    val nonReturnableCategories: List<String>? = null,
    val policyText: String? = null,
    val exchangeWindowDays: Int? = null,
    val businessId: String? = null,
    val storeId: String? = null,
    val policyName: String? = null,
    val description: String? = null,
    val conditions: List<ReturnCondition>? = null,
    val isEnabled: Boolean? = null
)
