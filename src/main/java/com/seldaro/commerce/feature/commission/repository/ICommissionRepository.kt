/*
 * Declares the commission store contract: three read-only state flows for rules, earnings and
 * payouts. Each flow is replaced as a whole list by its suspending emit method.
 */
package com.seldaro.commerce.feature.commission.repository

import com.seldaro.core.feature.commission.model.CommissionEarning
import com.seldaro.core.feature.commission.model.CommissionRule
import com.seldaro.core.feature.commission.model.Payout
import kotlinx.coroutines.flow.StateFlow

interface ICommissionRepository {
    val allRules: StateFlow<List<CommissionRule>>
    val allEarnings: StateFlow<List<CommissionEarning>>
    val allPayouts: StateFlow<List<Payout>>
    suspend fun emitAllRules(value: List<CommissionRule>)
    suspend fun emitAllEarnings(value: List<CommissionEarning>)
    suspend fun emitAllPayouts(value: List<Payout>)
}
