/*
 * Declares the commission client contract, offering each of nine operations on rules, earnings and
 * payouts in two forms. One is a callback method that takes a nullable response handler and
 * returns nothing; the other is a suspend *Async method that returns a Result. CommissionNetwork
 * implements both sets: its callback methods run on a background scope, and its Async methods give
 * either a decoded response or an ApiError failure.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionEarningResponse
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleResponse
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.CreatePayoutResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesResponse
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsResponse
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleResponse
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusResponse
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusResponse

/**
 * Callers can depend on this type instead of CommissionNetwork. shared() in that class returns the
 * concrete type it resolves from Koin.
 */
interface ICommissionNetwork {

    /**
     * A callback signature gives no way to cancel or await. In CommissionNetwork the call returns
     * before onResult runs in a coroutine on Dispatchers.Default.
     */
    fun createRule(
        request: CreateCommissionRuleRequest,
        onResult: (CreateCommissionRuleResponse?) -> Unit
    )

    fun retrieveRules(
        request: RetrieveCommissionRulesRequest,
        onResult: (RetrieveCommissionRulesResponse?) -> Unit
    )

    /**
     * A null passed to onResult carries no reason. The CommissionNetwork version passes null alike
     * for HTTP errors, blank or null bodies and transport failures.
     */
    fun updateRule(
        request: UpdateCommissionRuleRequest,
        onResult: (UpdateCommissionRuleResponse?) -> Unit
    )

    fun createEarning(
        request: CreateCommissionEarningRequest,
        onResult: (CreateCommissionEarningResponse?) -> Unit
    )

    fun retrieveEarnings(
        request: RetrieveCommissionEarningsRequest,
        onResult: (RetrieveCommissionEarningsResponse?) -> Unit
    )

    fun updateEarningStatus(
        request: UpdateEarningStatusRequest,
        onResult: (UpdateEarningStatusResponse?) -> Unit
    )

    fun createPayout(
        request: CreatePayoutRequest,
        onResult: (CreatePayoutResponse?) -> Unit
    )

    fun retrievePayouts(
        request: RetrievePayoutsRequest,
        onResult: (RetrievePayoutsResponse?) -> Unit
    )

    fun updatePayoutStatus(
        request: UpdatePayoutStatusRequest,
        onResult: (UpdatePayoutStatusResponse?) -> Unit
    )

    /**
     * Result-returning counterparts of the callback methods. CommissionNetwork's versions rethrow
     * cancellation instead of wrapping it in a failure.
     */
    suspend fun createRuleAsync(request: CreateCommissionRuleRequest): Result<CreateCommissionRuleResponse>

    suspend fun updateRuleAsync(request: UpdateCommissionRuleRequest): Result<UpdateCommissionRuleResponse>

    suspend fun retrieveRulesAsync(request: RetrieveCommissionRulesRequest): Result<RetrieveCommissionRulesResponse>

    suspend fun createEarningAsync(request: CreateCommissionEarningRequest): Result<CreateCommissionEarningResponse>

    /**
     * In CommissionNetwork, a non-2xx status, a blank body and an undecodable body each give a
     * distinct ApiError failure.
     */
    suspend fun updateEarningStatusAsync(request: UpdateEarningStatusRequest): Result<UpdateEarningStatusResponse>

    suspend fun retrieveEarningsAsync(request: RetrieveCommissionEarningsRequest): Result<RetrieveCommissionEarningsResponse>

    suspend fun createPayoutAsync(request: CreatePayoutRequest): Result<CreatePayoutResponse>

    suspend fun updatePayoutStatusAsync(request: UpdatePayoutStatusRequest): Result<UpdatePayoutStatusResponse>

    suspend fun retrievePayoutsAsync(request: RetrievePayoutsRequest): Result<RetrievePayoutsResponse>
}
