/*
 * Turns storefront requests into network fetches whose results land in the repository. Each public
 * method launches on one shared scope, raises the loading flag, and passes a callback to the
 * network object. That callback launches again to emit the result and clear the flag. Repository
 * and network are resolved from Koin while the handler is constructed, so both must be registered
 * first. All calls share one loading flag, so its value reflects the last emit made by any of
 * them. Searches carry a generation number so that an older search finishing late cannot replace
 * newer results.
 */
package com.seldaro.commerce.feature.storefront.handler

import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.commerce.feature.storefront.repository.StorefrontRepository
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import java.util.concurrent.atomic.AtomicInteger

/**
 * Public-facing storefront entry point. Each void-returning action method
 * launches the matching network call and writes the result back into the
 * repository.
 *
 * **No idempotency guard.** Fetches run on every call — revisiting a
 * screen re-fetches.
 *
 * Obtain via [shared], which resolves the instance from Koin's root scope.
 * The scope is created with the handler and is **never cancelled**.
 */
class StorefrontHandler {

    /**
     * Public so callers can observe what the action methods emit; resolved eagerly, once per
     * handler instance.
     */
    val repository: StorefrontRepository =
        KoinPlatform.getKoin().get<StorefrontRepository>()

    private val network: StorefrontNetwork =
        KoinPlatform.getKoin().get<StorefrontNetwork>()

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope or its siblings, and the
     * handler logs uncaught exceptions under this tag instead of letting them propagate.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("StorefrontHandler")
    )

    /** Numbers each search at call time; only the latest one's results are emitted. */
    private val searchGeneration = AtomicInteger()

    companion object {
        private const val TAG = "StorefrontHandler"

        // Resolves through Koin on every call, so whether callers share one instance depends on
        // how the handler is declared there.
        fun shared(): StorefrontHandler = KoinPlatform.getKoin().get<StorefrontHandler>()
    }

    /** Fetch all stores. */
    fun fetchStores() {
        scope.launch {
            repository.emitIsLoading(true)
            // The callback may run on any thread the network layer chooses, so the result is
            // relaunched on the scope to emit on Dispatchers.Default under the logging handler.
            network.listStores { stores ->
                scope.launch {
                    // On a null result the previously emitted stores stay in place; the loading
                    // flag is cleared either way.
                    if (stores == null) {
                        SeldaroLogger.e(TAG, "fetchStores: null result")
                    } else {
                        repository.emitStores(stores)
                        SeldaroLogger.d(TAG, "fetchStores: success (${stores.size} stores)")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Fetch the detail of store [storeId]. */
    fun fetchStoreDetail(storeId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getStoreDetail(storeId) { store ->
                scope.launch {
                    // Unlike the list fetches, this emits even when the result is null, which
                    // clears any earlier selected store.
                    repository.emitSelectedStore(store)
                    repository.emitIsLoading(false)
                    if (store != null) SeldaroLogger.d(TAG, "fetchStoreDetail: success")
                    else SeldaroLogger.e(TAG, "fetchStoreDetail: null result")
                }
            }
        }
    }

    /** Fetch the products of store [storeId]. */
    fun fetchStoreProducts(storeId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getStoreProducts(storeId) { products ->
                scope.launch {
                    if (products == null) {
                        SeldaroLogger.e(TAG, "fetchStoreProducts: null result")
                    } else {
                        // As with stores, a null result keeps the last emitted products.
                        repository.emitProducts(products)
                        SeldaroLogger.d(TAG, "fetchStoreProducts: success (${products.size} products)")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Fetch the full detail of product [productId]. */
    fun fetchProductDetail(productId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getProductDetail(productId) { product ->
                scope.launch {
                    // Emits null on failure, clearing the previously selected product.
                    repository.emitSelectedProduct(product)
                    repository.emitIsLoading(false)
                    if (product != null) SeldaroLogger.d(TAG, "fetchProductDetail: success")
                    else SeldaroLogger.e(TAG, "fetchProductDetail: null result")
                }
            }
        }
    }

    /** Fetch the product categories for [businessId]. */
    fun fetchCategories(businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getCategories(businessId) { categories ->
                scope.launch {
                    if (categories == null) {
                        SeldaroLogger.e(TAG, "fetchCategories: null result")
                    } else {
                        // Emitted only on success, so a failed fetch leaves the earlier categories
                        // visible.
                        repository.emitCategories(categories)
                        SeldaroLogger.d(TAG, "fetchCategories: success (${categories.size} categories)")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Search products by [query]. */
    fun searchProducts(query: String) {
        // The number is taken before launching. For example, searching "a" gets 1 and then "ab"
        // gets 2. If the results for "a" arrive after "ab" started, 1 no longer equals the current
        // 2, so those results are dropped.
        val generation = searchGeneration.incrementAndGet()
        scope.launch {
            repository.emitIsLoading(true)
            network.searchProducts(query) { products ->
                scope.launch {
                    if (products == null) {
                        SeldaroLogger.e(TAG, "searchProducts: null result")
                    } else if (generation == searchGeneration.get()) {
                        repository.emitSearchResults(products)
                        SeldaroLogger.d(TAG, "searchProducts: success (${products.size} results)")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    /** Fetch the featured content. */
    fun fetchFeatured() {
        scope.launch {
            repository.emitIsLoading(true)
            network.getFeatured { content ->
                scope.launch {
                    // Emitted even when null, so a failed fetch clears earlier featured content.
                    repository.emitFeatured(content)
                    repository.emitIsLoading(false)
                    if (content != null) SeldaroLogger.d(TAG, "fetchFeatured: success")
                    else SeldaroLogger.e(TAG, "fetchFeatured: null result")
                }
            }
        }
    }
}
