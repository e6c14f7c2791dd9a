/*
 * Turns pricing-tier requests into background network calls and writes their outcomes into a
 * shared repository that callers can observe. Each public method launches on one private scope,
 * sets the repository's loading flag, and calls the network layer with a callback. That callback
 * launches again to write the result and clear the flag. A null result is logged as a failure, and
 * the fetch methods then publish an empty list.
 */
package com.seldaro.commerce.feature.pricing.tier.handler

import com.seldaro.commerce.feature.pricing.tier.network.PriceTierNetwork
import com.seldaro.commerce.feature.pricing.tier.repository.PriceTierRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Commerce-level orchestrator for the Pricing tier feature.
 *
 * Owns and wires [PriceTierNetwork] and [PriceTierRepository] together.
 */
class PriceTierHandler {

    companion object {
        private const val TAG = "PriceTierHandler"

        fun shared(): PriceTierHandler = SeldaroKoin.get()
    }

    /**
     * Public so callers can observe tiers and loading state from the same repository this handler
     * writes to.
     */
    val repository: PriceTierRepository = SeldaroKoin.get()

    private val network: PriceTierNetwork = SeldaroKoin.get()
    /**
     * SupervisorJob keeps one failed launch from cancelling other pending operations, and uncaught
     * exceptions go to the logging handler tagged with TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    // ---------------------------------------------------------------------------
    // Read
    // ---------------------------------------------------------------------------

    /** Fetches pricing tiers, optionally filtered by [productId] or [priceRuleId]. */
    fun fetchTiers(productId: String? = null, priceRuleId: String? = null) {
        scope.launch {
            repository.emitIsLoading(true)
            // The callback body is relaunched on scope so repository writes run under the same
            // job, dispatcher and exception handler as the rest of the handler.
            network.retrieve(productId = productId, priceRuleId = priceRuleId) { items ->
                scope.launch {
                    // A null result replaces the current tiers with an empty list, so a failed
                    // fetch clears earlier data; the list is emitted before loading turns false.
                    repository.emitTiers(items ?: emptyList())
                    repository.emitIsLoading(false)
                    if (items != null) SeldaroLogger.d(TAG, "fetchTiers: success (${items.size} items)")
                    else SeldaroLogger.e(TAG, "fetchTiers: null result")
                }
            }
        }
    }

    /** Fetches all pricing tiers for a specific product. */
    fun fetchTiersByProduct(productId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            // Same flow as fetchTiers, with the request narrowed to one product.
            network.findByProduct(productId) { items ->
                scope.launch {
                    repository.emitTiers(items ?: emptyList())
                    repository.emitIsLoading(false)
                    if (items != null) SeldaroLogger.d(TAG, "fetchTiersByProduct: success (${items.size} items)")
                    else SeldaroLogger.e(TAG, "fetchTiersByProduct: null result")
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Write
    // ---------------------------------------------------------------------------

    /** Creates a new pricing tier and updates the repository. */
    fun createTier(request: CreatePriceTierRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.create(request) { result ->
                scope.launch {
                    // Only a non-null created tier is merged; loading is cleared either way.
                    if (result != null) { repository.addOrUpdate(result); SeldaroLogger.d(TAG, "createTier: success") }
                    else SeldaroLogger.e(TAG, "createTier: null result")
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Updates an existing pricing tier and updates the repository. */
    fun updateTier(request: UpdatePriceTierRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.update(request) { result ->
                scope.launch {
                    // The stored tier is the one returned by the network, not the request's
                    // values.
                    if (result != null) { repository.addOrUpdate(result); SeldaroLogger.d(TAG, "updateTier: success") }
                    else SeldaroLogger.e(TAG, "updateTier: null result")
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Deletes a pricing tier. Emits isLoading=false on completion. */
    fun deleteTier(id: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.delete(id) { tier ->
                scope.launch {
                    // Removal uses the id passed in; the returned tier only signals success.
                    if (tier != null) { repository.remove(id); SeldaroLogger.d(TAG, "deleteTier: success") }
                    else SeldaroLogger.e(TAG, "deleteTier: null result")
                    repository.emitIsLoading(false)
                }
            }
        }
    }
}
