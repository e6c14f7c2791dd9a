/*
 * Keeps the latest commission rules, earnings and payouts in memory as three separate state flows.
 * Callers observe them read-only and replace a whole list through the matching emit method, while
 * clear resets all three to empty lists at once.
 */
package com.seldaro.commerce.feature.commission.repository

import com.seldaro.core.feature.commission.model.CommissionEarning
import com.seldaro.core.feature.commission.model.CommissionRule
import com.seldaro.core.feature.commission.model.Payout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CommissionRepository : ICommissionRepository {
    /**
     * The public getter exposes this as a read-only StateFlow. Emitting a list equal to the
     * current one does not notify collectors, because StateFlow compares values by equality.
     */
    private val _allRules = MutableStateFlow<List<CommissionRule>>(mutableListOf())
    override val allRules: StateFlow<List<CommissionRule>> get() = _allRules

    private val _allEarnings = MutableStateFlow<List<CommissionEarning>>(mutableListOf())
    override val allEarnings: StateFlow<List<CommissionEarning>> get() = _allEarnings

    private val _allPayouts = MutableStateFlow<List<Payout>>(mutableListOf())
    override val allPayouts: StateFlow<List<Payout>> get() = _allPayouts

    override suspend fun emitAllRules(value: List<CommissionRule>) { _allRules.emit(value) }
    override suspend fun emitAllEarnings(value: List<CommissionEarning>) { _allEarnings.emit(value) }
    override suspend fun emitAllPayouts(value: List<Payout>) { _allPayouts.emit(value) }

    /**
     * Not part of the interface, so only callers holding the concrete type can reach it. It sets
     * values directly, without suspending, so it works outside a coroutine.
     */
    fun clear() {
        _allRules.value = mutableListOf()
        _allEarnings.value = mutableListOf()
        _allPayouts.value = mutableListOf()
    }
}
