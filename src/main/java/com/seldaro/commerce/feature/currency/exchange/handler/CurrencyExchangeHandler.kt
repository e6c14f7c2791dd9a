package com.seldaro.commerce.feature.currency.exchange.handler

import com.seldaro.commerce.feature.currency.exchange.network.CurrencyExchangeCommerceNetwork
import com.seldaro.commerce.feature.currency.exchange.repository.CurrencyExchangeRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.currency.exchange.network.ConvertCurrencyRequest
import com.seldaro.core.feature.currency.exchange.network.CreateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.CreateMultiCurrencyConfigRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateExchangeRateRequest
import com.seldaro.core.feature.currency.exchange.network.UpdateMultiCurrencyConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * CurrencyExchange Handler — exposes feature APIs (wraps CurrencyExchangeCommerceNetwork and
 * updates CurrencyExchangeRepository).
 */
class CurrencyExchangeHandler {

    /**
     * The repository is public so callers can observe the state this handler emits.
     */
    val repository: CurrencyExchangeRepository =
        SeldaroKoin.get<CurrencyExchangeRepository>()

    private val network: CurrencyExchangeCommerceNetwork =
        SeldaroKoin.get<CurrencyExchangeCommerceNetwork>()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls still run.
     * Uncaught exceptions go to the logging handler instead of crashing.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    // MARK: - Conversion

    /**
     * Convert a currency amount.
     * Emits the resulting conversion (null on failure) to the repository.
     */
    fun convert(request: ConvertCurrencyRequest) {
        // Each call returns at once. Callers observe the outcome through the repository, never
        // through a return value.
        scope.launch {
            repository.emitIsLoading(true)

            // The callback starts a new launch on the same scope, so the repository updates run on
            // Dispatchers.Default under the same exception handler.
            network.convert(request) { res ->
                scope.launch {
                    val payload = res?.payload
                    // Failure emits null here, so the previous conversion is cleared instead of
                    // kept.
                    repository.emitLastConversion(payload)
                    repository.emitIsLoading(false)
                    if (payload != null) {
                        SeldaroLogger.d(TAG, "convert: success ${request.amount} ${request.fromCurrency} -> ${request.toCurrency}")
                    } else {
                        SeldaroLogger.e(TAG, "convert: failed - ${res?.message}")
                    }
                }
            }
        }
    }

    // MARK: - Rates

    /**
     * Fetch exchange rates, optionally filtered by base currency.
     * Emits the rates (empty on failure) to the repository.
     */
    fun fetchRates(baseCurrency: String? = null) {
        scope.launch {
            repository.emitIsLoading(true)

            network.listRates(baseCurrency) { res ->
                scope.launch {
                    // A null result emits an empty list, which replaces any rates already held, so
                    // a failed fetch clears the list.
                    val payload = res?.payload ?: emptyList()
                    repository.emitRates(payload)
                    repository.emitIsLoading(false)
                    // Success is judged on a non-null result, not on the payload, so an empty rate
                    // list still logs as success.
                    if (res != null) {
                        SeldaroLogger.d(TAG, "fetchRates: success (${res.payload.size} items)")
                    } else {
                        SeldaroLogger.e(TAG, "fetchRates: null result")
                    }
                }
            }
        }
    }

    /**
     * Get a single currency pair rate.
     * Updates a single rate in the repository on success.
     */
    fun getRate(fromCurrency: String, toCurrency: String) {
        scope.launch {
            repository.emitIsLoading(true)

            network.getRate(fromCurrency, toCurrency) { res ->
                scope.launch {
                    val payload = res?.payload
                    if (payload != null) {
                        // Only a non-null payload touches the rates. On failure the rates already
                        // held stay as they were.
                        repository.addOrUpdateRate(payload)
                        SeldaroLogger.d(TAG, "getRate: success $fromCurrency -> $toCurrency")
                    } else {
                        SeldaroLogger.e(TAG, "getRate: not found $fromCurrency -> $toCurrency")
                    }
                    // Loading is cleared after the rate is stored, so observers see the new rate
                    // before loading ends.
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Create a new exchange rate record. Updates the rate in the repository on success. */
    fun createRate(request: CreateExchangeRateRequest) {
        scope.launch {
            repository.emitIsLoading(true)

            network.createRate(request) { res ->
                scope.launch {
                    val payload = res?.payload
                    if (payload != null) {
                        repository.addOrUpdateRate(payload)
                        SeldaroLogger.d(TAG, "createRate: success")
                    } else {
                        SeldaroLogger.e(TAG, "createRate: failed - ${res?.message}")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Update an existing exchange rate. Updates the rate in the repository on success. */
    internal fun updateRate(request: UpdateExchangeRateRequest) {
        scope.launch {
            repository.emitIsLoading(true)

            network.updateRate(request) { res ->
                scope.launch {
                    val payload = res?.payload
                    if (payload != null) {
                        repository.addOrUpdateRate(payload)
                        SeldaroLogger.d(TAG, "updateRate: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateRate: failed - ${res?.message}")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Delete an exchange rate by ID. */
    fun deleteRate(id: String) {
        scope.launch {
            repository.emitIsLoading(true)

            // The rate is removed from the repository only when the delete succeeds.
            network.deleteRate(id) { res ->
                scope.launch {
                    // Comparing with true treats a null result, a null payload and false all as
                    // failure.
                    if (res?.payload == true) {
                        repository.removeRate(id)
                        SeldaroLogger.d(TAG, "deleteRate: success")
                    } else {
                        SeldaroLogger.e(TAG, "deleteRate: failed - ${res?.message}")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    // MARK: - Config

    /**
     * Fetch the multi-currency configuration for a business.
     * Emits the configuration (null if not found) to the repository.
     */
    fun fetchConfig(businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)

            network.getConfig(businessId) { res ->
                scope.launch {
                    val payload = res?.payload
                    // A missing config emits null and overwrites any config shown for an earlier
                    // business.
                    repository.emitConfig(payload)
                    repository.emitIsLoading(false)
                    if (payload != null) {
                        SeldaroLogger.d(TAG, "fetchConfig: success for business $businessId")
                    } else {
                        SeldaroLogger.e(TAG, "fetchConfig: not found for business $businessId")
                    }
                }
            }
        }
    }

    /**
     * Create a new multi-currency configuration.
     * Emits the resulting configuration (null on failure) to the repository.
     */
    fun createConfig(request: CreateMultiCurrencyConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)

            network.createConfig(request) { res ->
                scope.launch {
                    val payload = res?.payload
                    // A failed create emits null, which clears the config held before the call.
                    repository.emitConfig(payload)
                    repository.emitIsLoading(false)
                    if (payload != null) {
                        SeldaroLogger.d(TAG, "createConfig: success")
                    } else {
                        SeldaroLogger.e(TAG, "createConfig: failed - ${res?.message}")
                    }
                }
            }
        }
    }

    /**
     * Update an existing multi-currency configuration.
     * Emits the resulting configuration (null on failure) to the repository.
     */
    fun updateConfig(request: UpdateMultiCurrencyConfigRequest) {
        scope.launch {
            repository.emitIsLoading(true)

            network.updateConfig(request) { res ->
                scope.launch {
                    val payload = res?.payload
                    // A failed update emits null and clears the current config rather than keeping
                    // the last good one.
                    repository.emitConfig(payload)
                    repository.emitIsLoading(false)
                    if (payload != null) {
                        SeldaroLogger.d(TAG, "updateConfig: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateConfig: failed - ${res?.message}")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "CurrencyExchangeHandler"
        /**
         * Resolves through SeldaroKoin, so whether every caller gets the same instance depends on
         * how the handler is registered.
         */
        fun shared(): CurrencyExchangeHandler = SeldaroKoin.get()
    }
}
