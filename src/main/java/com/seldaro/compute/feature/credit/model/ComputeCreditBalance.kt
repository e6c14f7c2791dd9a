/*
 * Serializable credit balance for a business and user; every field has a default, so missing
 * values decode as empty strings or zero.
 */
package com.seldaro.compute.feature.credit.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class ComputeCreditBalance(
    val businessId: String = "",
    val userId: String = "",
    val balance: Long = 0,
    val freeTierBalance: Long = 0,
    val paidBalance: Long = 0,
    val lifetimeUsed: Long = 0,
    val freeTierResetsAt: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
