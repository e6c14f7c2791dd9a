/*
 * Runs marketplace cart and order operations in the background and publishes their outcomes as
 * state in MarketplaceCartRepository, which callers observe instead of receiving return values.
 * Every public method follows the same path: it launches on the shared scope, raises the loading
 * flag, calls MarketplaceNetwork with a callback, and in that callback launches again to emit the
 * result and lower the flag. Cart and order data, plus the single loading flag, all live in the
 * repository, so concurrent calls write to the same state.
 */
package com.seldaro.commerce.feature.marketplace.handler

import com.seldaro.commerce.feature.marketplace.network.AddToCartRequest
import com.seldaro.commerce.feature.marketplace.network.MarketplaceNetwork
import com.seldaro.commerce.feature.marketplace.network.UpdateCartItemRequest
import com.seldaro.commerce.feature.marketplace.repository.MarketplaceCartRepository
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Public handler operating on the marketplace cart + orders. Each call emits the
 * resulting state into [MarketplaceCartRepository].
 */
class MarketplaceCartHandler {

    /**
     * Public so callers can observe the cart, orders, selected order and loading state that every
     * method below writes.
     */
    val repository: MarketplaceCartRepository = KoinPlatform.getKoin().get()
    private val network: MarketplaceNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its other coroutines, and
     * the handler logs any uncaught exception.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("MarketplaceCartHandler")
    )

    /**
     * A null result is still emitted, so a failed fetch replaces any previously shown cart with
     * null.
     */
    fun fetchCart() {
        scope.launch {
            repository.emitIsLoading(true)
            // The callback re-enters the scope so the repository emits run inside a coroutine on
            // Dispatchers.Default rather than on whatever thread invokes the callback.
            network.getCart { result ->
                scope.launch {
                    repository.emitCart(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "fetchCart: success (${result.totalItems} items)")
                    else SeldaroLogger.e(TAG, "fetchCart: null result")
                }
            }
        }
    }

    /**
     * Quantity defaults to 1. The cart returned by the network replaces the stored cart, and a
     * null result clears it just as in fetchCart.
     */
    fun addToCart(productId: String, storeId: String, quantity: Int = 1) {
        scope.launch {
            repository.emitIsLoading(true)
            network.addToCart(AddToCartRequest(productId, storeId, quantity)) { result ->
                scope.launch {
                    repository.emitCart(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "addToCart: success")
                    else SeldaroLogger.e(TAG, "addToCart: null result")
                }
            }
        }
    }

    fun updateCartItem(productId: String, quantity: Int) {
        scope.launch {
            repository.emitIsLoading(true)
            network.updateCartItem(UpdateCartItemRequest(productId, quantity)) { result ->
                scope.launch {
                    repository.emitCart(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "updateCartItem: success")
                    else SeldaroLogger.e(TAG, "updateCartItem: null result")
                }
            }
        }
    }

    /**
     * Only the product id is sent. The returned cart, or null on failure, becomes the stored cart.
     */
    fun removeFromCart(productId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.removeFromCart(productId) { result ->
                scope.launch {
                    repository.emitCart(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "removeFromCart: success")
                    else SeldaroLogger.e(TAG, "removeFromCart: null result")
                }
            }
        }
    }

    fun clearCart() {
        scope.launch {
            repository.emitIsLoading(true)
            // The network reports only success, so the cart is cleared locally to null. On failure
            // the stored cart is kept, and the loading flag is lowered in both cases.
            network.clearCart { success ->
                scope.launch {
                    if (!success) SeldaroLogger.e(TAG, "clearCart: failed")
                    else {
                        repository.emitCart(null)
                        SeldaroLogger.d(TAG, "clearCart: success")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun checkout(request: CheckoutRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            // On success the created order becomes the selected order and the cart is set to null.
            // On a null result both are left unchanged.
            network.checkout(request) { result ->
                scope.launch {
                    if (result == null) SeldaroLogger.e(TAG, "checkout: null result")
                    else {
                        repository.emitSelectedOrder(result)
                        repository.emitCart(null)
                        SeldaroLogger.d(TAG, "checkout: success")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchOrders() {
        scope.launch {
            repository.emitIsLoading(true)
            // Unlike the cart methods, a null result here leaves the previously emitted orders in
            // place.
            network.getOrders { result ->
                scope.launch {
                    if (result == null) SeldaroLogger.e(TAG, "fetchOrders: null result")
                    else {
                        repository.emitOrders(result)
                        SeldaroLogger.d(TAG, "fetchOrders: success (${result.size} orders)")
                    }
                    repository.emitIsLoading(false)
                }
            }
        }
    }

    fun fetchOrderDetail(orderId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            network.getOrderDetail(orderId) { result ->
                scope.launch {
                    // A null result is emitted as-is, which clears any order that checkout or an
                    // earlier detail fetch had selected.
                    repository.emitSelectedOrder(result)
                    repository.emitIsLoading(false)
                    if (result != null) SeldaroLogger.d(TAG, "fetchOrderDetail: success")
                    else SeldaroLogger.e(TAG, "fetchOrderDetail: null result")
                }
            }
        }
    }

    companion object {
        private const val TAG = "MarketplaceCartHandler"
        /**
         * Returns whatever instance the Koin container is configured to supply for this class.
         */
        fun shared(): MarketplaceCartHandler = KoinPlatform.getKoin().get()
    }
}
