package com.seldaro.commerce.feature.pricing.calculator.handler

import com.seldaro.commerce.feature.pricing.calculator.network.PriceCalculatorNetwork
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.model.PriceCalculationResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Coordinator for the price-calculator capability. Process-shared —
 * `PriceCalculatorHandler.shared()` resolves it from the Koin root scope.
 *
 * Exposes a SINGLE result StateFlow plus an isLoading flag.
 */
class PriceCalculatorHandler {
    /**
     * Resolved from Koin when the handler is built, so Koin must be started before first use.
     */
    private val network: PriceCalculatorNetwork = KoinPlatform.getKoin().get()

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    private val _resultState: MutableStateFlow<PriceCalculationResponse?> = MutableStateFlow(null)
    val result: StateFlow<PriceCalculationResponse?> = _resultState

    private val _isLoadingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    private val requestLock = Mutex()
    private var latestRequestId = 0

    /**
     * Submit a price-calculation request. Sets isLoading=true, then
     * publishes the network's response (null on failure) to result
     * and resets isLoading. The previous result stays until then.
     */
    fun calculatePrice(request: PriceCalculationRequest) {
        // Runs under a SupervisorJob, so a failed request is logged and later calls still run.
        scope.launch {
            val requestId = requestLock.withLock {
                _isLoadingState.emit(true)
                ++latestRequestId
            }
            // The callback is relaunched into scope, so its emits run under this dispatcher and
            // exception handler whichever thread calls it.
            network.calculatePrice(request) { calcResult ->
                scope.launch {
                    // Result is emitted before isLoading clears, so seeing false implies the new
                    // result is already there. With overlapping calls, only the latest request's
                    // callback publishes and clears isLoading.
                    requestLock.withLock {
                        if (requestId != latestRequestId) return@launch
                        _resultState.emit(calcResult)
                        _isLoadingState.emit(false)
                    }
                    if (calcResult != null) {
                        SeldaroLogger.d(TAG, "calculatePrice: success")
                    } else {
                        SeldaroLogger.e(TAG, "calculatePrice: null result")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "PriceCalculatorHandler"

        /**
         * Process-shared singleton resolved from the Koin root
         * scope.
         */
        fun shared(): PriceCalculatorHandler =
            KoinPlatform.getKoin().get()
    }
}
