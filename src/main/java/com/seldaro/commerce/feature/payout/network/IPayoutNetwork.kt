/*
 * Declares callback-style payout operations for accounts, batches and schedules, each taking a
 * request object and reporting through an onResult function instead of a return value. Create,
 * delete, retrieve and update exist for all three resources, while listing exists for accounts and
 * batches but not schedules. Delete, list and retrieve share one retrieve-request type per
 * resource, so the same request shape names the target for reads and removals. Every callback
 * receives a nullable response, so callers must handle null.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.feature.payout.network.CreatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.CreatePayoutScheduleRequest
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.PayoutAccountListResponse
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
import com.seldaro.core.feature.payout.network.PayoutBatchListResponse
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
import com.seldaro.core.feature.payout.network.RetrievePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest

/**
 * Marked internal, so implementations and callers must live in the same Kotlin module.
 */
internal interface IPayoutNetwork {
    /**
     * The result arrives through onResult as the account action response, the same type that
     * retrieve, update and delete use for accounts.
     */
    fun createAccount(
        request: CreatePayoutAccountRequest,
        onResult: (PayoutAccountActionResponse?) -> Unit,
    )

    fun createBatch(
        request: CreatePayoutBatchRequest,
        onResult: (PayoutBatchActionResponse?) -> Unit,
    )

    fun createSchedule(
        request: CreatePayoutScheduleRequest,
        onResult: (PayoutScheduleActionResponse?) -> Unit,
    )

    fun deleteAccount(
        request: RetrievePayoutAccountRequest,
        onResult: (PayoutAccountActionResponse?) -> Unit,
    )

    fun deleteBatch(
        request: RetrievePayoutBatchRequest,
        onResult: (PayoutBatchActionResponse?) -> Unit,
    )

    fun deleteSchedule(
        request: RetrievePayoutScheduleRequest,
        onResult: (PayoutScheduleActionResponse?) -> Unit,
    )

    /**
     * Delivers a list response type distinct from the single-item action response, though it takes
     * the same request type as retrieveAccount.
     */
    fun listAccounts(request: RetrievePayoutAccountRequest, onResult: (PayoutAccountListResponse?) -> Unit)

    fun listBatches(request: RetrievePayoutBatchRequest, onResult: (PayoutBatchListResponse?) -> Unit)

    fun retrieveAccount(
        request: RetrievePayoutAccountRequest,
        onResult: (PayoutAccountActionResponse?) -> Unit,
    )

    fun retrieveBatch(
        request: RetrievePayoutBatchRequest,
        onResult: (PayoutBatchActionResponse?) -> Unit,
    )

    fun retrieveSchedule(
        request: RetrievePayoutScheduleRequest,
        onResult: (PayoutScheduleActionResponse?) -> Unit,
    )

    fun updateAccount(
        request: UpdatePayoutAccountRequest,
        onResult: (PayoutAccountActionResponse?) -> Unit,
    )

    fun updateBatch(
        request: UpdatePayoutBatchRequest,
        onResult: (PayoutBatchActionResponse?) -> Unit,
    )

    fun updateSchedule(
        request: UpdatePayoutScheduleRequest,
        onResult: (PayoutScheduleActionResponse?) -> Unit,
    )
}
