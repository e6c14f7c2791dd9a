/*
 * Implements the payout contract with one private MutableStateFlow per value, exposed only as
 * read-only StateFlow, so state changes only through the emit methods and clear. The lists start
 * empty and the schedule starts as a default PayoutSchedule.
 */
package com.seldaro.commerce.feature.payout.repository

import com.seldaro.core.feature.payout.model.PayoutAccount
import com.seldaro.core.feature.payout.model.PayoutBatch
import com.seldaro.core.feature.payout.model.PayoutSchedule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds payout account, schedule, and batch state as `StateFlow`s.
 */
public class PayoutRepository : IPayoutRepository {

    private val _accounts = MutableStateFlow<List<PayoutAccount>>(emptyList())
    override val accounts: StateFlow<List<PayoutAccount>> = _accounts

    override suspend fun emitAccounts(value: List<PayoutAccount>) {
        _accounts.emit(value)
    }

    private val _schedule = MutableStateFlow(PayoutSchedule())
    override val schedule: StateFlow<PayoutSchedule> = _schedule

    override suspend fun emitSchedule(value: PayoutSchedule) {
        _schedule.emit(value)
    }

    private val _batches = MutableStateFlow<List<PayoutBatch>>(emptyList())
    override val batches: StateFlow<List<PayoutBatch>> = _batches

    override suspend fun emitBatches(value: List<PayoutBatch>) {
        _batches.emit(value)
    }

    /**
     * Resets all three flows to their starting values by plain assignment, so it can be called
     * outside a coroutine; collectors of any flow whose value changes see the reset.
     */
    public fun clear() {
        _accounts.value = emptyList()
        _schedule.value = PayoutSchedule()
        _batches.value = emptyList()
    }
}
