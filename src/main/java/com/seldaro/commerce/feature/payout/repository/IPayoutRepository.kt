/*
 * Declares the payout state contract: three read-only StateFlows for accounts, schedule and
 * batches, each paired with a suspending emit that replaces the whole value.
 */
package com.seldaro.commerce.feature.payout.repository

import com.seldaro.core.feature.payout.model.PayoutAccount
import com.seldaro.core.feature.payout.model.PayoutBatch
import com.seldaro.core.feature.payout.model.PayoutSchedule
import kotlinx.coroutines.flow.StateFlow

public interface IPayoutRepository {
    public val accounts: StateFlow<List<PayoutAccount>>
    public suspend fun emitAccounts(value: List<PayoutAccount>)

    public val schedule: StateFlow<PayoutSchedule>
    public suspend fun emitSchedule(value: PayoutSchedule)

    public val batches: StateFlow<List<PayoutBatch>>
    public suspend fun emitBatches(value: List<PayoutBatch>)
}
