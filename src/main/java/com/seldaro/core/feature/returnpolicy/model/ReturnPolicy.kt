/*
 * Holds a store's return and exchange settings as a serializable value, with defaults describing a
 * policy that accepts returns within thirty days.
 */
package com.seldaro.core.feature.returnpolicy.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them,
 * and restockingFeePercent starts at 0.0 unless given.
 */
@Serializable
data class ReturnPolicy(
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
) : BaseDataClass()
