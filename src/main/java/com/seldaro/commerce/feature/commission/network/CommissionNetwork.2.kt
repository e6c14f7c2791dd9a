package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.di.SeldaroKoin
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
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Coroutine-backed client for commission rules, earnings and payouts.
 * Each call runs in the background and delivers its response to the given callback.
 */
public class CommissionNetwork : ICommissionNetwork {

    public companion object {

        /**
         * This resolves from the Koin root scope on every call, so whether callers share one
         * instance depends on how CommissionNetwork is registered there.
         */
        public fun shared(): CommissionNetwork {
            // Referencing SeldaroKoin runs that object's initializer, if it has not run yet,
            // before the global Koin instance is read.
            val koin = SeldaroKoin
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<CommissionNetwork>()
        }

    }

    /**
     * Requests are encoded with the shared AppJson configuration. Changing it changes the body of
     * every commission call.
     */
    public val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed call from cancelling the scope or other calls in flight.
     * Dispatchers.Default means every onResult runs on a background thread, so callers must switch
     * threads themselves for UI work. The handler only sees exceptions that escape a launch, such
     * as one thrown by a callback.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CommissionNetwork"))

    /**
     * This returns at once. Each method below follows the same pattern and only changes the route
     * and the response types.
     */
    override fun createRule(
        request: CreateCommissionRuleRequest,
        onResult: (CreateCommissionRuleResponse) -> Unit,
    ) {
        scope.launch {
            // The request is encoded inside the try, so a serialization error and a transport
            // error both arrive as a Failure, never as a thrown exception.
            val response = try {
                CreateCommissionRuleResponse.Success(doPost(CommissionRoutes.PATH_RULES_CREATE, json.encodeToString(request)))
            } catch (t: Throwable) {
                CreateCommissionRuleResponse.Failure(ApiError.fromThrowable(t))
            }
            // The callback sits outside the try. An exception it throws is not turned into a
            // Failure and does not make it run a second time. It goes to the scope's logging
            // handler instead.
            onResult(response)
        }
    }

    override fun updateRule(
        request: UpdateCommissionRuleRequest,
        onResult: (UpdateCommissionRuleResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                UpdateCommissionRuleResponse.Success(doPost(CommissionRoutes.PATH_RULES_UPDATE, json.encodeToString(request)))
            } catch (t: Throwable) {
                UpdateCommissionRuleResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

    override fun retrieveRules(
        request: RetrieveCommissionRulesRequest,
        onResult: (RetrieveCommissionRulesResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                RetrieveCommissionRulesResponse.Success(doPost(CommissionRoutes.PATH_RULES_RETRIEVE, json.encodeToString(request)))
            } catch (t: Throwable) {
                RetrieveCommissionRulesResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

    override fun createEarning(
        request: CreateCommissionEarningRequest,
        onResult: (CreateCommissionEarningResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                CreateCommissionEarningResponse.Success(doPost(CommissionRoutes.PATH_EARNINGS_CREATE, json.encodeToString(request)))
            } catch (t: Throwable) {
                CreateCommissionEarningResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

    override fun updateEarningStatus(
        request: UpdateEarningStatusRequest,
        onResult: (UpdateEarningStatusResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                UpdateEarningStatusResponse.Success(doPost(CommissionRoutes.PATH_EARNINGS_UPDATE_STATUS, json.encodeToString(request)))
            } catch (t: Throwable) {
                UpdateEarningStatusResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

    override fun retrieveEarnings(
        request: RetrieveCommissionEarningsRequest,
        onResult: (RetrieveCommissionEarningsResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                RetrieveCommissionEarningsResponse.Success(doPost(CommissionRoutes.PATH_EARNINGS_RETRIEVE, json.encodeToString(request)))
            } catch (t: Throwable) {
                RetrieveCommissionEarningsResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

    override fun createPayout(
        request: CreatePayoutRequest,
        onResult: (CreatePayoutResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                CreatePayoutResponse.Success(doPost(CommissionRoutes.PATH_PAYOUTS_CREATE, json.encodeToString(request)))
            } catch (t: Throwable) {
                CreatePayoutResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

    override fun updatePayoutStatus(
        request: UpdatePayoutStatusRequest,
        onResult: (UpdatePayoutStatusResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                UpdatePayoutStatusResponse.Success(doPost(CommissionRoutes.PATH_PAYOUTS_UPDATE_STATUS, json.encodeToString(request)))
            } catch (t: Throwable) {
                UpdatePayoutStatusResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

    override fun retrievePayouts(
        request: RetrievePayoutsRequest,
        onResult: (RetrievePayoutsResponse) -> Unit,
    ) {
        scope.launch {
            val response = try {
                RetrievePayoutsResponse.Success(doPost(CommissionRoutes.PATH_PAYOUTS_RETRIEVE, json.encodeToString(request)))
            } catch (t: Throwable) {
                RetrievePayoutsResponse.Failure(ApiError.fromThrowable(t))
            }
            onResult(response)
        }
    }

}
