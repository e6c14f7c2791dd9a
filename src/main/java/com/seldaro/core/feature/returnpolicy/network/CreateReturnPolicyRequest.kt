/*
 * Carries the settings for creating a store's return policy as a kotlinx.serialization data class,
 * with fixed defaults for the window, fee, receipt and packaging rules.
 */
package com.seldaro.core.feature.returnpolicy.network

import com.seldaro.core.feature.returnpolicy.model.ReturnCondition
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that lacks a key gives that default; for example,
 * a missing returnWindowDays becomes 30 and a missing exchangeWindowDays becomes 15.
 */
@Serializable
data class CreateReturnPolicyRequest(
    val businessId: String = "",
    val storeId: String = "",
    val returnsAccepted: Boolean = true,
    val returnWindowDays: Int = 30,
    val refundMethod: String = "ORIGINAL_PAYMENT",
    val restockingFeePercent: Double = 0.0,
    val requiresReceipt: Boolean = true,
    val requiresOriginalPackaging: Boolean = false,
    val nonReturnableCategories: List<String> = emptyList(),
    val policyText: String = "",
    val exchangeWindowDays: Int = 15,
    val policyName: String = "",
    val description: String = "",
    val conditions: List<ReturnCondition> = emptyList(),
    val isEnabled: Boolean = true,
)
