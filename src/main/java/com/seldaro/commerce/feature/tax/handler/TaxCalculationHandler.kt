/*
 * Runs tax calculations off the main thread and publishes the latest result and a loading flag as
 * state flows. calculateLocal computes with TaxCalculator inside the handler's coroutine scope.
 * calculateServer asks the network layer and, inside its callback, launches again to publish
 * either the server result or a local fallback. Both paths set loading to true first and clear it
 * only after the result is emitted, so observers see the new result before loading turns false.
 */
package com.seldaro.commerce.feature.tax.handler

import com.seldaro.commerce.feature.tax.network.TaxCalculationNetwork
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.tax.handler.TaxCalculator
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Handler for tax calculation lifecycle.
 *
 * Modes:
 * - [calculateLocal] — Client-side [TaxCalculator]
 * - [calculateServer] — Calculation through [TaxCalculationNetwork], falling back to local on a null response
 *
 * @property result Latest [TaxCalculationResult]
 * @property isLoading `true` while a calculation is running
 *
 * Usage:
 * ```kotlin
 * val handler = TaxCalculationHandler.shared()
 * handler.calculateLocal(request)
 * ```
 */
class TaxCalculationHandler {

    private val network: TaxCalculationNetwork = SeldaroKoin.get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, so later calculations
     * still run, and uncaught exceptions go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    private val _resultState = MutableStateFlow<TaxCalculationResult?>(null)
    val result: StateFlow<TaxCalculationResult?> = _resultState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    // ─── Local ──────────────────────────────────────────

    /** Calculate using client-side [TaxCalculator]. */
    fun calculateLocal(
        request: TaxCalculationRequest,
        onResult: ((TaxCalculationResult) -> Unit)? = null
    ) {
        scope.launch {
            _isLoadingState.emit(true)
            val res = TaxCalculator.calculate(request)
            _resultState.emit(res)
            _isLoadingState.emit(false)
            SeldaroLogger.d(TAG, "calculateLocal: totalTax=${res.totalTax}")
            // The optional callback runs on the Default dispatcher, after result and isLoading are
            // already updated.
            onResult?.invoke(res)
        }
    }

    // ─── Server ─────────────────────────────────────────

    /** Calculate via the server, falling back to local calculation on a null response. */
    fun calculateServer(request: TaxCalculationRequest) {
        scope.launch {
            _isLoadingState.emit(true)
            // The response lambda starts a new launch in the same scope so that the suspending
            // emits run inside a coroutine.
            network.calculate(request) { resp ->
                scope.launch {
                    if (resp != null) {
                        _resultState.emit(resp)
                        _isLoadingState.emit(false)
                        SeldaroLogger.d(TAG, "calculateServer: success")
                    } else {
                        // On a null response the same request is computed locally, so result is
                        // still updated and isLoading still cleared.
                        SeldaroLogger.e(TAG, "calculateServer: null — falling back to local")
                        val fallback = TaxCalculator.calculate(request)
                        _resultState.emit(fallback)
                        _isLoadingState.emit(false)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "TaxCalculationHandler"

        /**
         * Returns the instance that SeldaroKoin provides rather than constructing one here.
         */
        fun shared(): TaxCalculationHandler = SeldaroKoin.get()
    }
}
