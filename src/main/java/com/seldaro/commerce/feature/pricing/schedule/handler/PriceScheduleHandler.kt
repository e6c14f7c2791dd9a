/*
 * Runs price-schedule retrieve, create and update calls in the background and publishes their
 * outcomes through a shared repository rather than by return values. Each call launches on the
 * handler's scope, raises the repository's loading flag, and passes a request to the network
 * layer. In the network callback it launches again to emit the result and then clear the flag. A
 * null result is still emitted, and it is logged as an error.
 */
package com.seldaro.commerce.feature.pricing.schedule.handler

import com.seldaro.commerce.feature.pricing.schedule.network.PriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.schedule.repository.PriceScheduleRepository
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.RetrievePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class PriceScheduleHandler {

    private val repository  = KoinPlatform.getKoin().get<PriceScheduleRepository>()
    private val network     = KoinPlatform.getKoin().get<PriceScheduleNetwork>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls still run;
     * their exceptions go to the logging handler tagged with TAG.
     */
    private val scope       = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    fun getRepository() = repository

    /**
     * Empty-string and null defaults are passed into the request unchanged.
     */
    fun fetchSchedule(
        productId:        String,
        priceRuleId:      String  = "",
        scheduleType:     String  = "",
        isActive:         Boolean? = null
    ) {
        scope.launch {
            repository.emitIsLoading(true)
            val request = RetrievePriceScheduleRequest(
                productId,
                priceRuleId,
                scheduleType,
                isActive
            )
            // The callback launches again on the handler's scope, so emitting happens inside a
            // coroutine whatever thread the network layer calls back on.
            network.retrieve(request) { result ->
                scope.launch {
                    repository.emitSchedule(result)
                    // The loading flag is cleared after the schedule is emitted, so observers
                    // already hold the new value once loading reads false.
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "fetchSchedule: success")
                    else               SeldaroLogger.e(TAG, "fetchSchedule: null result")
                }
            }
        }
    }

    fun createSchedule(request: CreatePriceScheduleRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    repository.emitSchedule(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "createSchedule: success")
                    else               SeldaroLogger.e(TAG, "createSchedule: null result")
                }
            }
        }
    }

    fun updateSchedule(request: UpdatePriceScheduleRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    repository.emitSchedule(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "updateSchedule: success")
                    else               SeldaroLogger.e(TAG, "updateSchedule: null result")
                }
            }
        }
    }

    companion object {
        private const val TAG = "PriceScheduleHandler"

        /**
         * Returns whatever instance the Koin definition supplies for this type.
         */
        fun shared(): PriceScheduleHandler = KoinPlatform.getKoin().get()
    }
}
